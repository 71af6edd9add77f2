/*
 * Names the two leaderboard scopes, each with a display label and a lowercase name.
 */
package com.ixtavia.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum LeaderboardScope {
	SEASON("Season", "season"),
	ALL_TIME("All-Time", "all_time");

	private final String label;
	private final String apiName;

	LeaderboardScope(String label, String apiName) {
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
	 * Any value other than SEASON maps to SEASON, so two calls return the starting scope.
	 */
	public LeaderboardScope toggle() {
		return this == SEASON ? ALL_TIME : SEASON;
	}
}
