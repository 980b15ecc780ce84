/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * the called members only, drawn through MIDP Graphics. Mirroring goes through
 * drawRegion; filled shapes are blended in their ARGB colour with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Only FLIP_HORIZONTAL is honoured in this stub; other manipulation bits, such as
     * FLIP_VERTICAL and the rotations, are ignored, unlike the Nokia API, which applies them.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int[] px = new int[n];
        int[] py = new int[n];
        for (int i = 0; i < n; i++) {
            px[i] = xs[xOff + i];
            py[i] = ys[yOff + i];
        }
        fill(px, py, argb);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        fill(new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, argb);
    }

    /**
     * The alpha byte is dropped here, so outlines draw opaque in this stub, whereas the Nokia API
     * takes the full ARGB colour.
     */
    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        g.setColor(argb & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    /** Fills the pixels whose centres lie inside the polygon (even-odd rule), within the clip. */
    private void fill(int[] px, int[] py, int argb) {
        int minX = g.getClipX(), maxX = minX + g.getClipWidth();
        int minY = g.getClipY(), maxY = minY + g.getClipHeight();
        int left = maxX, right = minX, top = maxY, bottom = minY;
        for (int i = 0; i < px.length; i++) {
            left = Math.min(left, px[i]);
            right = Math.max(right, px[i]);
            top = Math.min(top, py[i]);
            bottom = Math.max(bottom, py[i]);
        }
        minX = Math.max(minX, left);
        maxX = Math.min(maxX, right);
        minY = Math.max(minY, top);
        maxY = Math.min(maxY, bottom);
        int w = maxX - minX;
        int h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (inside(px, py, minX + x + 0.5, minY + y + 0.5)) {
                    rgb[y * w + x] = argb;
                }
            }
        }
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
    }

    private static boolean inside(int[] px, int[] py, double x, double y) {
        boolean in = false;
        for (int i = 0, j = px.length - 1; i < px.length; j = i++) {
            if ((py[i] > y) != (py[j] > y)
                    && x < (px[j] - px[i]) * (y - py[i]) / (py[j] - py[i]) + px[i]) {
                in = !in;
            }
        }
        return in;
    }
}
