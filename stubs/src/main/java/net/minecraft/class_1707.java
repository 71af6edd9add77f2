package net.minecraft;

import java.util.List;

/**
 * Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): a chest menu holding the
 * given stacks in its first slots.
 */
public final class class_1707 extends class_1703 {
    public class_1707(List<class_1799> stacks) {
        for (class_1799 stack : stacks) {
            slots.add(new class_1735(stack));
        }
    }
}
