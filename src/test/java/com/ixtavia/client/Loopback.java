/*
 * Starts servers for in-JVM client tests on the fixed port named by the backend.port system
 * property, the same port the client's IXTAVIA_API_URL points at. backend runs a real backend over
 * a freshly wiped data folder, serve installs a bare handler for scripted replies, and answer
 * writes one reply. Only one server can be bound to the port at a time, so each test stops its
 * server before the next one starts.
 */
package com.ixtavia.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import standin.TrackerBackend;

/**
 * Servers on the loopback port that the test JVM's IXTAVIA_API_URL names (backend.port).
 */
public final class Loopback {
    /**
     * Integer.getInteger returns null when the property is missing, and unboxing that null throws
     * as soon as the class loads.
     */
    public static final int PORT = Integer.getInteger("backend.port");

    private Loopback() {
    }

    public static TrackerBackend backend(String name, String sharedSecret) throws IOException {
        TrackerBackend backend = new TrackerBackend(PORT, freshDir(name), sharedSecret);
        backend.start();
        return backend;
    }

    /**
     * A bare server for answers the backend stand-in never gives.
     */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Binds to the loopback address only; a backlog of 0 leaves the queue size to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", handler);
        // A cached pool, so a slow handler, such as the delayed replies in the cache tests, does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the string length.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static Path freshDir(String name) throws IOException {
        Path dir = Path.of("target", "loopback", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        return Files.createDirectories(dir);
    }
}
