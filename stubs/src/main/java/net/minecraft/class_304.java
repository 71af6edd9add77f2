package net.minecraft;

/**
 * Stand-in for Minecraft's KeyBinding (class_304): counts presses and knows whether it is held.
 */
public final class class_304 {
    private final int code;
    private int timesPressed;
    private boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
    }

    /**
     * Takes one counted press, if any.
     */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public synchronized boolean method_1434() {
        return pressed;
    }

    public synchronized void press() {
        timesPressed++;
    }

    public synchronized void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public int code() {
        return code;
    }

    /**
     * Stand-in for KeyBinding.Category.
     */
    public record class_11900(class_2960 id) {
        public static final class_11900 field_62556 = new class_11900(class_2960.method_60655("minecraft", "misc"));
    }
}
