/*
 * Static relay that hands each clicked slot's stack to at most one listener; setListener replaces
 * the previous listener, and passing null stops delivery.
 */
package com.ixtavia.client.service;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

@Environment(EnvType.CLIENT)
public final class ContainerClickBridge {
    private static Consumer<class_1799> listener;

    private ContainerClickBridge() {
    }

    public static void setListener(Consumer<class_1799> newListener) {
        listener = newListener;
    }

    public static void onSlotClicked(class_1799 stack) {
        // Reading the field once keeps the null check and the call on the same listener.
        Consumer<class_1799> current = listener;
        if (current != null) {
            // Hand out a copy so the listener cannot mutate the slot's stack.
            current.accept(stack.method_7972());
        }
    }
}
