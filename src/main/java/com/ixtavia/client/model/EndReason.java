/*
 * Lists the four ways a tracked match can be recorded as ending.
 */
package com.ixtavia.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum EndReason {
	KILL,
	RESIGN,
	ENV_DEATH,
	CHAT_CONFIRM
}
