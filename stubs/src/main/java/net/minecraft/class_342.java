package net.minecraft;

import java.util.function.Consumer;

/**
 * Stand-in for Minecraft's TextFieldWidget (class_342): keeps its text and calls its listener when
 * the text is set. A click gives it the focus; typing goes to the focused field while editable.
 */
public final class class_342 extends class_339 {
    private String text = "";
    private boolean editable = true;
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String newText) {
        this.text = newText;
        if (changedListener != null) {
            changedListener.accept(newText);
        }
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    protected String kind() {
        return "field";
    }

    @Override
    protected String label() {
        return text.isEmpty() ? "(" + method_25369().getString() + ")" : method_1882();
    }

    @Override
    public void click() {
    }
}
