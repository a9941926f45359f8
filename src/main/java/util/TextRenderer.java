/*
 * Draws a string with the shared small font in one of two looks; a null string draws nothing.
 */
package util;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game's styles: style 0 is white with a dark outline, any other style plain
 * black.
 */
public final class TextRenderer {
    private TextRenderer() {
    }

    public static void drawText(Graphics g, int style, String text, int x, int y, int anchor) {
        if (text == null) return;
        g.setFont(DrawUtil.font);
        if (style == 0) {
            g.setColor(0x202020);
            // The shadow goes first, one pixel right and down, so the white text drawn over it
            // leaves only a lower-right edge showing.
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }
        g.drawString(text, x, y, anchor);
    }
}
