package net.minecraft;

/**
 * Stand-in for Minecraft's PotionContentsComponent (class_1844): builds a potion item stack.
 */
public final class class_1844 {
    private class_1844() {
    }

    public static class_1799 method_57400(class_1792 item, class_1842 potion) {
        class_1799 stack = new class_1799(item);
        stack.setCustomName(class_2561.method_43470(item.defaultName() + " of " + potion.name()));
        return stack;
    }
}
