/*
 * Pairs a match's win or loss and its end reason with an evidence string.
 */
package com.ixtavia.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record ResolvedMatchResult(ResultType result, EndReason endReason, String evidence) {
}
