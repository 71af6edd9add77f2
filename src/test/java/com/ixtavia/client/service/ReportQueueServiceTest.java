/*
 * Tests a queue that keeps pending match reports in a JSON array file under the config folder,
 * retries failed sends with growing delays and passes each delivered match id to a callback. Sends
 * happen when tick is called at or past an entry's due time, and their answers arrive
 * asynchronously, so tests watch the file for the rewrite. Without a backend running, every send
 * fails. A duplicate answer counts as delivered, and a ban on the reporter drops the report.
 */
package com.ixtavia.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtavia.client.Loopback;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.MatchReport;
import com.ixtavia.client.model.ResultType;
import com.ixtavia.client.network.ApiClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.TrackerBackend;

/**
 * The persistent outbox, sending to servers on the loopback port its setting names.
 */
class ReportQueueServiceTest {
    /**
     * The same path the service writes, built from the config folder, which fabric.gameDir can
     * move.
     */
    private static final Path QUEUE_FILE = FabricLoader.getInstance().getConfigDir().resolve("ixtavia/pending-reports.json");
    /**
     * About 10,000 s ahead, far past the longest 300 s delay, so tick finds every entry due.
     */
    private static final long FAR_AHEAD = 10_000_000L;

    private final ApiClient api = new ApiClient();
    private final TrackerConfig config = TrackerConfig.defaults();
    /**
     * Thread-safe list, since deliveries land while the test thread is polling the file.
     */
    private final List<UUID> delivered = new CopyOnWriteArrayList<>();

    @BeforeEach
    void emptyQueue() throws Exception {
        // Without this, a new service would load entries left by an earlier test.
        Files.deleteIfExists(QUEUE_FILE);
    }

    private ReportQueueService queue() {
        // The config supplier always returns the same defaults, and delivered::add records each
        // delivered match id.
        return new ReportQueueService(api, () -> config, delivered::add);
    }

    private static MatchReport report(UUID reporter) {
        // A random match id per call keeps reports separate, and only the reporter is chosen by
        // the caller.
        return new MatchReport(UUID.randomUUID(), reporter, "Steve", GameMode.SWORD, ResultType.WIN, EndReason.KILL, "mcpvp.club", System.currentTimeMillis(), "1.0.0");
    }

    /**
     * Sends whatever is queued, as if its due time had come, and waits for the answer.
     */
    private static void pumpAndWait(ReportQueueService queue) throws Exception {
        // Every answer rewrites the queue file, whole.
        String before = Files.readString(QUEUE_FILE);
        // The queue file must already exist here, since it is read just above, so enqueue has to
        // come first.
        queue.forcePump();
        queue.tick(System.currentTimeMillis() + FAR_AHEAD);
        // Polls for up to 500 × 10 ms = 5 s until the file has changed and ends with "]", so a
        // half-written file is not parsed.
        for (int i = 0; i < 500 && (Files.readString(QUEUE_FILE).equals(before) || !Files.readString(QUEUE_FILE).endsWith("]")); i++) {
            Thread.sleep(10);
        }
    }

    private static JsonObject onlyRow() throws Exception {
        JsonArray rows = JsonParser.parseString(Files.readString(QUEUE_FILE)).getAsJsonArray();
        assertEquals(1, rows.size());
        return rows.get(0).getAsJsonObject();
    }

    @Test
    void oneEntryPerMatch() {
        ReportQueueService queue = queue();
        MatchReport report = report(UUID.randomUUID());
        queue.enqueue(report);
        // Enqueuing the same report twice leaves one entry, keyed by match.
        queue.enqueue(report);
        assertEquals(1, queue.pendingCount());
    }

    @Test
    void failuresBackOffFromFifteenSecondsDoublingToFiveMinutesAcrossRestarts() throws Exception {
        ReportQueueService queue = queue();
        queue.enqueue(report(UUID.randomUUID()));
        // Delays double from 15 s: 15, 30, 60, 120, 240, then 480 is capped to 300 and stays
        // there.
        long[] expectedSeconds = {15, 30, 60, 120, 240, 300, 300};
        for (int attempt = 1; attempt <= expectedSeconds.length; attempt++) {
            // The restarted service reads the stored attempt count, so the fourth delay is 120 s,
            // not 15 s again.
            if (attempt == 4) {
                // The queue file carries the entry and its attempts into a new service.
                queue = queue();
                assertEquals(1, queue.pendingCount());
            }
            long before = System.currentTimeMillis();
            pumpAndWait(queue);
            JsonObject row = onlyRow();
            assertEquals(attempt, row.get("attempts").getAsInt());
            long delay = row.get("nextAttemptAtMs").getAsLong() - before;
            // The 5 s tolerance absorbs the time spent in pumpAndWait after before was taken.
            assertTrue(Math.abs(delay - expectedSeconds[attempt - 1] * 1000L) < 5_000L, "attempt " + attempt + ": " + delay);
        }
        assertTrue(delivered.isEmpty());
    }

    @Test
    void aDuplicateLeavesTheQueueAsDelivered() throws Exception {
        TrackerBackend backend = Loopback.backend("queue-duplicate", null);
        try {
            MatchReport report = report(UUID.randomUUID());
            // Submitting directly first makes the queued send a duplicate.
            api.submitReport(config, report).join();
            ReportQueueService queue = queue();
            queue.enqueue(report);
            pumpAndWait(queue);
            assertEquals(0, queue.pendingCount());
            assertEquals(List.of(report.matchId()), delivered);
            // The duplicate is removed, reported as delivered and the file is rewritten as an
            // empty array.
            assertEquals("[]", Files.readString(QUEUE_FILE).trim());
        } finally {
            backend.stop();
        }
    }

    @Test
    void aBanDropsTheReport() throws Exception {
        TrackerBackend backend = Loopback.backend("queue-ban", null);
        UUID steve = UUID.randomUUID();
        try {
            ReportQueueService queue = queue();
            queue.enqueue(report(steve));
            pumpAndWait(queue);
            // The ban is written into the backend's folder only after the first report has gone
            // through.
            Files.writeString(Path.of("target", "loopback", "queue-ban", "bans.json"), "{\"" + steve + "\": {\"reason\": \"cheating\"}}");
            queue.enqueue(report(steve));
            pumpAndWait(queue);
            assertEquals(0, queue.pendingCount());
            // Only the first report reaches the callback, yet the banned one is still gone from
            // the queue.
            assertEquals(1, delivered.size());
        } finally {
            backend.stop();
        }
    }
}
