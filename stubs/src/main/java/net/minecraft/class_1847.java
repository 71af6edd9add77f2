package net.minecraft;

/**
 * Stand-in for Minecraft's Potions (class_1847): the healing potion the mod names.
 */
public final class class_1847 {
    public static final class_1842 field_8963 = new class_1842("healing");

    private class_1847() {
    }
}
