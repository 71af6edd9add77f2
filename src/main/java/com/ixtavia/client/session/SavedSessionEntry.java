/*
 * Immutable row of saved session history as loaded from disk; scoreText shows wins and losses but
 * leaves draws out.
 */
package com.ixtavia.client.session;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record SavedSessionEntry(
	String title,
	long savedAtMillis,
	String serverAddress,
	String playerName,
	int wins,
	int losses,
	int draws
) {
	public String scoreText() {
		return "W: " + wins + "  L: " + losses;
	}
}
