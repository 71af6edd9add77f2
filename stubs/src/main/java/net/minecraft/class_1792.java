package net.minecraft;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's Item (class_1792): an item known by its registry id. Every id names an
 * item, as every item id the game knows is registered.
 */
public final class class_1792 {
    private static final Map<class_2960, class_1792> BY_ID = new ConcurrentHashMap<>();

    private final class_2960 id;

    private class_1792(class_2960 id) {
        this.id = id;
    }

    public static class_1792 byId(String id) {
        return BY_ID.computeIfAbsent(class_2960.parse(id.toLowerCase(Locale.ROOT)), class_1792::new);
    }

    public class_2960 id() {
        return id;
    }

    /**
     * The English name the game shows, e.g. "Diamond Sword" for minecraft:diamond_sword.
     */
    public String defaultName() {
        StringBuilder name = new StringBuilder();
        for (String word : id.path().split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }
}
