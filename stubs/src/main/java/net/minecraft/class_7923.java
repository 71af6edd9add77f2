package net.minecraft;

/**
 * Stand-in for Minecraft's Registries (class_7923): the item registry.
 */
public final class class_7923 {
    public static final class_7922 field_41178 = new class_7922();

    private class_7923() {
    }
}
