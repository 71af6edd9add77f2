/*
 * Groups a leaderboard's entries with their mode, scope and season, plus a generation time in
 * milliseconds.
 */
package com.ixtavia.client.model;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record LeaderboardPayload(
	GameMode gamemode,
	LeaderboardScope scope,
	String seasonId,
	long generatedAtMs,
	List<LeaderboardEntry> entries
) {
}
