package com.ixtavia;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric runs this on both client and server; it only writes a startup line to the log.
 */
public class IxtaVia implements ModInitializer {
	public static final String MOD_ID = "ixtavia";

	// This logger is used to write text to the console and the log file.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Hello Fabric world!");
	}
}
