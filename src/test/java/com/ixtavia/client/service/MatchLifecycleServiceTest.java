/*
 * Tests a service that tracks the queued game mode, a current match id, a settle window after each
 * committed result, and the most recent death, which it uses to pick the end reason of a loss.
 * Each call takes the time in milliseconds, so the tests can step time to exact boundaries. By
 * default JUnit builds a new test instance per method, so every test starts with a fresh service.
 */
package com.ixtavia.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.GameMode;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MatchLifecycleServiceTest {
    private final MatchLifecycleService service = new MatchLifecycleService();

    @Test
    void settleWindowBlocksCommitsAndNewMatchesForSixSeconds() {
        // Real wall-clock time is used because canCommitResult takes no time argument, so the
        // settle window it checks runs on the clock, not on the passed values.
        long now = System.currentTimeMillis();
        service.onQueueModeSelected(GameMode.MACE, now);
        assertTrue(service.canCommitResult());
        service.markMatchCommitted(now);
        assertFalse(service.canCommitResult());

        UUID first = service.getCurrentMatchId();
        // 5_999 ms after the commit is one short of the 6_000 ms window, so the same match stays.
        service.ensureMatchForActiveMode(now + 5_999);
        assertEquals(first, service.getCurrentMatchId());
        // At exactly 6_000 ms the window has passed and a new match id is made.
        service.ensureMatchForActiveMode(now + 6_000);
        assertNotEquals(first, service.getCurrentMatchId());
        assertFalse(service.canCommitResult(), "new match is still inside the wall-clock settle window");

        // Back-dating the commit by 6_001 ms puts it outside the window, so commits are allowed
        // again.
        service.markMatchCommitted(now - 6_001);
        service.ensureMatchForActiveMode(now);
        assertTrue(service.canCommitResult());
    }

    @Test
    void deathContextLastsTenSecondsInclusive() {
        // With no recorded death, a loss falls back to CHAT_CONFIRM.
        assertEquals(EndReason.CHAT_CONFIRM, service.inferLossReason(1_000));
        service.recordDeath(true, 1_000);
        // 11_000 - 1_000 = 10_000 ms still counts, while 11_001 is one past the window.
        assertEquals(EndReason.KILL, service.inferLossReason(11_000));
        assertEquals(EndReason.CHAT_CONFIRM, service.inferLossReason(11_001));
        // A death recorded with false maps to ENV_DEATH instead of KILL, under the same 10 s rule.
        service.recordDeath(false, 20_000);
        assertEquals(EndReason.ENV_DEATH, service.inferLossReason(30_000));
        assertEquals(EndReason.CHAT_CONFIRM, service.inferLossReason(30_001));
    }

    @Test
    void reselectingSameModeKeepsMatchButNewModeStartsOne() {
        service.onQueueModeSelected(GameMode.SWORD, 0);
        UUID first = service.getCurrentMatchId();
        assertNotNull(first);
        // Selecting the mode already active keeps the match id, while a different mode replaces
        // it.
        service.onQueueModeSelected(GameMode.SWORD, 100);
        assertEquals(first, service.getCurrentMatchId());
        service.onQueueModeSelected(GameMode.AXE, 200);
        assertNotEquals(first, service.getCurrentMatchId());
        assertEquals(GameMode.AXE, service.getActivePendingGamemode());
    }

    @Test
    void customQueueClearsModeAndMatch() {
        service.onQueueModeSelected(GameMode.POT, 0);
        // A custom queue leaves no known mode and no match, so there is nothing to commit.
        service.onCustomQueueSelected(100);
        assertEquals(GameMode.UNKNOWN, service.getDisplayGamemode());
        assertNull(service.getCurrentMatchId());
        assertFalse(service.canCommitResult());
    }

    @Test
    void reportSuccessOnlyActsForCurrentMatch() {
        service.onQueueModeSelected(GameMode.UHC, 0);
        UUID current = service.getCurrentMatchId();
        // An id that is not the current match is ignored, leaving both match and mode in place.
        service.onReportSubmitSucceeded(UUID.randomUUID(), 100);
        assertEquals(current, service.getCurrentMatchId());
        assertEquals(GameMode.UHC, service.getActivePendingGamemode());

        // Success for the current id clears the match and resets the pending mode to UNKNOWN.
        service.onReportSubmitSucceeded(current, 200);
        assertNull(service.getCurrentMatchId());
        assertEquals(GameMode.UNKNOWN, service.getActivePendingGamemode());
    }
}
