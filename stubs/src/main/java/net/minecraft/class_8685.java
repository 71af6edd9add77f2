package net.minecraft;

/**
 * Stand-in for Minecraft's SkinTextures (class_8685): the id of the skin texture.
 */
public record class_8685(class_2960 texture) {
}
