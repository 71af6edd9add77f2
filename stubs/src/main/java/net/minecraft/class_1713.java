package net.minecraft;

/**
 * Stand-in for Minecraft's SlotActionType (class_1713): a plain pick-up click.
 */
public enum class_1713 {
    field_7790
}
