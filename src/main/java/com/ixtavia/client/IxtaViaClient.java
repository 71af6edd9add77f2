/*
 * Tracks PvP match results on MCPVP servers from the client side. A session starts when the client
 * joins a host whose address contains mcpvp.club. It ends one grace period after a disconnect, and
 * its record is then saved to history if its round count is nonzero. During a session, each tick
 * watches for the local player's death and for the death of a player held under the crosshair
 * while attacking, and each game chat line is deduplicated and handed to ResultResolver. Both
 * paths end in commitResult, which counts the outcome and queues a MatchReport, unless the API has
 * returned a ban notice. All state is static and shared by the event callbacks, the HUD renderer
 * and the screens through the public getters.
 */
package com.ixtavia.client;

import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.config.TrackerConfigManager;
import com.ixtavia.client.model.BanNotice;
import com.ixtavia.client.model.EndReason;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.LeaderboardScope;
import com.ixtavia.client.model.MatchReport;
import com.ixtavia.client.model.ResolvedMatchResult;
import com.ixtavia.client.model.ResultType;
import com.ixtavia.client.network.ApiClient;
import com.ixtavia.client.service.ContainerClickBridge;
import com.ixtavia.client.service.GamemodeDetectionService;
import com.ixtavia.client.service.LeaderboardCacheService;
import com.ixtavia.client.service.MatchLifecycleService;
import com.ixtavia.client.service.ReportQueueService;
import com.ixtavia.client.service.ResultResolver;
import com.ixtavia.client.session.SessionHistoryStore;
import com.ixtavia.client.session.SessionRecord;
import com.ixtavia.client.ui.ClubHudRenderer;
import com.ixtavia.client.ui.LeaderboardScreen;
import com.ixtavia.client.ui.SessionHistoryScreen;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_3966;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only onInitializeClient and the registered callbacks write the session fields; the static
 * getters below expose them read-only to the HUD and the screens.
 */
@Environment(EnvType.CLIENT)
public final class IxtaViaClient implements ClientModInitializer {
    /**
     * Also names the logger, so every log line from this tracker shares this id.
     */
    public static final String MOD_ID = "ixtavia";
    /**
     * Sent inside every MatchReport and with each access check, so the server sees which client
     * build sent the data.
     */
    public static final String VERSION = "1.0.0";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Compared as a substring of the lowercased address, so a subdomain or a port suffix on this
     * host still counts as MCPVP.
     */
    private static final String MCPVP_HOST = "mcpvp.club";
    /**
     * The session only finishes once a tick sees no world at least this long after the disconnect
     * event, so a quick reconnect can resume it.
     */
    private static final long DISCONNECT_GRACE_MS = 250L;
    /**
     * An identical chat line, ignoring case, arriving within this many milliseconds of the last
     * processed one is dropped as an echo.
     */
    private static final long CHAT_DUPLICATE_WINDOW_MS = 900L;
    /**
     * A tracked opponent who is not found among the world's players for longer than this is
     * forgotten.
     */
    private static final long TRACKED_TARGET_STALE_MS = 8_000L;
    /**
     * Ten minutes between access rechecks while banned or after a failed check.
     */
    private static final long BAN_RECHECK_INTERVAL_MS = 600_000L;
    private static final long JOIN_HINT_BANNER_MS = 10_000L;
    private static final String JOIN_HINT_BANNER_TEXT = "Press U to open PVP leaderboard";
    /**
     * The trophy icon is 12 by 14 pixels, drawn inside a 20 by 20 home-screen button.
     */
    private static final int HOME_LB_ICON_W = 12;
    private static final int HOME_LB_ICON_H = 14;
    private static final int HOME_LB_BUTTON_WIDTH = 20;
    private static final int HOME_LB_BUTTON_HEIGHT = 20;

    private static final int HOME_LB_BUTTON_GAP = 4;
    private static final TrackerConfigManager CONFIG_MANAGER = new TrackerConfigManager();
    /**
     * Reassigned only once, in onInitializeClient; the services below read it through suppliers,
     * so they see the loaded config even though they are built before loading.
     */
    private static TrackerConfig config = TrackerConfig.defaults();

    private static final ApiClient API_CLIENT = new ApiClient();
    private static final MatchLifecycleService MATCH_LIFECYCLE = new MatchLifecycleService();
    private static final ResultResolver RESULT_RESOLVER = new ResultResolver();
    /**
     * Calls onReportDelivered for each report it delivers, which ties delivery back to the match
     * lifecycle.
     */
    private static final ReportQueueService REPORT_QUEUE = new ReportQueueService(API_CLIENT, () -> config, IxtaViaClient::onReportDelivered);
    /**
     * Given the lifecycle's pending gamemode as a supplier, so the cache always asks for the mode
     * current at poll time.
     */
    private static final LeaderboardCacheService LEADERBOARD_CACHE = new LeaderboardCacheService(
            API_CLIENT,
            () -> config,
            MATCH_LIFECYCLE::getActivePendingGamemode
    );
    private static final GamemodeDetectionService GAMEMODE_DETECTION = new GamemodeDetectionService(
            MATCH_LIFECYCLE,
            () -> config
    );

    /**
     * Set in onInitializeClient before the tick hook is registered, so handleKeybinds never sees
     * them null.
     */
    private static class_304 openLeaderboardKey;
    private static class_304 openSessionHistoryKey;

    /**
     * Per-session state; onJoin fills it and resetSession clears it.
     */
    private static boolean activeSession;
    private static String serverAddress = "";
    private static String playerName = "Unknown";
    private static UUID playerUuid;
    private static long startedAtMillis;
    private static int wins;
    private static int losses;
    private static int draws;

    /**
     * Bookkeeping for the disconnect grace period, chat deduplication and edge detection of
     * deaths.
     */
    private static boolean disconnectPending;
    private static long disconnectAtMillis;
    private static String lastProcessedMessage = "";
    private static long lastProcessedMessageAtMs;
    private static boolean lastPlayerAlive = true;
    private static UUID trackedTargetUuid;
    private static boolean trackedTargetAlive = true;
    private static long trackedTargetLastSeenAtMs;

    /**
     * Volatile because the access check completes on whatever thread runs the future's callback,
     * while the tick reads these fields.
     */
    private static volatile BanNotice currentBanNotice;
    private static volatile long nextBanRecheckAtMs;
    private static volatile boolean banCheckInFlight;
    private static volatile long joinHintBannerUntilMs;

    @Override
    public void onInitializeClient() {
        // Loaded before any hook is registered, so the first callback already sees saved settings.
        config = CONFIG_MANAGER.load();

        openLeaderboardKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.ixtavia.open_leaderboard",
                class_3675.class_307.field_1668,
                85,
                class_304.class_11900.field_62556
        ));
        // Key code 72 is H, for the history of saved sessions.
        openSessionHistoryKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.ixtavia.open_session_history",
                class_3675.class_307.field_1668,
                72,
                class_304.class_11900.field_62556
        ));

        // Join and disconnect only flag state here; the heavier work of finishing a session
        // happens in onClientTick.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onJoin(client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> onDisconnect());

        // The message text is flattened to a plain string before parsing, so formatting is
        // ignored.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> onInboundMessage(message.getString()));
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);

        HudRenderCallback.EVENT.register((drawContext, tickCounter) -> ClubHudRenderer.render(drawContext));
        ScreenEvents.AFTER_INIT.register(this::onScreenInit);
        // Chest slot clicks are timestamped here and passed to gamemode detection.
        ContainerClickBridge.setListener(stack -> GAMEMODE_DETECTION.onChestSlotClicked(stack, System.currentTimeMillis()));

        LOGGER.info("IxtaVia MCPVP tracker initialized");
    }

    private static void onJoin(class_310 client) {
        String currentServer = currentServerIp(client);
        // A join to any other server is ignored entirely, so sessions only ever start on MCPVP.
        if (currentServer.isBlank() || !isMcpvpServer(currentServer)) {
            return;
        }

        // A rejoin while a session is still active, for example inside the disconnect grace
        // period, cancels the pending finish and keeps the counters, refreshing only the address
        // and player identity.
        if (activeSession) {
            disconnectPending = false;
            disconnectAtMillis = 0L;
            serverAddress = currentServer;
            if (client.field_1724 != null) {
                playerName = client.field_1724.method_5477().getString();
                playerUuid = client.field_1724.method_5667();
            }
            return;
        }

        // A fresh session clears counters, deduplication and death tracking so nothing from an
        // earlier session leaks into it.
        activeSession = true;
        serverAddress = currentServer;
        playerName = client.field_1724 != null ? client.field_1724.method_5477().getString() : "Unknown";
        playerUuid = client.field_1724 != null ? client.field_1724.method_5667() : null;
        startedAtMillis = System.currentTimeMillis();
        wins = 0;
        losses = 0;
        draws = 0;
        disconnectPending = false;
        disconnectAtMillis = 0L;
        lastProcessedMessage = "";
        lastProcessedMessageAtMs = 0L;
        lastPlayerAlive = true;
        clearTrackedTarget();

        // After resetting the lifecycle, the leaderboard is polled at once, an access check is
        // forced, and the join hint is shown for ten seconds.
        MATCH_LIFECYCLE.resetForJoin(System.currentTimeMillis());
        LEADERBOARD_CACHE.forcePollNow();
        requestBanStatusCheck(true);
        showJoinHintBanner();
        LOGGER.info("Started MCPVP session for {} on {}", playerName, serverAddress);
    }

    private static void onDisconnect() {
        // Disconnects outside a session are ignored; inside one, only the time is noted and the
        // tick decides when to finish.
        if (!activeSession) {
            return;
        }
        disconnectPending = true;
        disconnectAtMillis = System.currentTimeMillis();
    }

    /**
     * Runs once per client tick. Gamemode detection always runs, death checks only while a session
     * has both a player and field_1687, and the queue and cache tick regardless of session so
     * pending reports still send.
     */
    private void onClientTick(class_310 client) {
        long now = System.currentTimeMillis();
        GAMEMODE_DETECTION.onClientTick(client, activeSession);

        if (activeSession && client.field_1724 != null && client.field_1687 != null) {
            detectDeathSignal(client, now);
            detectTrackedTargetDeathSignal(client, now);
        }

        REPORT_QUEUE.tick(now);
        LEADERBOARD_CACHE.tick(now);
        // While banned, the access check is repeated once nextBanRecheckAtMs passes; after an
        // unban that field is Long.MAX_VALUE, so this stops.
        if (activeSession && isBannedFromMod() && now >= nextBanRecheckAtMs) {
            requestBanStatusCheck(true);
        }

        handleKeybinds(client);

        // Example: a disconnect at 10_000 ms. A tick at 10_200 waits because 200 is under 250,
        // while a tick at 10_260 with field_1687 null finishes the session. A rejoin before then
        // clears disconnectPending in onJoin.
        if (disconnectPending && activeSession && client.field_1687 == null && now - disconnectAtMillis >= DISCONNECT_GRACE_MS) {
            SessionRecord finished = finishSession();
            disconnectPending = false;
            disconnectAtMillis = 0L;
            if (finished != null) {
                // Only sessions with at least one round reach here; finishSession returns null
                // otherwise.
                SessionHistoryStore.save(finished, SessionHistoryStore.autoTitle(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Each while loop drains every queued press in one tick; a press made while a screen is
     * already open (field_1755 set) is consumed without opening another.
     */
    private void handleKeybinds(class_310 client) {
        while (openLeaderboardKey.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new LeaderboardScreen(null, MATCH_LIFECYCLE.getActivePendingGamemode(), LeaderboardScope.ALL_TIME));
            }
        }
        while (openSessionHistoryKey.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new SessionHistoryScreen(null));
            }
        }
    }

    /**
     * Compares this tick's alive state with the last one, so a loss fires once on the
     * alive-to-dead edge and not on every tick spent dead.
     */
    private static void detectDeathSignal(class_310 client, long nowMs) {
        if (client.field_1724 == null) {
            lastPlayerAlive = true;
            return;
        }

        boolean alive = !client.field_1724.method_29504();
        if (lastPlayerAlive && !alive) {
            class_1282 source = client.field_1724.method_6081();
            boolean playerCaused = false;
            if (source != null) {
                class_1297 attacker = source.method_5529();
                // The death counts as player-caused only when the damage source has an attacker
                // that is a class_1657; a null source counts as not player-caused.
                playerCaused = attacker instanceof class_1657;
            }

            MATCH_LIFECYCLE.recordDeath(playerCaused, nowMs);
            // The death is recorded first, so inferLossReason can take it into account when
            // picking the end reason.
            commitResult(ResultType.LOSS, MATCH_LIFECYCLE.inferLossReason(nowMs), "local-death", nowMs);
        }

        // Stored even when no transition happened, so a respawn re-arms the edge for the next
        // death.
        lastPlayerAlive = alive;
    }

    /**
     * Declares a win when a player the local player was attacking turns from alive to dead while
     * still visible in the world.
     */
    private static void detectTrackedTargetDeathSignal(class_310 client, long nowMs) {
        if (client.field_1724 == null || client.field_1687 == null) {
            clearTrackedTarget();
            return;
        }

        // While the lifecycle refuses commits, no target is kept, so a death seen before a match
        // is ready cannot later count as a win.
        if (!MATCH_LIFECYCLE.canCommitResult()) {
            clearTrackedTarget();
            return;
        }

        updateTrackedTargetFromCrosshair(client, nowMs);
        if (trackedTargetUuid == null) {
            return;
        }

        // A visible target refreshes its alive flag and last-seen time every tick, so the win
        // fires only on the edge.
        class_1657 tracked = findPlayerByUuid(client, trackedTargetUuid);
        if (tracked != null) {
            boolean alive = !tracked.method_29504();
            if (trackedTargetAlive && !alive) {
                commitResult(ResultType.WIN, EndReason.KILL, "tracked-target-death", nowMs);
            }
            trackedTargetAlive = alive;
            trackedTargetLastSeenAtMs = nowMs;
            return;
        }

        // Example: last seen at 20_000 ms and missing ever since; at 28_000 the gap of 8_000 is
        // not over the limit, but at 28_001 the target is cleared.
        if (nowMs - trackedTargetLastSeenAtMs > TRACKED_TARGET_STALE_MS) {
            clearTrackedTarget();
        }
    }

    /**
     * Picks the target from the crosshair and returns early at each unmet condition, leaving the
     * current target untouched.
     */
    private static void updateTrackedTargetFromCrosshair(class_310 client, long nowMs) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // Only track a target while the attack key is held on it
        if (!client.field_1690.field_1886.method_1434()) {
            return;
        }

        // The crosshair hit must be an entity hit of the entity type and that entity a class_1657;
        // anything else changes nothing.
        if (!(client.field_1765 instanceof class_3966 entityHit)) {
            return;
        }
        if (entityHit.method_17783() != class_239.class_240.field_1331) {
            return;
        }

        class_1297 entity = entityHit.method_17782();
        if (!(entity instanceof class_1657 target)) {
            return;
        }
        // The local player and targets for which method_7325 is true are never tracked.
        if (target == client.field_1724 || target.method_7325()) {
            return;
        }

        UUID targetUuid = target.method_5667();
        if (targetUuid == null) {
            return;
        }

        // A new target takes its alive state from the entity now. Re-aiming at the same one only
        // refreshes the timestamp, so its alive flag from the last tick still holds.
        if (!targetUuid.equals(trackedTargetUuid)) {
            trackedTargetUuid = targetUuid;
            trackedTargetAlive = !target.method_29504();
        }
        trackedTargetLastSeenAtMs = nowMs;
    }

    /**
     * A linear scan over the players of field_1687; returns null when the UUID is null, field_1687
     * is null or no player matches.
     */
    private static class_1657 findPlayerByUuid(class_310 client, UUID uuid) {
        if (uuid == null || client.field_1687 == null) {
            return null;
        }
        for (class_1657 player : client.field_1687.method_18456()) {
            if (player == null) {
                continue;
            }
            if (uuid.equals(player.method_5667())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Builds the record from the counters, then resets the session before the round check, so even
     * a session with no rounds is ended and only its record is dropped.
     */
    private static SessionRecord finishSession() {
        if (!activeSession) {
            return null;
        }

        SessionRecord record = new SessionRecord(
                serverAddress,
                playerName,
                startedAtMillis,
                System.currentTimeMillis(),
                wins,
                losses,
                draws
        );

        resetSession();
        if (record.roundsPlayed() == 0) {
            return null;
        }
        return record;
    }

    /**
     * Defers parsing through the client's execute, so processMessage runs there instead of on the
     * thread that delivered the event.
     */
    private static void onInboundMessage(String message) {
        class_310 minecraft = class_310.method_1551();
        minecraft.execute(() -> processMessage(message));
    }

    /**
     * Ignores chat outside a session, without a player, while method_7325 is true for the local
     * player, or when blank after trimming.
     */
    private static void processMessage(String message) {
        if (!activeSession || message == null) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null) {
            return;
        }

        if (minecraft.field_1724.method_7325()) {
            return;
        }

        String cleaned = message.trim();
        if (cleaned.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: "Victory" processed at 1_000 ms; "VICTORY" at 1_800 is dropped because the gap
        // of 800 is within 900, while at 2_000 it is processed. A dropped line does not move the
        // timestamp.
        if (cleaned.equalsIgnoreCase(lastProcessedMessage) && now - lastProcessedMessageAtMs <= CHAT_DUPLICATE_WINDOW_MS) {
            return;
        }

        lastProcessedMessage = cleaned;
        lastProcessedMessageAtMs = now;

        // Gives the lifecycle a chance to open a match for the detected mode before asking whether
        // a result may be committed.
        MATCH_LIFECYCLE.ensureMatchForActiveMode(now);

        if (!MATCH_LIFECYCLE.canCommitResult()) {
            return;
        }

        // The resolver gets the player name, the flag from method_7325 and the loss reason the
        // lifecycle infers now; a null result means the line carried no outcome.
        ResolvedMatchResult resolved = RESULT_RESOLVER.resolve(
                cleaned,
                new ResultResolver.Context(
                        playerName,
                        minecraft.field_1724.method_7325(),
                        MATCH_LIFECYCLE.inferLossReason(now)
                )
        );
        if (resolved == null) {
            return;
        }

        commitResult(resolved.result(), resolved.endReason(), resolved.evidence(), now);
    }

    private void onScreenInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight) {
        // Only screens that are class_442 get the leaderboard button.
        if (!(screen instanceof class_442)) {
            return;
        }

        // The default spot is the top-right corner, 6 pixels down, used when no button label
        // contains "multiplayer".
        int buttonX = scaledWidth - HOME_LB_BUTTON_WIDTH;
        int buttonY = 6;

        // Places the button right of the first widget whose label contains "multiplayer",
        // separated by the 4-pixel gap and on the same row.
        for (class_339 widget : Screens.getButtons(screen)) {
            String label = widget.method_25369().getString().toLowerCase(Locale.ROOT);
            if (label.contains("multiplayer")) {
                buttonX = widget.method_46426() + widget.method_25368() + HOME_LB_BUTTON_GAP;
                buttonY = widget.method_46427();
                break;
            }
        }

        // Example: a multiplayer button at x=100 with width 200 gives x=304; on a 320-wide screen
        // 304+20=324 exceeds 318, so the button falls back to x=300, y=6.
        if (buttonX + HOME_LB_BUTTON_WIDTH > scaledWidth - 2) {
            buttonX = scaledWidth - HOME_LB_BUTTON_WIDTH;
            buttonY = 6;
        }

        // The button has an empty label; its trophy is painted after each frame by the afterRender
        // hook below, and clicking it opens the all-time leaderboard with this screen as parent.
        class_4185 leaderboardButton = class_4185.method_46430(class_2561.method_43473(), button -> client.method_1507(new LeaderboardScreen(screen, MATCH_LIFECYCLE.getActivePendingGamemode(), LeaderboardScope.ALL_TIME)))
                .method_46434(buttonX, buttonY, HOME_LB_BUTTON_WIDTH, HOME_LB_BUTTON_HEIGHT)
                .method_46431();
        Screens.getButtons(screen).add(leaderboardButton);

        // Registered per screen instance, so the hook lasts only as long as that screen.
        ScreenEvents.afterRender(screen).register((rendered, context, mouseX, mouseY, delta) -> renderHomeLeaderboardLogo(context, leaderboardButton));
    }

    private void renderHomeLeaderboardLogo(class_332 context, class_4185 button) {
        // Nothing is drawn for a missing button or one whose field_22764 is false.
        if (button == null || !button.field_22764) {
            return;
        }

        int drawScale = 1;
        int drawW = HOME_LB_ICON_W * drawScale;
        int drawH = HOME_LB_ICON_H * drawScale;
        // Centers the icon, then clamps it one pixel inside the button. Example: a 20x20 button at
        // (304,40) gives centered (308,43), and the limits 305..311 and 41..45 leave it unchanged.
        int centeredX = button.method_46426() + (button.method_25368() - drawW) / 2;
        int centeredY = button.method_46427() + (button.method_25364() - drawH) / 2;
        int minX = button.method_46426() + 1;
        int minY = button.method_46427() + 1;
        int maxX = button.method_46426() + button.method_25368() - drawW - 1;
        int maxY = button.method_46427() + button.method_25364() - drawH - 1;
        int drawX = Math.max(minX, Math.min(maxX, centeredX));
        int drawY = Math.max(minY, Math.min(maxY, centeredY));

        drawDetailedHomeTrophy(context, drawX, drawY, drawScale, button.method_25367());
    }

    /**
     * Paints the trophy as flat rectangles in layers, with later layers covering earlier ones;
     * hovered only lightens the mid and light tones.
     */
    private void drawDetailedHomeTrophy(class_332 context, int x, int y, int scale, boolean hovered) {
        int outline = 0xFF6A4B0D;
        int deep = 0xFFAA7A12;
        int mid = hovered ? 0xFFE6B33F : 0xFFD8A12F;
        int light = hovered ? 0xFFFFE07A : 0xFFF2CC62;
        int shine = 0xFFFFF5C7;
        int shadow = 0x5F000000;

        // Shadow
        drawRectScaled(context, x + 2, y + 1, 6, 1, scale, shadow);
        drawRectScaled(context, x + 2, y + 2, 8, 1, scale, shadow);
        drawRectScaled(context, x + 3, y + 3, 6, 2, scale, shadow);
        drawRectScaled(context, x + 5, y + 7, 2, 5, scale, shadow);
        drawRectScaled(context, x + 3, y + 12, 6, 2, scale, shadow);

        // Cup outline and handles
        drawRectScaled(context, x + 3, y + 0, 6, 1, scale, outline);
        drawRectScaled(context, x + 2, y + 1, 8, 1, scale, outline);
        drawRectScaled(context, x + 1, y + 2, 10, 1, scale, outline);
        drawRectScaled(context, x + 1, y + 3, 10, 1, scale, outline);
        drawRectScaled(context, x + 2, y + 4, 8, 1, scale, outline);
        drawRectScaled(context, x + 3, y + 5, 6, 1, scale, outline);
        drawRectScaled(context, x + 4, y + 6, 4, 1, scale, outline);
        drawRectScaled(context, x + 0, y + 2, 1, 2, scale, outline);
        drawRectScaled(context, x + 1, y + 4, 1, 1, scale, outline);
        drawRectScaled(context, x + 11, y + 2, 1, 2, scale, outline);
        drawRectScaled(context, x + 10, y + 4, 1, 1, scale, outline);

        // Cup fill
        drawRectScaled(context, x + 3, y + 1, 6, 1, scale, light);
        drawRectScaled(context, x + 2, y + 2, 8, 1, scale, mid);
        drawRectScaled(context, x + 2, y + 3, 8, 1, scale, mid);
        drawRectScaled(context, x + 3, y + 4, 6, 1, scale, deep);
        drawRectScaled(context, x + 4, y + 5, 4, 1, scale, deep);
        drawRectScaled(context, x + 0, y + 2, 1, 1, scale, light);
        drawRectScaled(context, x + 11, y + 2, 1, 1, scale, light);

        // Stem
        drawRectScaled(context, x + 5, y + 7, 2, 3, scale, outline);
        drawRectScaled(context, x + 5, y + 7, 1, 3, scale, light);
        drawRectScaled(context, x + 6, y + 7, 1, 3, scale, deep);
        drawRectScaled(context, x + 4, y + 10, 4, 1, scale, outline);

        // Base
        drawRectScaled(context, x + 3, y + 11, 6, 1, scale, mid);
        drawRectScaled(context, x + 2, y + 12, 8, 1, scale, deep);
        drawRectScaled(context, x + 3, y + 13, 6, 1, scale, outline);

        // Highlights
        drawRectScaled(context, x + 4, y + 2, 2, 2, scale, shine);
        drawRectScaled(context, x + 6, y + 1, 1, 1, scale, shine);
        drawRectScaled(context, x + 5, y + 11, 1, 1, scale, light);
        drawRectScaled(context, x + 9, y + 0, 1, 1, scale, shine);

        drawRectScaled(context, x + 8, y + 1, 3, 1, scale, light);
        drawRectScaled(context, x + 9, y + 2, 1, 1, scale, shine);
    }

    /**
     * Only width and height are multiplied by scale, while the origin stays as given; with scale
     * 1, as used here, sizes are unchanged.
     */
    private void drawRectScaled(class_332 context, int x, int y, int w, int h, int scale, int color) {
        int right = x + w * scale;
        int bottom = y + h * scale;
        context.method_25294(x, y, right, bottom, color);
    }

    private static void onReportDelivered(UUID matchId) {
        // The mode is read before the lifecycle hears of the delivery, so the leaderboard refresh
        // targets the mode current when the report was acknowledged.
        GameMode deliveredMode = MATCH_LIFECYCLE.getActivePendingGamemode();
        MATCH_LIFECYCLE.onReportSubmitSucceeded(matchId, System.currentTimeMillis());

        LEADERBOARD_CACHE.refreshAfterLocalReport(deliveredMode);
    }

    /**
     * Shared end point for results from deaths and from chat. A ban, a refused commit, an unknown
     * mode, or a missing match id or player UUID drops the result before any counter changes.
     */
    private static void commitResult(ResultType result, EndReason endReason, String evidence, long nowMs) {
        if (isBannedFromMod()) {
            return;
        }

        MATCH_LIFECYCLE.ensureMatchForActiveMode(nowMs);

        if (!MATCH_LIFECYCLE.canCommitResult()) {
            return;
        }

        GameMode mode = MATCH_LIFECYCLE.getActivePendingGamemode();
        UUID matchId = MATCH_LIFECYCLE.getCurrentMatchId();
        if (mode == null || mode == GameMode.UNKNOWN || matchId == null || playerUuid == null) {
            return;
        }

        // Only wins and losses are counted; any other result type is reported but leaves the
        // counters alone.
        if (result == ResultType.WIN) {
            wins += 1;
        } else if (result == ResultType.LOSS) {
            losses += 1;
        }

        MatchReport report = new MatchReport(
                matchId,
                playerUuid,
                playerName,
                mode,
                result,
                endReason,
                serverAddress,
                nowMs,
                VERSION
        );

        // The match is marked committed before enqueueing, so a second signal for the same match
        // fails canCommitResult. The queue is then pumped at once rather than on its next tick.
        MATCH_LIFECYCLE.markMatchCommitted(nowMs);
        REPORT_QUEUE.enqueue(report);
        REPORT_QUEUE.forcePump();
        // The target is cleared so the same opponent's death cannot fire again.
        clearTrackedTarget();
        if (config.detectionDebugEnabled) {
            LOGGER.info("Committed {} {} [{}] for {} in {}", result, endReason, evidence, playerName, mode);
        }
    }

    private static String currentServerIp(class_310 minecraft) {
        // Returns an empty string when there is no method_1558 entry or its address is null, which
        // onJoin treats as not MCPVP.
        if (minecraft == null || minecraft.method_1558() == null || minecraft.method_1558().field_3761 == null) {
            return "";
        }
        return minecraft.method_1558().field_3761.toLowerCase(Locale.ROOT);
    }

    private static boolean isMcpvpServer(String host) {
        if (host == null || host.isBlank()) {
            return false;
        }
        return host.toLowerCase(Locale.ROOT).contains(MCPVP_HOST);
    }

    /**
     * Clears ban-check pacing and the join banner as well, so the next session starts with a fresh
     * access check.
     */
    private static void resetSession() {
        activeSession = false;
        serverAddress = "";
        playerName = "Unknown";
        playerUuid = null;
        startedAtMillis = 0L;
        wins = 0;
        losses = 0;
        draws = 0;
        disconnectPending = false;
        disconnectAtMillis = 0L;
        lastProcessedMessage = "";
        lastProcessedMessageAtMs = 0L;
        lastPlayerAlive = true;
        banCheckInFlight = false;
        nextBanRecheckAtMs = 0L;
        joinHintBannerUntilMs = 0L;
        clearTrackedTarget();
    }

    private static void showJoinHintBanner() {
        joinHintBannerUntilMs = System.currentTimeMillis() + JOIN_HINT_BANNER_MS;
    }

    /**
     * The alive flag resets to true so that a new target's first sighting sets it before any edge
     * can fire.
     */
    private static void clearTrackedTarget() {
        trackedTargetUuid = null;
        trackedTargetAlive = true;
        trackedTargetLastSeenAtMs = 0L;
    }

    public static TrackerConfig getConfig() {
        return config;
    }

    /**
     * Copies the new values into the existing config object rather than replacing it, so the
     * suppliers handed to the services keep pointing at live settings.
     */
    public static void saveConfig(TrackerConfig updated) {
        config.applyFrom(updated);
        config.normalize();
        CONFIG_MANAGER.save(config);
    }

    /**
     * Forces an immediate leaderboard poll and queue pump, for example after settings change.
     */
    public static void refreshBackgroundServices() {
        LEADERBOARD_CACHE.forcePollNow();
        REPORT_QUEUE.forcePump();
    }

    public static void saveSessionRecord(SessionRecord record, String title) {
        SessionHistoryStore.save(record, title);
    }

    public static boolean isSessionActive() {
        return activeSession;
    }

    /**
     * The banner stays up only while a session is active, for ten seconds after joining.
     */
    public static boolean shouldRenderJoinHintBanner(long nowMs) {
        return activeSession && nowMs < joinHintBannerUntilMs;
    }

    public static String getJoinHintBannerText() {
        return JOIN_HINT_BANNER_TEXT;
    }

    public static int getWins() {
        return wins;
    }

    public static int getLosses() {
        return losses;
    }

    /**
     * A ban overrides the gamemode label, and a null or unknown mode shows as "Mode: ?".
     */
    public static String getActiveGamemodeLabel() {
        if (isBannedFromMod()) {
            return "Mode: Banned";
        }

        GameMode mode = MATCH_LIFECYCLE.getDisplayGamemode();
        if (mode == null || mode == GameMode.UNKNOWN) {
            return "Mode: ?";
        }
        return mode.label();
    }

    public static GameMode getActiveGamemode() {
        if (isBannedFromMod()) {
            return GameMode.UNKNOWN;
        }
        GameMode mode = MATCH_LIFECYCLE.getDisplayGamemode();
        return mode == null ? GameMode.UNKNOWN : mode;
    }

    /**
     * Outside a world, the UUID comes from method_1548 when it has one, otherwise an empty string.
     */
    public static String localPlayerUuidString() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null) {
            // Not in a world: fall back to the logged-in session
            if (minecraft.method_1548() != null && minecraft.method_1548().method_44717() != null) {
                return minecraft.method_1548().method_44717().toString();
            }
            return "";
        }
        return minecraft.field_1724.method_5667().toString();
    }

    public static String localPlayerName() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 == null) {
            // Not in a world: fall back to the logged-in session
            if (minecraft.method_1548() != null && minecraft.method_1548().method_1676() != null) {
                return minecraft.method_1548().method_1676();
            }
            return "";
        }
        return minecraft.field_1724.method_5477().getString();
    }

    public static LeaderboardCacheService getLeaderboardCacheService() {
        return LEADERBOARD_CACHE;
    }

    public static boolean isBannedFromMod() {
        return currentBanNotice != null;
    }

    public static BanNotice getBanNotice() {
        return currentBanNotice;
    }

    /**
     * Synchronized so overlapping check results apply one at a time. A ban schedules a recheck ten
     * minutes out and drops queued reports; lifting it stops rechecks and, only if a ban was
     * lifted, polls and pumps at once.
     */
    public static synchronized void updateBanNoticeFromApi(BanNotice notice) {
        boolean wasBanned = currentBanNotice != null;
        boolean nowBanned = notice != null;
        currentBanNotice = notice;

        LEADERBOARD_CACHE.onBanStatusChanged(nowBanned);

        if (nowBanned) {
            nextBanRecheckAtMs = System.currentTimeMillis() + BAN_RECHECK_INTERVAL_MS;
            REPORT_QUEUE.clearQueuedReports();
            return;
        }

        nextBanRecheckAtMs = Long.MAX_VALUE;
        if (wasBanned) {
            LEADERBOARD_CACHE.forcePollNow();
            REPORT_QUEUE.forcePump();
        }
    }

    private static void requestBanStatusCheck(boolean forceRefresh) {
        // Needs an active session with a known UUID and address; at most one check is in flight at
        // a time.
        if (!activeSession || playerUuid == null || serverAddress == null || serverAddress.isBlank()) {
            return;
        }
        if (banCheckInFlight) {
            return;
        }

        banCheckInFlight = true;
        API_CLIENT.checkAccess(config, playerUuid.toString(), playerName, serverAddress, VERSION, forceRefresh)
                .whenComplete((banNotice, error) -> {
                    // The in-flight flag is cleared first, so a failed request still allows the
                    // next recheck, which is scheduled ten minutes after the failure.
                    banCheckInFlight = false;
                    if (error != null) {
                        LOGGER.debug("Ban check request failed: {}", error.toString());
                        nextBanRecheckAtMs = System.currentTimeMillis() + BAN_RECHECK_INTERVAL_MS;
                        return;
                    }
                    updateBanNoticeFromApi(banNotice);
                });
    }

}
