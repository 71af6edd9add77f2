/*
 * Persists finished sessions as one JSON object per line in ixtavia/sessions.jsonl under the
 * config directory, and reads them back. save appends a row, creating the directory first. loadAll
 * parses each line, skips blank or malformed rows, fills missing fields with defaults and sorts
 * newest first. A blank title becomes "Score" plus the save time. I/O errors are logged rather
 * than thrown, so a failed save loses that row and a failed read returns an empty list.
 */
package com.ixtavia.client.session;

import com.ixtavia.client.IxtaViaClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class SessionHistoryStore {
	private static final Gson GSON = new Gson();
	/**
	 * The system default zone is used, so the same millis produce different auto titles on
	 * machines in other zones.
	 */
	private static final DateTimeFormatter AUTO_TITLE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)
		.withZone(ZoneId.systemDefault());

	private static final Path SESSIONS_PATH = FabricLoader.getInstance().getConfigDir().resolve("ixtavia").resolve("sessions.jsonl");

	private SessionHistoryStore() {
	}

	public static void save(SessionRecord session, String title) {
		// One timestamp serves both the stored savedAtMillis and the auto title, so the two always
		// agree.
		long savedAt = System.currentTimeMillis();
		String normalizedTitle = normalizeTitle(title, savedAt);

		JsonObject row = new JsonObject();
		row.addProperty("savedAtMillis", savedAt);
		row.addProperty("title", normalizedTitle);
		row.addProperty("serverAddress", session.serverAddress());
		row.addProperty("playerName", session.playerName());
		row.addProperty("startedAtMillis", session.startedAtMillis());
		row.addProperty("endedAtMillis", session.endedAtMillis());
		row.addProperty("wins", session.wins());
		row.addProperty("losses", session.losses());
		row.addProperty("draws", session.draws());

		// Gson writes compact JSON by default, so with this newline each row stays on exactly one
		// line.
		String payload = GSON.toJson(row) + "\n";

		try {
			Files.createDirectories(SESSIONS_PATH.getParent());
			// APPEND with CREATE means existing rows are never rewritten; the file only grows.
			Files.writeString(SESSIONS_PATH, payload, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			IxtaViaClient.LOGGER.error("Failed to save session", e);
		}
	}

	public static List<SavedSessionEntry> loadAll() {
		List<SavedSessionEntry> sessions = new ArrayList<>();
		if (!Files.exists(SESSIONS_PATH)) {
			return sessions;
		}

		try {
			for (String line : Files.readAllLines(SESSIONS_PATH, StandardCharsets.UTF_8)) {
				if (line == null || line.isBlank()) {
					continue;
				}

				try {
					// A line that is valid JSON but not an object throws here and is skipped by
					// the catch below.
					JsonObject row = JsonParser.parseString(line).getAsJsonObject();
					// A row without savedAtMillis takes the load time, so it sorts as newest and
					// its auto title shows that time.
					long savedAt = getLong(row, "savedAtMillis", System.currentTimeMillis());
					SavedSessionEntry session = new SavedSessionEntry(
						normalizeTitle(getString(row, "title", ""), savedAt),
						savedAt,
						getString(row, "serverAddress", "unknown"),
						getString(row, "playerName", "Unknown"),
						getInt(row, "wins", 0),
						getInt(row, "losses", 0),
						getInt(row, "draws", 0)
					);
					sessions.add(session);
				} catch (RuntimeException ignored) {
					// Skip malformed lines and keep loading valid rows.
				}
			}
		} catch (IOException e) {
			IxtaViaClient.LOGGER.error("Failed to load session history", e);
		}

		// Newest first; rows with equal savedAtMillis keep their file order because List.sort is
		// stable.
		sessions.sort(Comparator.comparingLong(SavedSessionEntry::savedAtMillis).reversed());
		return sessions;
	}

	public static String autoTitle(long millis) {
		return "Score " + AUTO_TITLE_FORMAT.format(Instant.ofEpochMilli(millis));
	}

	/**
	 * Example: "  Finals " becomes "Finals", and "   " becomes an auto title.
	 */
	private static String normalizeTitle(String title, long millis) {
		if (title == null || title.trim().isEmpty()) {
			return autoTitle(millis);
		}

		return title.trim();
	}

	private static String getString(JsonObject object, String key, String fallback) {
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
	}

	private static int getInt(JsonObject object, String key, int fallback) {
		// A non-numeric primitive makes getAsInt throw, which drops the whole row in loadAll.
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback;
	}

	private static long getLong(JsonObject object, String key, long fallback) {
		return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : fallback;
	}
}
