/*
 * Builds a framed panel with a row of page icons above the pages, each page a MenuEntry. Only the
 * current page gets refresh, onShow, update, keys and painting. Each page is given this panel as
 * its game and a height that leaves room for the icon row. Left and right turn the page when there
 * is more than one; otherwise they go to the page.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;
import util.TextRenderer;

/**
 * A panel of pages with a row of icons, one per page: left and right turn the page, every other
 * key goes to the page shown.
 */
public class IconMenu extends Layer {
    /**
     * The icon row height: pages are drawn this far down and are this much shorter than the panel.
     */
    private static final int ICON_ROW = 24;
    private final Image[] icons;
    private final MenuEntry[] entries;
    private final String title;
    private Image background = null;
    private int current = 0;

    public IconMenu(Image[] icons, MenuEntry[] entries, int width, int height, String title) {
        super((byte) 9);
        this.icons = icons;
        this.entries = entries;
        this.title = title;
        layerWidth = width;
        layerHeight = height;
        marginX = (GameCanvas.screenWidth - width) / 2;
        marginY = (GameCanvas.screenHeight - height) / 2;
        for (int i = 0; i < entries.length; i++) {
            // Each page's game.pop then closes this whole panel.
            entries[i].game = this;
            entries[i].layerWidth = width;
            entries[i].layerHeight = height - ICON_ROW;
        }
    }

    public void setBackground(Image background) {
        this.background = background;
    }

    /** Closes this panel. */
    public void pop() {
        close();
    }

    public String getTitle() {
        return entries[current].getTitle();
    }

    public void refresh() {
        entries[current].refresh();
    }

    public void onShow() {
        entries[current].onShow();
    }

    public void update() {
        entries[current].update();
    }

    public void onKey(int keyCode, int keyState) {
        if (entries.length > 1 && (isLeft(keyCode) || isRight(keyCode))) {
            // Turns with wraparound: with 3 pages, left from page 0 gives (0 + 2) % 3 = 2.
            current = (current + (isLeft(keyCode) ? entries.length - 1 : 1)) % entries.length;
            // The newly shown page is rebuilt and told it is shown, as the game state may have
            // changed while it was hidden.
            entries[current].refresh();
            entries[current].onShow();
            return;
        }
        entries[current].onKey(keyCode, keyState);
    }

    public void paint(Graphics g, int x, int y) {
        drawBox(g, x, y, layerWidth, layerHeight);
        if (background != null) g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < icons.length; i++) {
            // Icons step ICON_ROW + 2 = 26 pixels apart; the current one gets a yellow frame.
            int iconX = x + 4 + i * (ICON_ROW + 2);
            if (i == current) {
                g.setColor(0xFFFF00);
                g.drawRect(iconX - 1, y + 1, ICON_ROW, ICON_ROW - 2);
            }
            if (icons[i] != null) g.drawImage(icons[i], iconX, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (title != null) TextRenderer.drawText(g, 0, title, x + layerWidth - 4, y + 4, Graphics.TOP | Graphics.RIGHT);
        entries[current].paint(g, x, y + ICON_ROW);
    }
}
