/*
 * Hooks the start of method_2383 on class_465 and passes the clicked slot's stack to
 * ContainerClickBridge. It does so only when field_2797 is a class_1707 and the slot passes the
 * null and method_7960 checks. The injection never cancels, so the click itself goes ahead as
 * usual.
 */
package com.ixtavia.client.mixin;

import com.ixtavia.client.service.ContainerClickBridge;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public abstract class AbstractContainerScreenMixin<T extends class_1703> {
	@Shadow
	@Final
	protected T field_2797;

	@Inject(method = "method_2383", at = @At("HEAD"))
	private void ixtavia$onSlotClicked(class_1735 slot, int slotId, int button, class_1713 clickType, CallbackInfo ci) {
		// Null slots are rejected before method_7677 is called on them.
		if (slot == null || slot.method_7677().method_7960()) {
			return;
		}

		// Only chest-style containers are forwarded
		if (!(this.field_2797 instanceof class_1707)) {
			return;
		}

		ContainerClickBridge.onSlotClicked(slot.method_7677());
	}
}
