package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's PlayerEntity (class_1657): an inventory whose selected slot is the main
 * hand.
 */
public class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661();

    public class_1657(UUID uuid, String name) {
        super(uuid, name);
    }

    public boolean method_7325() {
        // The host has no spectators.
        return false;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_6047() {
        return inventory.method_5438(0);
    }
}
