/*
 * Keeps client-side caches of leaderboard pages and of the local player's own placement, keyed by
 * mode and scope and filled by asynchronous ApiClient calls. tick polls the all-time board for the
 * active mode every 60 s, and refreshAfterLocalReport forces a refresh; request also fetches the
 * placement when it is not cached or the call is forced. Public methods lock the instance, and
 * response callbacks take the same lock and apply a result only if their token is still the latest
 * for the key. A ban clears every map and blocks new requests.
 */
package com.ixtavia.client.service;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.LeaderboardPayload;
import com.ixtavia.client.model.LeaderboardScope;
import com.ixtavia.client.model.MePayload;
import com.ixtavia.client.network.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class LeaderboardCacheService {
    /**
     * Number of entries asked for in each leaderboard fetch.
     */
    private static final int DEFAULT_LIMIT = 100;
    private static final long POLL_INTERVAL_MS = 60_000L;
    /**
     * After this long, an unanswered request no longer blocks a new unforced one.
     */
    private static final long REQUEST_STALE_MS = 15_000L;

    private final ApiClient apiClient;
    private final Supplier<TrackerConfig> configSupplier;
    private final Supplier<GameMode> activeModeSupplier;

    /**
     * cache holds the latest payload per key; inflight and inflightSince mark an open request, and
     * requestTokens holds the newest request's token for callbacks to compare against.
     */
    private final Map<Key, LeaderboardPayload> cache = new HashMap<>();
    private final Map<Key, Boolean> inflight = new HashMap<>();
    private final Map<Key, Long> inflightSince = new HashMap<>();
    private final Map<Key, Long> requestTokens = new HashMap<>();
    /**
     * Same scheme as the maps above, for the player's own placement lookups.
     */
    private final Map<Key, MePayload.Placement> meCache = new HashMap<>();
    private final Map<Key, Boolean> meInflight = new HashMap<>();
    private final Map<Key, Long> meInflightSince = new HashMap<>();
    private final Map<Key, Long> meRequestTokens = new HashMap<>();

    /**
     * Earliest time tick may poll again; 0 means poll on the next tick.
     */
    private long nextPollAtMs;
    private long lastLocalReportRefreshAtMs;
    private long lastRefreshAtMs;
    private String statusText = "Idle";

    public LeaderboardCacheService(
        ApiClient apiClient,
        Supplier<TrackerConfig> configSupplier,
        Supplier<GameMode> activeModeSupplier
    ) {
        this.apiClient = apiClient;
        this.configSupplier = configSupplier;
        this.activeModeSupplier = activeModeSupplier;
    }

    /**
     * A missing config returns before a poll is scheduled, so it is retried every tick. Modes
     * without a board of their own (null, UNKNOWN, OVERALL) fall back to SWORD.
     */
    public synchronized void tick(long nowMs) {
        if (IxtaViaClient.isBannedFromMod()) {
            statusText = "Banned by admin";
            return;
        }

        TrackerConfig config = configSupplier.get();
        if (config == null) {
            statusText = "Config unavailable";
            return;
        }
        if (nowMs < nextPollAtMs) {
            return;
        }
        // Scheduled before the request, so a failed fetch still waits the full interval; for
        // example, a poll at 10 000 ms sets the next one to 70 000 ms.
        nextPollAtMs = nowMs + POLL_INTERVAL_MS;

        GameMode mode = activeModeSupplier.get();
        if (mode == null || mode == GameMode.UNKNOWN || mode == GameMode.OVERALL) {
            mode = GameMode.SWORD;
        }

        request(mode, LeaderboardScope.ALL_TIME, false);
    }

    /**
     * Ignores a null mode, a null scope or UNKNOWN. A failed response keeps the previously cached
     * payload in place.
     */
    public synchronized void request(GameMode mode, LeaderboardScope scope, boolean force) {
        if (IxtaViaClient.isBannedFromMod()) {
            statusText = "Banned by admin";
            return;
        }

        if (mode == null || scope == null || mode == GameMode.UNKNOWN) {
            return;
        }

        Key key = new Key(mode, scope);
        if (!force && Boolean.TRUE.equals(inflight.get(key))) {
            Long startedAt = inflightSince.get(key);
            // Within 15 s a duplicate unforced request is dropped. Past that, or when forced, the
            // old one is abandoned, and replacing its token below makes its late response be
            // ignored.
            if (startedAt != null && System.currentTimeMillis() - startedAt < REQUEST_STALE_MS) {
                return;
            }
            inflight.remove(key);
            inflightSince.remove(key);
            statusText = "Retrying stale request";
        }

        // The key is marked busy and given a new token before the call, so a callback carrying an
        // older token is discarded.
        inflight.put(key, true);
        inflightSince.put(key, System.currentTimeMillis());
        long requestToken = nextRequestToken();
        requestTokens.put(key, requestToken);
        statusText = "Syncing " + mode.label() + " " + scope.label();

        TrackerConfig config = configSupplier.get();
        apiClient.fetchLeaderboard(config, mode, scope, DEFAULT_LIMIT).whenComplete((payload, error) -> {
            synchronized (LeaderboardCacheService.this) {
                // Drop responses superseded by a newer request for the same key.
                Long latest = requestTokens.get(key);
                if (latest == null || latest != requestToken) {
                    return;
                }

                // Only the newest request clears the busy marks, so an abandoned one cannot unmark
                // a newer request that is still running.
                inflight.remove(key);
                inflightSince.remove(key);
                if (error != null || payload == null) {
                    statusText = "Last sync failed";
                    return;
                }
                cache.put(key, payload);
                lastRefreshAtMs = System.currentTimeMillis();
                statusText = "Synced";
            }
        });

        // Routine polls reuse a cached placement; it is fetched again only when missing or when
        // forced.
        if (force || !meCache.containsKey(key)) {
            requestMe(mode, scope, force);
        }
    }

    /**
     * Uses the same dedup and token scheme as request. Nothing is sent without a config and a
     * non-blank local player UUID.
     */
    private synchronized void requestMe(GameMode mode, LeaderboardScope scope, boolean force) {
        if (IxtaViaClient.isBannedFromMod()) {
            return;
        }

        if (mode == null || mode == GameMode.UNKNOWN) {
            return;
        }
        Key key = new Key(mode, scope);
        if (!force && Boolean.TRUE.equals(meInflight.get(key))) {
            Long startedAt = meInflightSince.get(key);
            if (startedAt != null && System.currentTimeMillis() - startedAt < REQUEST_STALE_MS) {
                return;
            }
            meInflight.remove(key);
            meInflightSince.remove(key);
        }

        TrackerConfig config = configSupplier.get();
        if (config == null) {
            return;
        }

        String uuid = IxtaViaClient.localPlayerUuidString();
        if (uuid == null || uuid.isBlank()) {
            return;
        }

        meInflight.put(key, true);
        meInflightSince.put(key, System.currentTimeMillis());
        long requestToken = nextRequestToken();
        meRequestTokens.put(key, requestToken);
        apiClient.fetchMe(config, uuid, mode).whenComplete((payload, error) -> {
            synchronized (LeaderboardCacheService.this) {
                Long latest = meRequestTokens.get(key);
                if (latest == null || latest != requestToken) {
                    return;
                }

                meInflight.remove(key);
                meInflightSince.remove(key);
                if (error != null || payload == null) {
                    return;
                }

                // One fetch returns both placements; SEASON keeps the season one, and any other
                // scope keeps the all-time one.
                MePayload.Placement placement = scope == LeaderboardScope.SEASON
                    ? payload.season()
                    : payload.allTime();
                meCache.put(key, placement);
            }
        });
    }

    /**
     * Returns null until a fetch for this mode and scope has succeeded.
     */
    public synchronized LeaderboardPayload get(GameMode mode, LeaderboardScope scope) {
        return cache.get(new Key(mode, scope));
    }

    public synchronized MePayload.Placement getMePlacement(GameMode mode, LeaderboardScope scope) {
        return meCache.get(new Key(mode, scope));
    }

    public synchronized String getStatusText() {
        return statusText;
    }

    public synchronized long getLastRefreshAtMs() {
        return lastRefreshAtMs;
    }

    public synchronized void forcePollNow() {
        nextPollAtMs = 0L;
    }

    /**
     * Calls within 5 s of the last accepted one are ignored. A missing or non-specific mode falls
     * back to the active mode, and then to SWORD.
     */
    public synchronized void refreshAfterLocalReport(GameMode mode) {
        if (IxtaViaClient.isBannedFromMod()) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        if (nowMs - lastLocalReportRefreshAtMs < 5_000L) {
            return;
        }
        lastLocalReportRefreshAtMs = nowMs;

        GameMode target = mode;
        if (target == null || target == GameMode.UNKNOWN || target == GameMode.OVERALL) {
            target = activeModeSupplier.get();
        }
        if (target == null || target == GameMode.UNKNOWN || target == GameMode.OVERALL) {
            target = GameMode.SWORD;
        }

        request(target, LeaderboardScope.ALL_TIME, true);
    }

    public synchronized void setLeaderboardScreenOpen(boolean open) {
    }

    public synchronized void setPreferredMode(GameMode mode) {
    }

    /**
     * A ban drops every cached and pending entry; with the token maps cleared, late responses find
     * no token and are ignored. An unban resets the status so the next tick polls at once.
     */
    public synchronized void onBanStatusChanged(boolean banned) {
        if (banned) {
            cache.clear();
            inflight.clear();
            inflightSince.clear();
            requestTokens.clear();
            meCache.clear();
            meInflight.clear();
            meInflightSince.clear();
            meRequestTokens.clear();
            statusText = "Banned by admin";
            return;
        }

        statusText = "Idle";
        nextPollAtMs = 0L;
    }

    /**
     * Record equality lets a newly built Key(mode, scope) find existing map entries.
     */
    @Environment(EnvType.CLIENT)
    private record Key(GameMode mode, LeaderboardScope scope) {
    }

    /**
     * Tokens come from System.nanoTime; a callback is applied only when its token equals the one
     * stored for its key.
     */
    private static long nextRequestToken() {
        return System.nanoTime();
    }
}
