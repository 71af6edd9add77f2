package net.minecraft;

/**
 * Stand-in for Minecraft's HitResult (class_239): what the crosshair is on.
 */
public abstract class class_239 {
    public abstract class_240 method_17783();

    /**
     * Stand-in for HitResult.Type.
     */
    public enum class_240 {
        field_1331
    }
}
