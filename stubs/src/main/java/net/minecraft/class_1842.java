package net.minecraft;

/**
 * Stand-in for Minecraft's Potion (class_1842), known by name.
 */
public record class_1842(String name) {
}
