package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/**
 * Stand-in for Minecraft's MinecraftClient (class_310): the player, world, open screen, options,
 * crosshair target, server entry and session the mod reads, and the queue of tasks that
 * {@link #execute} hands to the client thread. The host launcher drives it.
 */
public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public volatile class_746 field_1724;
    public volatile class_638 field_1687;
    public volatile class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public volatile class_239 field_1765;
    public final class_327 field_1772 = new class_327();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textureManager = new class_1060();
    private volatile class_642 serverEntry;
    private volatile class_320 session;

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /**
     * Shows the screen: it is initialised with the scaled window, then Fabric's AFTER_INIT fires.
     * Null closes the open screen.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, class_332.SCALED_WIDTH, class_332.SCALED_HEIGHT);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, class_332.SCALED_WIDTH, class_332.SCALED_HEIGHT);
        }
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public void setServerEntry(class_642 serverEntry) {
        this.serverEntry = serverEntry;
    }

    public class_320 method_1548() {
        return session;
    }

    public void setSession(class_320 session) {
        this.session = session;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Host side: runs the queued tasks on the client thread.
     */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
