/*
 * Turns a HUD preset and a box size into the box's top-left screen position, choosing coordinates
 * per preset and then clamping both into the screen.
 */
package com.ixtavia.client.ui;

import com.ixtavia.client.config.TrackerConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class HudLayout {
    /**
     * Right-anchored presets sit this many pixels further left than their inset alone would place
     * them.
     */
    private static final int RIGHT_PRESET_LEFT_SHIFT = 8;

    private HudLayout() {
    }

    public static Placement resolve(TrackerConfig config, int screenWidth, int screenHeight, int boxWidth, int boxHeight) {
        // Floored at zero so that a box larger than the screen clamps to the top-left corner
        // instead of taking a negative bound.
        int maxX = Math.max(0, screenWidth - boxWidth);
        int maxY = Math.max(0, screenHeight - boxHeight);

        int x;
        int y;
        switch (config.hudPreset) {
            case TOP_LEFT -> {
                x = config.hudInsetX;
                y = config.hudInsetY;
            }
            case TOP_RIGHT -> {
                // Example: screen 320, box 107 and inset 4 give 320 - 107 - 4 - 8 = 201.
                x = screenWidth - boxWidth - config.hudInsetX - RIGHT_PRESET_LEFT_SHIFT;
                y = config.hudInsetY;
            }
            case BOTTOM_LEFT -> {
                x = config.hudInsetX;
                y = screenHeight - boxHeight - config.hudInsetY;
            }
            case BOTTOM_RIGHT -> {
                x = screenWidth - boxWidth - config.hudInsetX - RIGHT_PRESET_LEFT_SHIFT;
                y = screenHeight - boxHeight - config.hudInsetY;
            }
            case CUSTOM -> {
                x = config.hudX;
                y = config.hudY;
            }
            // Any other preset behaves like TOP_RIGHT.
            default -> {
                x = screenWidth - boxWidth - config.hudInsetX - RIGHT_PRESET_LEFT_SHIFT;
                y = config.hudInsetY;
            }
        }

        x = class_3532.method_15340(x, 0, maxX);
        y = class_3532.method_15340(y, 0, maxY);
        return new Placement(x, y);
    }

    @Environment(EnvType.CLIENT)
    public record Placement(int x, int y) {
    }
}
