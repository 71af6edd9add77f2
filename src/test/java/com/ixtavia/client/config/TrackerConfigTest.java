/*
 * Checks TrackerConfig's hex colour parser and the repairs that normalize makes to out-of-range
 * settings.
 */
package com.ixtavia.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TrackerConfigTest {
    @Test
    void parseHexColor() {
        // Six digits gain full alpha, eight keep their own, and spaces, a leading # and lower case
        // are accepted; three digits, nine digits or non-hex text give null.
        assertEquals(0xFFFFD700, TrackerConfig.parseHexColor("FFD700"));
        assertEquals(0x80FF0000, TrackerConfig.parseHexColor("80FF0000"));
        assertEquals(0xFF00FF00, TrackerConfig.parseHexColor("  #00ff00 "));
        assertNull(TrackerConfig.parseHexColor("FFF"));
        assertNull(TrackerConfig.parseHexColor("#FFFFFFFFF"));
        assertNull(TrackerConfig.parseHexColor("GGGGGG"));
    }

    @Test
    void normalize() {
        TrackerConfig config = new TrackerConfig();
        config.hudPreset = null;
        config.hudInsetX = -5;
        config.hudInsetY = -1;
        config.hudX = -3;
        config.hudY = 700;
        config.winColor = 0;
        config.lossColor = 0x00123456;
        // A null preset becomes TOP_RIGHT, negative insets and hudX become 0, hudY 700 is kept, a
        // zero win colour falls back to 0xFFFFD700, and a loss colour with zero alpha gets alpha
        // FF.
        config.normalize();

        assertEquals(TrackerConfig.HudPreset.TOP_RIGHT, config.hudPreset);
        assertEquals(0, config.hudInsetX);
        assertEquals(0, config.hudInsetY);
        assertEquals(0, config.hudX);
        assertEquals(700, config.hudY);
        assertEquals(0xFFFFD700, config.winColor);
        assertEquals(0xFF123456, config.lossColor);
    }
}
