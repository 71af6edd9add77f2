package net.minecraft;

import standin.MixinHost;

/**
 * Stand-in for Minecraft's HandledScreen (class_465): a menu screen. A slot click runs the HEAD
 * injections of the mixins that target it, as Mixin would weave them in; the click itself moves
 * nothing here.
 */
public class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;

    public class_465(T handler, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        MixinHost.runHeadInjections(this, "method_2383", slot, slotId, button, actionType);
    }

    /**
     * Host side: a left click on slot n.
     */
    public void clickSlot(int slotId) {
        class_1735 slot = slotId >= 0 && slotId < field_2797.slots.size() ? field_2797.slots.get(slotId) : null;
        method_2383(slot, slotId, 0, class_1713.field_7790);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int left = (field_22789 - 176) / 2 + 8;
        int top = (field_22790 - 166) / 2 + 18;
        for (int i = 0; i < field_2797.slots.size(); i++) {
            class_1799 stack = field_2797.slots.get(i).method_7677();
            if (!stack.method_7960()) {
                context.method_51445(stack, left + (i % 9) * 18, top + (i / 9) * 18);
            }
        }
    }
}
