/*
 * Classifies one chat line as a win or loss for the local player, or returns null when it cannot
 * tell. resolve first drops blank input, a missing player name, spectators, player-typed chat and
 * round-only updates. It then tries resignations, kill feeds, win hints, loss hints and
 * winner-name patterns in that order, and the first match decides. Resign and kill results carry
 * their own end reason, while hint and winner losses take the reason from the caller's Context. No
 * state is kept between calls.
 */
package com.ixtavia.client.service;

import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.ResolvedMatchResult;
import com.ixtavia.client.model.ResultType;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ResultResolver {
	/**
	 * Matched as substrings of the lowercased line, so "you won the duel" hits "you won".
	 */
	private static final Set<String> WIN_HINTS = Set.of(
		"you won",
		"you win",
		"you are victorious",
		"gg you won"
	);

	private static final Set<String> LOSS_HINTS = Set.of(
		"you lost",
		"you lose",
		"better luck next time",
		"you have been eliminated",
		"you were defeated"
	);

	/**
	 * Names are 3 to 16 letters, digits or underscores; "Steve won the duel" yields "Steve" in
	 * group 1.
	 */
	private static final Pattern ROUND_WINNER_PATTERN = Pattern.compile("(?i)\\b([A-Za-z0-9_]{3,16})\\b\\s+won\\s+the\\s+(duel|match|game|round)\\b");
	private static final Pattern ROUND_SCORE_PATTERN = Pattern.compile("\\(\\s*\\d+\\s*-\\s*\\d+\\s*\\)");
	private static final Pattern GENERIC_WINNER_PATTERN = Pattern.compile("(?i)\\bwinner\\s*:?\\s*([A-Za-z0-9_]{3,16})\\b");
	private static final Pattern NAME_WINS_PATTERN = Pattern.compile("(?i)\\b([A-Za-z0-9_]{3,16})\\b\\s+wins!?\\b");
	private static final Pattern RESIGN_PATTERN = Pattern.compile("(?i)\\b([A-Za-z0-9_]{3,16})\\b\\s+(resigned|forfeited|forfeit)\\b");
	/**
	 * Group 1 is read as the victim and group 3 as the killer; "Alex was slain by Steve" gives
	 * victim Alex and killer Steve.
	 */
	private static final Pattern KILL_PATTERN = Pattern.compile("(?i)\\b([A-Za-z0-9_]{3,16})\\b.*\\b(by|to)\\b\\s+([A-Za-z0-9_]{3,16})\\b");
	private static final Pattern KILLER_VICTIM_PATTERN = Pattern.compile("(?i)\\b([A-Za-z0-9_]{3,16})\\b\\s+(killed|slew|slain|defeated)\\s+\\b([A-Za-z0-9_]{3,16})\\b");
	private static final Pattern ENV_DEATH_PATTERN = Pattern.compile("(?i)(fell|void|burned|drowned|lava|suffocated|starved|blew up|died)");
	/**
	 * Strips leading bracketed tags such as "[VIP] [Red]" so rank prefixes do not hide a chat
	 * line.
	 */
	private static final Pattern PREFIX_TAGS_PATTERN = Pattern.compile("^(?:\\s*\\[[^\\]]+\\]\\s*)+");
	/**
	 * Matches lines such as "Steve » gg", while the vanilla form below matches "<Steve> gg".
	 */
	private static final Pattern PLAYER_CHAT_DELIMITER_PATTERN = Pattern.compile("(?i)^([A-Za-z0-9_]{3,16})\\s*[»➤]\\s+.+$");
	private static final Pattern VANILLA_PLAYER_CHAT_PATTERN = Pattern.compile("(?i)^<([A-Za-z0-9_]{3,16})>\\s+.+$");

	/**
	 * The first check that matches decides, so a line with both a kill and "you won" reports the
	 * kill reason.
	 */
	public ResolvedMatchResult resolve(String rawMessage, Context context) {
		if (rawMessage == null || rawMessage.isBlank() || context == null) {
			return null;
		}

		if (context.localPlayerName == null || context.localPlayerName.isBlank()) {
			return null;
		}

		if (context.spectator) {
			return null;
		}

		String cleaned = rawMessage.trim();
		// Without this, a player typing "you won" in chat would record a result.
		if (isLikelyPlayerChatLine(cleaned)) {
			return null;
		}

		String lower = cleaned.toLowerCase(Locale.ROOT);
		// Locale.ROOT keeps lowercasing the same on every system locale, so name comparisons stay
		// stable.
		String playerLower = context.localPlayerName.toLowerCase(Locale.ROOT);

		// Round-only updates that don't mention a duel, match or game are ignored.
		if (isRoundOnlyMessage(lower)) {
			return null;
		}

		ResolvedMatchResult resign = resolveResign(cleaned, lower, playerLower, context);
		if (resign != null) {
			return resign;
		}

		ResolvedMatchResult kill = resolveKill(cleaned, context);
		if (kill != null) {
			return kill;
		}

		// Win hints are checked before loss hints, so a line containing both counts as a WIN.
		if (containsAny(lower, WIN_HINTS)) {
			return new ResolvedMatchResult(ResultType.WIN, EndReason.CHAT_CONFIRM, "explicit-win");
		}

		if (containsAny(lower, LOSS_HINTS)) {
			return new ResolvedMatchResult(ResultType.LOSS, context.inferredLossReason, "explicit-loss");
		}

		String winner = extractWinner(cleaned);
		if (winner != null) {
			// "you" fits the 3-character name rule, so a line such as "Winner: You" reaches this
			// branch.
			if (winner.equalsIgnoreCase("you")) {
				return new ResolvedMatchResult(ResultType.WIN, EndReason.CHAT_CONFIRM, "winner-you");
			}

			if (winner.equalsIgnoreCase(context.localPlayerName)) {
				return new ResolvedMatchResult(ResultType.WIN, EndReason.CHAT_CONFIRM, "winner-pattern");
			}

			// Another player won a round and a score is shown: count it as a loss.
			if (lower.contains("won the round") && ROUND_SCORE_PATTERN.matcher(cleaned).find()) {
				return new ResolvedMatchResult(ResultType.LOSS, context.inferredLossReason, "winner-round-score");
			}

			// Another player's win only counts as a loss when the line refers to the local player.
			if (lower.contains(playerLower) || lower.contains("you ")) {
				return new ResolvedMatchResult(ResultType.LOSS, context.inferredLossReason, "winner-pattern");
			}

			return null;
		}

		// Environmental deaths naming the local player without " by " resolve to no result, as
		// does every other unmatched line.
		if (lower.contains(playerLower) && ENV_DEATH_PATTERN.matcher(lower).find() && !lower.contains(" by ")) {
			return null;
		}

		return null;
	}

	/**
	 * Self-resignation phrasing is checked first and always yields a LOSS with reason RESIGN.
	 */
	private ResolvedMatchResult resolveResign(String raw, String lower, String playerLower, Context context) {
		if (lower.contains("you resigned") || lower.contains("you forfeited") || lower.contains("you forfeit")) {
			return new ResolvedMatchResult(ResultType.LOSS, EndReason.RESIGN, "you-resigned");
		}

		Matcher m = RESIGN_PATTERN.matcher(raw);
		if (m.find()) {
			String actor = m.group(1);
			if (actor.equalsIgnoreCase(context.localPlayerName)) {
				return new ResolvedMatchResult(ResultType.LOSS, EndReason.RESIGN, "name-resigned-self");
			}

			// An opponent's resignation counts as a win here only when the line also names the
			// local player; below, a win hint does as well.
			if (lower.contains(playerLower)) {
				return new ResolvedMatchResult(ResultType.WIN, EndReason.RESIGN, "name-resigned-opponent");
			}
		}

		// Reached when the pattern missed, or named another player on a line that does not name
		// the local player; a win then needs "resigned" plus an explicit win word.
		if (lower.contains("resigned") && (lower.contains(playerLower) || containsAny(lower, WIN_HINTS))) {
			if (lower.contains("you win") || lower.contains("you won") || lower.contains("winner")) {
				return new ResolvedMatchResult(ResultType.WIN, EndReason.RESIGN, "resign-win-line");
			}
		}

		return null;
	}

	/**
	 * Returns null unless the local player is the killer or the victim in one of the two feed
	 * forms.
	 */
	private ResolvedMatchResult resolveKill(String raw, Context context) {
		// Explicit killer->victim feeds.
		Matcher killerVictim = KILLER_VICTIM_PATTERN.matcher(raw);
		// When neither name is the local player, KILL_PATTERN is tried next, so a passive feed such
		// as "Alex was slain by Steve" (which this form reads as "was" and "by") still resolves.
		if (killerVictim.find()) {
			String killer = killerVictim.group(1);
			String victim = killerVictim.group(3);
			if (killer != null && killer.equalsIgnoreCase(context.localPlayerName)) {
				return new ResolvedMatchResult(ResultType.WIN, EndReason.KILL, "kill-feed-win");
			}
			if (victim != null && victim.equalsIgnoreCase(context.localPlayerName)) {
				return new ResolvedMatchResult(ResultType.LOSS, EndReason.KILL, "kill-feed-loss");
			}
		}

		Matcher m = KILL_PATTERN.matcher(raw);
		if (!m.find()) {
			return null;
		}

		String victim = m.group(1);
		String killer = m.group(3);
		if (victim == null || killer == null) {
			return null;
		}

		// The victim is checked before the killer, so a line where the local player holds both
		// roles counts as a loss.
		if (victim.equalsIgnoreCase(context.localPlayerName)) {
			return new ResolvedMatchResult(ResultType.LOSS, EndReason.KILL, "kill-feed-loss");
		}

		if (killer.equalsIgnoreCase(context.localPlayerName)) {
			return new ResolvedMatchResult(ResultType.WIN, EndReason.KILL, "kill-feed-win");
		}

		return null;
	}

	/**
	 * Tries the round, "winner:" and "X wins" forms in order and returns the first captured name,
	 * which may be "you".
	 */
	private static String extractWinner(String message) {
		Matcher matcher = ROUND_WINNER_PATTERN.matcher(message);
		if (matcher.find()) {
			return matcher.group(1);
		}

		matcher = GENERIC_WINNER_PATTERN.matcher(message);
		if (matcher.find()) {
			return matcher.group(1);
		}

		matcher = NAME_WINS_PATTERN.matcher(message);
		if (matcher.find()) {
			return matcher.group(1);
		}

		return null;
	}

	private static boolean containsAny(String text, Set<String> patterns) {
		for (String pattern : patterns) {
			if (text.contains(pattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: "[Red] Steve » gg" normalizes to "Steve » gg" and is treated as player chat.
	 */
	private static boolean isLikelyPlayerChatLine(String raw) {
		if (raw == null || raw.isBlank()) {
			return false;
		}

		String normalized = PREFIX_TAGS_PATTERN.matcher(raw.trim()).replaceFirst("").trim();
		if (normalized.isBlank()) {
			return false;
		}

		return PLAYER_CHAT_DELIMITER_PATTERN.matcher(normalized).matches()
			|| VANILLA_PLAYER_CHAT_PATTERN.matcher(normalized).matches();
	}

	/**
	 * Example: "round 2 starting" is round-only and ignored, while "round 2 of the duel" is not.
	 */
	private static boolean isRoundOnlyMessage(String lower) {
		if (lower == null || lower.isBlank()) {
			return false;
		}

		if (!lower.contains("round")) {
			return false;
		}

		// Explicit round wins and win/loss lines are left to the other checks.
		if (lower.contains("won the round") || lower.contains("you won") || lower.contains("you lost")) {
			return false;
		}

		return !(lower.contains("duel") || lower.contains("match") || lower.contains("game"));
	}

	/**
	 * inferredLossReason becomes the end reason for losses found through hints and winner lines.
	 */
	@Environment(EnvType.CLIENT)
	public record Context(String localPlayerName, boolean spectator, EndReason inferredLossReason) {
	}
}
