/*
 * Holds the player's own standing for the season and for all time; Placement.rank is a boxed
 * Integer, so it can be null while the counts cannot.
 */
package com.ixtavia.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record MePayload(Placement season, Placement allTime) {

	@Environment(EnvType.CLIENT)
	public record Placement(Integer rank, int wins, int losses, int currentStreak, double wlRatio) {
	}
}
