package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;

/**
 * Stand-in for Fabric API's HudRenderCallback. The tick counter is not modelled (the host passes
 * null).
 */
public final class HudRenderCallback {
    public static final Event<Callback> EVENT = new Event<>(listeners -> (drawContext, tickCounter) -> listeners.forEach(listener -> listener.onHudRender(drawContext, tickCounter)));

    private HudRenderCallback() {
    }

    @FunctionalInterface
    public interface Callback {
        void onHudRender(class_332 drawContext, Object tickCounter);
    }
}
