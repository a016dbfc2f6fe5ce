/*
 * Stand-in for the Nokia UI API, which no registry serves: the pixel drawing GameCanvas calls for
 * its bitmap font. It holds only what GameCanvas uses.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Draws width x height pixels, read from pixels at offset with scanlength entries a row, at
     * x, y. Format 4444 is ARGB 4444; with transparency false the alpha bits are ignored and every
     * pixel is opaque. manipulation 0 draws the pixels as they are.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
