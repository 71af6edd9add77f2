/*
 * Talks to the tracker backend over HTTP to post match reports, log a player in for a session
 * token and ban status, and fetch leaderboards and a player's own placement. All requests are
 * asynchronous on one shared HttpClient, and request and parse failures are mapped to values:
 * null, an empty token or a RETRY outcome. Submitting first gets a session token through login,
 * reusing it while it has more than fifteen seconds left. It then posts the report, and on a 401
 * drops the token, logs in once more and posts again. A ban read from a 403 body on login, report
 * or self-stats requests is cached and mirrored to IxtaViaClient; while it is cached, report
 * submission and both fetches return before any request, and a later successful login clears it.
 * When a shared key is present in the environment, login is skipped and reports carry that key
 * instead.
 */
package com.ixtavia.client.network;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.BanNotice;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.LeaderboardEntry;
import com.ixtavia.client.model.LeaderboardPayload;
import com.ixtavia.client.model.LeaderboardScope;
import com.ixtavia.client.model.MatchReport;
import com.ixtavia.client.model.MePayload;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Holds one client-side session that every request method below shares: the current token, the
 * player UUID it was issued for, its expiry and any cached ban.
 */
@Environment(EnvType.CLIENT)
public final class ApiClient {
    /**
     * The base URL comes from the environment and has a built-in default; a variable set to an
     * empty value leaves it blank, and methods that check for that return early without a request.
     */
    private static final String API_BASE_URL = System.getenv().getOrDefault("IXTAVIA_API_URL", "https://ixtavia-backend.example");
    /**
     * Read once at class load. When non-blank, the client runs in shared-key mode: reports send
     * this key in a header, no login happens, and checkAccess reports no ban.
     */
    private static final String LEGACY_SHARED_KEY = readLegacySharedKey();
    /**
     * Margin for reusing a token: a cached token counts as fresh only if more than this many
     * milliseconds remain. For example, with expiry at 1,020,000, a call at 1,004,000 reuses it
     * (1,019,000 < 1,020,000), but a call at 1,005,000 logs in again.
     */
    private static final long TOKEN_REFRESH_SKEW_MS = 15_000L;

    private final HttpClient http;
    private final Gson gson;
    /**
     * The token fields are written from HTTP completion callbacks on other threads; volatile makes
     * the latest values visible to the next caller. An empty string and zero mean there is no
     * token.
     */
    private volatile String sessionToken;
    private volatile long sessionTokenExpiresAtMs;
    private volatile String sessionTokenUuid;
    /**
     * Non-null means the backend has reported this player banned. It is checked before report and
     * fetch requests to skip network work, and changes only through setCachedBanNotice.
     */
    private volatile BanNotice cachedBanNotice;

    public ApiClient() {
        // One HttpClient is reused for every request. A connect attempt gives up after eight
        // seconds, while each request sets its own ten-second overall timeout.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.gson = new Gson();
        this.sessionToken = "";
        this.sessionTokenExpiresAtMs = 0L;
        this.sessionTokenUuid = "";
        this.cachedBanNotice = null;
    }

    /**
     * Missing input or a blank base URL gives RETRY, and a cached ban gives BANNED, both without a
     * request.
     */
    public CompletableFuture<SubmitOutcome> submitReport(TrackerConfig config, MatchReport report) {
        if (config == null || report == null) {
            return CompletableFuture.completedFuture(SubmitOutcome.retry("missing-config-or-report"));
        }
        if (API_BASE_URL.isBlank()) {
            return CompletableFuture.completedFuture(SubmitOutcome.retry("missing-api-base-url"));
        }
        if (cachedBanNotice != null) {
            return CompletableFuture.completedFuture(SubmitOutcome.banned(cachedBanNotice));
        }
        // In shared-key mode the report is posted once with no session token;
        // sendReportWithHeaders adds the key header itself.
        if (usesLegacySharedKey()) {
            return sendReportWithHeaders(report, "")
                    .thenApply(response -> parseSubmitOutcome(response.statusCode(), response.body()))
                    .exceptionally(error -> SubmitOutcome.retry(error.getClass().getSimpleName()));
        }

        // Token path: reuse or obtain a token first. If login fails, including when it caches a
        // ban, this call returns RETRY, and the next call returns BANNED through the cached-ban
        // check above.
        return ensureSessionToken(config, report, false)
                .thenCompose(token -> {
                    if (token == null || token.isBlank()) {
                        return CompletableFuture.completedFuture(SubmitOutcome.retry("auth-login-failed"));
                    }

                    // Any exception from this send or from the re-login and resend after a 401
                    // becomes RETRY, carrying the exception's simple class name.
                    return sendReportWithHeaders(report, token)
                            .thenCompose(response -> {
                                // A 401 means the server no longer accepts the token. It is
                                // cleared so no later call reuses it even if the new login fails,
                                // and then the report is sent once more. A second 401 is not
                                // retried and becomes RETRY http-401 through parseSubmitOutcome.
                                if (response.statusCode() == 401) {
                                    clearSessionToken();
                                    return ensureSessionToken(config, report, true)
                                            .thenCompose(retryToken -> {
                                                if (retryToken == null || retryToken.isBlank()) {
                                                    // The re-login gave no token, so the outcome names
                                                    // the original 401.
                                                    return CompletableFuture.completedFuture(SubmitOutcome.retry("http-401"));
                                                }

                                                return sendReportWithHeaders(report, retryToken)
                                                        .thenApply(retryResponse -> parseSubmitOutcome(retryResponse.statusCode(), retryResponse.body()));
                                            });
                                }

                                return CompletableFuture.completedFuture(parseSubmitOutcome(response.statusCode(), response.body()));
                            })
                            .exceptionally(error -> SubmitOutcome.retry(error.getClass().getSimpleName()));
                });
    }

    /**
     * Builds the JSON body from the report's fields, sending enums by name, and posts it.
     * Shared-key mode adds the key header and ignores the token argument; otherwise a null or
     * blank token means no auth header at all.
     */
    private CompletableFuture<HttpResponse<String>> sendReportWithHeaders(MatchReport report, String sessionToken) {
        JsonObject body = new JsonObject();
        body.addProperty("matchId", report.matchId().toString());
        body.addProperty("reporterUuid", report.reporterUuid().toString());
        body.addProperty("reporterName", report.reporterName());
        body.addProperty("gamemode", report.gamemode().name());
        body.addProperty("result", report.result().name());
        body.addProperty("endReason", report.endReason().name());
        body.addProperty("serverHost", report.serverHost());
        body.addProperty("occurredAtMs", report.occurredAtMs());
        body.addProperty("clientVersion", report.clientVersion());

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE_URL + "/v1/matches/report"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json");

        if (usesLegacySharedKey()) {
            requestBuilder.header("X-Tracker-Key", LEGACY_SHARED_KEY);
        } else if (sessionToken != null && !sessionToken.isBlank()) {
            requestBuilder.header("X-Session-Token", sessionToken);
        }

        HttpRequest request = requestBuilder
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
        // Returns the raw response and leaves status handling to callers, so submitReport can
        // react to a 401 before parseSubmitOutcome runs.
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Yields the token to use, or an empty string when none could be had. A cached token is reused
     * only when it meets all of these: the call is not forcing a refresh, the token is non-blank,
     * it was issued for this report's reporter UUID (ignoring case), and it passes the expiry
     * margin. Any other case logs in.
     */
    private CompletableFuture<String> ensureSessionToken(TrackerConfig config, MatchReport report, boolean forceRefresh) {
        if (usesLegacySharedKey()) {
            return CompletableFuture.completedFuture("");
        }

        String sourceUuid = report.reporterUuid().toString();
        if (!forceRefresh
                && sessionToken != null
                && !sessionToken.isBlank()
                && sourceUuid.equalsIgnoreCase(sessionTokenUuid)
                && System.currentTimeMillis() + TOKEN_REFRESH_SKEW_MS < sessionTokenExpiresAtMs) {
            return CompletableFuture.completedFuture(sessionToken);
        }

        return loginSession(config, report);
    }

    /**
     * Logs in as the report's reporter and, on success, stores the token, expiry and UUID in the
     * shared fields. Every failure path yields an empty string instead of an exceptional future.
     */
    private CompletableFuture<String> loginSession(TrackerConfig config, MatchReport report) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", report.reporterUuid().toString());
        // The name is trimmed and capped at 16 characters before sending, and a blank one is
        // replaced.
        body.addProperty("username", sanitizeName(report.reporterName()));
        body.addProperty("serverHost", report.serverHost());
        body.addProperty("clientVersion", report.clientVersion());

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE_URL + "/v1/auth/login"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A 403 whose body parses as a ban is cached. A 403 without one falls through
                    // to the generic non-2xx failure below.
                    if (response.statusCode() == 403) {
                        BanNotice ban = parseBanNotice(response.body());
                        if (ban != null) {
                            setCachedBanNotice(ban);
                            return "";
                        }
                    }

                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        IxtaViaClient.LOGGER.debug("Auth login failed with status {}", response.statusCode());
                        return "";
                    }

                    try {
                        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                        String token = getString(root, "token", "");
                        long expiresAtMs = getLong(root, "expiresAtMs", 0L);
                        // Both a non-blank token and a positive expiry are required, or nothing is
                        // stored. A zero expiry would fail the freshness test on every call
                        // anyway.
                        if (token == null || token.isBlank() || expiresAtMs <= 0L) {
                            return "";
                        }

                        sessionToken = token;
                        sessionTokenExpiresAtMs = expiresAtMs;
                        sessionTokenUuid = report.reporterUuid().toString();
                        // A successful login lifts any cached ban and also pushes null to
                        // `IxtaViaClient`.
                        setCachedBanNotice(null);
                        return token;
                    } catch (RuntimeException e) {
                        IxtaViaClient.LOGGER.debug("Auth login parse failed: {}", e.toString());
                        return "";
                    }
                })
                .exceptionally(error -> {
                    IxtaViaClient.LOGGER.debug("Auth login request failed: {}", error.toString());
                    return "";
                });
    }

    /**
     * Resets to the no-token state and leaves the cached ban as it is.
     */
    private void clearSessionToken() {
        this.sessionToken = "";
        this.sessionTokenExpiresAtMs = 0L;
        this.sessionTokenUuid = "";
    }

    /**
     * Logs the player in to learn their ban status, resolving to the ban, or to null when not
     * banned. On a request, status or parse failure it resolves to whatever ban was already
     * cached, so an outage neither adds nor lifts a ban.
     */
    public CompletableFuture<BanNotice> checkAccess(
            TrackerConfig config,
            String playerUuid,
            String playerName,
            String serverHost,
            String clientVersion,
            boolean forceRefresh) {
        // Shared-key mode has no login, so access is always treated as granted.
        if (usesLegacySharedKey()) {
            return CompletableFuture.completedFuture(null);
        }

        // Without forceRefresh, a cached ban is answered locally; forceRefresh is what lets a
        // lifted ban be noticed.
        if (!forceRefresh && cachedBanNotice != null) {
            return CompletableFuture.completedFuture(cachedBanNotice);
        }

        // With incomplete identity no request is made. The current cache is returned, which here
        // is null unless forceRefresh bypassed a cached ban.
        if (config == null || playerUuid == null || playerUuid.isBlank() || playerName == null || playerName.isBlank()) {
            return CompletableFuture.completedFuture(cachedBanNotice);
        }

        JsonObject body = new JsonObject();
        body.addProperty("uuid", playerUuid.trim());
        body.addProperty("username", sanitizeName(playerName));
        // A null or blank host is replaced by a fixed default host; other values are trimmed.
        body.addProperty("serverHost", sanitizeServerHost(serverHost));
        body.addProperty("clientVersion", clientVersion == null || clientVersion.isBlank() ? "unknown" : clientVersion.trim());

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE_URL + "/v1/auth/login"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 403) {
                        BanNotice ban = parseBanNotice(response.body());
                        if (ban != null) {
                            setCachedBanNotice(ban);
                            // A ban also drops any session token, so report submission stops
                            // reusing it.
                            clearSessionToken();
                            return ban;
                        }
                    }

                    // Other failures keep the cached state, which may be null.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return cachedBanNotice;
                    }

                    try {
                        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                        String token = getString(root, "token", "");
                        long expiresAtMs = getLong(root, "expiresAtMs", 0L);
                        // The token is stored only when valid, yet any 2xx reply clears the cached
                        // ban, so access counts as granted even without a usable token.
                        if (token != null && !token.isBlank() && expiresAtMs > 0L) {
                            sessionToken = token;
                            sessionTokenExpiresAtMs = expiresAtMs;
                            sessionTokenUuid = playerUuid.trim();
                        }
                        setCachedBanNotice(null);
                        return null;
                    } catch (RuntimeException parseError) {
                        IxtaViaClient.LOGGER.debug("Access check parse failed: {}", parseError.toString());
                        return cachedBanNotice;
                    }
                })
                .exceptionally(error -> {
                    IxtaViaClient.LOGGER.debug("Access check request failed: {}", error.toString());
                    return cachedBanNotice;
                });
    }

    /**
     * Returns a fallback name for null or blank input. Otherwise it trims the value and keeps at
     * most the first 16 characters, so a 20-character name loses its last 4.
     */
    private static String sanitizeName(String value) {
        if (value == null || value.isBlank()) {
            return "Player";
        }

        String trimmed = value.trim();
        return trimmed.length() > 16 ? trimmed.substring(0, 16) : trimmed;
    }

    /**
     * Static because the key is fixed for the whole process; every mode check goes through here.
     */
    private static boolean usesLegacySharedKey() {
        return !LEGACY_SHARED_KEY.isBlank();
    }

    /**
     * Reads the cache only and never triggers a request.
     */
    public boolean isBannedCached() {
        return cachedBanNotice != null;
    }

    public BanNotice getCachedBanNotice() {
        return cachedBanNotice;
    }

    /**
     * Fetches one leaderboard page. It resolves to null for missing input, an UNKNOWN mode, a
     * blank base URL, a cached ban, a non-2xx status, a request failure or an unparseable body.
     */
    public CompletableFuture<LeaderboardPayload> fetchLeaderboard(
            TrackerConfig config,
            GameMode gameMode,
            LeaderboardScope scope,
            int limit) {
        if (config == null || gameMode == null || scope == null || gameMode == GameMode.UNKNOWN) {
            return CompletableFuture.completedFuture(null);
        }
        if (API_BASE_URL.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        if (cachedBanNotice != null) {
            return CompletableFuture.completedFuture(null);
        }

        // Mode and scope names are URL-encoded before going into the path and query, so their
        // characters cannot break the URL.
        String safeMode = URLEncoder.encode(gameMode.apiName(), StandardCharsets.UTF_8);
        String safeScope = URLEncoder.encode(scope.apiName(), StandardCharsets.UTF_8);
        // Clamps the requested size into 1..500: 0 or -5 become 1, 1000 becomes 500, and 50 stays
        // 50.
        int safeLimit = Math.max(1, Math.min(limit, 500));
        String url = API_BASE_URL + "/v1/leaderboard/" + safeMode
                + "?scope=" + safeScope
                + "&limit=" + safeLimit;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

        // No session header is sent, and no status gets special handling; any non-2xx becomes
        // null.
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return null;
                    }
                    return parseLeaderboardPayload(response.body());
                })
                .exceptionally(error -> {
                    IxtaViaClient.LOGGER.debug("Leaderboard fetch failed: {}", error.toString());
                    return null;
                });
    }

    /**
     * Fetches the player's own season and all-time placement for one mode. It follows the same
     * null rules as fetchLeaderboard, except that a 403 ban body also updates the cached ban.
     */
    public CompletableFuture<MePayload> fetchMe(TrackerConfig config, String reporterUuid, GameMode gameMode) {
        if (config == null || reporterUuid == null || reporterUuid.isBlank() || gameMode == null || gameMode == GameMode.UNKNOWN) {
            return CompletableFuture.completedFuture(null);
        }
        if (API_BASE_URL.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        if (cachedBanNotice != null) {
            return CompletableFuture.completedFuture(null);
        }

        String safeUuid = URLEncoder.encode(reporterUuid, StandardCharsets.UTF_8);
        String safeMode = URLEncoder.encode(gameMode.apiName(), StandardCharsets.UTF_8);
        String url = API_BASE_URL + "/v1/me/" + safeUuid + "?gamemode=" + safeMode;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() == 403) {
                        BanNotice ban = parseBanNotice(response.body());
                        if (ban != null) {
                            setCachedBanNotice(ban);
                        }
                        // A 403 yields null whether or not a ban was found in the body.
                        return null;
                    }
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        return null;
                    }
                    // Request failures also resolve to null, without logging.
                    return parseMePayload(response.body());
                })
                .exceptionally(error -> null);
    }

    /**
     * Maps a report response to an outcome. Any 2xx is DELIVERED unless the body contains the text
     * duplicate anywhere, and 409 is DUPLICATE. A 403 with a ban body caches the ban, clears the
     * token and gives BANNED. Everything else, including a 403 without a ban, is RETRY with the
     * status, such as http-500.
     */
    private SubmitOutcome parseSubmitOutcome(int statusCode, String responseBody) {
        if (statusCode >= 200 && statusCode < 300) {
            if (responseBody != null && responseBody.contains("duplicate")) {
                return SubmitOutcome.duplicate();
            }
            return SubmitOutcome.delivered();
        }

        if (statusCode == 409) {
            return SubmitOutcome.duplicate();
        }

        if (statusCode == 403) {
            BanNotice ban = parseBanNotice(responseBody);
            if (ban != null) {
                setCachedBanNotice(ban);
                clearSessionToken();
                return SubmitOutcome.banned(ban);
            }
        }

        return SubmitOutcome.retry("http-" + statusCode);
    }

    /**
     * Returns a ban only when the body is a JSON object whose error field equals player-banned,
     * ignoring case. Anything else, including malformed JSON, yields null.
     */
    private BanNotice parseBanNotice(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }

        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            String code = getString(root, "error", "");
            if (!"player-banned".equalsIgnoreCase(code)) {
                return null;
            }

            // Ban fields may sit in a nested ban object or directly on the root; the nested form
            // wins when it is present and is an object.
            JsonObject ban = root.has("ban") && root.get("ban").isJsonObject()
                    ? root.getAsJsonObject("ban")
                    : root;
            // A missing duration defaults to PERMANENT, and a missing durationText is derived from
            // the duration, so 1D gives 1 day.
            String duration = getString(ban, "duration", "PERMANENT");
            String durationText = getString(ban, "durationText", durationToText(duration));
            // bannedUntil stays null when it is absent, JSON null, non-primitive or blank, rather
            // than falling back to a text value.
            return new BanNotice(
                    getString(ban, "reporterUuid", ""),
                    getString(ban, "reporterName", "Player"),
                    getString(ban, "reason", ""),
                    duration,
                    durationText,
                    getNullableString(ban, "bannedUntil")
            );
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Every change, including clearing to null, is also forwarded to `IxtaViaClient` so both
     * stay in step.
     */
    private void setCachedBanNotice(BanNotice notice) {
        this.cachedBanNotice = notice;
        IxtaViaClient.updateBanNoticeFromApi(notice);
    }

    /**
     * Null or blank hosts fall back to a fixed default; other values are only trimmed.
     */
    private static String sanitizeServerHost(String value) {
        if (value == null || value.isBlank()) {
            return "mcpvp.club";
        }
        return value.trim();
    }

    /**
     * Unlike getString, it returns null instead of a fallback, and it also turns a blank value
     * into null.
     */
    private static String getNullableString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        if (!object.get(key).isJsonPrimitive()) {
            return null;
        }

        String value = object.get(key).getAsString();
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Case and surrounding spaces are ignored, so " 30d " becomes 30D and maps to 30 days. Only
     * the listed one-day and thirty-day spellings are recognised; null and every other value read
     * as permanent.
     */
    private static String durationToText(String duration) {
        if (duration == null) {
            return "permanent";
        }

        String normalized = duration.trim().toUpperCase();
        if ("1_DAY".equals(normalized) || "1D".equals(normalized) || "DAY".equals(normalized)) {
            return "1 day";
        }
        if ("30_DAYS".equals(normalized) || "30D".equals(normalized) || "MONTH".equals(normalized)) {
            return "30 days";
        }
        return "permanent";
    }

    /**
     * Builds a leaderboard from the body and skips rows that are not objects. Scope is SEASON only
     * when the field is missing or reads season in any case; any other value is ALL_TIME. A
     * missing generatedAtMs falls back to the current time.
     */
    private LeaderboardPayload parseLeaderboardPayload(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }

        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            GameMode gameMode = GameMode.fromApiName(getString(root, "gamemode", "unknown"));
            LeaderboardScope scope = "season".equalsIgnoreCase(getString(root, "scope", "season"))
                    ? LeaderboardScope.SEASON
                    : LeaderboardScope.ALL_TIME;
            String seasonId = getString(root, "seasonId", null);
            long generatedAtMs = getLong(root, "generatedAtMs", System.currentTimeMillis());

            List<LeaderboardEntry> entries = new ArrayList<>();
            JsonArray standings = root.has("standings") && root.get("standings").isJsonArray()
                    ? root.getAsJsonArray("standings")
                    : new JsonArray();
            for (JsonElement element : standings) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject row = element.getAsJsonObject();
                // A row without a rank gets its position among the accepted rows. For example, the
                // third object row gets 3 even if a non-object element came before it.
                entries.add(new LeaderboardEntry(
                        getInt(row, "rank", entries.size() + 1),
                        getString(row, "reporterUuid", ""),
                        getString(row, "playerName", "Unknown"),
                        getInt(row, "wins", 0),
                        getInt(row, "losses", 0),
                        getInt(row, "currentStreak", 0),
                        getDouble(row, "wlRatio", 0.0)
                ));
            }

            return new LeaderboardPayload(gameMode, scope, seasonId, generatedAtMs, entries);
        } catch (RuntimeException e) {
            // Type mismatches from Gson accessors, such as a non-numeric wins string, land here
            // and give null.
            IxtaViaClient.LOGGER.debug("Failed to parse leaderboard payload: {}", e.toString());
            return null;
        }
    }

    /**
     * parsePlacement turns a null section into a null placement. A section of another JSON type
     * throws, and the whole payload becomes null.
     */
    private MePayload parseMePayload(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return null;
        }

        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            JsonObject season = root.getAsJsonObject("season");
            JsonObject allTime = root.getAsJsonObject("allTime");
            return new MePayload(parsePlacement(season), parsePlacement(allTime));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private MePayload.Placement parsePlacement(JsonObject object) {
        if (object == null) {
            return null;
        }
        // Rank stays null unless it is a JSON primitive, so a missing rank or an explicit JSON
        // null reads as no rank.
        Integer rank = object.has("rank") && object.get("rank").isJsonPrimitive()
                ? object.get("rank").getAsInt()
                : null;
        return new MePayload.Placement(
                rank,
                getInt(object, "wins", 0),
                getInt(object, "losses", 0),
                getInt(object, "currentStreak", 0),
                getDouble(object, "wlRatio", 0.0)
        );
    }

    /**
     * Shared by the readers below: a missing key or a non-primitive value (JSON null, an array or
     * an object) gives the fallback. A primitive of the wrong kind is not caught here; Gson
     * throws, and the callers catch it.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return object.get(key).getAsString();
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return object.get(key).getAsInt();
    }

    private static long getLong(JsonObject object, String key, long fallback) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return object.get(key).getAsLong();
    }

    private static double getDouble(JsonObject object, String key, double fallback) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return object.get(key).getAsDouble();
    }

    /**
     * Null becomes empty and values are trimmed, so a variable holding only spaces leaves
     * shared-key mode off.
     */
    private static String readLegacySharedKey() {
        String keyFromEnv = System.getenv("IXTAVIA_API_SECRET");
        if (keyFromEnv == null) {
            return "";
        }
        return keyFromEnv.trim();
    }

    /**
     * Result of a report submission. detail is a short code such as ok or http-503, and banNotice
     * is set only for BANNED.
     */
    @Environment(EnvType.CLIENT)
    public record SubmitOutcome(Status status, String detail, BanNotice banNotice) {
        public static SubmitOutcome delivered() {
            return new SubmitOutcome(Status.DELIVERED, "ok", null);
        }

        public static SubmitOutcome duplicate() {
            return new SubmitOutcome(Status.DUPLICATE, "duplicate", null);
        }

        public static SubmitOutcome banned(BanNotice banNotice) {
            return new SubmitOutcome(Status.BANNED, "player-banned", banNotice);
        }

        /**
         * Used for every case that is not delivered, duplicate or banned. detail names the cause:
         * an http-status code, an exception class name or a fixed reason.
         */
        public static SubmitOutcome retry(String detail) {
            return new SubmitOutcome(Status.RETRY, detail, null);
        }

        @Environment(EnvType.CLIENT)
        public enum Status {
            DELIVERED,
            DUPLICATE,
            BANNED,
            RETRY
        }
    }
}
