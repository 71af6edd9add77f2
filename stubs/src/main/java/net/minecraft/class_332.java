package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Stand-in for Minecraft's DrawContext (class_332). Nothing is rendered: each call is recorded as
 * a line (text with position and colour, fills, items, textures, heads, widgets), positions taken
 * through the current matrix, so a run can print what was drawn. The scaled window is 427x240.
 * As in Minecraft 1.21.9, text colours are ARGB and a text draw whose alpha byte is 0 draws
 * nothing; fills are recorded as given.
 */
public final class class_332 {
    public static final int SCALED_WIDTH = 427;
    public static final int SCALED_HEIGHT = 240;

    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final List<String> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record("fill " + at(Math.min(x1, x2), Math.min(y1, y2)) + " " + Math.abs(x2 - x1) + "x" + Math.abs(y2 - y1) + " " + hex(color));
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 == 0) {
            return;
        }
        record("text \"" + text + "\" " + at(x, y) + " " + hex(color));
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_51433(renderer, text.getString(), centerX - renderer.method_1727(text.getString()) / 2, y, color, true);
    }

    public int method_51421() {
        return SCALED_WIDTH;
    }

    public int method_51443() {
        return SCALED_HEIGHT;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_51445(class_1799 stack, int x, int y) {
        record("item " + class_7923.field_41178.method_10221(stack.method_7909()) + " " + at(x, y));
    }

    public void method_25290(String pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        record("texture " + texture + " " + at(x, y) + " " + width + "x" + height);
    }

    public void record(String line) {
        drawn.add(line);
    }

    public List<String> drawn() {
        return drawn;
    }

    private String at(int x, int y) {
        Vector2f position = matrices.transformPosition(x, y, new Vector2f());
        return Math.round(position.x) + "," + Math.round(position.y);
    }

    private static String hex(int color) {
        return String.format("#%08X", color);
    }
}
