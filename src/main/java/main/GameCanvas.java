/*
 * Runs the game loop at one frame per FRAME_MILLIS on the thread that calls run, handing the
 * current screen one queued key press per frame and painting it afterwards. Key events reach the
 * loop through the synchronized pressedKeys queue and heldKey. Screen switches wait until the end
 * of a step.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The phone screen and the game loop: every frame the current screen gets its key tick (the key
 * pressed since the last frame, or 0, and the game action of that or of the held key), then a
 * pending screen switch is made and the screen is painted.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static final int FRAME_MILLIS = 50;
    public static GameCanvas instance = null;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Computed once from the sizes above: 120 and 160.
     */
    public static int centerX = screenWidth / 2;
    public static int centerY = screenHeight / 2;
    /** Tile draws of the frame being painted. */
    public static int drawCount = 0;

    /** The current screen. */
    public BaseScreen listener;
    /** The battle being fought, or null. */
    public BaseScreen battle = null;
    private BaseScreen next = null;
    private final Vector pressedKeys = new Vector();
    private int heldKey = 0;
    /**
     * Volatile, so a stop call from another thread ends the loop after its current frame.
     */
    private volatile boolean running = true;

    public GameCanvas(BaseScreen first) {
        instance = this;
        setFullScreenMode(true);
        listener = first;
    }

    public void setNext(BaseScreen screen) {
        next = screen;
    }

    public void stop() {
        running = false;
    }

    public void run() {
        listener.onShow();
        while (running) {
            long start = System.currentTimeMillis();
            step();
            flush();
            // A 30 ms frame sleeps 20 ms; a frame longer than 50 ms starts the next one at once.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (rest > 0) util.DrawUtil.sleep(rest);
        }
    }

    /** One frame: the current screen's key tick, then the pending screen switch. */
    void step() {
        int key = 0;
        synchronized (pressedKeys) {
            if (!pressedKeys.isEmpty()) {
                // One press per frame, in arrival order: two presses in one frame reach the screen
                // over two frames.
                key = ((Integer) pressedKeys.elementAt(0)).intValue();
                pressedKeys.removeElementAt(0);
            }
        }
        // With no new press, the held key still supplies a game action, so holding a key repeats
        // its action with keyCode 0.
        listener.onKey(key, actionOf(key != 0 ? key : heldKey));
        if (next != null) {
            BaseScreen screen = next;
            // Cleared before onHide and onShow, so a switchTo made during them is kept for the
            // next frame.
            next = null;
            listener.onHide();
            listener = screen;
            screen.onShow();
        }
    }

    /** Paints at once; blocking loads call it to show their progress. */
    public void flush() {
        repaint();
        // serviceRepaints blocks until paint has run.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        drawCount = 0;
        listener.paint(g);
    }

    protected void keyPressed(int keyCode) {
        synchronized (pressedKeys) {
            pressedKeys.addElement(new Integer(keyCode));
        }
        heldKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // Releasing an older key leaves a newer held key in place.
        if (heldKey == keyCode) heldKey = 0;
    }

    private int actionOf(int keyCode) {
        try {
            return keyCode == 0 ? 0 : getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }
}
