/*
 * Tests a resolver that turns one chat line, plus the player's name, a spectator flag and an end
 * reason for losses without a stated cause, into a result and end reason, or null when the line
 * gives no verdict. Win hints resolve to CHAT_CONFIRM, kill and resign lines name their cause, and
 * other losses take the reason from the context.
 */
package com.ixtavia.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.ResolvedMatchResult;
import com.ixtavia.client.model.ResultType;
import org.junit.jupiter.api.Test;

class ResultResolverTest {
    private final ResultResolver resolver = new ResultResolver();
    /**
     * ENV_DEATH here is what "You lost the duel." and the scored-round loss come back with.
     */
    private final ResultResolver.Context steve = new ResultResolver.Context("Steve", false, EndReason.ENV_DEATH);

    private void assertResult(ResultType type, EndReason reason, String line) {
        ResolvedMatchResult result = resolver.resolve(line, steve);
        // Checking for null first makes a missing verdict fail with the line as the message.
        assertEquals(type, result == null ? null : result.result(), line);
        assertEquals(reason, result.endReason(), line);
    }

    @Test
    void winAndLossHints() {
        assertResult(ResultType.WIN, EndReason.CHAT_CONFIRM, "You won the duel!");
        assertResult(ResultType.WIN, EndReason.CHAT_CONFIRM, "You are victorious!");
        assertResult(ResultType.LOSS, EndReason.ENV_DEATH, "You lost the duel.");
    }

    @Test
    void killFeedsBothWays() {
        assertResult(ResultType.WIN, EndReason.KILL, "Alex was slain by Steve");
        assertResult(ResultType.LOSS, EndReason.KILL, "Steve was slain by Alex");
        assertResult(ResultType.WIN, EndReason.KILL, "Steve killed Alex");
        // A kill that does not involve Steve gives no verdict.
        assertNull(resolver.resolve("Alex was slain by Bob", steve));
    }

    @Test
    void resigns() {
        assertResult(ResultType.LOSS, EndReason.RESIGN, "Steve resigned");
        assertResult(ResultType.WIN, EndReason.RESIGN, "Alex resigned, Steve wins");
    }

    @Test
    void playerChatAndRoundOnlyLinesAreIgnored() {
        // Lines in player-chat form are skipped, even when they contain a win phrase.
        assertNull(resolver.resolve("<Alex> you won", steve));
        assertNull(resolver.resolve("[VIP] Alex » you won", steve));
        assertNull(resolver.resolve("Round 2 starts now", steve));
        // A round-only line gives no verdict even when Steve wins it.
        assertNull(resolver.resolve("Steve wins round 1", steve));
    }

    @Test
    void otherPlayerWinningScoredRoundIsLoss() {
        // Unlike the plain round line, a round won by someone else with a score such as (1-0) is a
        // loss.
        assertResult(ResultType.LOSS, EndReason.ENV_DEATH, "Alex won the round (1-0)");
    }

    @Test
    void spectatorGetsNoVerdict() {
        // A spectator gets null even for a clear win line.
        assertNull(resolver.resolve("You won the duel!", new ResultResolver.Context("Steve", true, EndReason.KILL)));
    }
}
