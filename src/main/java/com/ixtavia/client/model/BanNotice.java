/*
 * Carries a ban's details as strings and supplies display text: the duration falls back from
 * durationText to duration to "permanent", and a null or blank reason becomes "No reason
 * provided".
 */
package com.ixtavia.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record BanNotice(
	String reporterUuid,
	String reporterName,
	String reason,
	String duration,
	String durationText,
	String bannedUntil
) {
	public String displayDuration() {
		if (durationText != null && !durationText.isBlank()) {
			return durationText;
		}
		if (duration != null && !duration.isBlank()) {
			return duration;
		}
		return "permanent";
	}

	public String displayReason() {
		if (reason != null && !reason.isBlank()) {
			return reason;
		}
		return "No reason provided";
	}
}
