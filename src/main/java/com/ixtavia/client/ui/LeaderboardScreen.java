/*
 * Renders a client screen listing the top standings for one game mode, always at the ALL_TIME
 * scope, from LeaderboardCacheService. The screen has a four-column grid of eight mode tabs, a
 * control row, a search field, a summary card for the local player and a scrollable list.
 * method_25426 builds the widgets and forces a cache request. Each method_25394 call then re-reads
 * the cache, re-applies the search filter, redraws the panel and stores the list bounds that
 * method_25401 uses for wheel scrolling. Player heads come from the local player's own skin, an
 * in-memory texture map, or a background chain of HTTP lookups that finds a skin, crops its face
 * into a PNG and registers it as a texture on the client thread. While IxtaViaClient reports a
 * ban, the widgets' field_22763 flags are cleared, requests are skipped and a ban panel replaces
 * the list.
 */
package com.ixtavia.client.ui;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.model.BanNotice;
import com.ixtavia.client.model.GameMode;
import com.ixtavia.client.model.LeaderboardEntry;
import com.ixtavia.client.model.LeaderboardPayload;
import com.ixtavia.client.model.LeaderboardScope;
import com.ixtavia.client.model.MePayload;
import com.ixtavia.client.service.LeaderboardCacheService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_10799;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Keeps the selected mode, scroll position, last list bounds and per-player avatar state between
 * calls, and shares one static HTTP client with every other instance.
 */
@Environment(EnvType.CLIENT)
public final class LeaderboardScreen extends class_437 {
    /**
     * Only the first 100 entries of a payload are shown or searched; getRows cuts longer lists
     * with a subList view.
     */
    private static final int TOP_LIMIT = 100;

    /**
     * Height in pixels of one list row; the visible row count and scroll limit are the list height
     * divided by this, rounded down.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int PANEL_BOTTOM_MARGIN = 12;
    /**
     * Lower bound on the panel height, so panelBottom stays at least 86 pixels below panelTop even
     * in a short window.
     */
    private static final int MIN_PANEL_CONTENT_HEIGHT = 86;
    private static final int BUTTON_HEIGHT = 17;
    private static final int ACTION_BUTTON_HEIGHT = 18;
    private static final int BUTTON_GAP = 5;
    private static final int OUTER_MARGIN = 12;
    private static final int MIN_CONTAINER_WIDTH = 340;
    private static final int MAX_CONTAINER_WIDTH = 960;
    private static final int SCROLLBAR_WIDTH = 6;
    /**
     * Factor applied to the title through the pose matrix; renderLargeTitle multiplies the
     * measured width by it to centre the scaled text.
     */
    private static final float TITLE_SCALE = 1.66f;

    private static final int TITLE_GOLD_MAIN = 0xFFE3A320;
    private static final int TITLE_GOLD_HIGHLIGHT = 0xFFFFD97C;
    private static final int TITLE_GOLD_SHADOW = 0xFF4E3300;
    private static final int GOLD = 0xFFF5C84C;
    private static final int SILVER = 0xFFC0C0C0;
    private static final int BRONZE = 0xFFC88741;
    private static final int WHITE = 0xFFFFFFFF;

    private static final int SUMMARY_OUTLINE_LIGHT = 0xFF9A9A9A;
    private static final int SUMMARY_OUTLINE_DARK = 0xFF2F2F2F;
    private static final int SUMMARY_BG_OUTER = 0xFF6D6D6D;
    private static final int SUMMARY_BG_INNER = 0xD8424242;
    private static final int SUMMARY_TEXT_PRIMARY = 0xFFEFEFEF;
    private static final int SUMMARY_TEXT_SECONDARY = 0xFF7AD7FF;
    /**
     * Every cache read, request and placement lookup in this screen uses this one scope.
     */
    private static final LeaderboardScope FIXED_SCOPE = LeaderboardScope.ALL_TIME;
    /**
     * After a failed avatar fetch for a UUID, queueAvatarFetch skips new attempts for that UUID
     * until 30 000 ms have passed.
     */
    private static final long AVATAR_RETRY_COOLDOWN_MS = 30_000L;
    private static final String SUGGEST_FEATURES_URL = "https://discord.gg/exampleinvite";
    /**
     * Base URL for profile lookups; the IXTAVIA_SESSION_SERVER_URL environment variable replaces
     * the default, and it is read once when the class loads.
     */
    private static final String SESSION_SERVER_URL = System.getenv().getOrDefault("IXTAVIA_SESSION_SERVER_URL", "https://sessionserver.mojang.com");
    /**
     * One HTTP client shared by all avatar requests from every instance of this screen.
     */
    private static final HttpClient AVATAR_HTTP = HttpClient.newBuilder().build();

    /**
     * Formats refresh times and ban-end times as 24-hour clock time in the system's default zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
            .withZone(ZoneId.systemDefault());

    private final class_437 parent;
    private final LeaderboardCacheService cache;
    /**
     * Maps a 32-character lowercase dashless UUID to the texture id registered for that player's
     * head; entries are added on the client thread once decoding succeeds.
     */
    private final Map<String, class_2960> avatarTextureCache = new ConcurrentHashMap<>();
    /**
     * Marks UUIDs whose fetch is still running, so each UUID has at most one fetch at a time; the
     * completion callback removes entries and can run on a pool thread, hence the concurrent map.
     */
    private final Map<String, CompletableFuture<Void>> avatarInflight = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond time of the last failed fetch per UUID, compared against
     * AVATAR_RETRY_COOLDOWN_MS and removed when a later fetch succeeds.
     */
    private final Map<String, Long> avatarLastFailureAtMs = new ConcurrentHashMap<>();
    /**
     * Filled by method_25426 and read by refreshControlState and renderModeButtonIcons; an EnumMap
     * iterates in GameMode declaration order.
     */
    private final Map<GameMode, class_4185> modeButtons = new EnumMap<>(GameMode.class);
    /**
     * Built once per screen instance; renderModeButtonIcons looks up each tab's icon here.
     */
    private final Map<GameMode, class_1799> modeTabIcons = createModeTabIcons();

    private class_4185 refreshIconButton;
    private GameMode selectedMode;
    /**
     * Index of the first list row shown; it is clamped to 0..maxScroll on each panel render and
     * reset to 0 when the mode or the search text changes.
     */
    private int scrollOffset;

    private class_342 searchField;

    /**
     * Bounds of the list area from the latest renderLeaderboardPanel call. method_25401 tests the
     * pointer against them and maxScroll derives the visible row count from them, so both work
     * with zeros until the first render.
     */
    private int lastListLeft;
    private int lastListTop;
    private int lastListRight;
    private int lastListBottom;

    /**
     * The selected mode defaults to SWORD when the given one is null, UNKNOWN or OVERALL, because
     * only the eight modes in method_25426's grid have a tab.
     */
    public LeaderboardScreen(class_437 parent, GameMode initialMode, LeaderboardScope ignoredInitialScope) {
        super(class_2561.method_43470("IxtaVia Live Leaderboard"));
        this.parent = parent;
        // The cache service comes from IxtaViaClient, so every screen instance reads the same
        // cached payloads and status text.
        this.cache = IxtaViaClient.getLeaderboardCacheService();
        this.selectedMode = initialMode == null || initialMode == GameMode.UNKNOWN || initialMode == GameMode.OVERALL
                ? GameMode.SWORD
                : initialMode;
    }

    /**
     * Builds the eight mode tabs in a four-column grid, then a control row with refresh,
     * ranked-mode and feature-link buttons, then the search field, all positioned from layout().
     * It ends by syncing the enabled flags and forcing a cache request for the selected mode.
     */
    @Override
    protected void method_25426() {
        Layout layout = layout();
        int y = layout.top();

        GameMode[] modes = new GameMode[]{
                GameMode.SWORD,
                GameMode.AXE,
                GameMode.UHC,
                GameMode.POT,
                GameMode.NETH_OP,
                GameMode.SMP,
                GameMode.MACE,
                GameMode.VANILLA
        };

        // Drops widgets from any earlier call, so the map holds only the buttons created in this
        // pass.
        modeButtons.clear();

        for (int i = 0; i < modes.length; i++) {
            GameMode mode = modes[i];
            // Index i maps to row i/4 and column i%4, so SWORD..POT form the first row and
            // NETH_OP..VANILLA the second. With 168-pixel tabs, column 2 starts at modeGridLeft +
            // 2*173.
            int row = i / 4;
            int col = i % 4;
            int x = layout.modeGridLeft() + col * (layout.modeButtonWidth() + BUTTON_GAP);
            int buttonY = y + row * (BUTTON_HEIGHT + BUTTON_GAP);
            // The tab's callback selects its mode, moves the list back to the top, clears the
            // search field through method_1852 and forces a new cache request for that mode.
            class_4185 button = this.method_37063(class_4185.method_46430(class_2561.method_43470(modeButtonLabel(mode)), b -> {
                selectedMode = mode;
                scrollOffset = 0;
                if (searchField != null) {
                    searchField.method_1852("");
                }
                requestCurrent(true);
            }).method_46434(x, buttonY, layout.modeButtonWidth(), BUTTON_HEIGHT).method_46431());
            modeButtons.put(mode, button);
        }

        // Places the control row below both tab rows: two button heights, the gap between the rows
        // and 5 more pixels, matching controlsY in layout().
        int controlsY = y + (BUTTON_HEIGHT * 2) + BUTTON_GAP + 5;
        int refreshWidth = ACTION_BUTTON_HEIGHT;
        // The refresh button is square and right-aligned with the fourth column; for example,
        // modeGridLeft 82 and a tab width of 168 give vanillaX 601 and refreshX 751.
        int vanillaX = layout.modeGridLeft() + 3 * (layout.modeButtonWidth() + BUTTON_GAP);
        int refreshX = vanillaX + layout.modeButtonWidth() - refreshWidth;
        refreshIconButton = this.method_37063(class_4185.method_46430(class_2561.method_43473(), b -> requestCurrent(true))
                .method_46434(refreshX, controlsY, refreshWidth, ACTION_BUTTON_HEIGHT)
                .method_46431());

        int rankedX = layout.modeGridLeft();
        int smpX = layout.modeGridLeft() + layout.modeButtonWidth() + BUTTON_GAP;
        // The ranked button spans from the grid's left edge to the middle of the second column,
        // with a minimum width of 90. With the same numbers, 255 + 84 = 339, so its width is 257.
        int rankedEndX = smpX + (layout.modeButtonWidth() / 2);
        int rankedWidth = Math.max(90, rankedEndX - rankedX);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Ranked Mode"), b -> {
            if (field_22787 != null) {
                field_22787.method_1507(new RankedModeComingSoonScreen(this));
            }
        }).method_46434(rankedX, controlsY, rankedWidth, ACTION_BUTTON_HEIGHT).method_46431());

        int suggestX = rankedX + rankedWidth + BUTTON_GAP;
        // The feature-link button fills the space between the ranked button and refresh, minus the
        // gaps, but is never narrower than 80 pixels: 751 − 5 − 344 = 402 in the example.
        int suggestWidth = Math.max(80, refreshX - BUTTON_GAP - suggestX);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Suggest Features"), b -> openSuggestFeaturesLink())
                .method_46434(suggestX, controlsY, suggestWidth, ACTION_BUTTON_HEIGHT)
                .method_46431());

        // The search field spans the full container width at searchY with a height of 16, which is
        // the height layout() reserves above panelTop.
        searchField = new class_342(field_22793, layout.left(), layout.searchY(), layout.containerWidth(), 16, class_2561.method_43470("Search players"));
        // The callback given to method_1863 resets the scroll to the top each time it fires, so a
        // filtered list starts from its first match.
        searchField.method_1863(value -> scrollOffset = 0);
        this.method_37063(searchField);

        refreshControlState();
        requestCurrent(true);
    }

    /**
     * Wheel input over the last drawn list moves scrollOffset by one row per event. Input outside
     * those bounds, or with a zero vertical amount, goes to the superclass.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX < lastListLeft || mouseX > lastListRight || mouseY < lastListTop || mouseY > lastListBottom) {
            return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        }

        // A positive vertical amount moves toward the top and stops at 0.
        if (scrollY > 0.0D) {
            scrollOffset = Math.max(0, scrollOffset - 1);
            return true;
        }
        if (scrollY < 0.0D) {
            // A negative amount moves down one row, capped by maxScroll on the current filtered
            // rows; for example, 100 rows with 12 visible stop at offset 88.
            scrollOffset = Math.min(maxScroll(getFilteredRows()), scrollOffset + 1);
            return true;
        }

        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Draws the superclass widgets first, then updates the enabled flags and overlays the tab
     * icons and refresh glyph on top of those widgets. After that come the title, the mode label,
     * the search label, the panel and the footer.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Runs on each call, so a ban or a mode change shows up in the widgets' field_22763 flags
        // without rebuilding them.
        refreshControlState();
        renderModeButtonIcons(context);
        renderRefreshIcon(context);
        Layout layout = layout();

        // The title sits at y 14 and the mode label at y 38, both above the tab grid, which starts
        // at layout().top, y 42.
        renderLargeTitle(context, "Leaderboard", 14);
        context.method_27534(field_22793, class_2561.method_43470(selectedMode.label()), field_22789 / 2, 38, 0xFFDDEBFF);
        context.method_51433(field_22793, "Search player", layout.left(), layout.searchLabelY(), 0xFFF0F0F0, true);

        renderLeaderboardPanel(context, layout);
        renderFooter(context);
    }

    /**
     * Draws a spaced, upper-case title scaled by TITLE_SCALE and centred on the screen width. It
     * builds the look in layers: a shadow outline at one and two pixels, the main colour, then a
     * highlight pass one unit higher.
     */
    private void renderLargeTitle(class_332 context, String text, int y) {
        String display = toSpacedUpper(text);
        int rawWidth = field_22793.method_1727(display);
        // Centring uses the scaled width: a 100-pixel string becomes 166 pixels wide, so x is
        // (screen width − 166) / 2.
        int scaledWidth = Math.round(rawWidth * TITLE_SCALE);
        int x = (field_22789 - scaledWidth) / 2;

        context.method_51448().pushMatrix();
        // Translation is applied before scaling, so the offsets passed to the draw calls below are
        // in scaled units; a −2 offset moves the text about 3.3 screen pixels.
        context.method_51448().translate(x, y);
        context.method_51448().scale(TITLE_SCALE, TITLE_SCALE);

        // Twelve shadow passes form an outline around the glyphs: offsets of 1 and 2 along the
        // four axis directions, plus 1 on each diagonal.
        context.method_51433(field_22793, display, -2, 0, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 2, 0, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 0, -2, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 0, 2, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, -1, 0, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 1, 0, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 0, -1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 0, 1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, -1, -1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 1, -1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, -1, 1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, display, 1, 1, TITLE_GOLD_SHADOW, false);
        // The main fill covers the inside of the outline. The highlight drawn one unit higher
        // covers it except for a strip of main colour along the glyph bottoms.
        context.method_51433(field_22793, display, 0, 0, TITLE_GOLD_MAIN, false);
        context.method_51433(field_22793, display, 0, -1, TITLE_GOLD_HIGHLIGHT, false);

        // Restores the matrix so later drawing is neither scaled nor translated.
        context.method_51448().popMatrix();
    }

    /**
     * Upper-cases the trimmed text with the root locale and puts one space between characters; for
     * example, "Leaderboard" becomes "L E A D E R B O A R D". Null or blank input gives an empty
     * string.
     */
    private static String toSpacedUpper(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String upper = text.trim().toUpperCase(Locale.ROOT);
        // A string of n characters needs 2n − 1 characters after spacing, so three times the
        // length is always enough capacity.
        StringBuilder out = new StringBuilder(upper.length() * 3);
        for (int i = 0; i < upper.length(); i++) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(upper.charAt(i));
        }
        return out.toString();
    }

    /**
     * The leading spaces leave room for the item icon that renderModeButtonIcons draws four pixels
     * inside each tab's left edge. Modes without a tab fall back to their own label.
     */
    private static String modeButtonLabel(GameMode mode) {
        return switch (mode) {
            case SWORD -> "   Sword";
            case AXE -> "   Axe";
            case UHC -> "   UHC";
            case POT -> "   Pot";
            case NETH_OP -> "   Neth OP";
            case SMP -> "   SMP";
            case MACE -> "   Mace";
            case VANILLA -> "   Vanilla";
            default -> mode.label();
        };
    }

    /**
     * Pairs each of the eight tab modes with an item stack used as its icon; the POT entry is
     * built through class_1844.method_57400 instead of the plain constructor.
     */
    private static Map<GameMode, class_1799> createModeTabIcons() {
        EnumMap<GameMode, class_1799> map = new EnumMap<>(GameMode.class);
        map.put(GameMode.SWORD, new class_1799(class_1802.field_8802));
        map.put(GameMode.AXE, new class_1799(class_1802.field_8556));
        map.put(GameMode.UHC, new class_1799(class_1802.field_8463));
        map.put(GameMode.POT, class_1844.method_57400(class_1802.field_8436, class_1847.field_8963));
        map.put(GameMode.NETH_OP, new class_1799(class_1802.field_22027));
        map.put(GameMode.SMP, new class_1799(class_1802.field_8255));
        map.put(GameMode.MACE, new class_1799(class_1802.field_49814));
        map.put(GameMode.VANILLA, new class_1799(class_1802.field_8301));
        return map;
    }

    /**
     * Draws each tab's icon at 0.78 scale, skipping tabs with no button or an empty stack.
     */
    private void renderModeButtonIcons(class_332 context) {
        for (Map.Entry<GameMode, class_4185> entry : modeButtons.entrySet()) {
            class_4185 button = entry.getValue();
            class_1799 icon = modeTabIcons.get(entry.getKey());
            if (button == null || icon == null || icon.method_7960()) {
                continue;
            }
            context.method_51448().pushMatrix();
            float iconScale = 0.78f;
            // Scaling happens before translating, so the target position is divided by the scale.
            // A tab at x 82 gives (82 + 4) / 0.78 ≈ 110.3 scaled units, which lands back at screen
            // x 86.
            context.method_51448().scale(iconScale, iconScale);
            float scaledX = (button.method_46426() + 4) / iconScale;
            float scaledY = (button.method_46427() + 1) / iconScale;
            context.method_51448().translate(scaledX, scaledY);
            context.method_51445(icon, 0, 0);
            context.method_51448().popMatrix();
        }
    }

    /**
     * Draws the glyph only while the refresh button's field_22764 flag is set. It uses the
     * brighter colour while field_22763 is set; refreshControlState clears that flag during a ban.
     */
    private void renderRefreshIcon(class_332 context) {
        if (refreshIconButton == null || !refreshIconButton.field_22764) {
            return;
        }

        int boxX = refreshIconButton.method_46426();
        int boxY = refreshIconButton.method_46427();
        int boxW = refreshIconButton.method_25368();
        int boxH = refreshIconButton.method_25364();
        int color = refreshIconButton.field_22763 ? 0xFFF2F2F2 : 0xFF9A9A9A;
        drawRefreshGlyph(context, boxX, boxY, boxW, boxH, color);
    }

    /**
     * Draws a circular arrow centred in the box: a ring from 25° to 340° plus a filled triangle at
     * the 25° end. Because y grows downward on screen, angles increase clockwise.
     */
    private void drawRefreshGlyph(class_332 context, int boxX, int boxY, int boxW, int boxH, int color) {
        double cx = boxX + (boxW / 2.0D);
        double cy = boxY + (boxH / 2.0D);
        // For the 18-pixel refresh button, min(18, 18) / 2 − 4 = 5, giving an outer radius of 5
        // and an inner radius of 4, centred at box + 9.
        int outerR = Math.max(4, (Math.min(boxW, boxH) / 2) - 4);
        int innerR = outerR - 1;

        // Open ring with a small triangular arrow head at the start of the arc.
        drawArcRing(context, cx, cy, innerR, outerR, 25, 340, color, boxX, boxY, boxW, boxH);

        // The arrow tip sits one pixel outside the ring at 25°. Its two base corners sit at 5° and
        // 45°, one pixel inside the inner radius.
        double tipRad = Math.toRadians(25.0D);
        int tipX = (int) Math.round(cx + (Math.cos(tipRad) * (outerR + 1)));
        int tipY = (int) Math.round(cy + (Math.sin(tipRad) * (outerR + 1)));
        int w1x = (int) Math.round(cx + (Math.cos(Math.toRadians(5.0D)) * (innerR - 1)));
        int w1y = (int) Math.round(cy + (Math.sin(Math.toRadians(5.0D)) * (innerR - 1)));
        int w2x = (int) Math.round(cx + (Math.cos(Math.toRadians(45.0D)) * (innerR - 1)));
        int w2y = (int) Math.round(cy + (Math.sin(Math.toRadians(45.0D)) * (innerR - 1)));
        fillTriangle(context, tipX, tipY, w1x, w1y, w2x, w2y, color, boxX, boxY, boxW, boxH);
    }

    /**
     * Plots the ring one degree at a time, and for each degree from startDeg through endDeg a
     * short radial run of pixels from the inner to the outer radius. The angles left uncovered
     * form the gap.
     */
    private void drawArcRing(
            class_332 context,
            double centerX,
            double centerY,
            int innerRadius,
            int outerRadius,
            int startDeg,
            int endDeg,
            int color,
            int boxX,
            int boxY,
            int boxW,
            int boxH) {
        for (int degree = startDeg; degree <= endDeg; degree++) {
            double radians = Math.toRadians(degree);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            for (int radius = innerRadius; radius <= outerRadius; radius++) {
                int px = (int) Math.round(centerX + (cos * radius));
                int py = (int) Math.round(centerY + (sin * radius));
                plotPixel(context, px, py, color, boxX, boxY, boxW, boxH);
            }
        }
    }

    private void drawArrowHead(
            class_332 context,
            double centerX,
            double centerY,
            int radius,
            int tipAngleDeg,
            int color,
            int boxX,
            int boxY,
            int boxW,
            int boxH) {
        double tipRadians = Math.toRadians(tipAngleDeg);
        int tipX = (int) Math.round(centerX + (Math.cos(tipRadians) * (radius + 1)));
        int tipY = (int) Math.round(centerY + (Math.sin(tipRadians) * (radius + 1)));

        int baseCenterX = (int) Math.round(centerX + (Math.cos(tipRadians) * (radius - 2)));
        int baseCenterY = (int) Math.round(centerY + (Math.sin(tipRadians) * (radius - 2)));

        double perpendicularX = -Math.sin(tipRadians);
        double perpendicularY = Math.cos(tipRadians);
        int wingHalfWidth = 2;

        int wing1X = (int) Math.round(baseCenterX + (perpendicularX * wingHalfWidth));
        int wing1Y = (int) Math.round(baseCenterY + (perpendicularY * wingHalfWidth));
        int wing2X = (int) Math.round(baseCenterX - (perpendicularX * wingHalfWidth));
        int wing2Y = (int) Math.round(baseCenterY - (perpendicularY * wingHalfWidth));

        fillTriangle(context, tipX, tipY, wing1X, wing1Y, wing2X, wing2Y, color, boxX, boxY, boxW, boxH);

        drawPixelLine(context, tipX, tipY, wing1X, wing1Y, color, boxX, boxY, boxW, boxH);
        drawPixelLine(context, tipX, tipY, wing2X, wing2Y, color, boxX, boxY, boxW, boxH);
        drawPixelLine(context, wing1X, wing1Y, wing2X, wing2Y, color, boxX, boxY, boxW, boxH);
    }

    /**
     * Fills a triangle by testing the centre of every pixel in its bounding box, so the cost grows
     * with the box area; each hit goes through plotPixel's clipping.
     */
    private void fillTriangle(
            class_332 context,
            int x1,
            int y1,
            int x2,
            int y2,
            int x3,
            int y3,
            int color,
            int boxX,
            int boxY,
            int boxW,
            int boxH) {
        int minX = Math.min(x1, Math.min(x2, x3));
        int maxX = Math.max(x1, Math.max(x2, x3));
        int minY = Math.min(y1, Math.min(y2, y3));
        int maxY = Math.max(y1, Math.max(y2, y3));
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Sampling at x + 0.5, y + 0.5 tests pixel centres, not corners.
                if (pointInTriangle(x + 0.5D, y + 0.5D, x1, y1, x2, y2, x3, y3)) {
                    plotPixel(context, x, y, color, boxX, boxY, boxW, boxH);
                }
            }
        }
    }

    /**
     * A point is inside when the three edge tests never disagree in sign. A zero means the point
     * is on an edge and counts as inside, and either vertex winding works.
     */
    private boolean pointInTriangle(
            double px,
            double py,
            double x1,
            double y1,
            double x2,
            double y2,
            double x3,
            double y3) {
        double d1 = sign(px, py, x1, y1, x2, y2);
        double d2 = sign(px, py, x2, y2, x3, y3);
        double d3 = sign(px, py, x3, y3, x1, y1);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNeg && hasPos);
    }

    /**
     * Returns the 2D cross product of (p − v2) and (v1 − v2); its sign tells which side of the
     * line v1–v2 the point lies on.
     */
    private double sign(double px, double py, double x1, double y1, double x2, double y2) {
        return (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2);
    }

    private void drawPixelLine(
            class_332 context,
            int x0,
            int y0,
            int x1,
            int y1,
            int color,
            int boxX,
            int boxY,
            int boxW,
            int boxH) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        int e2;
        while (true) {
            plotPixel(context, x0, y0, color, boxX, boxY, boxW, boxH);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            e2 = error << 1;
            if (e2 >= dy) {
                error += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Draws one pixel as a 1×1 fill, skipping anything on or outside the box's one-pixel border so
     * the glyph stays inside the button frame.
     */
    private void plotPixel(class_332 context, int px, int py, int color, int boxX, int boxY, int boxW, int boxH) {
        if (px < boxX + 1 || py < boxY + 1 || px >= boxX + boxW - 1 || py >= boxY + boxH - 1) {
            return;
        }
        context.method_25294(px, py, px + 1, py + 1, color);
    }

    /**
     * Opens the feature-suggestion link with the desktop browse action when that action is
     * supported. If it is unsupported or throws, the method starts the OS's open command chosen
     * from os.name, and a failure there is only logged at debug level.
     */
    private void openSuggestFeaturesLink() {
        URI uri = URI.create(SUGGEST_FEATURES_URL);
        try {
            // The early return happens only after a browse call that did not throw; an unsupported
            // desktop falls through without an exception.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            // A missing os.name becomes an empty string and falls through to the last branch,
            // xdg-open.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("mac")) {
                new ProcessBuilder("open", SUGGEST_FEATURES_URL).start();
            } else if (os.contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", SUGGEST_FEATURES_URL).start();
            } else {
                new ProcessBuilder("xdg-open", SUGGEST_FEATURES_URL).start();
            }
        } catch (Exception e) {
            IxtaViaClient.LOGGER.debug("Failed to open suggest-features link: {}", e.toString());
        }
    }

    /**
     * Clears field_22763 on the selected mode's tab, and on every tab while banned, so the current
     * mode's tab cannot be chosen again. The refresh button and search field depend only on the
     * ban flag.
     */
    private void refreshControlState() {
        boolean banned = IxtaViaClient.isBannedFromMod();
        for (Map.Entry<GameMode, class_4185> entry : modeButtons.entrySet()) {
            entry.getValue().field_22763 = !banned && entry.getKey() != selectedMode;
        }
        if (refreshIconButton != null) {
            refreshIconButton.field_22763 = !banned;
        }
        if (searchField != null) {
            searchField.method_1888(!banned);
        }
    }

    /**
     * Computes the panel's vertical sections and stores the list bounds. It then draws either the
     * ban panel, or the rank card, column headers, visible rows and scrollbar.
     */
    private void renderLeaderboardPanel(class_332 context, Layout layout) {
        List<LeaderboardEntry> allRows = getRows();

        int panelLeft = layout.left();
        int panelRight = layout.right();
        int panelTop = layout.panelTop();
        int panelBottom = layout.panelBottom();

        int listLeft = panelLeft;
        int listRight = panelRight - SCROLLBAR_WIDTH - 2;

        // The summary card is 38 pixels tall and starts 6 below panelTop. With panelTop 146 it
        // spans 152–190; the header then sits at 197, the divider at 208 and the list starts at
        // 212.
        int summaryTop = panelTop + 6;
        int summaryBottom = summaryTop + 38;

        int headerY = summaryBottom + 7;
        int headerHeight = 11;
        int dividerY = headerY + headerHeight;
        int listTop = dividerY + 4;
        // Keeps the list at least one row tall even when panelBottom is close to listTop.
        int listBottom = Math.max(listTop + ROW_HEIGHT, panelBottom - 2);

        int availableHeight = Math.max(ROW_HEIGHT, listBottom - listTop);
        // With listTop 212 and panelBottom 468, listBottom is 466 and the height 254, and 254 / 20
        // gives 12 visible rows.
        int visibleRows = Math.max(1, availableHeight / ROW_HEIGHT);

        // Stored before the ban check, so method_25401 and maxScroll use current bounds in both
        // branches.
        lastListLeft = listLeft;
        lastListRight = listRight;
        lastListTop = listTop;
        lastListBottom = listBottom;

        if (IxtaViaClient.isBannedFromMod()) {
            renderBannedPanel(context, panelLeft, panelRight, panelTop, panelBottom, IxtaViaClient.getBanNotice());
            return;
        }

        String localUuid = IxtaViaClient.localPlayerUuidString();
        String localName = IxtaViaClient.localPlayerName();

        // The card is built from the unfiltered rows, so a search does not change the rank shown
        // at the top.
        MyRankCard myCard = resolveMyRankCard(allRows, localUuid, localName);
        renderMyRankCard(context, panelLeft, panelRight, summaryTop, summaryBottom, myCard);

        List<LeaderboardEntry> rows = getFilteredRows();
        // When nothing is left to list but the card has a rank, a single row is built from the
        // card so the player still sees their own standing. This includes a search that matches no
        // one. The row carries zero for the other numeric fields.
        if (rows.isEmpty() && myCard.rank() > 0) {
            String fallbackUuid = myCard.uuid() == null ? "" : myCard.uuid().toString();
            String fallbackName = myCard.name() == null || myCard.name().isBlank() ? "Unknown" : myCard.name();
            rows = List.of(new LeaderboardEntry(myCard.rank(), fallbackUuid, fallbackName, myCard.wins(), 0, 0, 0.0D));
        }

        // Clamps the offset into 0..maxScroll for the rows actually shown, which also handles a
        // list that has shrunk since the last scroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(rows)));

        // Column positions: the rank at listLeft + 6, the head 72 pixels after it, the name 22
        // pixels after the head, and the Wins header 56 pixels left of listRight.
        int rankX = listLeft + 6;
        int rankColumnWidth = 72;
        int faceX = rankX + rankColumnWidth;
        int nameX = faceX + 22;
        int winsHeaderWidth = field_22793.method_1727("Wins");
        int winsHeaderX = listRight - 56;

        // The # header gets a one-pixel dark drop shadow; the Wins header reuses the title's
        // shadow, main and highlight layering.
        context.method_51433(field_22793, "#", rankX + 1, headerY + 1, 0xAA000000, false);
        context.method_51433(field_22793, "#", rankX, headerY, WHITE, true);
        context.method_51433(field_22793, "Wins", winsHeaderX + 1, headerY + 1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, "Wins", winsHeaderX, headerY, TITLE_GOLD_MAIN, false);
        context.method_51433(field_22793, "Wins", winsHeaderX, headerY - 1, TITLE_GOLD_HIGHLIGHT, false);

        context.method_25294(listLeft, dividerY, listRight, dividerY + 1, 0x35FFFFFF);

        // An empty list shows the cache's status text and a full-height scrollbar track, then
        // returns.
        if (rows.isEmpty()) {
            context.method_27534(
                    field_22793,
                    class_2561.method_43470("No standings yet (" + cache.getStatusText() + "). Press Refresh."),
                    (panelLeft + panelRight) / 2,
                    listTop + 10,
                    0xFFC4C4C4);
            renderScrollbar(context, listRight + 3, listTop, listBottom, 0, 1, 0);
            return;
        }

        // Draws at most visibleRows rows starting at scrollOffset, and fewer at the end of the
        // list; for example, 20 rows at offset 15 with 12 visible rows render 5.
        int toRender = Math.min(visibleRows, rows.size() - scrollOffset);
        for (int i = 0; i < toRender; i++) {
            LeaderboardEntry entry = rows.get(i + scrollOffset);
            int rowY = listTop + i * ROW_HEIGHT;
            // Stops before a row would cross listBottom.
            if (rowY + ROW_HEIGHT > listBottom) {
                break;
            }

            // The local player's row is matched by UUID or name, and gets a tinted background and
            // a different name colour.
            boolean mine = isMine(entry, localUuid, localName);
            if (mine) {
                context.method_25294(listLeft, rowY, listRight, rowY + ROW_HEIGHT, 0x2260A56A);
            }

            context.method_25294(listLeft, rowY + ROW_HEIGHT - 1, listRight, rowY + ROW_HEIGHT, 0x2AFFFFFF);

            // Uses the entry's rank when it is positive; otherwise the row's position in the shown
            // list counts from 1, so the first row at offset 10 shows 11.
            int displayRank = entry.rank() > 0 ? entry.rank() : i + scrollOffset + 1;
            String rankLabel = displayRank > 0 ? displayRank + "." : "-";
            int rankColor = rankColor(displayRank);
            context.method_51433(field_22793, rankLabel, rankX, rowY + 6, rankColor, false);

            // reporterUuid may be dashless; parseUuid accepts both forms and returns null for
            // anything else. drawHeadForEntry handles a null UUID through the name or a default
            // face.
            UUID entryUuid = parseUuid(entry.reporterUuid());
            if (!drawHeadForEntry(context, entryUuid, entry.playerName(), faceX, rowY + 2, 16)) {
                context.method_25294(faceX, rowY + 2, faceX + 16, rowY + 18, 0x32000000);
            }

            String winsText = Integer.toString(entry.wins());
            int winsWidth = field_22793.method_1727(winsText);

            // The name may use the space up to 8 pixels before the Wins header, but gets at least
            // 28 pixels.
            int nameMaxPx = Math.max(28, winsHeaderX - 8 - nameX);
            String playerName = truncateByPixel(entry.playerName(), nameMaxPx);
            context.method_51433(field_22793, playerName, nameX, rowY + 4, mine ? 0xFFF6F8C4 : WHITE, false);

            // Centres the number under the Wins header; a number wider than the header starts at
            // the header's x instead.
            int winsX = winsHeaderX + Math.max(0, (winsHeaderWidth - winsWidth) / 2);
            context.method_51433(field_22793, winsText, winsX, rowY + 4, GOLD, false);
        }

        renderScrollbar(context, listRight + 3, listTop, listBottom, rows.size(), visibleRows, scrollOffset);
    }

    /**
     * Replaces the list with a red-framed block showing the ban's duration, end time and reason
     * from the notice. A null notice is shown as permanent with no reason.
     */
    private void renderBannedPanel(
            class_332 context,
            int panelLeft,
            int panelRight,
            int panelTop,
            int panelBottom,
            BanNotice notice) {
        context.method_25294(panelLeft, panelTop, panelRight, panelBottom, 0x701B0000);
        context.method_25294(panelLeft, panelTop, panelRight, panelTop + 1, 0x90FF5A5A);
        context.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, 0x90FF5A5A);

        String title = "BANNED FROM THIS MOD";
        String duration = "Duration: " + (notice == null ? "permanent" : notice.displayDuration());
        String reason = "Reason: " + (notice == null ? "No reason provided" : notice.displayReason());
        // The end time goes through formatTs, which returns the raw text when it is not an
        // ISO-8601 instant.
        String until = notice == null || notice.bannedUntil() == null || notice.bannedUntil().isBlank()
                ? "Until: Permanent"
                : "Until: " + formatTs(notice.bannedUntil());

        int centerX = (panelLeft + panelRight) / 2;
        int startY = panelTop + 20;
        context.method_27534(field_22793, class_2561.method_43470(title), centerX, startY, 0xFFFF6D6D);
        context.method_27534(field_22793, class_2561.method_43470(duration), centerX, startY + 18, 0xFFFFA3A3);
        context.method_27534(field_22793, class_2561.method_43470(until), centerX, startY + 32, 0xFFFFB4B4);
        // The reason line is cut to the panel width minus 24 pixels, but no shorter than 120
        // pixels.
        context.method_27534(field_22793, class_2561.method_43470(truncateByPixel(reason, Math.max(120, panelRight - panelLeft - 24))), centerX, startY + 50, 0xFFFF8B8B);
        context.method_27534(field_22793, class_2561.method_43470("Contact admin for unban."), centerX, startY + 70, 0xFFEFCACA);
    }

    /**
     * Draws a bevelled box, light on the top and left and dark on the bottom and right. It holds
     * the rank on the left, the player's head and name in the middle and the wins count aligned
     * right.
     */
    private void renderMyRankCard(
            class_332 context,
            int left,
            int right,
            int top,
            int bottom,
            MyRankCard card) {
        context.method_25294(left, top, right, bottom, SUMMARY_BG_OUTER);
        context.method_25294(left + 1, top + 1, right - 1, bottom - 1, SUMMARY_BG_INNER);

        context.method_25294(left, top, right, top + 1, SUMMARY_OUTLINE_LIGHT);
        context.method_25294(left, top, left + 1, bottom, SUMMARY_OUTLINE_LIGHT);
        context.method_25294(left, bottom - 1, right, bottom, SUMMARY_OUTLINE_DARK);
        context.method_25294(right - 1, top, right, bottom, SUMMARY_OUTLINE_DARK);

        String rankLabel = card.rank() > 0 ? "Rank: " + card.rank() : "Rank: Unranked";
        int textY = top + 15;

        int rankX = left + 10;
        context.method_51433(field_22793, rankLabel, rankX, textY, SUMMARY_TEXT_SECONDARY, true);

        int headSize = 13;
        int headX = rankX + field_22793.method_1727(rankLabel) + 10;
        // Centres the 13-pixel head vertically: for the 38-pixel card, (38 − 13) / 2 = 12, so the
        // head spans top + 12 to top + 25.
        int headY = top + ((bottom - top - headSize) / 2);
        if (!drawHeadForEntry(context, card.uuid(), card.name(), headX, headY, headSize)) {
            context.method_25294(headX, headY, headX + headSize, headY + headSize, 0x33000000);
        }

        String winsLabel = "Wins: " + card.wins();
        // The wins text ends 12 pixels from the right edge. The name gets the space between the
        // head and the wins text, with a minimum of 30 pixels.
        int winsX = right - field_22793.method_1727(winsLabel) - 12;

        int nameX = headX + headSize + 8;
        int nameMaxPx = Math.max(30, winsX - nameX - 8);
        String nameLabel = truncateByPixel(card.name(), nameMaxPx);
        context.method_51433(field_22793, nameLabel, nameX, textY, SUMMARY_TEXT_PRIMARY, true);

        context.method_51433(field_22793, winsLabel, winsX + 1, textY + 1, TITLE_GOLD_SHADOW, false);
        context.method_51433(field_22793, winsLabel, winsX, textY, TITLE_GOLD_MAIN, false);
        context.method_51433(field_22793, winsLabel, winsX, textY - 1, TITLE_GOLD_HIGHLIGHT, false);
    }

    /**
     * Combines the cache's placement with the matching list row. Placement values win; the row
     * fills in a rank that is missing or not positive, and wins that are not positive. A rank of
     * −1 means unranked.
     */
    private MyRankCard resolveMyRankCard(List<LeaderboardEntry> allRows, String localUuid, String localName) {
        LeaderboardEntry localRow = findLocalRow(allRows, localUuid, localName);

        MePayload.Placement placement = cache.getMePlacement(selectedMode, FIXED_SCOPE);
        int rank = -1;
        int wins = 0;

        if (placement != null) {
            if (placement.rank() != null && placement.rank() > 0) {
                rank = placement.rank();
            }
            wins = placement.wins();
        }

        if (rank <= 0 && localRow != null && localRow.rank() > 0) {
            rank = localRow.rank();
        }
        // For example, a placement with a null rank and 0 wins, plus a local row with rank 7 and
        // 12 wins, gives rank 7 and 12 wins.
        if (wins <= 0 && localRow != null && localRow.wins() > 0) {
            wins = localRow.wins();
        }

        // The name and UUID come first from the live client identity, then from the values
        // IxtaViaClient reports, then from the row's name. A UUID that cannot be parsed leaves the
        // card without one.
        LocalIdentity identity = resolveLocalIdentity();
        String name = firstNonBlank(identity.name(), localName, localRow == null ? null : localRow.playerName());
        String identityUuid = firstNonBlank(identity.uuidString(), localUuid, null);
        UUID uuid = parseUuid(identityUuid);
        return new MyRankCard(rank, wins, name, uuid);
    }

    /**
     * Draws the track, then either a full-height filler when every row fits or a thumb sized by
     * the visible fraction, at least 18 pixels tall.
     */
    private void renderScrollbar(class_332 context, int trackX, int top, int bottom, int totalRows, int visibleRows, int offset) {
        context.method_25294(trackX, top, trackX + SCROLLBAR_WIDTH, bottom, 0x20000000);

        if (totalRows <= visibleRows || totalRows <= 0) {
            context.method_25294(trackX, top, trackX + SCROLLBAR_WIDTH, bottom, 0x50AAAAAA);
            return;
        }

        int trackHeight = bottom - top;
        // For example, 100 rows, 12 visible and a 254-pixel track give a thumb of max(18, 30) =
        // 30, a max offset of 88 and a range of 224, so offset 44 puts the thumb 112 pixels down.
        int thumbHeight = Math.max(18, (int) ((visibleRows / (double) totalRows) * trackHeight));
        int maxOffset = Math.max(1, totalRows - visibleRows);
        int scrollRange = Math.max(1, trackHeight - thumbHeight);
        int thumbTop = top + (int) ((offset / (double) maxOffset) * scrollRange);

        context.method_25294(trackX, thumbTop, trackX + SCROLLBAR_WIDTH, thumbTop + thumbHeight, 0x88CFCFCF);
    }

    /**
     * While banned, shows a ban message. Otherwise shows the cache's last refresh time and its
     * status text; the time reads "never" when the cache reports 0 or less.
     */
    private void renderFooter(class_332 context) {
        if (IxtaViaClient.isBannedFromMod()) {
            context.method_27534(
                    field_22793,
                    class_2561.method_43470("Banned: leaderboard updates are disabled until unbanned."),
                    field_22789 / 2,
                    field_22790 - PANEL_BOTTOM_MARGIN,
                    0xFFFF7E7E);
            return;
        }

        long refreshedAt = cache.getLastRefreshAtMs();
        String time = refreshedAt <= 0L
                ? "never"
                : TIME_FORMAT.format(Instant.ofEpochMilli(refreshedAt));
        String status = cache.getStatusText();
        context.method_27534(
                field_22793,
                class_2561.method_43470("Auto updates every 60s • Last refresh: " + time + " • " + status),
                field_22789 / 2,
                field_22790 - PANEL_BOTTOM_MARGIN,
                0xFFA7D7FF);
    }

    /**
     * Every data request goes through here, so a ban stops all of them; force is passed to the
     * cache unchanged.
     */
    private void requestCurrent(boolean force) {
        if (IxtaViaClient.isBannedFromMod()) {
            return;
        }
        cache.request(selectedMode, FIXED_SCOPE, force);
    }

    /**
     * Formats an ISO-8601 instant as local clock time. Blank input means permanent, and input that
     * cannot be parsed, such as a plain date, is returned unchanged.
     */
    private String formatTs(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Permanent";
        }
        try {
            return TIME_FORMAT.format(Instant.parse(raw));
        } catch (RuntimeException ignored) {
            return raw;
        }
    }

    /**
     * Returns the cached payload's entries for the selected mode, or an empty list when there are
     * none. At most the first TOP_LIMIT entries are returned, as a subList view.
     */
    private List<LeaderboardEntry> getRows() {
        LeaderboardPayload payload = cache.get(selectedMode, FIXED_SCOPE);
        if (payload == null || payload.entries() == null || payload.entries().isEmpty()) {
            return List.of();
        }
        if (payload.entries().size() <= TOP_LIMIT) {
            return payload.entries();
        }
        return payload.entries().subList(0, TOP_LIMIT);
    }

    /**
     * Applies the search text, trimmed and lower-cased, as a substring match on the player name or
     * the reporter UUID. Blank text, or no search field, returns the capped rows unchanged, so
     * only the top 100 are ever searched.
     */
    private List<LeaderboardEntry> getFilteredRows() {
        List<LeaderboardEntry> base = getRows();
        if (searchField == null) {
            return base;
        }

        String query = searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return base;
        }

        return base.stream()
                .filter(row -> containsIgnoreCase(row.playerName(), query)
                        || containsIgnoreCase(row.reporterUuid(), query))
                .toList();
    }

    /**
     * The caller lower-cases the query, so only the value is lower-cased here; a null value never
     * matches.
     */
    private static boolean containsIgnoreCase(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Returns the largest useful offset, based on the list bounds from the last render. Before any
     * render, the zero bounds give one visible row, so a 30-row list allows offset 29 until the
     * panel redraws and clamps it.
     */
    private int maxScroll(List<LeaderboardEntry> rows) {
        int availableHeight = Math.max(ROW_HEIGHT, lastListBottom - lastListTop);
        int visibleRows = Math.max(1, availableHeight / ROW_HEIGHT);
        return Math.max(0, rows.size() - visibleRows);
    }

    /**
     * Picks a head source in this order: the local player's own skin when the UUID or name
     * matches, then a fetched avatar texture. Otherwise it draws a default face from class_1068
     * while a fetch is queued for the UUID; rows with no UUID never queue a fetch.
     */
    private boolean drawHeadForEntry(class_332 context, UUID uuid, String name, int x, int y, int size) {
        class_310 mc = this.field_22787;
        if (mc != null && mc.field_1724 != null) {
            boolean uuidMatch = uuid != null && uuid.equals(mc.field_1724.method_5667());
            // Name matching ignores case, so a row whose name differs only in case still counts as
            // the local player.
            boolean nameMatch = name != null && !name.isBlank() && name.equalsIgnoreCase(mc.field_1724.method_5477().getString());
            if (uuidMatch || nameMatch) {
                class_7532.method_52722(context, mc.field_1724.method_52814(), x, y, size);
                return true;
            }
        }

        if (uuid != null) {
            String uuidKey = compactUuid(uuid);
            class_2960 avatar = avatarTextureCache.get(uuidKey);
            if (avatar != null) {
                drawAvatarTexture(context, avatar, x, y, size);
                return true;
            }
            queueAvatarFetch(uuidKey, name);
        }

        // With a UUID, the fallback comes from class_1068.method_4648 for that UUID; without one,
        // it comes from method_62620.
        class_8685 fallback = uuid != null
                ? class_1068.method_4648(uuid)
                : class_1068.method_62620();
        class_7532.method_52722(context, fallback, x, y, size);
        return true;
    }

    /**
     * Draws the texture at x, y with u and v at 0, passing size for all four size arguments.
     */
    private void drawAvatarTexture(class_332 context, class_2960 texture, int x, int y, int size) {
        context.method_25290(
                class_10799.field_56883,
                texture,
                x,
                y,
                0.0F,
                0.0F,
                size,
                size,
                size,
                size);
    }

    /**
     * Starts at most one fetch per UUID, and none within the retry cooldown. A successful result
     * is decoded and registered as a texture on the client thread, then recorded in
     * avatarTextureCache.
     */
    private void queueAvatarFetch(String uuidKey, String name) {
        Long lastFailedAt = avatarLastFailureAtMs.get(uuidKey);
        long now = System.currentTimeMillis();
        // For example, a failure at 1 000 ms blocks a call at 20 000 ms (19 000 < 30 000) and
        // allows one at 31 000 ms.
        if (lastFailedAt != null && now - lastFailedAt < AVATAR_RETRY_COOLDOWN_MS) {
            return;
        }

        // The containsKey check is a cheap early exit; putIfAbsent then closes the gap where two
        // callers both pass it.
        if (avatarInflight.containsKey(uuidKey)) {
            return;
        }
        CompletableFuture<Void> token = new CompletableFuture<>();
        if (avatarInflight.putIfAbsent(uuidKey, token) != null) {
            return;
        }

        // This callback runs on the thread that completed the fetch, so it touches only the
        // concurrent maps and hands the texture work to the client.
        fetchAvatarBytesAsync(uuidKey, name).whenComplete((body, error) -> {
            // A failed or empty fetch records its time, which starts the cooldown, and frees the
            // UUID.
            if (error != null || body == null || body.length == 0) {
                avatarLastFailureAtMs.put(uuidKey, System.currentTimeMillis());
                avatarInflight.remove(uuidKey);
                token.complete(null);
                return;
            }

            class_310 mc = this.field_22787;
            // With no client instance, the UUID is freed but no failure time is set, so the next
            // render can try again at once.
            if (mc == null) {
                avatarInflight.remove(uuidKey);
                token.complete(null);
                return;
            }

            // Texture upload has to happen on the client thread.
            mc.execute(() -> {
                // A decoding error starts the cooldown; the finally block frees the UUID whether
                // or not the upload worked.
                try {
                    class_1011 image = class_1011.method_49277(body);
                    // Each UUID gets its own id in the ixtavia namespace, so a repeated fetch for
                    // the same player registers under the same id.
                    class_2960 id = class_2960.method_60655("ixtavia", "avatar/" + uuidKey);
                    mc.method_1531().method_4616(id, new class_1043(() -> "ixtavia_avatar_" + uuidKey, image));
                    avatarTextureCache.put(uuidKey, id);
                    avatarLastFailureAtMs.remove(uuidKey);
                } catch (IOException ioError) {
                    avatarLastFailureAtMs.put(uuidKey, System.currentTimeMillis());
                    IxtaViaClient.LOGGER.debug("Avatar decode failed for {}: {}", name, ioError.toString());
                } finally {
                    avatarInflight.remove(uuidKey);
                    token.complete(null);
                }
            });
        });
    }

    /**
     * Runs the blocking lookup chain with supplyAsync; no executor is given, so it runs on the
     * common ForkJoin pool.
     */
    private CompletableFuture<byte[]> fetchAvatarBytesAsync(String uuidKey, String name) {
        // Resolves the skin through Mojang's session profile textures.
        return CompletableFuture.supplyAsync(() -> fetchOfficialAvatarHeadPng(uuidKey, name));
    }

    /**
     * Runs the lookup chain in order: UUID, then skin URL from the profile, then the skin image,
     * then a cropped head PNG. Any empty step returns null, which queueAvatarFetch counts as a
     * failure.
     */
    private byte[] fetchOfficialAvatarHeadPng(String uuidKey, String name) {
        String uuidNoDash = resolveAvatarUuidNoDash(uuidKey, name);
        if (uuidNoDash.isBlank()) {
            return null;
        }

        String skinUrl = fetchSkinUrlForUuid(uuidNoDash);
        if (skinUrl.isBlank()) {
            return null;
        }

        byte[] skinBytes = httpGetBytes(skinUrl);
        if (skinBytes == null || skinBytes.length == 0) {
            return null;
        }

        return buildHeadPngFromSkin(skinBytes);
    }

    /**
     * Uses the UUID key directly when it normalises to 32 hex digits. Only otherwise does it look
     * the player up by URL-encoded name and take the profile's id field.
     */
    private String resolveAvatarUuidNoDash(String uuidKey, String name) {
        String normalized = normalizeUuidNoDash(uuidKey);
        if (!normalized.isBlank()) {
            return normalized;
        }

        if (name == null || name.isBlank()) {
            return "";
        }

        String encodedName = URLEncoder.encode(name.trim(), StandardCharsets.UTF_8);
        JsonObject profile = httpGetJson("https://api.mojang.com/users/profiles/minecraft/" + encodedName);
        if (profile == null) {
            return "";
        }
        return normalizeUuidNoDash(getJsonString(profile, "id"));
    }

    /**
     * Reads the profile's properties array and finds the entry named textures, ignoring case. It
     * Base64-decodes that entry's value into JSON and returns textures.SKIN.url. Malformed or
     * incomplete entries are skipped, and the first usable URL wins.
     */
    private String fetchSkinUrlForUuid(String uuidNoDash) {
        JsonObject profile = httpGetJson(SESSION_SERVER_URL + "/session/minecraft/profile/" + uuidNoDash);
        if (profile == null) {
            return "";
        }

        if (!profile.has("properties") || !profile.get("properties").isJsonArray()) {
            return "";
        }

        JsonArray properties = profile.getAsJsonArray("properties");
        for (JsonElement element : properties) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject property = element.getAsJsonObject();
            if (!"textures".equalsIgnoreCase(getJsonString(property, "name"))) {
                continue;
            }

            String value = getJsonString(property, "value");
            if (value.isBlank()) {
                continue;
            }

            String decoded;
            try {
                // Invalid Base64 throws IllegalArgumentException, which skips only this property.
                decoded = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            // Parse errors and non-object JSON throw runtime exceptions, which also skip only this
            // property.
            try {
                JsonObject texturesRoot = JsonParser.parseString(decoded).getAsJsonObject();
                if (!texturesRoot.has("textures") || !texturesRoot.get("textures").isJsonObject()) {
                    continue;
                }

                JsonObject textures = texturesRoot.getAsJsonObject("textures");
                if (!textures.has("SKIN") || !textures.get("SKIN").isJsonObject()) {
                    continue;
                }

                String url = getJsonString(textures.getAsJsonObject("SKIN"), "url");
                if (!url.isBlank()) {
                    return url;
                }
            } catch (RuntimeException ignored) {
            }
        }

        return "";
    }

    /**
     * Turns a response body into a JSON object. It returns null for an empty body, invalid JSON,
     * or a top-level value that is not an object.
     */
    private JsonObject httpGetJson(String url) {
        byte[] body = httpGetBytes(url);
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Blocking GET with an 8 s timeout. It only runs on the async pool from
     * fetchAvatarBytesAsync. A non-2xx status, an empty body or any exception all return
     * null.
     */
    private byte[] httpGetBytes(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "IxtaVia/1.0.0")
                    .header("Accept", "application/json,image/png,image/*;q=0.9,*/*;q=0.8")
                    .GET()
                    .build();

            HttpResponse<byte[]> response = AVATAR_HTTP.send(
                    request,
                    HttpResponse.BodyHandlers.ofByteArray());
            // A default HttpClient does not follow redirects, so a 3xx status also returns null
            // here.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return null;
            }
            byte[] body = response.body();
            return body == null || body.length == 0 ? null : body;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Crops the 8×8 face at (8, 8) of the skin and scales it to 64×64 with nearest-neighbour
     * sampling. When the skin is at least 48 pixels wide, it also draws the 8×8 hat layer from
     * (40, 8) on top. It returns the PNG bytes, or null for skins that are unreadable or smaller
     * than 16 pixels.
     */
    private byte[] buildHeadPngFromSkin(byte[] skinBytes) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(skinBytes);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // ImageIO.read returns null when no reader recognises the bytes.
            BufferedImage skin = ImageIO.read(input);
            if (skin == null) {
                return null;
            }

            int width = skin.getWidth();
            int height = skin.getHeight();
            if (width < 16 || height < 16) {
                return null;
            }

            // TYPE_INT_ARGB keeps the hat layer's transparency, so the face shows through the
            // hat's clear pixels.
            BufferedImage head = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = head.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

                // Base face and hat layers from standard player skin UV regions.
                g.drawImage(skin, 0, 0, 64, 64, 8, 8, 16, 16, null);
                if (width >= 48 && height >= 16) {
                    g.drawImage(skin, 0, 0, 64, 64, 40, 8, 48, 16, null);
                }
            } finally {
                g.dispose();
            }

            // These PNG bytes are what queueAvatarFetch passes to class_1011.method_49277.
            ImageIO.write(head, "png", output);
            return output.toByteArray();
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns the named member as a string. It returns an empty string when the object, key or
     * member is missing or null, or when the member cannot be read as a string.
     */
    private static String getJsonString(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Trims, lower-cases and strips dashes, then accepts only 32 hex digits; for example,
     * "ABCDEF01-2345-6789-ABCD-EF0123456789" becomes "abcdef0123456789abcdef0123456789". Anything
     * else yields an empty string.
     */
    private static String normalizeUuidNoDash(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace("-", "");
        if (normalized.length() != 32 || !isHex(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Accepts lowercase hex only; the caller lower-cases first, so upper-case digits are already
     * converted.
     */
    private static boolean isHex(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean digit = c >= '0' && c <= '9';
            boolean lower = c >= 'a' && c <= 'f';
            if (!digit && !lower) {
                return false;
            }
        }
        return true;
    }

    /**
     * Produces the same 32-character lowercase key as normalizeUuidNoDash; every avatar map uses
     * this key.
     */
    private static String compactUuid(UUID uuid) {
        return uuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Derives all screen positions from the current width and height. For example, an 854×480
     * screen gives an 830-wide container at x 12, a 690-wide tab grid at x 82 with 168-pixel tabs,
     * the search label at 112, the field at 122 and a panel from 146 to 468.
     */
    private Layout layout() {
        int availableWidth = Math.max(260, field_22789 - OUTER_MARGIN * 2);
        // Works out to availableWidth capped at MAX_CONTAINER_WIDTH, because max(min(340, a), a)
        // is always a.
        int containerWidth = Math.min(MAX_CONTAINER_WIDTH, Math.max(Math.min(MIN_CONTAINER_WIDTH, availableWidth), availableWidth));
        int left = (field_22789 - containerWidth) / 2;
        int top = 42;

        // The tab grid is 140 pixels narrower than the container and centred in it, but never
        // narrower than 280. Each of the four tabs gets a quarter of it after the three gaps.
        int modeGridWidth = Math.max(280, containerWidth - 140);
        int modeGridLeft = left + (containerWidth - modeGridWidth) / 2;
        int modeButtonWidth = (modeGridWidth - (BUTTON_GAP * 3)) / 4;

        int controlsY = top + (BUTTON_HEIGHT * 2) + BUTTON_GAP + 5;
        int searchLabelY = controlsY + ACTION_BUTTON_HEIGHT + 8;
        int searchY = searchLabelY + 10;
        // panelTop leaves 16 pixels for the search field plus an 8-pixel gap.
        int panelTop = searchY + 16 + 8;
        int panelBottom = Math.max(panelTop + MIN_PANEL_CONTENT_HEIGHT, field_22790 - PANEL_BOTTOM_MARGIN);

        return new Layout(
                left,
                left + containerWidth,
                containerWidth,
                top,
                modeGridLeft,
                modeGridWidth,
                modeButtonWidth,
                searchLabelY,
                searchY,
                panelTop,
                panelBottom);
    }

    /**
     * Accepts a dashed UUID, or a 32-character dashless one that is re-dashed in the 8-4-4-4-12
     * pattern before UUID.fromString. Blank or unparseable input returns null.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }

        String normalized = raw.trim();
        if (normalized.length() == 32 && normalized.indexOf('-') < 0) {
            normalized = normalized.substring(0, 8)
                    + "-" + normalized.substring(8, 12)
                    + "-" + normalized.substring(12, 16)
                    + "-" + normalized.substring(16, 20)
                    + "-" + normalized.substring(20);
        }

        try {
            return UUID.fromString(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Shortens the text one character at a time until what remains plus "..." fits in maxPixels.
     * Blank input shows Unknown. When not even one character fits, only the dots are returned, and
     * they may still be wider than maxPixels.
     */
    private String truncateByPixel(String value, int maxPixels) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }
        if (field_22793.method_1727(value) <= maxPixels) {
            return value;
        }

        String ellipsis = "...";
        int ellipsisWidth = field_22793.method_1727(ellipsis);
        String trimmed = value;
        while (!trimmed.isEmpty() && field_22793.method_1727(trimmed) + ellipsisWidth > maxPixels) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        if (trimmed.isEmpty()) {
            return ellipsis;
        }
        return trimmed + ellipsis;
    }

    private static String formatRank(int rank) {
        if (rank <= 0) {
            return "-";
        }

        int mod100 = rank % 100;
        if (mod100 >= 11 && mod100 <= 13) {
            return rank + "th";
        }

        return switch (rank % 10) {
            case 1 -> rank + "st";
            case 2 -> rank + "nd";
            case 3 -> rank + "rd";
            default -> rank + "th";
        };
    }

    /**
     * Ranks 1, 2 and 3 get GOLD, SILVER and BRONZE; every other value, including 0 and negatives,
     * gets WHITE.
     */
    private static int rankColor(int rank) {
        if (rank == 1) {
            return GOLD;
        }
        if (rank == 2) {
            return SILVER;
        }
        if (rank == 3) {
            return BRONZE;
        }
        return WHITE;
    }

    /**
     * Returns the first row that isMine accepts, or null. When several rows match, the one listed
     * earliest wins.
     */
    private static LeaderboardEntry findLocalRow(List<LeaderboardEntry> rows, String localUuid, String localName) {
        for (LeaderboardEntry row : rows) {
            if (isMine(row, localUuid, localName)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Tries a case-insensitive UUID match first, then a case-insensitive name match; blank local
     * values never match.
     */
    private static boolean isMine(LeaderboardEntry entry, String localUuid, String localName) {
        if (entry == null) {
            return false;
        }

        if (localUuid != null && !localUuid.isBlank() && localUuid.equalsIgnoreCase(entry.reporterUuid())) {
            return true;
        }

        return localName != null
                && !localName.isBlank()
                && localName.equalsIgnoreCase(entry.playerName());
    }

    /**
     * Returns the first of the two arguments that has non-whitespace text, otherwise the fallback,
     * with null turned into an empty string.
     */
    private static String firstNonBlank(String first, String second, String fallback) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * Prefers the in-world field_1724 for the name and UUID. Next it uses the method_1548 session
     * when that session has a UUID, then that session's name alone, and finally Unknown with no
     * UUID.
     */
    private LocalIdentity resolveLocalIdentity() {
        class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            return new LocalIdentity(mc.field_1724.method_5477().getString(), mc.field_1724.method_5667(), mc.field_1724.method_5667().toString());
        }

        if (mc != null && mc.method_1548() != null) {
            String name = mc.method_1548().method_1676();
            UUID uuid = mc.method_1548().method_44717();
            if (uuid != null) {
                return new LocalIdentity(name == null || name.isBlank() ? "Unknown" : name, uuid, uuid.toString());
            }
        }

        if (mc != null && mc.method_1548() != null) {
            String name = mc.method_1548().method_1676();
            if (name != null && !name.isBlank()) {
                return new LocalIdentity(name, null, "");
            }
        }

        return new LocalIdentity("Unknown", null, "");
    }

    /**
     * Values shown in the summary card; rank is −1 when unranked, and uuid may be null.
     */
    @Environment(EnvType.CLIENT)
    private record MyRankCard(int rank, int wins, String name, UUID uuid) {
    }

    /**
     * uuidString is empty whenever uuid is null.
     */
    @Environment(EnvType.CLIENT)
    private record LocalIdentity(String name, UUID uuid, String uuidString) {
    }

    /**
     * Screen positions computed by layout(); right always equals left + containerWidth.
     */
    @Environment(EnvType.CLIENT)
    private record Layout(
            int left,
            int right,
            int containerWidth,
            int top,
            int modeGridLeft,
            int modeGridWidth,
            int modeButtonWidth,
            int searchLabelY,
            int searchY,
            int panelTop,
            int panelBottom) {
    }

    /**
     * Placeholder screen opened from the ranked button; its only widget returns to the screen that
     * opened it.
     */
    @Environment(EnvType.CLIENT)
    private static final class RankedModeComingSoonScreen extends class_437 {
        private final class_437 parent;

        private RankedModeComingSoonScreen(class_437 parent) {
            super(class_2561.method_43470("Ranked Mode"));
            this.parent = parent;
        }

        @Override
        protected void method_25426() {
            int buttonWidth = 108;
            int buttonHeight = 20;
            int x = 12;
            int y = 12;
            // The back callback restores parent, which is the LeaderboardScreen instance that
            // created this screen.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
                if (field_22787 != null) {
                    field_22787.method_1507(parent);
                }
            }).method_46434(x, y, buttonWidth, buttonHeight).method_46431());
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // The full-screen fill is drawn before the superclass, so the back button appears on
            // top of it.
            context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
            super.method_25394(context, mouseX, mouseY, delta);

            int centerX = field_22789 / 2;
            int titleY = (field_22790 / 2) - 62;
            drawCenteredScaledText(context, "COMING SOON...", centerX, titleY, 2.65f, WHITE);
            drawCenteredScaledText(context, "RANKED MODE", centerX, titleY + 34, 1.45f, 0xFFE5E5E5);

            drawTrophyLogo(context, centerX, titleY + 64, 4);
        }

        /**
         * Centres scaled text using its float width; for example, "RANKED MODE" at 1.45 scale
         * starts half its scaled width to the left of centerX.
         */
        private void drawCenteredScaledText(class_332 context, String text, int centerX, int y, float scale, int color) {
            int rawWidth = field_22793.method_1727(text);
            float scaledWidth = rawWidth * scale;
            float startX = centerX - (scaledWidth / 2.0f);
            context.method_51448().pushMatrix();
            context.method_51448().translate(startX, y);
            context.method_51448().scale(scale, scale);
            context.method_51433(field_22793, text, 0, 0, color, true);
            context.method_51448().popMatrix();
        }

        /**
         * Draws a trophy from filled rectangles measured in units of s pixels. It is 24 units
         * wide, from −12 to +12 around centerX, and 16 units tall, so s = 4 gives 96 by 64 pixels.
         */
        private void drawTrophyLogo(class_332 context, int centerX, int topY, int s) {
            int goldLight = 0xFFFFE083;
            int goldDark = 0xFF8C640F;

            // Cup rim
            fillRect(context, centerX - (8 * s), topY, centerX + (8 * s), topY + (2 * s), goldLight);

            // Cup body
            fillRect(context, centerX - (6 * s), topY + (2 * s), centerX + (6 * s), topY + (7 * s), GOLD);

            // Handles
            fillRect(context, centerX - (10 * s), topY + (3 * s), centerX - (8 * s), topY + (7 * s), GOLD);
            fillRect(context, centerX + (8 * s), topY + (3 * s), centerX + (10 * s), topY + (7 * s), GOLD);
            fillRect(context, centerX - (12 * s), topY + (4 * s), centerX - (10 * s), topY + (6 * s), goldDark);
            fillRect(context, centerX + (10 * s), topY + (4 * s), centerX + (12 * s), topY + (6 * s), goldDark);

            // Stem + base
            fillRect(context, centerX - (2 * s), topY + (7 * s), centerX + (2 * s), topY + (12 * s), goldDark);
            fillRect(context, centerX - (6 * s), topY + (12 * s), centerX + (6 * s), topY + (14 * s), GOLD);
            fillRect(context, centerX - (8 * s), topY + (14 * s), centerX + (8 * s), topY + (16 * s), goldDark);
        }

        /**
         * Thin wrapper so the trophy code reads as rectangles in left, top, right, bottom order.
         */
        private void fillRect(class_332 context, int left, int top, int right, int bottom, int color) {
            context.method_25294(left, top, right, bottom, color);
        }
    }

}
