/*
 * Builds the list page used inside an IconMenu: parallel labels, optional counts and values, with
 * a selection that wraps around and scrolls when painted. Subclasses fill the list with setList
 * and override confirmKey and cancelKey. As a listener of the dialogs it opens, it closes them on
 * confirm or back, removes them from the current screen when they ask, and then refreshes itself.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;
import main.Listener;
import util.DrawUtil;
import util.TextRenderer;

/**
 * A page of an IconMenu, most often a list: up and down move, the confirm key and the back key go
 * to confirmKey and cancelKey. It listens to the dialogs it opens and removes them when they ask.
 */
public abstract class MenuEntry extends Layer implements Listener {
    /** The panel holding this page. */
    public IconMenu game = null;
    /**
     * labels, counts and values are parallel: entry i of each describes row i.
     */
    protected String[] labels = new String[0];
    /**
     * May be null, or hold null entries, for rows with no count.
     */
    protected String[] counts = null;
    protected Object[] values = new Object[0];
    private int firstRow = 0;

    protected MenuEntry(byte layerId) {
        super(layerId);
    }

    public Object getSelectedItem() {
        int index = getSelectedIndex();
        // Null when the list is empty or the index is out of range.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public String getTitle() {
        int index = getSelectedIndex();
        return index >= 0 && index < labels.length ? labels[index] : null;
    }

    public void onKey(int keyCode, int keyState) {
        int index = getSelectedIndex();
        // The length checks keep an empty list from a modulo by zero.
        if (isUp(keyCode) && labels.length > 0) setIndex((index + labels.length - 1) % labels.length);
        else if (isDown(keyCode) && labels.length > 0) setIndex((index + 1) % labels.length);
        else if (isConfirm(keyCode)) confirmKey();
        else if (keyCode == -7) cancelKey();
    }

    /** Keeps the selection on the list after it was rebuilt. */
    protected void setList(String[] labels, Object[] values) {
        this.labels = labels;
        this.values = values;
        // Pulls the selection back onto a shorter list: index 4 on a list of 2 becomes 1, and on
        // an empty list 0.
        if (getSelectedIndex() >= labels.length) setIndex(Math.max(0, labels.length - 1));
    }

    public void paint(Graphics g, int x, int y) {
        int rowHeight = DrawUtil.lineHeight + 2;
        // Rows that fit the page: with layerHeight 100 and lineHeight 12, (100 - 8) / 14 = 6.
        int rows = Math.max(1, (layerHeight - 8) / rowHeight);
        int index = getSelectedIndex();
        if (index < firstRow) firstRow = index;
        // Scrolling is worked out while painting, so the selection is always among the rows drawn.
        if (index >= firstRow + rows) firstRow = index - rows + 1;
        for (int i = firstRow; i < labels.length && i < firstRow + rows; i++) {
            int rowY = y + 4 + (i - firstRow) * rowHeight;
            if (i == index) {
                g.setColor(0x4060C0);
                g.fillRect(x + 3, rowY, layerWidth - 6, rowHeight);
            }
            TextRenderer.drawText(g, 0, labels[i], x + 8, rowY + 1, Graphics.TOP | Graphics.LEFT);
            if (counts != null && counts[i] != null) TextRenderer.drawText(g, 0, counts[i], x + layerWidth - 8, rowY + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void onResult(Layer layer) {
        layer.close();
    }

    public void onRemove(Layer layer) {
        // Removed from the current screen, then the page is rebuilt so it shows what the dialog
        // changed.
        GameCanvas.instance.listener.removeLayer(layer);
        refresh();
    }

    public void onPush(Layer layer) {
    }

    public void onPop(Layer layer) {
        // The back key on one of its dialogs closes that dialog.
        layer.close();
    }

    /** Shows a message over the current screen for two seconds. */
    protected void tell(String message) {
        Dialog dialog = Dialog.create(message, 2000L, null);
        dialog.setListener(this);
        GameCanvas.instance.listener.push(dialog);
    }
}
