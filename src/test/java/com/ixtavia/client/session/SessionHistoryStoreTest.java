/*
 * Tests a store that appends one JSON row per saved session to sessions.jsonl and loads them back.
 * Loading skips rows it cannot read and sorts by save time, newest first. A blank title is
 * replaced by autoTitle of the save time, and that title is written to the file.
 */
package com.ixtavia.client.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionHistoryStoreTest {
    /**
     * Built the same way as the config folder, so it matches where the store writes.
     */
    private static final Path DIR = Path.of(System.getProperty("fabric.gameDir", "."), "config", "ixtavia");
    private static final Path FILE = DIR.resolve("sessions.jsonl");

    @BeforeAll
    static void deleteConfigFolder() throws IOException {
        if (Files.exists(DIR)) {
            try (Stream<Path> paths = Files.walk(DIR)) {
                // Reverse order deletes files before the folders that hold them, since a folder
                // must be empty to be deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    @BeforeEach
    void deleteFile() throws IOException {
        Files.deleteIfExists(FILE);
    }

    @Test
    void loadAllSkipsMalformedRowsAndSortsNewestFirst() throws IOException {
        Files.createDirectories(DIR);
        // Five rows: a valid one, non-JSON text, a non-numeric wins value, an empty line and a
        // blank title.
        Files.writeString(FILE, String.join("\n",
            "{\"savedAtMillis\":1000,\"title\":\"Old\",\"wins\":2}",
            "not json",
            "{\"savedAtMillis\":5000,\"title\":\"Bad\",\"wins\":\"abc\"}",
            "",
            "{\"savedAtMillis\":3000,\"title\":\" \",\"losses\":4}") + "\n");

        List<SavedSessionEntry> entries = SessionHistoryStore.loadAll();
        // Only the first and last rows survive, since "Bad" fails on its wins value.
        assertEquals(2, entries.size());
        // Time 3000 sorts ahead of 1000, and its blank title becomes autoTitle(3000).
        assertEquals(SessionHistoryStore.autoTitle(3000), entries.get(0).title());
        assertEquals(4, entries.get(0).losses());
        assertEquals("Old", entries.get(1).title());
        assertEquals(2, entries.get(1).wins());
    }

    @Test
    void saveAppendsRowsAndFillsBlankTitle() throws IOException {
        SessionRecord record = new SessionRecord("mcpvp.club", "Steve", 0, 60_000, 3, 1, 0);
        // A title of spaces counts as blank and is replaced by the auto title.
        SessionHistoryStore.save(record, "  ");
        SessionHistoryStore.save(record, "Second");

        List<SavedSessionEntry> entries = SessionHistoryStore.loadAll();
        assertEquals(2, entries.size());
        assertEquals(2, Files.readAllLines(FILE).size());
        // The auto-titled row is found by title rather than by position.
        SavedSessionEntry auto = entries.stream().filter(e -> !e.title().equals("Second")).findFirst().orElseThrow();
        String expected = SessionHistoryStore.autoTitle(auto.savedAtMillis());
        assertEquals(expected, auto.title());
        // The auto title is stored in the row, not only computed on load.
        assertTrue(Files.readString(FILE).contains("\"title\":\"" + expected + "\""), "auto title is stored");
        // The 3 passed to the record comes back as wins.
        assertEquals(3, auto.wins());
    }
}
