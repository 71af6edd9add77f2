/*
 * Counts and time bounds of one play session, handed to SessionHistoryStore.save; roundsPlayed
 * totals all three outcomes.
 */
package com.ixtavia.client.session;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record SessionRecord(
	String serverAddress,
	String playerName,
	long startedAtMillis,
	long endedAtMillis,
	int wins,
	int losses,
	int draws
) {
	public int roundsPlayed() {
		return wins + losses + draws;
	}

	public long durationSeconds() {
		// Integer division truncates, so 2500 ms gives 2; an end before the start clamps to 0.
		return Math.max(0L, (endedAtMillis - startedAtMillis) / 1000L);
	}
}
