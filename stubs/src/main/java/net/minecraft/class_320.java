package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's Session (class_320): the logged-in account.
 */
public final class class_320 {
    private final String username;
    private final UUID uuid;

    /**
     * Unlike Minecraft's Session, no access token is kept.
     */
    public class_320(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }

    public UUID method_44717() {
        return uuid;
    }

    public String method_1676() {
        return username;
    }
}
