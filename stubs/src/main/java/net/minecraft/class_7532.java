package net.minecraft;

/**
 * Stand-in for Minecraft's PlayerSkinDrawer (class_7532): draws a player's head.
 */
public final class class_7532 {
    private class_7532() {
    }

    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
        context.record("head " + skin.texture() + " " + x + "," + y + " " + size + "x" + size);
    }
}
