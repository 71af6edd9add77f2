package net.minecraft;

/**
 * Stand-in for Minecraft's TextRenderer (class_327): 6 px a character, 9 px high.
 */
public final class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
