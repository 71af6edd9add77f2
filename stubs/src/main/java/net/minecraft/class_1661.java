package net.minecraft;

import java.util.Arrays;

/**
 * Stand-in for Minecraft's PlayerInventory (class_1661): 36 main slots; slot 0 is the selected
 * hotbar slot.
 */
public final class class_1661 {
    private final class_1799[] stacks = new class_1799[36];

    public class_1661() {
        Arrays.fill(stacks, class_1799.field_8037);
    }

    public int method_5439() {
        return stacks.length;
    }

    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }

    public void setStack(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }

    /**
     * Host side: puts the stack in the first empty slot after the selected one.
     */
    public void add(class_1799 stack) {
        for (int slot = 1; slot < stacks.length; slot++) {
            if (stacks[slot].method_7960()) {
                stacks[slot] = stack;
                return;
            }
        }
    }
}
