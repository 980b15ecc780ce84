/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * a full-screen MIDP Canvas with only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines none of its soft-key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
