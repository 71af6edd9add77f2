package net.minecraft;

/**
 * Stand-in for Minecraft's item registry (class_7922, a DefaultedRegistry): gives an item's id.
 */
public final class class_7922 {
    public class_2960 method_10221(class_1792 item) {
        return item.id();
    }
}
