/*
 * Shows saved sessions as a scrollable list with a title search, a newest/oldest toggle, and
 * refresh and close buttons. reload copies every entry from SessionHistoryStore into allSessions.
 * applyFilterAndSort rebuilds visibleSessions from that copy and clamps the scroll, and rendering
 * reads only visibleSessions. scrollOffset counts rows, not pixels, and names the first drawn row.
 */
package com.ixtavia.client.ui;

import com.ixtavia.client.IxtaViaClient;
import com.ixtavia.client.config.TrackerConfig;
import com.ixtavia.client.session.SavedSessionEntry;
import com.ixtavia.client.session.SessionHistoryStore;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SessionHistoryScreen extends class_437 {
    /**
     * Dates are shown in the machine's default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm", Locale.US)
            .withZone(ZoneId.systemDefault());

    /**
     * Each row takes 30 px, and its background fill stops 2 px short, leaving a gap between rows.
     */
    private static final int ROW_HEIGHT = 30;
    private static final int LIST_TOP = 62;
    private static final int LIST_BOTTOM_MARGIN = 36;

    private final class_437 parent;
    private final List<SavedSessionEntry> allSessions = new ArrayList<>();
    private final List<SavedSessionEntry> visibleSessions = new ArrayList<>();

    private class_342 searchField;
    private SortOrder sortOrder = SortOrder.NEWEST;
    /**
     * Index of the first drawn row, kept between 0 and maxScroll.
     */
    private int scrollOffset;

    public SessionHistoryScreen(class_437 parent) {
        super(class_2561.method_43470("Hall of Score's"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        this.searchField = new class_342(this.field_22793, centerX - 140, 36, 200, 20, class_2561.method_43470("Search title"));
        // Re-filters on every edit of the search text.
        this.searchField.method_1863(value -> this.applyFilterAndSort());
        this.method_37063(this.searchField);

        // The lambda rewrites its own button's label, so the label always names the current order.
        class_4185 sortButton = class_4185.method_46430(class_2561.method_43470("Sort: " + this.sortOrder.label), button -> {
            this.sortOrder = this.sortOrder.next();
            button.method_25355(class_2561.method_43470("Sort: " + this.sortOrder.label));
            this.applyFilterAndSort();
        }).method_46434(centerX + 64, 36, 120, 20).method_46431();
        this.method_37063(sortButton);

        int y = this.field_22790 - 26;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> this.reload())
                .method_46434(centerX - 100, y, 98, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(this.parent);
            }
        }).method_46434(centerX + 2, y, 98, 20).method_46431());

        // Runs last so the search field exists before applyFilterAndSort reads it.
        this.reload();
    }

    private void reload() {
        this.allSessions.clear();
        this.allSessions.addAll(SessionHistoryStore.loadAll());
        this.applyFilterAndSort();
    }

    private void applyFilterAndSort() {
        // The null check covers a call made before the search field exists, treating it as an
        // empty query.
        String query = this.searchField == null ? "" : this.searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        this.visibleSessions.clear();

        for (SavedSessionEntry session : this.allSessions) {
            // Case-insensitive substring match on the title; an empty query keeps every entry.
            if (!query.isEmpty() && !session.title().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            this.visibleSessions.add(session);
        }

        // Sorts ascending by save time for OLDEST and reversed for NEWEST. List.sort is stable, so
        // entries with equal timestamps keep the store's order.
        Comparator<SavedSessionEntry> comparator = Comparator.comparingLong(SavedSessionEntry::savedAtMillis);
        if (this.sortOrder == SortOrder.NEWEST) {
            comparator = comparator.reversed();
        }
        this.visibleSessions.sort(comparator);
        // Clamping here keeps the offset valid after a narrower search shrinks the list.
        this.scrollOffset = class_3532.method_15340(this.scrollOffset, 0, this.maxScroll());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each notch moves exactly one row whatever its magnitude, and a zero vertical delta goes
        // to the default handling.
        if (scrollY > 0.0) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 1);
            return true;
        }
        if (scrollY < 0.0) {
            this.scrollOffset = Math.min(this.maxScroll(), this.scrollOffset + 1);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, 0xFFFFFFFF);

        int listLeft = 16;
        int listRight = this.field_22789 - 16;
        int listBottom = this.field_22790 - LIST_BOTTOM_MARGIN;
        // Example: if field_22790 is 240, the list bottom is 204 and (204 - 62) / 30 = 4 whole
        // rows fit.
        int visibleRows = Math.max(0, (listBottom - LIST_TOP) / ROW_HEIGHT);

        if (this.visibleSessions.isEmpty()) {
            context.method_27534(this.field_22793, class_2561.method_43470("No matching saved scores"),
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFBBBBBB);
            // Returns after the title is drawn, so an empty result still shows the heading.
            return;
        }

        for (int i = 0; i < visibleRows; i++) {
            int index = i + this.scrollOffset;
            if (index >= this.visibleSessions.size()) {
                break;
            }

            SavedSessionEntry session = this.visibleSessions.get(index);
            int y = LIST_TOP + i * ROW_HEIGHT;
            // Striping keys off the entry index rather than the row, so an entry keeps its colour
            // while the list scrolls.
            int bg = (index % 2 == 0) ? 0x44222222 : 0x33444444;

            context.method_25294(listLeft, y, listRight, y + ROW_HEIGHT - 2, bg);

            String title = session.title();
            String date = DATE_FORMAT.format(Instant.ofEpochMilli(session.savedAtMillis()));
            context.method_51433(this.field_22793, title, listLeft + 6, y + 4, 0xFFE8A84A, false);
            context.method_51433(this.field_22793, date, listLeft + 6, y + 17, 0xFFFFFFFF, false);
            // The score box is right-aligned 6 px inside the row and 7 px below the row's top.
            this.renderScoreHud(context, listRight - 6, y + 7, session.wins(), session.losses());
        }
    }

    /**
     * Uses the same win/loss spacing as the HUD (3 px padding and an 8 px gap), but right-aligns
     * by subtracting the total width from rightEdgeX and adds a translucent backdrop.
     */
    private void renderScoreHud(class_332 context, int rightEdgeX, int topY, int wins, int losses) {
        TrackerConfig config = IxtaViaClient.getConfig();

        String winText = "W: " + wins;
        String lossText = "L: " + losses;
        int winWidth = this.field_22793.method_1727(winText);
        int lossWidth = this.field_22793.method_1727(lossText);
        int boxWidth = 3 + winWidth + 8 + lossWidth + 3;
        int boxHeight = this.field_22793.field_2000 + 4;
        int leftX = rightEdgeX - boxWidth;

        context.method_25294(leftX, topY, rightEdgeX, topY + boxHeight, 0x66000000);
        context.method_51433(this.field_22793, winText, leftX + 3, topY + 2, config.winColor, true);
        context.method_51433(this.field_22793, lossText, leftX + 3 + winWidth + 8, topY + 2, config.lossColor, true);
    }

    private int maxScroll() {
        int listBottom = this.field_22790 - LIST_BOTTOM_MARGIN;
        int visibleRows = Math.max(0, (listBottom - LIST_TOP) / ROW_HEIGHT);
        // Repeats the row count used in rendering. Example: 10 entries and 4 rows allow offsets 0
        // to 6.
        return Math.max(0, this.visibleSessions.size() - visibleRows);
    }

    @Environment(EnvType.CLIENT)
    private enum SortOrder {
        NEWEST("Newest"),
        OLDEST("Oldest");

        private final String label;

        SortOrder(String label) {
            this.label = label;
        }

        private SortOrder next() {
            return this == NEWEST ? OLDEST : NEWEST;
        }
    }
}
