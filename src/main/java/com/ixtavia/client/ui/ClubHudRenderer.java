/*
 * Draws the client overlay: a timed join-hint banner at the top left, then, only while a session
 * is active and the HUD is enabled, either a three-line ban notice at the top right or one score
 * line with mode, wins and losses. render measures every text piece first so the layout size
 * matches what is drawn, gets a clamped position from HudLayout.resolve, then draws left to right
 * by advancing one x cursor. All displayed state comes from IxtaViaClient and its config.
 */
package com.ixtavia.client.ui;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.model.BanNotice;
import com.ixtavia.client.model.GameMode;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ClubHudRenderer {
    private static final int INNER_X = 3;
    private static final int INNER_Y = 2;
    private static final int TEXT_GAP = 8;
    private static final int MODE_LABEL_ICON_GAP = 3;
    private static final int ICON_GAP = 6;
    private static final int ICON_SCALE_PCT = 78;
    private static final float ICON_SCALE = ICON_SCALE_PCT / 100.0F;
    /**
     * ICON_SIZE is the width reserved for the icon in layout, while ICON_SCALE only shrinks the
     * drawn item, and neither value is derived from the other.
     */
    private static final int ICON_SIZE = 12;

    private ClubHudRenderer() {
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        // Returns before anything is drawn, join banner included, when this client option flag is
        // set.
        if (client.field_1690.field_1842) {
            return;
        }

        // Drawn before the session check, so the join hint can appear while no session is active.
        renderJoinHintBanner(context, client);

        if (!IxtaViaClient.isSessionActive()) {
            return;
        }

        TrackerConfig config = IxtaViaClient.getConfig();
        if (!config.hudEnabled) {
            return;
        }

        // A ban replaces the score line for as long as the mod reports it.
        if (IxtaViaClient.isBannedFromMod()) {
            renderBanHud(context, client);
            return;
        }

        GameMode mode = IxtaViaClient.getActiveGamemode();
        String winText = "W: " + IxtaViaClient.getWins();
        String lossText = "L: " + IxtaViaClient.getLosses();
        final String modePrefix = "Mode:";
        final String modeUnknownText = "Mode: ?";
        // Null, UNKNOWN and OVERALL use the text label, and this flag is what keeps the icon
        // helpers' enum switches from ever seeing null.
        boolean hasModeIcon = mode != null && mode != GameMode.UNKNOWN && mode != GameMode.OVERALL;

        int modePrefixWidth = client.field_1772.method_1727(modePrefix);
        // For example, a 26 px prefix gives 26 + 3 + 12 = 41 px when there is an icon.
        int modeSectionWidth = hasModeIcon
            ? modePrefixWidth + MODE_LABEL_ICON_GAP + ICON_SIZE
                : client.field_1772.method_1727(modeUnknownText);
        int winWidth = client.field_1772.method_1727(winText);
        int lossWidth = client.field_1772.method_1727(lossText);
        // Example: a 41 px mode section, 24 px win text and 22 px loss text give 3 + 41 + 6 + 24 +
        // 8 + 22 + 3 = 107 px.
        int boxWidth = INNER_X + modeSectionWidth + ICON_GAP + winWidth + TEXT_GAP + lossWidth + INNER_X;
        // The 9px font height + 2 * 2 = 13, so the floor of 15 always decides the height.
        int boxHeight = Math.max(client.field_1772.field_2000 + (INNER_Y * 2), 15);

        HudLayout.Placement placement = HudLayout.resolve(
                config,
                context.method_51421(),
                context.method_51443(),
                boxWidth,
                boxHeight
        );

        int x = placement.x() + INNER_X;
        int textY = placement.y() + INNER_Y;

        if (hasModeIcon) {
            context.method_51433(client.field_1772, modePrefix, x, textY, 0xFF80C0FF, true);
            x += modePrefixWidth + MODE_LABEL_ICON_GAP;
            // The icon sits one pixel above the top of the text, plus small per-mode nudges.
            renderModeIcon(context, mode, x + iconXOffset(mode), textY - 1 + iconYOffset(mode));
            // Both branches leave x at the same offset that boxWidth assumes.
            x += ICON_SIZE + ICON_GAP;
        } else {
            context.method_51433(client.field_1772, modeUnknownText, x, textY, 0xFF80C0FF, true);
            x += modeSectionWidth + ICON_GAP;
        }

        context.method_51433(client.field_1772, winText, x, placement.y() + INNER_Y, config.winColor, true);
        x += winWidth + TEXT_GAP;
        context.method_51433(client.field_1772, lossText, x, placement.y() + INNER_Y, config.lossColor, true);
    }

    /**
     * IxtaViaClient decides the timing from the current wall-clock time. The box is fixed at (6,
     * 6) and sized to the text plus 6 px of horizontal and 4 px of vertical padding.
     */
    private static void renderJoinHintBanner(class_332 context, class_310 client) {
        long nowMs = System.currentTimeMillis();
        if (!IxtaViaClient.shouldRenderJoinHintBanner(nowMs)) {
            return;
        }
        String message = IxtaViaClient.getJoinHintBannerText();
        if (message == null || message.isBlank()) {
            return;
        }

        int textWidth = client.field_1772.method_1727(message);
        int paddingX = 6;
        int paddingY = 4;
        int boxWidth = textWidth + (paddingX * 2);
        int boxHeight = client.field_1772.field_2000 + (paddingY * 2);
        int x = 6;
        int y = 6;

        // A translucent fill comes first, then one-pixel edges: the top and left in a lighter
        // colour, the bottom and right in a darker one.
        context.method_25294(x, y, x + boxWidth, y + boxHeight, 0xD015355B);
        context.method_25294(x, y, x + boxWidth, y + 1, 0xAA75B8FF);
        context.method_25294(x, y + boxHeight - 1, x + boxWidth, y + boxHeight, 0xAA0A1D36);
        context.method_25294(x, y, x + 1, y + boxHeight, 0xAA75B8FF);
        context.method_25294(x + boxWidth - 1, y, x + boxWidth, y + boxHeight, 0xAA0A1D36);

        context.method_51433(client.field_1772, message, x + paddingX, y + paddingY, 0xFFFFFFFF, false);
    }

    private static void renderBanHud(class_332 context, class_310 client) {
        BanNotice notice = IxtaViaClient.getBanNotice();
        if (notice == null) {
            return;
        }

        String line1 = "BANNED FROM IXTAVIA";
        String line2 = "Duration: " + notice.displayDuration();
        int maxReasonPx = 170;
        String reason = "Reason: " + notice.displayReason();
        if (client.field_1772.method_1727(reason) > maxReasonPx) {
            // Strips one character at a time until the text plus "..." fits in 170 px. The empty
            // check ends the loop, so a limit too narrow for any text leaves just "...".
            while (!reason.isEmpty() && client.field_1772.method_1727(reason + "...") > maxReasonPx) {
                reason = reason.substring(0, reason.length() - 1);
            }
            reason += "...";
        }

        int maxWidth = Math.max(client.field_1772.method_1727(line1), Math.max(client.field_1772.method_1727(line2), client.field_1772.method_1727(reason)));
        // Right-aligns the block by its widest line with a 4 px margin, and the three lines are 10
        // px apart.
        int x = context.method_51421() - maxWidth - 4;
        int y = 3;

        context.method_51433(client.field_1772, line1, x, y, 0xFFFF5B5B, true);
        context.method_51433(client.field_1772, line2, x, y + 10, 0xFFFFA8A8, true);
        context.method_51433(client.field_1772, reason, x, y + 20, 0xFFFF8080, true);
    }

    private static void renderModeIcon(class_332 context, GameMode mode, int x, int y) {
        class_1799 icon = modeIcon(mode);
        if (icon.method_7960()) {
            return;
        }
        context.method_51448().pushMatrix();
        context.method_51448().scale(ICON_SCALE, ICON_SCALE);
        // Dividing by the scale before translating inside the scaled matrix lands the item at (x,
        // y) in screen pixels: x = 100 becomes about 128.2, and 128.2 × 0.78 = 100.
        float scaledX = x / ICON_SCALE;
        float scaledY = y / ICON_SCALE;
        context.method_51448().translate(scaledX, scaledY);
        context.method_51445(icon, 0, 0);
        context.method_51448().popMatrix();
    }

    private static class_1799 modeIcon(GameMode mode) {
        return switch (mode) {
            case SWORD -> new class_1799(class_1802.field_8802);
            case AXE -> new class_1799(class_1802.field_8556);
            case UHC -> new class_1799(class_1802.field_8463);
            case POT -> class_1844.method_57400(class_1802.field_8436, class_1847.field_8963);
            case NETH_OP -> new class_1799(class_1802.field_22027);
            case SMP -> new class_1799(class_1802.field_8255);
            case MACE -> new class_1799(class_1802.field_49814);
            case VANILLA -> new class_1799(class_1802.field_8301);
            // Unlisted modes get this static constant. render never asks for UNKNOWN or OVERALL
            // because hasModeIcon excludes them.
            default -> class_1799.field_8037;
        };
    }

    /**
     * Per-mode nudges to the icon's position. iconXOffset shifts only NETH_OP and SMP.
     */
    private static int iconYOffset(GameMode mode) {
        return switch (mode) {
            case UHC -> 1;
            case POT -> 1;
            case NETH_OP -> 1;
            case SMP -> 1;
            case MACE -> 0;
            case SWORD -> 0;
            case AXE -> 0;
            case VANILLA -> 1;
            default -> 0;
        };
    }

    private static int iconXOffset(GameMode mode) {
        return switch (mode) {
            case NETH_OP -> -1;
            case SMP -> -1;
            default -> 0;
        };
    }
}
