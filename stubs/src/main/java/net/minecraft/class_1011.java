package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Stand-in for Minecraft's NativeImage (class_1011): a decoded PNG.
 */
public final class class_1011 {
    private final BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        // ImageIO decodes to heap memory; Minecraft's NativeImage uses native memory.
        BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        return new class_1011(image);
    }
}
