package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's Entity (class_1297): a uuid, a name and a position.
 */
public class class_1297 {
    private final UUID uuid;
    private final class_2561 name;
    private double x;
    private double y;
    private double z;

    public class_1297(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = class_2561.method_43470(name);
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return name;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public double method_5649(double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Shifts the position directly with no collision checks, unlike Minecraft's Entity.move.
     */
    public void move(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }
}
