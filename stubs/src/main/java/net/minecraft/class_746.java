package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player.
 */
public final class class_746 extends class_742 {
    public class_746(UUID uuid, String name) {
        super(uuid, name);
    }
}
