package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's AbstractClientPlayerEntity (class_742): a player the client sees, with
 * the default skin for its uuid.
 */
public class class_742 extends class_1657 {
    public class_742(UUID uuid, String name) {
        super(uuid, name);
    }

    public class_8685 method_52814() {
        return class_1068.method_4648(method_5667());
    }
}
