/*
 * Works out which duel game mode the player is queuing for, then checks it against the kit they
 * receive. Each client tick watches for a use-key press on a held item whose name contains queue
 * or duel, which arms a queue intent in MatchLifecycleService. A chest slot click is then mapped
 * from its item id to a pending mode, or treated as a custom queue if it is a book. After a mapped
 * selection, a gate waits for armor, movement away from the click position, an inventory change or
 * a 30 s timeout, and then arms kit verification. While verification is active, the whole
 * inventory is scanned at most every 50 ms, and any non-UNKNOWN kit result is passed back to the
 * lifecycle.
 */
package com.ixtavia.client.service;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.GameMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class GamemodeDetectionService {
    /**
     * Window passed to armQueueIntent after a queue or duel item is used.
     */
    private static final long QUEUE_ARM_WINDOW_MS = 3000L;
    /**
     * Length of the kit verification window requested from the lifecycle once the gate opens.
     */
    private static final long KIT_VERIFY_WINDOW_MS = 8000L;
    /**
     * Minimum gap between full-inventory scans while verification is active, so there are at most
     * about 20 scans per second.
     */
    private static final long KIT_SCAN_INTERVAL_MS = 50L;
    /**
     * How long the gate waits after a chest selection before arming verification anyway.
     */
    private static final long KIT_VERIFY_WAIT_FOR_CHANGE_MS = 30_000L;
    /**
     * Compared against a squared distance, so moving more than 1.0 block from the queue anchor
     * counts as a match start.
     */
    private static final double MATCH_START_MOVE_DISTANCE_SQ = 1.0d;

    private final MatchLifecycleService lifecycle;
    private final Supplier<TrackerConfig> configSupplier;

    /**
     * Use-key state from the previous tick, kept for press-edge detection.
     */
    private boolean wasUseDown;
    /**
     * Time of the last kit scan; it is reset to 0 whenever verification is armed, so the 50 ms
     * throttle never delays the first scan.
     */
    private long lastKitScanAtMs;
    /**
     * While true, handleInventoryChangeGate checks each tick for a match start until
     * waitingForInventoryChangeUntilMs passes.
     */
    private boolean waitingForInventoryChange;
    private long waitingForInventoryChangeUntilMs;
    /**
     * Inventory snapshot from the first gated tick; blank means no snapshot yet, so the next tick
     * records one instead of comparing.
     */
    private String preMatchInventorySignature = "";
    /**
     * Player position at the chest click; it is only read when hasQueueAnchor is true.
     */
    private double queueAnchorX;
    private double queueAnchorY;
    private double queueAnchorZ;
    private boolean hasQueueAnchor;

    public GamemodeDetectionService(MatchLifecycleService lifecycle, Supplier<TrackerConfig> configSupplier) {
        this.lifecycle = lifecycle;
        this.configSupplier = configSupplier;
    }

    /**
     * When detection is inactive or there is no player, the edge and gate state is reset so that a
     * stale selection cannot start verification later.
     */
    public void onClientTick(class_310 client, boolean mcpvpActive) {
        if (!mcpvpActive || client.field_1724 == null) {
            wasUseDown = false;
            clearInventoryChangeGate();
            return;
        }

        long nowMs = System.currentTimeMillis();

        // React only to the press edge of the use key, and only with no screen open.
        boolean useDown = client.field_1690.field_1904.method_1434();
        if (useDown && !wasUseDown) {
            if (client.field_1755 == null) {
                onPotentialQueueItemUse(client.field_1724.method_6047(), nowMs);
            }
        }
        // This is updated even while a screen is open, so the key must be released and pressed
        // again before the next check.
        wasUseDown = useDown;

        // The gate runs before the scan, so verification armed on this tick can already be scanned
        // on this tick because lastKitScanAtMs was just reset to 0.
        handleInventoryChangeGate(client.field_1724, nowMs);

        if (!lifecycle.isKitVerificationActive(nowMs)) {
            return;
        }
        // Throttle: with the last scan at 1000 ms, ticks at 1020 and 1049 are skipped and the tick
        // at 1050 scans.
        if (nowMs - lastKitScanAtMs < KIT_SCAN_INTERVAL_MS) {
            return;
        }
        lastKitScanAtMs = nowMs;

        GameMode verified = detectKitModeFromPlayer(client.field_1724);
        // UNKNOWN leaves the pending mode untouched, so scanning repeats until a kit resolves or
        // isKitVerificationActive returns false.
        if (verified == GameMode.UNKNOWN) {
            return;
        }

        // Read before reporting so the debug line can say whether verification corrected or
        // confirmed the queued mode.
        GameMode before = lifecycle.getActivePendingGamemode();
        lifecycle.onKitModeVerified(verified, nowMs);
        if (before != verified) {
            debug("Kit verification corrected mode: " + before.label() + " -> " + verified.label());
        } else {
            debug("Kit verification confirmed mode: " + verified.label());
        }
    }

    /**
     * The name is lower-cased with Locale.ROOT before matching, so a name such as "Ranked DUELS"
     * also arms the intent.
     */
    public void onPotentialQueueItemUse(class_1799 held, long nowMs) {
        if (held == null || held.method_7960()) {
            return;
        }

        String display = held.method_7964().getString().toLowerCase(Locale.ROOT);
        if (display.contains("queue") || display.contains("duel")) {
            lifecycle.armQueueIntent(nowMs, QUEUE_ARM_WINDOW_MS);
            debug("Queue intent armed from held item: " + held.method_7964().getString());
        }
    }

    /**
     * A missing queue intent only adds a debug line, and the click is still handled. A book starts
     * a custom queue and clears the gate. A mapped item records the pending mode, opens the gate
     * for 30 s and stores the movement anchor.
     */
    public void onChestSlotClicked(class_1799 clicked, long nowMs) {
        if (clicked == null || clicked.method_7960()) {
            return;
        }
        if (!lifecycle.isQueueIntentArmed(nowMs)) {
            debug("Queue click accepted without use-key arm: " + clicked.method_7964().getString());
        }

        if (isCustomBookSelection(clicked)) {
            lifecycle.onCustomQueueSelected(nowMs);
            lifecycle.clearQueueIntent();
            clearInventoryChangeGate();
            debug("Custom duel book selected; tracking ignored for this queue.");
            return;
        }

        GameMode detected = mapStackToMode(clicked);
        if (detected == GameMode.UNKNOWN) {
            debug("Chest click ignored (unmapped): " + clicked.method_7964().getString());
            return;
        }

        lifecycle.onQueueModeSelected(detected, nowMs);
        lifecycle.clearQueueIntent();
        waitingForInventoryChange = true;
        waitingForInventoryChangeUntilMs = nowMs + KIT_VERIFY_WAIT_FOR_CHANGE_MS;
        // Cleared so the first gated tick takes a fresh snapshot instead of comparing against one
        // from an earlier queue.
        preMatchInventorySignature = "";
        // The anchor is taken at click time, so movement is measured from where the player stood
        // while choosing.
        captureQueueAnchor();
        debug("Gamemode detected from chest click: " + detected.label());
    }

    /**
     * Null or empty stacks give UNKNOWN; otherwise the item's registry id is mapped by
     * mapItemIdToMode.
     */
    public static GameMode mapStackToMode(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return GameMode.UNKNOWN;
        }
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return mapItemIdToMode(itemId);
    }

    private static boolean isCustomBookSelection(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return isCustomBookItemId(itemId);
    }

    /**
     * Matches the five book ids exactly after lower-casing; null or blank input gives false.
     */
    public static boolean isCustomBookItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return false;
        }

        String normalized = itemId.toLowerCase(Locale.ROOT);
        return "minecraft:book".equals(normalized)
            || "minecraft:writable_book".equals(normalized)
            || "minecraft:written_book".equals(normalized)
            || "minecraft:enchanted_book".equals(normalized)
            || "minecraft:knowledge_book".equals(normalized);
    }

    /**
     * Maps a single representative item id, checked in the order below; for example
     * "MINECRAFT:Golden_Apple" lower-cases to a UHC id. Any id not listed gives UNKNOWN.
     */
    public static GameMode mapItemIdToMode(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return GameMode.UNKNOWN;
        }

        String normalized = itemId.toLowerCase(Locale.ROOT);

        if ("minecraft:mace".equals(normalized)) {
            return GameMode.MACE;
        }
        if ("minecraft:lava_bucket".equals(normalized)
            || "minecraft:water_bucket".equals(normalized)
            || "minecraft:golden_apple".equals(normalized)) {
            return GameMode.UHC;
        }
        // Any potion form maps to POT here, whereas the kit check needs a splash potion together
        // with cooked beef.
        if (isPotionItem(normalized)) {
            return GameMode.POT;
        }
        if ("minecraft:netherite_sword".equals(normalized)
            || "minecraft:netherite_helmet".equals(normalized)) {
            return GameMode.NETH_OP;
        }
        if ("minecraft:diamond_axe".equals(normalized)) {
            return GameMode.AXE;
        }
        if ("minecraft:diamond_sword".equals(normalized)) {
            return GameMode.SWORD;
        }
        if ("minecraft:ender_pearl".equals(normalized)
            || "minecraft:experience_bottle".equals(normalized)
            || "minecraft:shield".equals(normalized)) {
            return GameMode.SMP;
        }
        if ("minecraft:end_crystal".equals(normalized)) {
            return GameMode.VANILLA;
        }

        return GameMode.UNKNOWN;
    }

    /**
     * Gathers the non-empty inventory stacks and the offhand stack, turns them into lower-case ids
     * and resolves those as a kit.
     */
    private static GameMode detectKitModeFromPlayer(class_1657 player) {
        if (player == null) {
            return GameMode.UNKNOWN;
        }

        List<class_1799> stacks = collectPlayerStacks(player);
        List<String> itemIds = collectItemIds(stacks);
        return resolveKitMode(itemIds);
    }

    static GameMode detectKitModeFromItemIds(List<String> rawItemIds) {
        return detectKitModeFromItemIds(rawItemIds, GameMode.UNKNOWN);
    }

    /**
     * Each id is trimmed and lower-cased, and null or blank entries are dropped. A null or empty
     * list, or one with nothing left after filtering, gives UNKNOWN.
     */
    static GameMode detectKitModeFromItemIds(List<String> rawItemIds, GameMode preferredMode) {
        if (rawItemIds == null || rawItemIds.isEmpty()) {
            return GameMode.UNKNOWN;
        }

        List<String> itemIds = new ArrayList<>(rawItemIds.size());
        for (String value : rawItemIds) {
            if (value == null || value.isBlank()) {
                continue;
            }
            itemIds.add(value.trim().toLowerCase(Locale.ROOT));
        }

        if (itemIds.isEmpty()) {
            return GameMode.UNKNOWN;
        }

        return resolveKitMode(itemIds);
    }

    /**
     * Duplicates are kept on purpose, because resolveKitMode counts netherite swords.
     */
    private static List<class_1799> collectPlayerStacks(class_1657 player) {
        List<class_1799> stacks = new ArrayList<>();
        class_1661 inventory = player.method_31548();

        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack == null || stack.method_7960()) {
                continue;
            }
            stacks.add(stack);
        }

        class_1799 offhand = player.method_6079();
        if (offhand != null && !offhand.method_7960()) {
            stacks.add(offhand);
        }

        return stacks;
    }

    /**
     * Produces one lower-case registry id per non-empty stack, keeping repeats.
     */
    private static List<String> collectItemIds(List<class_1799> stacks) {
        List<String> ids = new ArrayList<>();
        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960()) {
                continue;
            }
            ids.add(class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT));
        }
        return ids;
    }

    // Infers the game mode from the full kit; earlier checks take priority.
    private static GameMode resolveKitMode(List<String> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return GameMode.UNKNOWN;
        }

        // Every presence flag is computed up front; only the netherite sword is counted, since SMP
        // needs two of them.
        boolean hasMace = contains(itemIds, "minecraft:mace");
        int netheriteSwordCount = countOf(itemIds, "minecraft:netherite_sword");
        boolean hasNetheriteSword = netheriteSwordCount > 0;
        boolean hasXpBottle = contains(itemIds, "minecraft:experience_bottle");
        boolean hasWaterBucket = contains(itemIds, "minecraft:water_bucket");
        boolean hasLavaBucket = contains(itemIds, "minecraft:lava_bucket");
        boolean hasSplashPotion = contains(itemIds, "minecraft:splash_potion");
        boolean hasCookedBeef = contains(itemIds, "minecraft:cooked_beef");
        boolean hasDiamondAxe = contains(itemIds, "minecraft:diamond_axe");
        boolean hasDiamondSword = contains(itemIds, "minecraft:diamond_sword");
        boolean hasBow = contains(itemIds, "minecraft:bow");
        boolean hasCrossbow = contains(itemIds, "minecraft:crossbow");
        boolean hasShield = contains(itemIds, "minecraft:shield");

        if (hasMace) {
            return GameMode.MACE;
        }

        // With a netherite sword, two or more swords plus an experience bottle give SMP, and
        // anything else gives NETH_OP. For example, two swords and a bottle give SMP, while one
        // sword and a bottle give NETH_OP.
        if (hasNetheriteSword) {
            if (hasXpBottle && netheriteSwordCount >= 2) {
                return GameMode.SMP;
            }
            return GameMode.NETH_OP;
        }

        if (hasXpBottle && netheriteSwordCount >= 2) {
            return GameMode.SMP;
        }

        // Either bucket wins over potions, so a kit with a lava bucket and splash potions resolves
        // to UHC.
        if (hasWaterBucket || hasLavaBucket) {
            return GameMode.UHC;
        }

        if (hasSplashPotion && hasCookedBeef) {
            return GameMode.POT;
        }

        // AXE needs all five items at once; if any is missing, the check falls through to the
        // sword-only test.
        if (hasDiamondAxe && hasDiamondSword && hasBow && hasCrossbow && hasShield) {
            return GameMode.AXE;
        }

        if (isSwordOnlyKit(itemIds)) {
            return GameMode.SWORD;
        }

        return GameMode.UNKNOWN;
    }

    /**
     * True only if every id is the diamond sword or an armor id and at least one diamond sword is
     * present. For example, [diamond_sword, iron_helmet] passes, but adding an arrow fails it.
     */
    private static boolean isSwordOnlyKit(List<String> itemIds) {
        boolean hasDiamondSword = false;
        for (String id : itemIds) {
            if ("minecraft:diamond_sword".equals(id)) {
                hasDiamondSword = true;
                continue;
            }
            if (isArmor(id)) {
                continue;
            }
            return false;
        }
        return hasDiamondSword;
    }

    private static boolean contains(List<String> itemIds, String itemId) {
        for (String id : itemIds) {
            if (itemId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts exact matches; callers pass ids that are already lower-cased.
     */
    private static int countOf(List<String> itemIds, String itemId) {
        int count = 0;
        for (String id : itemIds) {
            if (itemId.equals(id)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isPotionItem(String itemId) {
        return "minecraft:splash_potion".equals(itemId)
            || "minecraft:potion".equals(itemId)
            || "minecraft:lingering_potion".equals(itemId);
    }

    /**
     * A suffix test, so any material counts; for example diamond_boots or turtle_helmet.
     */
    private static boolean isArmor(String id) {
        return id != null && (
            id.endsWith("_helmet")
                || id.endsWith("_chestplate")
                || id.endsWith("_leggings")
                || id.endsWith("_boots")
        );
    }

    /**
     * The config is fetched on every call, so toggling detectionDebugEnabled takes effect at once;
     * a null config logs nothing.
     */
    private void debug(String message) {
        TrackerConfig config = configSupplier.get();
        if (config != null && config.detectionDebugEnabled) {
            IxtaViaClient.LOGGER.info("[detect] {}", message);
        }
    }

    // After a queue selection, waits for a sign that the match began before starting kit verification.
    private void handleInventoryChangeGate(class_1657 player, long nowMs) {
        if (!waitingForInventoryChange) {
            return;
        }

        // Armor or movement opens the gate at once, even before a snapshot has been taken.
        if (isMatchStartSignal(player)) {
            waitingForInventoryChange = false;
            waitingForInventoryChangeUntilMs = 0L;
            preMatchInventorySignature = "";
            lifecycle.armKitVerification(nowMs, KIT_VERIFY_WINDOW_MS);
            lastKitScanAtMs = 0L;
            debug("Match-start signal detected (movement/armor); started " + (KIT_VERIFY_WINDOW_MS / 1000L) + "s kit verification.");
            return;
        }

        // After 30 s with no signal, verification is armed anyway as a fallback.
        if (nowMs > waitingForInventoryChangeUntilMs) {
            waitingForInventoryChange = false;
            waitingForInventoryChangeUntilMs = 0L;
            preMatchInventorySignature = "";
            lifecycle.armKitVerification(nowMs, KIT_VERIFY_WINDOW_MS);
            lastKitScanAtMs = 0L;
            debug("Inventory-change gate timed out; starting fallback " + (KIT_VERIFY_WINDOW_MS / 1000L) + "s kit verification.");
            return;
        }

        String currentSignature = inventorySignature(player);
        // The first pass only records the snapshot, so a change can be noticed on the next tick at
        // the earliest.
        if (preMatchInventorySignature.isBlank()) {
            preMatchInventorySignature = currentSignature;
            return;
        }

        // A difference in the item, count or custom name of any slot counts as a change.
        if (!currentSignature.equals(preMatchInventorySignature)) {
            waitingForInventoryChange = false;
            waitingForInventoryChangeUntilMs = 0L;
            preMatchInventorySignature = "";
            lifecycle.armKitVerification(nowMs, KIT_VERIFY_WINDOW_MS);
            lastKitScanAtMs = 0L;
            debug("Inventory changed after queue selection; started " + (KIT_VERIFY_WINDOW_MS / 1000L) + "s kit verification.");
        }
    }

    /**
     * Resets both the gate and the movement anchor; it runs when detection is inactive and after a
     * custom book selection.
     */
    private void clearInventoryChangeGate() {
        waitingForInventoryChange = false;
        waitingForInventoryChangeUntilMs = 0L;
        preMatchInventorySignature = "";
        hasQueueAnchor = false;
        queueAnchorX = 0.0d;
        queueAnchorY = 0.0d;
        queueAnchorZ = 0.0d;
    }

    /**
     * Reads the position from the global client instance. With no player the anchor is marked
     * absent, and the gate then relies on armor, inventory change or the timeout.
     */
    private void captureQueueAnchor() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            hasQueueAnchor = false;
            return;
        }
        queueAnchorX = client.field_1724.method_23317();
        queueAnchorY = client.field_1724.method_23318();
        queueAnchorZ = client.field_1724.method_23321();
        hasQueueAnchor = true;
    }

    /**
     * Armor is checked first, and the movement test only applies once an anchor has been captured.
     */
    private boolean isMatchStartSignal(class_1657 player) {
        if (player == null) {
            return false;
        }

        if (hasAnyArmorEquipped(player)) {
            return true;
        }

        return hasQueueAnchor && player.method_5649(queueAnchorX, queueAnchorY, queueAnchorZ) > MATCH_START_MOVE_DISTANCE_SQ;
    }

    /**
     * True if any of the four queried equipment slots holds a non-empty stack.
     */
    private static boolean hasAnyArmorEquipped(class_1657 player) {
        return !player.method_6118(class_1304.field_6169).method_7960()
            || !player.method_6118(class_1304.field_6174).method_7960()
            || !player.method_6118(class_1304.field_6172).method_7960()
            || !player.method_6118(class_1304.field_6166).method_7960();
    }

    /**
     * Joins every slot with '|' and then appends the offhand. For example, a slot holding 3 stone
     * named "Kit" gives "minecraft:stone#3@kit".
     */
    private static String inventorySignature(class_1657 player) {
        if (player == null) {
            return "";
        }

        StringBuilder signature = new StringBuilder();
        class_1661 inventory = player.method_31548();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            appendStackSignature(signature, inventory.method_5438(slot));
            signature.append('|');
        }

        signature.append("offhand:");
        appendStackSignature(signature, player.method_6079());
        return signature.toString();
    }

    /**
     * Null or empty stacks write "empty"; the custom name part is added only when a name is
     * present.
     */
    private static void appendStackSignature(StringBuilder out, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            out.append("empty");
            return;
        }

        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString().toLowerCase(Locale.ROOT);
        out.append(itemId).append('#').append(stack.method_7947());

        class_2561 customName = stack.method_65130();
        if (customName != null) {
            out.append('@').append(customName.getString().toLowerCase(Locale.ROOT));
        }
    }
}
