/*
 * Holds match reports until the API accepts them, loading the saved queue at construction and
 * saving it after each change. enqueue adds a report unless its match id is already queued or
 * being sent. tick, driven by the caller's clock, runs at most once per second and dispatches up
 * to three due reports through ApiClient. A delivered or duplicate outcome removes the report and
 * passes its id to deliveredCallback. A banned outcome removes it silently, and any other outcome,
 * an error or a null result reschedules it with exponential backoff.
 */
package com.ixtavia.client.service;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.MatchReport;
import com.ixtavia.client.model.ResultType;
import com.ixtavia.client.network.ApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Persistent outbox for match reports, stored as config/ixtavia/pending-reports.json and
 * rewritten after every change. All state is guarded by this object's monitor, including async
 * completions.
 */
@Environment(EnvType.CLIENT)
public final class ReportQueueService {
    /**
     * Retry delay after the n-th failure is 15 s doubled (n-1) times, capped at 300 s: 15, 30, 60,
     * 120, 240, then 300 s for every later failure.
     */
    private static final long BASE_RETRY_MS = 15_000L;
    private static final long MAX_RETRY_MS = 300_000L;
    /**
     * Upper bound on concurrent submissions, counted through inFlight.
     */
    private static final int MAX_PARALLEL_SENDS = 3;

    private final ApiClient apiClient;
    private final Supplier<TrackerConfig> configSupplier;
    private final Consumer<UUID> deliveredCallback;
    private final Path queuePath;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private final List<PendingEnvelope> queue = new ArrayList<>();
    /**
     * Envelopes stay in the queue while sending, so this set of match ids is what stops tick from
     * dispatching the same report twice.
     */
    private final Set<UUID> inFlight = new HashSet<>();
    /**
     * Earliest time tick does any work; forcePump resets it to 0.
     */
    private long nextPumpAtMs;

    public ReportQueueService(
        ApiClient apiClient,
        Supplier<TrackerConfig> configSupplier,
        Consumer<UUID> deliveredCallback
    ) {
        this.apiClient = apiClient;
        this.configSupplier = configSupplier;
        this.deliveredCallback = deliveredCallback;

        this.queuePath = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("ixtavia")
            .resolve("pending-reports.json");
        // Runs once during construction and replaces the in-memory queue with the file contents.
        load();
    }

    public synchronized void enqueue(MatchReport report) {
        if (report == null) {
            return;
        }
        // The queue is kept unique by match id, so a repeated report is dropped here.
        for (PendingEnvelope pending : queue) {
            if (pending.report.matchId().equals(report.matchId())) {
                return;
            }
        }
        if (inFlight.contains(report.matchId())) {
            return;
        }

        // The current time becomes nextAttemptAtMs, so the new report is due at the next pump.
        queue.add(new PendingEnvelope(report, 0, System.currentTimeMillis(), "queued"));
        save();
    }

    public synchronized void tick(long nowMs) {
        if (nowMs < nextPumpAtMs) {
            return;
        }
        // The next pump is set before the capacity check, so a tick with every slot busy still
        // waits a full second.
        nextPumpAtMs = nowMs + 1_000L;

        // With one send in flight, two more may start in this pump.
        int available = Math.max(0, MAX_PARALLEL_SENDS - inFlight.size());
        if (available == 0) {
            return;
        }

        int dispatched = 0;
        for (PendingEnvelope pending : queue) {
            if (dispatched >= available) {
                break;
            }
            // Reports still in backoff are skipped; the rest go out in list order, which is
            // insertion order or file order after load.
            if (pending.nextAttemptAtMs > nowMs) {
                continue;
            }
            if (inFlight.contains(pending.report.matchId())) {
                continue;
            }
            dispatched++;
            sendAsync(pending);
        }
    }

    public synchronized void forcePump() {
        // Only lifts the one-second throttle; each report's own backoff still applies.
        nextPumpAtMs = 0L;
    }

    public synchronized int pendingCount() {
        // The union with inFlight counts a report once even while it is both queued and sending,
        // and still counts sends that outlived clearQueuedReports.
        Set<UUID> pending = new HashSet<>(inFlight);
        for (PendingEnvelope envelope : queue) {
            pending.add(envelope.report.matchId());
        }
        return pending.size();
    }

    public synchronized void clearQueuedReports() {
        // Sends already in flight continue; their envelopes are no longer in the list, so a later
        // retry or removal does not bring them back.
        queue.clear();
        save();
    }

    private void sendAsync(PendingEnvelope envelope) {
        // Reached only from tick under the monitor; the id is marked before submission so the next
        // pump skips it.
        inFlight.add(envelope.report.matchId());
        TrackerConfig config = configSupplier.get();

        // The completion may run on another thread, so it re-enters this object's monitor before
        // touching shared state.
        apiClient.submitReport(config, envelope.report).whenComplete((outcome, error) -> {
            synchronized (ReportQueueService.this) {
                // Cleared first so a rescheduled envelope can be dispatched again once its backoff
                // passes.
                inFlight.remove(envelope.report.matchId());

                if (error != null || outcome == null) {
                    scheduleRetry(envelope, "exception");
                    save();
                    return;
                }

                if (outcome.status() == ApiClient.SubmitOutcome.Status.DELIVERED
                    || outcome.status() == ApiClient.SubmitOutcome.Status.DUPLICATE) {
                    removeByMatchId(envelope.report.matchId());
                    save();
                    deliveredCallback.accept(envelope.report.matchId());
                    return;
                }

                // Banned reports are discarded without calling deliveredCallback.
                if (outcome.status() == ApiClient.SubmitOutcome.Status.BANNED) {
                    removeByMatchId(envelope.report.matchId());
                    save();
                    return;
                }

                // Every other status is retried, keeping the outcome's detail as lastDetail.
                scheduleRetry(envelope, outcome.detail());
                save();
            }
        });
    }

    private void scheduleRetry(PendingEnvelope envelope, String detail) {
        envelope.attempts++;
        long delay = BASE_RETRY_MS;
        // attempts has already been incremented; the shift is limited to 8, and its largest value
        // (3,840,000) is then cut to MAX_RETRY_MS.
        if (envelope.attempts > 1) {
            delay = Math.min(MAX_RETRY_MS, BASE_RETRY_MS << Math.min(8, envelope.attempts - 1));
        }
        // This is wall-clock time, and tick compares it with its nowMs argument.
        envelope.nextAttemptAtMs = System.currentTimeMillis() + delay;
        envelope.lastDetail = detail == null ? "retry" : detail;
    }

    private void removeByMatchId(UUID matchId) {
        Iterator<PendingEnvelope> iterator = queue.iterator();
        while (iterator.hasNext()) {
            // Stops at the first match, which is enough because enqueue keeps ids unique.
            if (iterator.next().report.matchId().equals(matchId)) {
                iterator.remove();
                return;
            }
        }
    }

    private void load() {
        queue.clear();
        if (!Files.exists(queuePath)) {
            return;
        }

        try {
            String raw = Files.readString(queuePath, StandardCharsets.UTF_8);
            if (raw.isBlank()) {
                return;
            }
            // A non-array document throws and is caught below; rows added before any exception
            // remain in the queue.
            JsonArray rows = JsonParser.parseString(raw).getAsJsonArray();
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject row = element.getAsJsonObject();
                // A row whose report is missing or fails parsing is skipped rather than aborting
                // the load.
                MatchReport report = parseReport(row.getAsJsonObject("report"));
                if (report == null) {
                    continue;
                }

                PendingEnvelope pending = new PendingEnvelope(
                    report,
                    getInt(row, "attempts", 0),
                    getLong(row, "nextAttemptAtMs", System.currentTimeMillis()),
                    getString(row, "lastDetail", "loaded")
                );
                queue.add(pending);
            }
        } catch (IOException | RuntimeException e) {
            IxtaViaClient.LOGGER.error("Failed to load pending reports queue", e);
        }
    }

    private void save() {
        try {
            Files.createDirectories(queuePath.getParent());
            JsonArray rows = new JsonArray();
            for (PendingEnvelope pending : queue) {
                JsonObject row = new JsonObject();
                row.add("report", serializeReport(pending.report));
                row.addProperty("attempts", pending.attempts);
                row.addProperty("nextAttemptAtMs", pending.nextAttemptAtMs);
                row.addProperty("lastDetail", pending.lastDetail);
                rows.add(row);
            }

            // CREATE with TRUNCATE_EXISTING rewrites the whole file, so a shorter queue leaves no
            // old bytes behind.
            Files.writeString(queuePath, gson.toJson(rows), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
            );
        } catch (IOException e) {
            // A failed write is only logged; the in-memory queue stays as it is and the next save
            // rewrites everything.
            IxtaViaClient.LOGGER.error("Failed to persist pending reports queue", e);
        }
    }

    /**
     * Key names and enum name() values must match what parseReport reads back.
     */
    private JsonObject serializeReport(MatchReport report) {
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
        return body;
    }

    private MatchReport parseReport(JsonObject object) {
        if (object == null) {
            return null;
        }
        try {
            // A missing matchId or reporterUuid makes UUID.fromString throw on the empty fallback,
            // and an unknown enum name throws too, so such rows return null and are dropped.
            return new MatchReport(
                UUID.fromString(getString(object, "matchId", "")),
                UUID.fromString(getString(object, "reporterUuid", "")),
                getString(object, "reporterName", "Unknown"),
                GameMode.valueOf(getString(object, "gamemode", "UNKNOWN")),
                ResultType.valueOf(getString(object, "result", "LOSS")),
                EndReason.valueOf(getString(object, "endReason", "CHAT_CONFIRM")),
                getString(object, "serverHost", ""),
                getLong(object, "occurredAtMs", System.currentTimeMillis()),
                getString(object, "clientVersion", "unknown")
            );
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String getString(JsonObject object, String key, String fallback) {
        // A key that is absent or holds a non-primitive value, such as an object, an array or JSON
        // null, gives the fallback.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback;
    }

    private static long getLong(JsonObject object, String key, long fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : fallback;
    }

    @Environment(EnvType.CLIENT)
    private static final class PendingEnvelope {
        private final MatchReport report;
        private int attempts;
        private long nextAttemptAtMs;
        private String lastDetail;

        private PendingEnvelope(MatchReport report, int attempts, long nextAttemptAtMs, String lastDetail) {
            this.report = report;
            this.attempts = attempts;
            this.nextAttemptAtMs = nextAttemptAtMs;
            this.lastDetail = lastDetail;
        }
    }
}
