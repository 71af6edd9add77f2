/*
 * Bundles one match outcome with its reporter, mode, end reason, server host, time in milliseconds
 * and client version, keyed by a match UUID.
 */
package com.ixtavia.client.model;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record MatchReport(
	UUID matchId,
	UUID reporterUuid,
	String reporterName,
	GameMode gamemode,
	ResultType result,
	EndReason endReason,
	String serverHost,
	long occurredAtMs,
	String clientVersion
) {
}
