package net.minecraft;

/**
 * Stand-in for Minecraft's ClickableWidget (class_339): bounds, a message, visible and active
 * flags. Rendering records the widget's bounds and label.
 */
public abstract class class_339 {
    public boolean field_22764 = true;
    public boolean field_22763 = true;
    /**
     * Position and size are fixed at construction in this stub, whereas Minecraft's
     * ClickableWidget lets them be set later.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private class_2561 message;
    private boolean hovered;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public boolean method_25367() {
        return hovered;
    }

    public boolean contains(double pointX, double pointY) {
        return field_22764 && pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        hovered = contains(mouseX, mouseY);
        context.record(kind() + " \"" + label() + "\" " + x + "," + y + " " + width + "x" + height + (field_22763 ? "" : " inactive"));
    }

    protected String kind() {
        return "button";
    }

    protected String label() {
        return message.getString();
    }

    /**
     * Host side: a click on the widget.
     */
    public abstract void click();
}
