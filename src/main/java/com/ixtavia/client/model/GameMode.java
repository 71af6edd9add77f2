/*
 * Maps each game mode to a display label and a lowercase name that fromApiName looks up.
 */
package com.ixtavia.client.model;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum GameMode {
	UNKNOWN("Unknown", "unknown"),
	OVERALL("Overall", "overall"),
	SWORD("Sword", "sword"),
	AXE("Axe", "axe"),
	UHC("UHC", "uhc"),
	POT("Pot", "pot"),
	NETH_OP("Neth OP", "neth_op"),
	SMP("SMP", "smp"),
	MACE("Mace", "mace"),
	VANILLA("Vanilla", "vanilla");

	private final String label;
	private final String apiName;

	GameMode(String label, String apiName) {
		this.label = label;
		this.apiName = apiName;
	}

	public String label() {
		return label;
	}

	public String apiName() {
		return apiName;
	}

	/**
	 * Trims and lowercases with Locale.ROOT before a linear match, so " SWORD " gives SWORD; null,
	 * blank or unmatched names give UNKNOWN rather than throwing as valueOf would.
	 */
	public static GameMode fromApiName(String value) {
		if (value == null || value.isBlank()) {
			return UNKNOWN;
		}

		String normalized = value.trim().toLowerCase(Locale.ROOT);
		for (GameMode mode : values()) {
			if (mode.apiName.equals(normalized)) {
				return mode;
			}
		}

		return UNKNOWN;
	}
}
