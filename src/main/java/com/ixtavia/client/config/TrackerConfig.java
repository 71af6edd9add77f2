/*
 * Holds the HUD position, colour and detection-debug settings as public mutable fields, with
 * defaults() and normalize() keeping values in range. copy() and resetToDefaults() both go through
 * applyFrom, so any field added later must also be copied there, or copies and resets will drop
 * it.
 */
package com.ixtavia.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TrackerConfig {
	public boolean hudEnabled = true;
	public HudPreset hudPreset = HudPreset.TOP_RIGHT;
	public int hudInsetX = 8;
	public int hudInsetY = 8;
	public int hudX = 8;
	public int hudY = 8;
	public int winColor = 0xFFFFD700;
	public int lossColor = 0xFFFF5555;
	public boolean detectionDebugEnabled = false;

	public static TrackerConfig defaults() {
		TrackerConfig config = new TrackerConfig();
		config.normalize();
		return config;
	}

	public TrackerConfig copy() {
		TrackerConfig copy = new TrackerConfig();
		copy.applyFrom(this);
		return copy;
	}

	public void applyFrom(TrackerConfig other) {
		this.hudEnabled = other.hudEnabled;
		this.hudPreset = other.hudPreset;
		this.hudInsetX = other.hudInsetX;
		this.hudInsetY = other.hudInsetY;
		this.hudX = other.hudX;
		this.hudY = other.hudY;
		this.winColor = other.winColor;
		this.lossColor = other.lossColor;
		this.detectionDebugEnabled = other.detectionDebugEnabled;
	}

	public void resetToDefaults() {
		applyFrom(defaults());
	}

	public void normalize() {
		if (hudPreset == null) {
			hudPreset = HudPreset.TOP_RIGHT;
		}

		hudInsetX = Math.max(0, hudInsetX);
		hudInsetY = Math.max(0, hudInsetY);
		hudX = Math.max(0, hudX);
		hudY = Math.max(0, hudY);
		winColor = ensureVisibleColor(winColor, 0xFFFFD700);
		lossColor = ensureVisibleColor(lossColor, 0xFFFF5555);
	}

	/**
	 * Zero returns the fallback; a colour whose alpha is 0 keeps its RGB and gets full alpha, e.g.
	 * 0x00FF5555 becomes 0xFFFF5555.
	 */
	private static int ensureVisibleColor(int value, int fallback) {
		if (value == 0) {
			return fallback;
		}
		int alpha = (value >>> 24) & 0xFF;
		if (alpha == 0) {
			int rgb = value & 0xFFFFFF;
			return 0xFF000000 | rgb;
		}
		return value;
	}

	public static String colorToHex(int argb) {
		return String.format("#%08X", argb);
	}

	/**
	 * Accepts six or eight hex digits, with an optional leading # and surrounding spaces; six
	 * digits get FF alpha, so "#FF5555" gives 0xFFFF5555. Any other length, and text that
	 * Long.parseLong rejects, returns null.
	 */
	public static Integer parseHexColor(String value) {
		if (value == null) {
			return null;
		}
		String normalized = value.trim();
		if (normalized.startsWith("#")) {
			normalized = normalized.substring(1);
		}

		if (normalized.length() == 6) {
			normalized = "FF" + normalized;
		}

		if (normalized.length() != 8) {
			return null;
		}

		try {
			// Parsing as long lets values above 7FFFFFFF through; the cast keeps the low 32 bits,
			// so FFFFD700 becomes the negative int 0xFFFFD700.
			long parsed = Long.parseLong(normalized, 16);
			return (int) parsed;
		} catch (NumberFormatException ignored) {
			return null;
		}
	}

	@Environment(EnvType.CLIENT)
	public enum HudPreset {
		TOP_RIGHT("Top Right"),
		TOP_LEFT("Top Left"),
		BOTTOM_RIGHT("Bottom Right"),
		BOTTOM_LEFT("Bottom Left"),
		CUSTOM("Custom");

		private final String label;

		HudPreset(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}

		/**
		 * Wraps around at the end, so CUSTOM.next() is TOP_RIGHT.
		 */
		public HudPreset next() {
			HudPreset[] values = values();
			return values[(this.ordinal() + 1) % values.length];
		}
	}
}
