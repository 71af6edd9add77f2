package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Stand-in for Fabric API's ScreenEvents: AFTER_INIT for every screen, and an after-render event
 * per screen that lasts until the screen is initialised again.
 */
public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> listeners.forEach(listener -> listener.afterInit(client, screen, scaledWidth, scaledHeight)));

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenEvents() {
    }

    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, key -> new Event<>(listeners -> (rendered, drawContext, mouseX, mouseY, tickDelta) -> listeners.forEach(listener -> listener.afterRender(rendered, drawContext, mouseX, mouseY, tickDelta))));
    }

    /**
     * Host side: a screen being initialised again drops its earlier listeners.
     */
    public static void reset(class_437 screen) {
        AFTER_RENDER.remove(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
