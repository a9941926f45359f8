/*
 * Builds the game's message boxes and choice lists: a timed or key-closed message, or a scrolling
 * list of strings. The message constructor wraps the text and sizes the box to it; the list
 * constructor sizes the box to the rows shown. Both sit 4 pixels above the bottom of the screen.
 * update closes a message once its time is up, and onKey moves the list's selection, keeping it
 * inside the rows shown. Confirm and back on a list go to Layer's confirmKey and cancelKey, which
 * report to the listener.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCanvas;
import util.DrawUtil;
import util.TextRenderer;

/**
 * A message box or a choice list. A message closes itself when its time is up or on the confirm
 * key (no time: only on the key). A choice list moves with up and down, reports the confirm key to
 * its listener (onResult) and the back key too (onPop).
 */
public class Dialog extends Layer {
    public static Image borderImage = null;

    private final String[] items;
    private final String text;
    private final long duration;
    private final Image icon;
    /**
     * Rows visible at once; firstRow is the index of the top one.
     */
    private int rows = 1;
    private int firstRow = 0;
    private String[] lines = null;
    /**
     * Set in onShow, so the time counts from when the message is shown, not from when it was made.
     */
    private long shownAt = 0L;

    protected Dialog(String[] items, Image icon, int index, int rows) {
        super((byte) 8);
        this.items = items;
        this.text = null;
        this.duration = 0L;
        this.icon = icon;
        // Clamped to 1..items.length: asking for 5 rows of 3 items shows 3.
        this.rows = Math.max(1, Math.min(rows, items.length));
        setIndex(index);
        layerWidth = GameCanvas.screenWidth * 2 / 3;
        // Each row is lineHeight + 2 high: with lineHeight 12, 3 rows give 3 * 14 + 8 = 50.
        layerHeight = this.rows * (DrawUtil.lineHeight + 2) + 8;
        marginX = (GameCanvas.screenWidth - layerWidth) / 2;
        marginY = GameCanvas.screenHeight - layerHeight - 4;
    }

    private Dialog(String text, long duration, Image icon) {
        super((byte) 7);
        this.items = null;
        this.text = text;
        this.duration = duration;
        this.icon = icon;
        layerWidth = GameCanvas.screenWidth - 8;
        // The wrap width leaves 6 pixels inside each side of the box.
        lines = DrawUtil.wrapText(text, DrawUtil.font, layerWidth - 12);
        layerHeight = lines.length * DrawUtil.lineHeight + 12;
        marginX = 4;
        marginY = GameCanvas.screenHeight - layerHeight - 4;
    }

    /** A message that closes after duration milliseconds (never, when duration is not positive). */
    public static Dialog create(String text, long duration, Image icon) {
        return new Dialog(text, duration, icon);
    }

    /** A choice list starting on index and showing rows lines at once. */
    public static Dialog create(String[] items, Image icon, byte index, byte rows) {
        return new Dialog(items, icon, index, rows);
    }

    public String getTitle() {
        // For a list, the selected item; for a message, its text.
        return items != null ? items[getSelectedIndex()] : text;
    }

    public void onShow() {
        shownAt = System.currentTimeMillis();
    }

    public void update() {
        // A duration of zero or less never times out; such a message closes only on the confirm
        // key.
        if (items == null && duration > 0L && System.currentTimeMillis() - shownAt >= duration) close();
    }

    public void onKey(int keyCode, int keyState) {
        if (items == null) {
            if (isConfirm(keyCode)) close();
            return;
        }
        int index = getSelectedIndex();
        // Wraps around: up from the first item lands on the last.
        if (isUp(keyCode)) index = (index + items.length - 1) % items.length;
        else if (isDown(keyCode)) index = (index + 1) % items.length;
        else if (isConfirm(keyCode)) confirmKey();
        else if (keyCode == -7) cancelKey();
        // Runs for every key, so confirm and back leave the index as it was.
        setIndex(index);
        if (index < firstRow) firstRow = index;
        // Scrolls just enough to show the selection: with 3 rows and firstRow 0, moving to index 3
        // sets firstRow 1; wrapping back to 0 sets it to 0.
        if (index >= firstRow + rows) firstRow = index - rows + 1;
    }

    public void paint(Graphics g, int x, int y) {
        drawBox(g, x, y, layerWidth, layerHeight);
        // The icon's bottom-left corner sits at the box's top-left, so it is drawn above the box.
        if (icon != null) g.drawImage(icon, x, y, Graphics.BOTTOM | Graphics.LEFT);
        if (items == null) {
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawText(g, 0, lines[i], x + 6, y + 6 + i * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        for (int i = firstRow; i < firstRow + rows && i < items.length; i++) {
            int rowY = y + 4 + (i - firstRow) * (DrawUtil.lineHeight + 2);
            if (i == getSelectedIndex()) {
                g.setColor(0x4060C0);
                g.fillRect(x + 3, rowY, layerWidth - 6, DrawUtil.lineHeight + 2);
            }
            TextRenderer.drawText(g, 0, items[i], x + 8, rowY + 1, Graphics.TOP | Graphics.LEFT);
        }
        // Markers show that items lie above or below the rows shown.
        if (firstRow > 0) TextRenderer.drawText(g, 0, "^", x + layerWidth - 10, y + 2, Graphics.TOP | Graphics.LEFT);
        if (firstRow + rows < items.length) TextRenderer.drawText(g, 0, "v", x + layerWidth - 10, y + layerHeight - DrawUtil.lineHeight - 2, Graphics.TOP | Graphics.LEFT);
    }
}
