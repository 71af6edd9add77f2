package net.minecraft;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Minecraft's LivingEntity (class_1309): alive or dead, the last damage source, the
 * off hand and the armour slots.
 */
public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> armor = new EnumMap<>(class_1304.class);
    private class_1799 offHand = class_1799.field_8037;
    private boolean dead;
    private class_1282 recentDamageSource;

    public class_1309(UUID uuid, String name) {
        super(uuid, name);
    }

    public boolean method_29504() {
        return dead;
    }

    public class_1282 method_6081() {
        return recentDamageSource;
    }

    public class_1799 method_6047() {
        return class_1799.field_8037;
    }

    public class_1799 method_6079() {
        return offHand;
    }

    public class_1799 method_6118(class_1304 slot) {
        return armor.getOrDefault(slot, class_1799.field_8037);
    }

    public void equip(class_1304 slot, class_1799 stack) {
        armor.put(slot, stack);
    }

    /**
     * Host side: dies from the given source (null for none), or comes back to life.
     */
    public void setDead(boolean dead, class_1282 source) {
        this.dead = dead;
        this.recentDamageSource = source;
    }
}
