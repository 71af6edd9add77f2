package net.minecraft;

/**
 * Stand-in for Minecraft's TitleScreen (class_442): the Multiplayer button where Minecraft puts
 * it. Its own action is left out.
 */
public final class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    protected void method_25426() {
        int top = this.field_22790 / 4 + 48;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Multiplayer"), button -> {
        }).method_46434(this.field_22789 / 2 - 100, top + 24, 200, 20).method_46431());
    }
}
