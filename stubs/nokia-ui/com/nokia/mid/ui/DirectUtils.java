/*
 * Stand-in for the Nokia UI API, which no registry serves: hands out the DirectGraphics of a MIDP
 * Graphics. It holds only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                if (format != 4444 || manipulation != 0) {
                    throw new IllegalArgumentException("only unmanipulated ARGB 4444 is drawn");
                }
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int pixel = pixels[offset + row * scanlength + column];
                        int alpha = transparency ? pixel >> 12 & 0xf : 0xf;
                        // each 4-bit channel n becomes the 8-bit n * 17, so 0xf is 0xff
                        rgb[row * width + column] = (alpha << 24 | (pixel >> 8 & 0xf) << 16 | (pixel >> 4 & 0xf) << 8
                                | pixel & 0xf) * 17;
                    }
                }
                // an image, unlike drawRGB in the emulator, is blended, translated and clipped
                graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
