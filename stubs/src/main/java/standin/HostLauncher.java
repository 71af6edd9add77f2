package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1707;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_465;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Stand-in for the host that runs the mod (Fabric Loader starting Minecraft). It reads the mod's
 * fabric.mod.json, registers its mixins, calls its entrypoints as Fabric does, then keeps one
 * client thread that ticks 20 times a second, runs what the client queues and applies each input
 * line. After each line it prints what the HUD and the open screen drew. No game logic beyond
 * what a line says happens.
 */
public final class HostLauncher {
    private static final long TICK_MS = 50L;

    private final class_310 client = class_310.method_1551();
    private final List<ModMenuApi> modMenuEntrypoints = new ArrayList<>();
    private final Thread clientThread = new Thread(this::runClient, "Render thread");
    private volatile boolean running = true;
    private boolean releaseUseAfterTick;
    private long ticks;
    private int mouseX = -1;
    private int mouseY = -1;
    private class_342 focused;

    private HostLauncher() {
        clientThread.setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        HostLauncher host = start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.running && (line = input.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                System.out.print(host.apply(line));
            } catch (Exception e) {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            System.out.flush();
        }
        host.stop();
    }

    /**
     * Loads the mod from the fabric.mod.json on the class path and starts the client thread.
     */
    public static HostLauncher start() throws Exception {
        ClassLoader loader = HostLauncher.class.getClassLoader();
        JsonObject mod;
        try (InputStream in = loader.getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("No fabric.mod.json on the class path");
            }
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (mod.has("mixins")) {
            // Each mixin entry is read as a plain string here, whereas Fabric also accepts an
            // object naming the config and its environment.
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                MixinHost.load(loader, config.getAsString());
            }
        }

        HostLauncher host = new HostLauncher();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (Object entrypoint : create(loader, entrypoints, "main")) {
            ((ModInitializer) entrypoint).onInitialize();
        }
        for (Object entrypoint : create(loader, entrypoints, "client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        for (Object entrypoint : create(loader, entrypoints, "modmenu")) {
            host.modMenuEntrypoints.add((ModMenuApi) entrypoint);
        }
        host.clientThread.start();
        return host;
    }

    private static List<Object> create(ClassLoader loader, JsonObject entrypoints, String key) throws Exception {
        List<Object> created = new ArrayList<>();
        if (entrypoints != null && entrypoints.has(key)) {
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                // Only plain class names built with a no-argument constructor are handled here,
                // whereas Fabric also accepts objects with an adapter and value, and Class::member
                // references.
                created.add(Class.forName(name.getAsString(), true, loader).getDeclaredConstructor().newInstance());
            }
        }
        return created;
    }

    public void stop() {
        running = false;
    }

    private void runClient() {
        while (running) {
            long tickStart = System.currentTimeMillis();
            try {
                client.runTasks();
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                if (releaseUseAfterTick) {
                    releaseUseAfterTick = false;
                    client.field_1690.field_1904.setPressed(false);
                }
            } catch (RuntimeException e) {
                // An exception from a tick is printed and ticking goes on, whereas Minecraft stops
                // the client with a crash report.
                e.printStackTrace();
            }
            synchronized (this) {
                ticks++;
                notifyAll();
            }
            long sleep = TICK_MS - (System.currentTimeMillis() - tickStart);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Applies one input line on the client thread, lets one tick pass, and returns what was drawn.
     */
    public String apply(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String command = parts[0].toLowerCase(Locale.ROOT);
        String rest = parts.length > 1 ? parts[1] : "";
        if (command.equals("quit")) {
            stop();
            return "";
        }
        if (command.equals("wait")) {
            Thread.sleep(Long.parseLong(rest.trim()));
        } else {
            String problem = onClientThread(() -> handle(command, rest.split("\\s+"), rest));
            if (problem != null) {
                return problem + "\n";
            }
        }
        awaitTick();
        return onClientThread(this::frame);
    }

    private String handle(String command, String[] args, String rest) {
        class_746 player = client.field_1724;
        if (player == null && List.of("hold", "give", "equip", "move", "player", "attack", "kill", "die", "respawn").contains(command)) {
            return "not in a world";
        }
        switch (command) {
            case "join" -> join(args[0], args[1]);
            case "disconnect" -> {
                // The network handler is passed as null here, unlike Fabric, which passes the
                // client's play network handler.
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
                client.field_1687 = null;
                client.field_1724 = null;
                client.field_1765 = null;
                client.setServerEntry(null);
            }
            case "chat" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(rest), false);
            case "key" -> {
                return key(args[0]);
            }
            case "hold" -> {
                class_1799 stack = new class_1799(class_1792.byId(args[0]));
                if (args.length > 1) {
                    stack.setCustomName(class_2561.method_43470(rest.substring(args[0].length()).trim()));
                }
                player.method_31548().setStack(0, stack);
            }
            case "give" -> player.method_31548().add(new class_1799(class_1792.byId(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1));
            case "equip" -> player.equip(equipmentSlot(args[0]), new class_1799(class_1792.byId(args[1])));
            case "move" -> player.move(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
            case "use" -> {
                client.field_1690.field_1904.setPressed(true);
                releaseUseAfterTick = true;
            }
            case "player" -> client.field_1687.method_18456().add(new class_742(offlineUuid(args[0]), args[0]));
            case "attack" -> {
                client.field_1765 = new class_3966(otherPlayer(args[0]));
                client.field_1690.field_1886.setPressed(true);
            }
            case "release" -> {
                client.field_1765 = null;
                client.field_1690.field_1886.setPressed(false);
            }
            case "kill" -> otherPlayer(args[0]).setDead(true, new class_1282(player));
            case "die" -> player.setDead(true, new class_1282(args.length > 1 && args[0].equals("by") ? otherPlayer(args[1]) : null));
            case "respawn" -> player.setDead(false, null);
            case "chest" -> {
                List<class_1799> stacks = new ArrayList<>();
                for (String id : args) {
                    stacks.add(new class_1799(class_1792.byId(id)));
                }
                client.method_1507(new class_465<>(new class_1707(stacks), class_2561.method_43470("Chest")));
            }
            case "slot" -> {
                if (!(client.field_1755 instanceof class_465<?> menu)) {
                    return "no menu open";
                }
                menu.clickSlot(Integer.parseInt(args[0]));
            }
            case "title" -> client.method_1507(new class_442());
            case "modmenu" -> {
                for (ModMenuApi entrypoint : modMenuEntrypoints) {
                    client.method_1507(entrypoint.getModConfigScreenFactory().create(client.field_1755));
                }
            }
            case "click" -> click(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
            case "type" -> {
                if (focused == null || !focused.isEditable() || client.field_1755 == null || !client.field_1755.widgets().contains(focused)) {
                    return "no editable field has the focus";
                }
                // The whole text is set at once with a single listener call, whereas typing in
                // Minecraft inserts each character and calls the listener on each change.
                focused.method_1852(rest);
            }
            case "scroll" -> {
                if (client.field_1755 != null) {
                    client.field_1755.method_25401(Double.parseDouble(args[0]), Double.parseDouble(args[1]), 0.0, Double.parseDouble(args[2]));
                }
            }
            case "render" -> {
            }
            default -> {
                return "unknown input: " + command;
            }
        }
        return null;
    }

    private void join(String address, String name) {
        UUID uuid = offlineUuid(name);
        client.setSession(new class_320(name, uuid));
        client.setServerEntry(new class_642(address));
        class_746 player = new class_746(uuid, name);
        class_638 world = new class_638();
        world.method_18456().add(player);
        client.field_1724 = player;
        client.field_1687 = world;
        // The network handler and packet sender are passed as null here, unlike Fabric, which
        // passes the live handler and a packet sender.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, client);
    }

    private String key(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "f1" -> client.field_1690.field_1842 = !client.field_1690.field_1842;
            // Esc clears the screen directly here, whereas Minecraft asks the open screen to
            // close, which may return to a parent screen instead.
            case "esc" -> client.method_1507(null);
            default -> {
                // Letter keys carry their upper-case character code, as GLFW numbers them.
                int code = Character.toUpperCase(name.charAt(0));
                for (class_304 binding : KeyBindingHelper.registered()) {
                    if (name.length() == 1 && binding.code() == code) {
                        binding.press();
                        return null;
                    }
                }
                return "no key binding for " + name;
            }
        }
        return null;
    }

    private void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        focused = null;
        if (client.field_1755 == null) {
            return;
        }
        List<class_339> widgets = List.copyOf(client.field_1755.widgets());
        // Widgets are tried from the last added to the first here, whereas Minecraft's Screen
        // tries its children from first to last, so overlapping widgets can take the click
        // differently.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            class_339 widget = widgets.get(i);
            if (widget.contains(x, y)) {
                if (widget instanceof class_342 field) {
                    focused = field;
                }
                widget.click();
                return;
            }
        }
    }

    private class_742 otherPlayer(String name) {
        for (class_742 player : client.field_1687.method_18456()) {
            if (player.method_5477().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        throw new IllegalArgumentException("No player " + name + " in the world");
    }

    private static class_1304 equipmentSlot(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "head" -> class_1304.field_6169;
            case "chest" -> class_1304.field_6174;
            case "legs" -> class_1304.field_6172;
            case "feet" -> class_1304.field_6166;
            default -> throw new IllegalArgumentException("No equipment slot " + name);
        };
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private String frame() {
        StringBuilder out = new StringBuilder();
        if (client.field_1687 != null) {
            class_332 hud = new class_332();
            // The tick counter is passed as null, unlike Minecraft, which passes the frame's
            // render tick counter.
            HudRenderCallback.EVENT.invoker().onHudRender(hud, null);
            print(out, "hud", hud);
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            class_332 context = new class_332();
            screen.method_25394(context, mouseX, mouseY, 0.0F);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, mouseX, mouseY, 0.0F);
            print(out, "screen " + screen.getClass().getSimpleName() + " \"" + screen.title().getString() + "\"", context);
        }
        return out.toString();
    }

    /**
     * Single-pixel fills (pixel-art glyphs) are counted rather than listed.
     */
    private static void print(StringBuilder out, String heading, class_332 context) {
        out.append("== ").append(heading).append('\n');
        int pixels = 0;
        for (String line : context.drawn()) {
            if (line.startsWith("fill ") && line.contains(" 1x1 ")) {
                pixels++;
            } else {
                out.append("  ").append(line).append('\n');
            }
        }
        if (pixels > 0) {
            out.append("  (").append(pixels).append(" single-pixel fills)\n");
        }
    }

    private <T> T onClientThread(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        client.execute(() -> {
            try {
                result.complete(task.call());
            } catch (Exception | Error e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private synchronized void awaitTick() throws InterruptedException {
        long seen = ticks;
        while (ticks == seen && running) {
            wait(TICK_MS * 4);
        }
    }
}
