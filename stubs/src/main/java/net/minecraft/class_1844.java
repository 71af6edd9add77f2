package net.minecraft;

/**
 * Stand-in for Minecraft's PotionContentsComponent (class_1844): builds a potion item stack; the
 * potion's effects are not modelled.
 */
public final class class_1844 {
    private class_1844() {
    }

    public static class_1799 method_57400(class_1792 item, class_1842 potion) {
        return new class_1799(item);
    }
}
