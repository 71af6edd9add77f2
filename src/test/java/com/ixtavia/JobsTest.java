/*
 * Tests each feature end to end. Every test gets its own backend with a fresh data folder, plus a
 * fresh game folder, both named after the test method and set up by startBackend and removed by
 * stopBackend. run points a host process at that backend and feeds it scripted lines, and the
 * echoed frames are then cut apart with after and hud. The backend's HTTP API is queried directly
 * to check what the mod delivered. Tests that must change files in the middle of a run start a
 * HostRun by hand, await an echoed line, change the backend data, and then send more lines before
 * calling finish.
 */
package com.ixtavia;

import static com.ixtavia.HostRun.after;
import static com.ixtavia.HostRun.hud;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import standin.TrackerBackend;

/**
 * One test a job (../shared/JOBS.md), each through the mod's own start: the host stand-in loading
 * it from fabric.mod.json in a JVM of its own, fed a player's input lines, with the backend
 * stand-in on loopback.
 */
class JobsTest {
    /**
     * The key the backend accepts on X-Tracker-Key; seedWin posts with it, and
     * reportDeliveryWithSharedKey gives it to the mod as IXTAVIA_API_SECRET.
     */
    private static final String SEED_KEY = "seed-key";
    /**
     * A script the tests read as one sword duel won by Steve: join mcpvp.club, pick the diamond
     * sword from the chest, then the win chat line. Tests append further lines to it with the with
     * helper.
     */
    private static final String[] SWORD_WIN = {"join mcpvp.club Steve", "chest minecraft:diamond_sword", "slot 0", "chat You won the duel!"};

    private final HttpClient http = HttpClient.newHttpClient();
    private TrackerBackend backend;
    private Path data;
    private Path game;

    @BeforeEach
    void startBackend(TestInfo test) throws Exception {
        // Folders are named after the test method, so each test has its own backend data and game
        // folder, and each is wiped before use.
        String name = test.getTestMethod().orElseThrow().getName();
        data = HostRun.freshDir(name + "/backend");
        game = HostRun.freshDir(name + "/game");
        // Built with port 0, so run and the helpers always read the address back from baseUrl.
        backend = new TrackerBackend(0, data, SEED_KEY);
        backend.start();
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    private String run(String... lines) throws Exception {
        return HostRun.run(game, HostRun.pointedAt(backend.baseUrl()), lines);
    }

    /**
     * Concatenates two line arrays; with({"a"}, "b", "c") gives {"a", "b", "c"}, and nested calls
     * build longer scripts.
     */
    private static String[] with(String[] first, String... more) {
        String[] lines = new String[first.length + more.length];
        System.arraycopy(first, 0, lines, 0, first.length);
        System.arraycopy(more, 0, lines, first.length, more.length);
        return lines;
    }

    private JsonArray swordStandings() throws Exception {
        // Reads the backend's all-time sword board, limited to 10, and returns its standings
        // array; tests check its size or its first entry.
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(backend.baseUrl() + "/v1/leaderboard/sword?scope=all_time&limit=10")).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("standings");
    }

    /**
     * Posts a win straight to the backend with the seed key, without the mod, so boards can hold
     * other players. A random matchId keeps each post a separate match rather than a duplicate.
     */
    private void seedWin(String name) throws Exception {
        JsonObject report = new JsonObject();
        report.addProperty("matchId", UUID.randomUUID().toString());
        report.addProperty("reporterUuid", HostRun.uuidOf(name).toString());
        report.addProperty("reporterName", name);
        report.addProperty("gamemode", "SWORD");
        report.addProperty("result", "WIN");
        report.addProperty("endReason", "KILL");
        report.addProperty("serverHost", "mcpvp.club");
        report.addProperty("occurredAtMs", System.currentTimeMillis());
        report.addProperty("clientVersion", "1.0.0");
        HttpRequest request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + "/v1/matches/report"))
                .header("X-Tracker-Key", SEED_KEY)
                .POST(HttpRequest.BodyPublishers.ofString(report.toString()))
                .build();
        // Fails the test at once if the backend refuses the seeded report.
        assertEquals(200, http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private JsonObject configJson() throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("config/ixtavia/config.json"))).getAsJsonObject();
    }

    @Test
    void load() throws Exception {
        // Writes values the mod must repair: a negative hudX, a zero colour and a null preset,
        // which the checks below expect to read back as 0, 0xFFFFD700 and TOP_RIGHT.
        HostRun.writeConfig(game, "{\"hudX\": -5, \"winColor\": 0, \"hudPreset\": null}");

        String out = run("key U");

        assertTrue(out.contains("Hello Fabric world!"));
        assertTrue(out.contains("IxtaVia MCPVP tracker initialized"));
        // Read after the host has exited, so it holds the normalized values the mod saved.
        JsonObject config = configJson();
        assertEquals(0, config.get("hudX").getAsInt());
        assertEquals(0xFFFFD700, config.get("winColor").getAsInt());
        assertEquals("TOP_RIGHT", config.get("hudPreset").getAsString());
        // key U opens the leaderboard screen.
        assertTrue(after(out, "key U").contains("== screen LeaderboardScreen"));

        // A mistyped file gives the defaults, not a crash.
        HostRun.writeConfig(game, "{\"winColor\": ");
        assertTrue(after(run("key U"), "key U").contains("== screen LeaderboardScreen"));
    }

    @Test
    void mcpvpSession() throws Exception {
        // Joins a host other than mcpvp.club and disconnects, then plays the sword win,
        // disconnects and waits 400 ms before quit.
        String out = run(with(new String[] {"join play.example.net Steve", "disconnect"}, with(SWORD_WIN, "disconnect", "wait 400")));

        // The HUD hint appears only on mcpvp.club, not on the other host.
        assertFalse(after(out, "join play.example.net Steve").contains("Press U"));
        String joined = hud(out, "join mcpvp.club Steve");
        assertTrue(joined.contains("text \"Press U to open PVP leaderboard\""));
        assertTrue(joined.contains("text \"Mode: ?\"") && joined.contains("text \"W: 0\"") && joined.contains("text \"L: 0\""));
        List<String> rows = HostRun.sessionRows(game);
        // Only the mcpvp.club session produced a row.
        assertEquals(1, rows.size());
        JsonObject row = JsonParser.parseString(rows.get(0)).getAsJsonObject();
        // The title is "Score " followed by a date and a time to the minute, so it is matched by
        // pattern because it depends on the clock.
        assertTrue(row.get("title").getAsString().matches("Score \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(1, row.get("wins").getAsInt());
        assertEquals("mcpvp.club", row.get("serverAddress").getAsString());
    }

    @Test
    void modeDetection() throws Exception {
        // Turns on detection debugging, so the queue-intent message is printed.
        HostRun.writeConfig(game, "{\"detectionDebugEnabled\": true}");

        // Using the compass named Duel Queue arms queue intent. Slot 0 of the chest (a book)
        // leaves the mode unknown, and slot 1 (a diamond sword) shows the sword. After leaving the
        // menu, a mace given to the player and a move switch the HUD icon to the mace.
        String out = run("join mcpvp.club Steve", "hold minecraft:compass Duel Queue", "use",
                "chest minecraft:book minecraft:diamond_sword", "slot 0", "slot 1", "key Esc",
                "give minecraft:mace", "move 2 0 0", "wait 200");

        assertTrue(out.contains("Queue intent armed from held item: Duel Queue"));
        assertTrue(hud(out, "slot 0").contains("text \"Mode: ?\""));
        assertTrue(hud(out, "slot 1").contains("item minecraft:diamond_sword"));
        assertTrue(hud(out, "wait 200").contains("item minecraft:mace"));
    }

    @Test
    void resultFromChat() throws Exception {
        // A player's chat "<Alex> you won" must not count; the death message counts the win, and
        // the later "You won the duel!" must not count it a second time.
        String out = run("join mcpvp.club Steve", "chest minecraft:diamond_sword", "slot 0",
                "chat <Alex> you won", "chat Alex was slain by Steve", "chat You won the duel!", "wait 1500");

        assertTrue(hud(out, "chat <Alex> you won").contains("text \"W: 0\""));
        assertTrue(hud(out, "chat Alex was slain by Steve").contains("text \"W: 1\""));
        assertTrue(hud(out, "chat You won the duel!").contains("text \"W: 1\""));
        // After 1500 ms the single win has reached the backend board.
        assertEquals(1, swordStandings().get(0).getAsJsonObject().get("wins").getAsInt());
    }

    @Test
    void resultFromDeaths() throws Exception {
        // A shared opening with Alex present and the sword chosen; each outcome then runs in its
        // own host process.
        String[] select = {"join mcpvp.club Steve", "player Alex", "chest minecraft:diamond_sword", "slot 0", "key Esc"};
        // Attacking and then killing Alex gives a win; dying to Alex gives a loss.
        assertTrue(hud(run(with(select, "attack Alex", "kill Alex")), "kill Alex").contains("text \"W: 1\""));
        assertTrue(hud(run(with(select, "die by Alex")), "die by Alex").contains("text \"L: 1\""));
    }

    @Test
    void reportDelivery() throws Exception {
        // The wait gives the report time to go out before quit.
        run(with(SWORD_WIN, "wait 1500"));

        JsonObject first = swordStandings().get(0).getAsJsonObject();
        assertEquals("Steve", first.get("playerName").getAsString());
        // The board stores the offline UUID of the name, which uuidOf reproduces.
        assertEquals(HostRun.uuidOf("Steve").toString(), first.get("reporterUuid").getAsString());
        // An empty pending list means no report is left waiting to be resent.
        assertEquals("[]", Files.readString(game.resolve("config/ixtavia/pending-reports.json")).trim());
    }

    @Test
    void reportDeliveryWithSharedKey() throws Exception {
        // Copied, because Map.of returns an immutable map.
        Map<String, String> settings = new HashMap<>(HostRun.pointedAt(backend.baseUrl()));
        settings.put("IXTAVIA_API_SECRET", SEED_KEY);
        // A ban at login would show if the mod logged in; with the shared key it never does.
        Files.writeString(data.resolve("bans.json"), "{}");

        // The report must still reach the board even though bans.json exists.
        HostRun.run(game, settings, with(SWORD_WIN, "wait 1500"));

        assertEquals(1, swordStandings().size());
    }

    @Test
    void bans() throws Exception {
        Path bans = data.resolve("bans.json");
        // A ban for Steve's offline UUID, lasting 30D, shown to the player as "30 days".
        Files.writeString(bans, "{\"" + HostRun.uuidOf("Steve") + "\": {\"reason\": \"cheating\", \"duration\": \"30D\", \"durationText\": \"30 days\", \"reporterName\": \"Admin\"}}");

        try (HostRun host = HostRun.start(game, HostRun.pointedAt(backend.baseUrl()))) {
            // await makes sure every earlier line has run under the ban before bans.json is
            // removed.
            host.send(with(SWORD_WIN, "wait 800", "key Esc", "key U", "key Esc", "disconnect")).await("disconnect");
            Files.delete(bans);
            // The rejoin after the file is gone must show a normal HUD again.
            String out = host.send("wait 400", "join mcpvp.club Steve", "wait 900").finish();

            String banned = hud(out, "wait 800");
            assertTrue(banned.contains("text \"BANNED FROM IXTAVIA\""));
            assertTrue(banned.contains("text \"Duration: 30 days\"") && banned.contains("text \"Reason: cheating\""));
            assertTrue(after(out, "key U").contains("text \"BANNED FROM THIS MOD\""));
            // The banned player's win never reaches the board.
            assertEquals(0, swordStandings().size());
            String lifted = hud(out, "wait 900");
            assertFalse(lifted.contains("BANNED"));
            assertTrue(lifted.contains("text \"W: 0\""));
        }
    }

    @Test
    void scoreHud() throws Exception {
        // -16711936 is 0xFF00FF00 as a signed int, which is why the W text below is drawn in
        // #FF00FF00.
        HostRun.writeConfig(game, "{\"hudPreset\": \"BOTTOM_LEFT\", \"hudInsetX\": 10, \"hudInsetY\": 12, \"winColor\": -16711936}");

        String out = run("join mcpvp.club Steve", "chest minecraft:diamond_sword", "slot 0", "key F1", "key Esc");

        // The coordinates come from the BOTTOM_LEFT preset with insets 10 and 12; the exact
        // positions and colours are pinned as printed.
        String shown = hud(out, "slot 0");
        assertTrue(shown.contains("text \"Mode:\" 13,215 #FF80C0FF"));
        assertTrue(shown.contains("item minecraft:diamond_sword 46,214"));
        assertTrue(shown.contains("text \"W: 0\" 64,215 #FF00FF00"));
        assertTrue(shown.contains("text \"L: 0\" 96,215 #FFFF5555"));
        // F1 and then Esc leave a HUD with no text drawn.
        assertFalse(hud(out, "key Esc").contains("text"));
    }

    @Test
    void leaderboardScreen() throws Exception {
        // Two wins for Alex before the host starts, so Alex leads the first fetch and Steve's
        // single win ranks second.
        seedWin("Alex");
        seedWin("Alex");

        try (HostRun host = HostRun.start(game, HostRun.pointedAt(backend.baseUrl()))) {
            // render prints the screen after 700 ms of loading; await makes sure it is taken
            // before Bob's wins are seeded.
            host.send(with(SWORD_WIN, "wait 1500", "key Esc", "key U", "wait 700", "render")).await("render");
            // Three wins put Bob first, which shows up only in the frame after the click at 340,95
            // and a wait.
            seedWin("Bob");
            seedWin("Bob");
            seedWin("Bob");
            // From the checks below: the scroll shows Alex's row, typing "ale" filters the list,
            // 100,95 shows COMING SOON, 20,20 stays on the leaderboard screen, and 150,50 shows
            // the Axe board with no standings.
            String out = host.send("click 340 95", "wait 700", "scroll 100 220 -1", "click 100 130", "type ale",
                    "click 100 95", "click 20 20", "click 150 50").finish();

            String standings = after(out, "render");
            assertTrue(standings.contains("text \"1.\" 18,218 #FFF5C84C") && standings.contains("text \"Alex\""));
            assertTrue(standings.contains("text \"Rank: 2\"") && standings.contains("Synced"));
            assertTrue(after(out, "wait 700").contains("text \"Bob\""));
            String scrolled = after(out, "scroll 100 220 -1");
            // Once Bob leads, Alex carries rank "2." in a different colour from the leader's.
            assertTrue(scrolled.contains("text \"2.\" 18,218 #FFC0C0C0") && scrolled.contains("text \"Alex\""));
            String searched = after(out, "type ale");
            // The search keeps Alex's rank of 2 instead of renumbering the filtered list.
            assertTrue(searched.contains("field \"ale\"") && searched.contains("text \"2.\" 18,218") && !searched.contains("text \"Bob\""));
            assertTrue(after(out, "click 100 95").contains("text \"COMING SOON...\""));
            assertTrue(after(out, "click 20 20").contains("== screen LeaderboardScreen"));
            String axe = after(out, "click 150 50");
            assertTrue(axe.contains("text \"Axe\"") && axe.contains("No standings yet"));
        }
    }

    @Test
    void playerHeads() throws Exception {
        UUID alex = HostRun.uuidOf("Alex");
        // The skin file is named by the UUID without dashes, the same key the avatar texture id
        // uses.
        String alexKey = alex.toString().replace("-", "");
        // A blank 64x64 ARGB image is saved as a PNG in the backend's skins folder.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Files.createDirectories(data.resolve("skins"));
        ImageIO.write(skin, "png", data.resolve("skins/" + alexKey + ".png").toFile());
        seedWin("Alex");
        seedWin("Alex");
        seedWin("Bob");

        String out = run("key U", "wait 1000", "render", "scroll 100 220 -1");

        // Alex's row uses the served skin; after scrolling, a player without a skin file is drawn
        // with a default player head texture.
        assertTrue(after(out, "render").contains("texture ixtavia:avatar/" + alexKey + " 90,214 16x16"));
        assertTrue(after(out, "scroll 100 220 -1").contains("head minecraft:textures/entity/player/"));
    }

    @Test
    void titleScreenButton() throws Exception {
        // The click at 327,142 is the centre of the 20x20 button at 317,132.
        String out = run("title", "click 327 142");

        String title = after(out, "title");
        assertTrue(title.contains("button \"Multiplayer\" 113,132 200x20"));
        assertTrue(title.contains("button \"\" 317,132 20x20"));
        assertTrue(title.contains("fill 322,137 10x1 #FF6A4B0D"));
        assertTrue(after(out, "click 327 142").contains("== screen LeaderboardScreen"));
    }

    @Test
    void configScreen() throws Exception {
        // From the checks below: 200,30 turns the HUD off; 200,120, "zz" and 150,185 are rejected
        // as an invalid win colour; retyping "00FF00" and clicking 151,185 saves and closes; the
        // second modmenu visit closes with 260,185.
        String out = run("join mcpvp.club Steve", "modmenu", "click 200 30", "click 200 120", "type zz", "click 150 185",
                "click 200 120", "type 00FF00", "click 151 185",
                "modmenu", "click 200 52", "click 260 185");

        assertTrue(after(out, "modmenu").contains("== screen TrackerConfigScreen \"IxtaVia Appearance\""));
        assertTrue(after(out, "click 200 30").contains("button \"HUD: OFF\""));
        String rejected = after(out, "click 150 185");
        assertTrue(rejected.contains("text \"Invalid win color\"") && rejected.contains("== screen TrackerConfigScreen"));
        assertFalse(after(out, "click 151 185").contains("== screen"));
        // The HUD stays hidden after the save.
        assertFalse(hud(out, "click 151 185").contains("W: 0"));
        JsonObject config = configJson();
        assertFalse(config.get("hudEnabled").getAsBoolean());
        // The typed six-digit colour is stored with full alpha, as parseHexColor does.
        assertEquals(0xFF00FF00, config.get("winColor").getAsInt());
        assertFalse(config.get("detectionDebugEnabled").getAsBoolean());
        assertFalse(after(out, "click 260 185").contains("== screen"));
    }

    @Test
    void sessionHistoryScreen() throws Exception {
        // After the win and the disconnect, key H opens the history screen, 100,45 and "zzz"
        // search for a title that matches nothing, and 300,220 closes the screen.
        String out = run(with(SWORD_WIN, "key Esc", "disconnect", "wait 400", "key H", "click 100 45", "type zzz", "click 300 220"));

        String history = after(out, "key H");
        assertTrue(history.contains("== screen SessionHistoryScreen \"Hall of Score's\""));
        // (?s) lets .* span the newlines of the frame.
        assertTrue(history.matches("(?s).*text \"Score \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\".*"));
        assertTrue(history.contains("text \"W: 1\"") && history.contains("text \"L: 0\""));
        assertTrue(after(out, "type zzz").contains("text \"No matching saved scores\""));
        assertFalse(after(out, "click 300 220").contains("== screen"));
    }
}
