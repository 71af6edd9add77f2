/*
 * Reads and writes the tracker settings as pretty-printed JSON in an ixtavia folder under the
 * Fabric config directory. load() does not throw: a missing file is created from defaults, a
 * parsed file is normalized and written back, and read or parse failures are logged and defaults
 * returned. save() logs I/O errors instead of throwing.
 */
package com.ixtavia.client.config;

import com.ixtavia.client.IxtaViaClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class TrackerConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path configPath;

	public TrackerConfigManager() {
		this.configPath = FabricLoader.getInstance().getConfigDir().resolve("ixtavia").resolve("config.json");
	}

	public TrackerConfig load() {
		try {
			Files.createDirectories(configPath.getParent());

			if (!Files.exists(configPath)) {
				TrackerConfig created = TrackerConfig.defaults();
				save(created);
				return created;
			}

			try (Reader reader = Files.newBufferedReader(configPath)) {
				TrackerConfig loaded = GSON.fromJson(reader, TrackerConfig.class);
				// Gson yields null for an empty file, so defaults stand in.
				if (loaded == null) {
					loaded = TrackerConfig.defaults();
				}
				loaded.normalize();
				// Writing back after normalize stores corrected values, e.g. a negative hudX is
				// saved as 0.
				save(loaded);
				return loaded;
			}
		} catch (IOException | JsonParseException e) {
			IxtaViaClient.LOGGER.error("Failed to load config, using defaults", e);
			return TrackerConfig.defaults();
		}
	}

	public void save(TrackerConfig config) {
		try {
			Files.createDirectories(configPath.getParent());
			try (Writer writer = Files.newBufferedWriter(configPath)) {
				GSON.toJson(config, writer);
			}
		} catch (IOException e) {
			IxtaViaClient.LOGGER.error("Failed to save config", e);
		}
	}
}
