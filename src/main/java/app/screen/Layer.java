/*
 * Defines the shared base of every layer: its size and position on screen, the selected index and
 * the listener it reports to. Subclasses handle keys and painting; confirmKey, cancelKey and close
 * only report to the listener, which decides what happens, including removing the layer. The key
 * helpers accept both the direction codes and the number keys, and drawBox draws the common window
 * frame.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

import main.Listener;

/**
 * Something drawn over a screen that takes the keys while it is on top: the map, menus, dialogs.
 * It reports to its listener: a confirmed choice (onResult), the back key (onPop) and its wish to
 * be removed (onRemove).
 */
public abstract class Layer {
    protected final byte layerId;
    /**
     * With no listener, confirm, back and close do nothing.
     */
    public Listener listener = null;
    public int layerWidth = 0;
    public int layerHeight = 0;
    public int marginX = 0;
    public int marginY = 0;
    /**
     * Starts at 0; subclasses keep it within their own lists.
     */
    private int selectedIndex = 0;

    protected Layer(byte layerId) {
        this.layerId = layerId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The text of the current choice, if the layer has one. */
    public String getTitle() {
        return null;
    }

    /** Rebuilds what the layer shows after the game state changed. */
    public void refresh() {
    }

    public void setIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public abstract void onKey(int keyCode, int keyState);

    public abstract void paint(Graphics g, int x, int y);

    /** Called every frame while the layer is open. */
    public void update() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void confirmKey() {
        if (listener != null) listener.onResult(this);
    }

    public void cancelKey() {
        if (listener != null) listener.onPop(this);
    }

    public void close() {
        // The layer does not remove itself; the listener removes it.
        if (listener != null) listener.onRemove(this);
    }

    protected static boolean isUp(int keyCode) {
        // Direction code -1 or the 2 key; the other helpers pair -2, -3 and -4 with 8, 4 and 6 the
        // same way.
        return keyCode == -1 || keyCode == Canvas.KEY_NUM2;
    }

    protected static boolean isDown(int keyCode) {
        return keyCode == -2 || keyCode == Canvas.KEY_NUM8;
    }

    protected static boolean isLeft(int keyCode) {
        return keyCode == -3 || keyCode == Canvas.KEY_NUM4;
    }

    protected static boolean isRight(int keyCode) {
        return keyCode == -4 || keyCode == Canvas.KEY_NUM6;
    }

    protected static boolean isConfirm(int keyCode) {
        // The 5 key and codes -5 and -6 all confirm.
        return keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6;
    }

    /** A framed box, the look of every window. */
    protected static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x102060);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        if (Dialog.borderImage != null) {
            g.drawImage(Dialog.borderImage, x, y, Graphics.TOP | Graphics.LEFT);
            // The border image is drawn twice, at the top-left corner and at the bottom-right
            // corner.
            g.drawImage(Dialog.borderImage, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
