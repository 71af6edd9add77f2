/*
 * Tests HudLayout.resolve, which places a box 20 high and of the given width on a 427 × 240 screen
 * from a corner preset or from the custom x and y, kept on screen.
 */
package com.ixtavia.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.config.TrackerConfig.HudPreset;
import org.junit.jupiter.api.Test;

class HudLayoutTest {
    private static HudLayout.Placement place(HudPreset preset, int x, int y, int boxWidth) {
        TrackerConfig config = new TrackerConfig();
        config.hudPreset = preset;
        config.hudX = x;
        config.hudY = y;
        return HudLayout.resolve(config, 427, 240, boxWidth, 20);
    }

    @Test
    void presetsOnSmallScreen() {
        assertEquals(new HudLayout.Placement(8, 8), place(HudPreset.TOP_LEFT, 0, 0, 100));
        // For a box 100 wide, 311 lies 16 left of the last column that fits, 427 - 100 = 327.
        assertEquals(new HudLayout.Placement(311, 8), place(HudPreset.TOP_RIGHT, 0, 0, 100));
        // For the bottom presets, y is 240 - 20 - 8 = 212.
        assertEquals(new HudLayout.Placement(8, 212), place(HudPreset.BOTTOM_LEFT, 0, 0, 100));
        assertEquals(new HudLayout.Placement(311, 212), place(HudPreset.BOTTOM_RIGHT, 0, 0, 100));
        // CUSTOM uses hudX and hudY as given when they fit.
        assertEquals(new HudLayout.Placement(50, 60), place(HudPreset.CUSTOM, 50, 60, 100));
    }

    @Test
    void positionsAreClampedOnScreen() {
        // 1000 is pulled back to 427 - 100 = 327 and to 240 - 20 = 220.
        assertEquals(new HudLayout.Placement(327, 220), place(HudPreset.CUSTOM, 1000, 1000, 100));
        // A box wider than the screen is pushed to x = 0, while y keeps its 8.
        assertEquals(new HudLayout.Placement(0, 8), place(HudPreset.TOP_LEFT, 0, 0, 500));
    }
}
