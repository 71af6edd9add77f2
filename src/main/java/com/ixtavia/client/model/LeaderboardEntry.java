/*
 * Holds one ranked player's row: win and loss counts, current streak and win/loss ratio.
 */
package com.ixtavia.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record LeaderboardEntry(
	int rank,
	String reporterUuid,
	String playerName,
	int wins,
	int losses,
	int currentStreak,
	double wlRatio
) {
}
