/*
 * Runs the mod's host launcher in a child JVM for end-to-end tests and collects everything it
 * prints. start builds the process from the test JVM's own java binary and classpath, a game
 * folder and environment settings. The constructor's reader thread copies the merged stdout and
 * stderr into a shared buffer. send writes input lines, await polls that buffer for a line's echo,
 * and finish sends quit and waits for the exit. The static helpers after and hud cut one frame out
 * of the collected text, while freshDir, writeConfig and sessionRows prepare and inspect the game
 * folder around a run.
 */
package com.ixtavia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the mod as the README does: the host stand-in in a JVM of its own, with a game folder and
 * settings of the test's own, fed the input lines a player would type. Collects what it printed.
 */
final class HostRun implements AutoCloseable {
    private final Process process;
    private final OutputStream input;
    /**
     * StringBuffer is used because the reader thread appends while test code reads it through
     * toString, and its methods are synchronized.
     */
    private final StringBuffer output = new StringBuffer();

    private HostRun(Process process) {
        this.process = process;
        this.input = process.getOutputStream();
        // Drains the process output continuously, so the child never stalls on a full pipe; the
        // loop ends when read signals end of stream or the stream throws.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // The host has ended.
            }
        });
        // Daemon, so a reader still blocked on the pipe does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    static HostRun start(Path gameDir, Map<String, String> settings) throws IOException {
        // Reuses the test JVM's java binary and classpath, and passes the game folder as the
        // fabric.gameDir system property so the host works inside the test's own folder.
        ProcessBuilder builder = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfabric.gameDir=" + gameDir,
                "-cp", System.getProperty("java.class.path"),
                "standin.HostLauncher");
        // The settings become environment variables of the child, for example IXTAVIA_API_URL from
        // pointedAt.
        builder.environment().putAll(settings);
        // Merges stderr into stdout, so one reader and one buffer capture both streams.
        builder.redirectErrorStream(true);
        return new HostRun(builder.start());
    }

    /**
     * Runs a single batch: start, send every line, then finish; the try-with-resources close
     * force-kills the host if finish threw.
     */
    static String run(Path gameDir, Map<String, String> settings, String... lines) throws Exception {
        try (HostRun host = start(gameDir, settings)) {
            return host.send(lines).finish();
        }
    }

    HostRun send(String... lines) throws IOException {
        // Joins the lines with newlines and adds a final one, so send("a", "b") writes "a\nb\n"
        // and the host reads each as a separate line.
        input.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
        return this;
    }

    /**
     * Waits until the host has taken this input line.
     */
    void await(String line) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds for the "> line\n" echo; on timeout the
        // AssertionError carries all output collected so far.
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!output.toString().contains("> " + line + "\n")) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Line not taken: " + line + "\n" + output);
            }
            Thread.sleep(20);
        }
    }

    String finish() throws Exception {
        // Sends quit first and then closes stdin.
        send("quit");
        input.close();
        // Waits at most 60 seconds; a host that is still running fails the test and shows its
        // output.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("Host did not quit:\n" + output);
        }
        // waitFor does not wait for the reader thread, so this short pause lets it append the last
        // bytes before the buffer is read.
        Thread.sleep(50);
        return output.toString();
    }

    @Override
    public void close() {
        // Destroying a process that has already exited has no effect, so close is harmless after a
        // normal finish.
        process.destroyForcibly();
    }

    /**
     * What was printed after the last echo of that input line, up to the next one.
     */
    static String after(String output, String line) {
        // lastIndexOf is used so that a line sent more than once is matched at its final echo.
        int start = output.lastIndexOf("> " + line + "\n");
        if (start < 0) {
            throw new AssertionError("Line not applied: " + line + "\n" + output);
        }
        // The frame stops just before the next "\n> " echo, and end + 1 keeps its trailing
        // newline; for "> a\nX\n> b\n", after(out, "a") returns "> a\nX\n".
        int end = output.indexOf("\n> ", start + 1);
        return end < 0 ? output.substring(start) : output.substring(start, end + 1);
    }

    /**
     * The HUD part of the frame printed after that line.
     */
    static String hud(String output, String line) {
        String frame = after(output, line);
        // Returns an empty string when the frame has no "== hud" section, and cuts the section off
        // where a following "== screen" section begins.
        int start = frame.indexOf("== hud");
        if (start < 0) {
            return "";
        }
        int end = frame.indexOf("== screen", start);
        return end < 0 ? frame.substring(start) : frame.substring(start, end);
    }

    static Path freshDir(String name) throws IOException {
        // Kept under target/host-runs and made absolute, because the path is handed to another
        // process.
        Path dir = Path.of("target", "host-runs", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes children before their parents, since Files.delete fails on
                // a directory that is not empty.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        Files.createDirectories(dir);
        return dir;
    }

    static Map<String, String> pointedAt(String baseUrl) {
        // Points both the API and the session server at the same base URL.
        return Map.of("IXTAVIA_API_URL", baseUrl, "IXTAVIA_SESSION_SERVER_URL", baseUrl, "IXTAVIA_API_SECRET", "");
    }

    /**
     * The uuid the host gives a player name, as Minecraft does offline.
     */
    static UUID uuidOf(String name) {
        // A name-based UUID, so the same name gives the same id in every run and process, and
        // tests can predict the reporter id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void writeConfig(Path gameDir, String json) throws IOException {
        // The same file that JobsTest.configJson reads back after a run.
        Path file = gameDir.resolve("config/ixtavia/config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    static List<String> sessionRows(Path gameDir) throws IOException {
        Path file = gameDir.resolve("config/ixtavia/sessions.jsonl");
        // Returns one JSON string per line of the file, or an empty list when no session was ever
        // written.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}
