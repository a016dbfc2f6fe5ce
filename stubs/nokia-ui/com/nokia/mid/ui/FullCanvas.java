/*
 * Stand-in for the Nokia UI API, which no registry serves: a Canvas that covers the whole screen,
 * as GameCanvas extends it. It holds only what GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
