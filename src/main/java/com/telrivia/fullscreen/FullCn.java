package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

// Full-screen canvas that always reports a fixed 176x220 screen size.
public abstract class FullCn extends Canvas {
    /**
     * Fixed value, ignoring the device's real display width.
     */
    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 220;
    }
    /**
     * Switches to full-screen mode at construction so subclasses never paint with the title bar.
     */
    protected FullCn() {
        super();
        setFullScreenMode(true);
    }
}
