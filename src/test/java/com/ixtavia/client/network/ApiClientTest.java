/*
 * Drives ApiClient.submitReport against the real backend or scripted servers on the loopback port
 * and checks the status of each SubmitOutcome. Each test starts its own server and stops it in
 * finally, so the fixed port is free for the next test. One ApiClient and one config are shared by
 * all the submits of a test, so whatever the client holds between calls carries over. The ban test
 * also reads the ban flag through IxtaViaClient.
 */
package com.ixtavia.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.Loopback;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.MatchReport;
import com.ixtavia.client.model.ResultType;
import com.ixtavia.client.network.ApiClient.SubmitOutcome;
import com.ixtavia.client.network.ApiClient.SubmitOutcome.Status;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.TrackerBackend;

/**
 * ApiClient against servers on the loopback port its setting names.
 */
class ApiClientTest {
    /**
     * Static, so every report in the class comes from the same player, the one the ban entry is
     * written for.
     */
    private static final UUID STEVE = UUID.randomUUID();
    private final TrackerConfig config = TrackerConfig.defaults();
    private final ApiClient api = new ApiClient();

    private static MatchReport report() {
        return new MatchReport(UUID.randomUUID(), STEVE, "Steve", GameMode.SWORD, ResultType.WIN, EndReason.KILL, "mcpvp.club", System.currentTimeMillis(), "1.0.0");
    }

    private SubmitOutcome submit(MatchReport report) {
        // join blocks on the future, so assertions see the final outcome.
        return api.submitReport(config, report).join();
    }

    @Test
    void unauthorizedReportLogsInOnceMoreAndIsResent() throws Exception {
        // Uses the same folder name both times, so the restarted backend starts over a wiped data
        // folder.
        TrackerBackend backend = Loopback.backend("relogin", null);
        assertEquals(Status.DELIVERED, submit(report()).status());
        backend.stop();
        // A restarted backend has forgotten the token the client still holds.
        backend = Loopback.backend("relogin", null);
        try {
            assertEquals(Status.DELIVERED, submit(report()).status());
        } finally {
            backend.stop();
        }
    }

    @Test
    void duplicatesCountAsStored() throws Exception {
        TrackerBackend backend = Loopback.backend("duplicate", null);
        MatchReport report = report();
        try {
            assertEquals(Status.DELIVERED, submit(report).status());
            // Resending the same report, with the same matchId, gives DUPLICATE rather than an
            // error.
            assertEquals(Status.DUPLICATE, submit(report).status());
        } finally {
            backend.stop();
        }

        // Answers login with a token valid for one hour and every other path with a duplicate
        // status in a 200 reply; the client still reports DUPLICATE, so it reads the status from
        // the body.
        HttpServer server = Loopback.serve(exchange -> Loopback.answer(exchange, 200,
                exchange.getRequestURI().getPath().endsWith("/login")
                        ? "{\"token\":\"t\",\"expiresAtMs\":" + (System.currentTimeMillis() + 3_600_000L) + "}"
                        : "{\"status\":\"duplicate\"}"));
        try {
            assertEquals(Status.DUPLICATE, submit(report()).status());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void banIsReportedAndCachedUntilAnAccessCheckLiftsIt() throws Exception {
        TrackerBackend backend = Loopback.backend("ban", null);
        // This is the folder Loopback.backend("ban") uses, so writing bans.json here bans the
        // player mid-test.
        Path bans = Path.of("target", "loopback", "ban", "bans.json");
        try {
            assertEquals(Status.DELIVERED, submit(report()).status());
            // A duration of 1D is shown as "1 day".
            Files.writeString(bans, "{\"" + STEVE + "\": {\"reason\": \"cheating\", \"duration\": \"1D\"}}");

            SubmitOutcome banned = submit(report());
            assertEquals(Status.BANNED, banned.status());
            assertEquals("1 day", banned.banNotice().displayDuration());
            assertTrue(IxtaViaClient.isBannedFromMod());

            Files.delete(bans);
            // Deleting the file alone does not lift the ban; submits stay BANNED until checkAccess
            // answers null, after which delivery resumes.
            assertEquals(Status.BANNED, submit(report()).status());
            assertNull(api.checkAccess(config, STEVE.toString(), "Steve", "mcpvp.club", "1.0.0", true).join());
            assertEquals(Status.DELIVERED, submit(report()).status());
        } finally {
            backend.stop();
        }
    }

    @Test
    void otherFailuresAreRetried() throws Exception {
        // Nothing listens on the port yet, so the connection fails and the outcome is RETRY.
        assertEquals(Status.RETRY, submit(report()).status());

        // Login succeeds but the report gets a 403, and the detail carries "http-" followed by the
        // code.
        HttpServer server = Loopback.serve(exchange -> Loopback.answer(exchange,
                exchange.getRequestURI().getPath().endsWith("/login") ? 200 : 403,
                exchange.getRequestURI().getPath().endsWith("/login")
                        ? "{\"token\":\"t\",\"expiresAtMs\":" + (System.currentTimeMillis() + 3_600_000L) + "}"
                        : "{\"error\":\"forbidden\"}"));
        try {
            SubmitOutcome outcome = submit(report());
            assertEquals(Status.RETRY, outcome.status());
            assertEquals("http-403", outcome.detail());
        } finally {
            server.stop(0);
        }
    }
}
