package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's DefaultSkinHelper (class_1068): picks a default skin from a uuid.
 */
public final class class_1068 {
    private static final class_8685 STEVE = new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"));
    private static final class_8685 ALEX = new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png"));

    private class_1068() {
    }

    public static class_8685 method_4648(UUID uuid) {
        // This gives only Steve or Alex, chosen by the hash's low bit, while Minecraft picks among
        // more default skins.
        return (uuid.hashCode() & 1) == 0 ? STEVE : ALEX;
    }

    public static class_8685 method_62620() {
        return STEVE;
    }
}
