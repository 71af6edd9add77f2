package net.minecraft;

/**
 * Stand-in for Minecraft's GameOptions (class_315): the attack and use keys and the F1 flag.
 */
public final class class_315 {
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1668, -1, class_304.class_11900.field_62556);
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1668, -1, class_304.class_11900.field_62556);
    public boolean field_1842;
}
