/*
 * Tracks one client's match in progress: the pending game mode, a random match id, whether that
 * match has been reported, and the last death, which is used to classify a loss. Choosing a queue
 * mode or verifying a kit mode sets the mode and opens a new match id when needed. canCommitResult
 * gates a commit. markMatchCommitted flags the match and starts a six-second settle window.
 * onReportSubmitSucceeded, called with the same id, then clears the match. During that window no
 * further commit is allowed and ensureMatchForActiveMode keeps the reported id instead of starting
 * a new match.
 */
package com.ixtavia.client.service;

import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.GameMode;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MatchLifecycleService {
    /**
     * Deaths at most this old still explain a loss: a death at 1000 ms counts for a loss at 11000
     * ms (difference 10000), but not for one at 11001 ms.
     */
    private static final long DEATH_CONTEXT_WINDOW_MS = 10_000L;
    /**
     * The comparison is strict, so a commit at 1000 ms blocks until 6999 ms and the window ends at
     * exactly 7000 ms.
     */
    private static final long RESULT_SETTLE_WINDOW_MS = 6_000L;

    private GameMode activePendingGamemode = GameMode.UNKNOWN;
    private GameMode lastKnownGamemode = GameMode.UNKNOWN;
    private long queueIntentArmedUntilMs;
    private UUID currentMatchId;
    /**
     * Starts true so that, with no match id yet, mode selection or kit verification treats the
     * state as finished and opens a fresh match.
     */
    private boolean currentMatchReported = true;
    private long currentMatchStartedAtMs;
    private long lastResultCommittedAtMs;
    private long kitVerificationUntilMs;

    private DeathKind lastDeathKind = DeathKind.NONE;
    private long lastDeathAtMs;

    public void resetForJoin(long nowMs) {
        activePendingGamemode = GameMode.UNKNOWN;
        lastKnownGamemode = GameMode.UNKNOWN;
        queueIntentArmedUntilMs = 0L;
        currentMatchId = null;
        currentMatchReported = true;
        // Also zeroes lastResultCommittedAtMs, so joining ends any running settle window.
        currentMatchStartedAtMs = nowMs;
        lastResultCommittedAtMs = 0L;
        kitVerificationUntilMs = 0L;
        clearDeathContext();
    }

    public void armQueueIntent(long nowMs, long windowMs) {
        // The window is clamped to at least 1 ms, so now 5000 with window 0 arms until 5001;
        // isQueueIntentArmed is inclusive of that end time.
        queueIntentArmedUntilMs = nowMs + Math.max(1L, windowMs);
    }

    public boolean isQueueIntentArmed(long nowMs) {
        return nowMs <= queueIntentArmedUntilMs;
    }

    public void onQueueModeSelected(GameMode mode, long nowMs) {
        if (mode == null || mode == GameMode.UNKNOWN) {
            return;
        }

        boolean modeChanged = mode != activePendingGamemode;
        activePendingGamemode = mode;
        lastKnownGamemode = mode;

        // Re-selecting the same mode while an unreported match exists keeps its id; a different
        // mode, no id, or an already reported match gets a new id.
        if (modeChanged || currentMatchId == null || currentMatchReported) {
            startNewMatch(nowMs);
        }
    }

    /**
     * Unlike onReportSubmitSucceeded, leaves the queue intent and the last commit time as they
     * are.
     */
    public void onCustomQueueSelected(long nowMs) {
        activePendingGamemode = GameMode.UNKNOWN;
        lastKnownGamemode = GameMode.UNKNOWN;
        currentMatchId = null;
        currentMatchReported = true;
        currentMatchStartedAtMs = nowMs;
        kitVerificationUntilMs = 0L;
        clearDeathContext();
    }

    public void clearQueueIntent() {
        queueIntentArmedUntilMs = 0L;
    }

    public boolean canCommitResult() {
        long nowMs = System.currentTimeMillis();
        if (isInResultSettleWindow(nowMs)) {
            return false;
        }
        return activePendingGamemode != GameMode.UNKNOWN
            && currentMatchId != null
            && !currentMatchReported;
    }

    /**
     * Only flags the match and stamps the settle window; the id and mode stay until
     * onReportSubmitSucceeded arrives with that same id.
     */
    public void markMatchCommitted(long nowMs) {
        currentMatchReported = true;
        lastResultCommittedAtMs = nowMs;
    }

    public void onReportSubmitSucceeded(UUID matchId, long nowMs) {
        if (matchId == null || currentMatchId == null) {
            return;
        }
        // A success for an older match id is ignored so it cannot wipe out a newer match.
        if (!Objects.equals(currentMatchId, matchId)) {
            return;
        }

        // max keeps a success callback with an earlier timestamp from moving the commit time
        // backwards.
        lastResultCommittedAtMs = Math.max(lastResultCommittedAtMs, nowMs);
        activePendingGamemode = GameMode.UNKNOWN;
        currentMatchId = null;
        currentMatchReported = true;
        queueIntentArmedUntilMs = 0L;
        currentMatchStartedAtMs = nowMs;
        kitVerificationUntilMs = 0L;
        clearDeathContext();
    }

    public void armKitVerification(long nowMs, long windowMs) {
        kitVerificationUntilMs = nowMs + Math.max(1L, windowMs);
    }

    public boolean isKitVerificationActive(long nowMs) {
        return nowMs <= kitVerificationUntilMs;
    }

    public void onKitModeVerified(GameMode mode, long nowMs) {
        if (mode == null || mode == GameMode.UNKNOWN) {
            return;
        }

        activePendingGamemode = mode;
        lastKnownGamemode = mode;
        // There is no mode-change check here, so verifying a different mode during an unreported
        // match relabels that match and keeps its id.
        if (currentMatchId == null || currentMatchReported) {
            startNewMatch(nowMs);
        }
    }

    public void onLobbyDetected(long nowMs) {
        queueIntentArmedUntilMs = 0L;
        kitVerificationUntilMs = 0L;
        // An unreported match keeps its mode, so it can still be committed after a return to the
        // lobby.
        if (currentMatchReported) {
            activePendingGamemode = GameMode.UNKNOWN;
        }
        currentMatchStartedAtMs = nowMs;
    }

    public void ensureMatchForActiveMode(long nowMs) {
        if (activePendingGamemode == GameMode.UNKNOWN) {
            return;
        }

        if (currentMatchId == null) {
            startNewMatch(nowMs);
            return;
        }

        // A reported match is replaced by a new id only after the settle window has passed.
        if (currentMatchReported && !isInResultSettleWindow(nowMs)) {
            startNewMatch(nowMs);
        }
    }

    public void recordDeath(boolean playerCaused, long nowMs) {
        lastDeathKind = playerCaused ? DeathKind.PLAYER : DeathKind.ENVIRONMENT;
        lastDeathAtMs = nowMs;
    }

    /**
     * Only the latest death is kept, and its kind decides the reason if it is within the window;
     * otherwise, including when no death was recorded, CHAT_CONFIRM is returned.
     */
    public EndReason inferLossReason(long nowMs) {
        if (lastDeathKind == DeathKind.ENVIRONMENT && (nowMs - lastDeathAtMs) <= DEATH_CONTEXT_WINDOW_MS) {
            return EndReason.ENV_DEATH;
        }
        if (lastDeathKind == DeathKind.PLAYER && (nowMs - lastDeathAtMs) <= DEATH_CONTEXT_WINDOW_MS) {
            return EndReason.KILL;
        }
        return EndReason.CHAT_CONFIRM;
    }

    public void clearDeathContext() {
        lastDeathKind = DeathKind.NONE;
        lastDeathAtMs = 0L;
    }

    public GameMode getActivePendingGamemode() {
        return activePendingGamemode;
    }

    /**
     * Falls back to lastKnownGamemode, which neither onLobbyDetected nor onReportSubmitSucceeded
     * clears, so the last mode stays displayed after a match ends.
     */
    public GameMode getDisplayGamemode() {
        if (activePendingGamemode != null && activePendingGamemode != GameMode.UNKNOWN) {
            return activePendingGamemode;
        }
        return lastKnownGamemode;
    }

    public long getQueueIntentArmedUntilMs() {
        return queueIntentArmedUntilMs;
    }

    public UUID getCurrentMatchId() {
        return currentMatchId;
    }

    public boolean isCurrentMatchReported() {
        return currentMatchReported;
    }

    public long getCurrentMatchStartedAtMs() {
        return currentMatchStartedAtMs;
    }

    private boolean isInResultSettleWindow(long nowMs) {
        // A value of 0 means nothing has been committed since the last reset, so there is no
        // window.
        return lastResultCommittedAtMs > 0L && (nowMs - lastResultCommittedAtMs) < RESULT_SETTLE_WINDOW_MS;
    }

    private void startNewMatch(long nowMs) {
        currentMatchId = UUID.randomUUID();
        currentMatchReported = false;
        currentMatchStartedAtMs = nowMs;
        // Clears the death context so that a death from the previous match cannot classify the new
        // match's loss.
        clearDeathContext();
    }

    @Environment(EnvType.CLIENT)
    private enum DeathKind {
        NONE,
        PLAYER,
        ENVIRONMENT
    }
}
