/*
 * Exercises LeaderboardCacheService with a real ApiClient against loopback servers whose replies
 * are scripted by timing. The cache reads the config and the current mode through suppliers,
 * fetches in the background on request and tick, and is polled with get and getMePlacement until
 * the answers arrive. One test checks that a ban empties the cache and that a reply to a request
 * made before the ban does not overwrite a newer one. The other checks that each scope of a mode
 * keeps its own placement for the current player.
 */
package com.ixtavia.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixtavia.client.Loopback;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.LeaderboardPayload;
import com.ixtavia.client.model.LeaderboardScope;
import com.ixtavia.client.network.ApiClient;
import com.sun.net.httpserver.HttpServer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;
import net.minecraft.class_320;

import org.junit.jupiter.api.Test;

/**
 * The leaderboard cache, fetching from a server on the loopback port its setting names.
 */
class LeaderboardCacheServiceTest {
    private final TrackerConfig config = TrackerConfig.defaults();
    /**
     * The config and the mode are passed as suppliers.
     */
    private final LeaderboardCacheService cache = new LeaderboardCacheService(new ApiClient(), () -> config, () -> GameMode.SWORD);

    /**
     * The n-th request gets n rows, the first one late.
     */
    private final AtomicInteger requests = new AtomicInteger();

    private HttpServer countingServer() throws Exception {
        return Loopback.serve(exchange -> {
            // The count decides the reply: request n returns rows ranked 1 to n, and the first
            // request sleeps 800 ms, so it answers after the second.
            int n = requests.incrementAndGet();
            if (n == 1) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            StringBuilder rows = new StringBuilder();
            // For n = 2 the rows are
            // {"rank":1,"playerName":"P1","wins":1},{"rank":2,"playerName":"P2","wins":1}.
            for (int i = 1; i <= n; i++) {
                rows.append(i > 1 ? "," : "").append("{\"rank\":").append(i).append(",\"playerName\":\"P").append(i).append("\",\"wins\":1}");
            }
            Loopback.answer(exchange, 200, "{\"gamemode\":\"sword\",\"scope\":\"all_time\",\"standings\":[" + rows + "]}");
        });
    }

    private LeaderboardPayload awaitPayload() throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, then returns whatever is cached,
        // which may still be null.
        for (int i = 0; i < 300 && cache.get(GameMode.SWORD, LeaderboardScope.ALL_TIME) == null; i++) {
            Thread.sleep(10);
        }
        return cache.get(GameMode.SWORD, LeaderboardScope.ALL_TIME);
    }

    @Test
    void aBanClearsTheCacheAndDropsTheAnswersInFlight() throws Exception {
        HttpServer server = countingServer();
        try {
            // Starts the delayed first request; the loop below waits until the server has counted
            // it, so the ban lands while the request is in flight.
            cache.request(GameMode.SWORD, LeaderboardScope.ALL_TIME, true);
            for (int i = 0; i < 300 && requests.get() == 0; i++) {
                Thread.sleep(10);
            }
            cache.onBanStatusChanged(true);
            assertEquals("Banned by admin", cache.getStatusText());
            cache.onBanStatusChanged(false);
            // After the ban is lifted, the tick leads to a second request, which gets two rows.
            cache.tick(System.currentTimeMillis());

            assertNotNull(awaitPayload());
            // Waits past the 800 ms delay, so the first reply has come back before the size is
            // checked.
            Thread.sleep(1_200);
            // The late answer to the request the ban replaced does not overwrite the newer one.
            assertEquals(2, cache.get(GameMode.SWORD, LeaderboardScope.ALL_TIME).entries().size());

            // Banning again empties the cache.
            cache.onBanStatusChanged(true);
            assertNull(cache.get(GameMode.SWORD, LeaderboardScope.ALL_TIME));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void eachScopeOfAModeGetsItsOwnPlacement() throws Exception {
        // Sets a session named Steve through class_310.method_1551() before requesting placements,
        // and resets it to null in finally.
        class_310.method_1551().setSession(new class_320("Steve", UUID.randomUUID()));
        HttpServer server = Loopback.serve(exchange -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // One body carries both ranks; each scope must keep its own, 7 for all time and 3 for
            // the season.
            Loopback.answer(exchange, 200, "{\"season\":{\"rank\":3},\"allTime\":{\"rank\":7}}");
        });
        try {
            cache.request(GameMode.SWORD, LeaderboardScope.ALL_TIME, false);
            cache.request(GameMode.SWORD, LeaderboardScope.SEASON, false);
            for (int i = 0; i < 300 && cache.getMePlacement(GameMode.SWORD, LeaderboardScope.SEASON) == null; i++) {
                Thread.sleep(10);
            }
            // An extra wait after the season placement lands, so the all-time reply has arrived as
            // well.
            Thread.sleep(100);
            assertEquals(7, cache.getMePlacement(GameMode.SWORD, LeaderboardScope.ALL_TIME).rank());
            assertEquals(3, cache.getMePlacement(GameMode.SWORD, LeaderboardScope.SEASON).rank());
        } finally {
            server.stop(0);
            class_310.method_1551().setSession(null);
        }
    }
}
