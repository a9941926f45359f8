/*
 * Base for every screen: GameCanvas calls onKey once a frame and paint afterwards, and tick and
 * paintContent advance and draw the layers and actors owned here. Layers form a stack; push and
 * removeLayer pair every layer's onShow with exactly one onHide, and onHide of the screen closes
 * whatever is left, from the top down. The loading flag, overlay picture and progress are static,
 * so all screens share them.
 */
package main;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.Layer;
import game.data.Actor;
import game.data.GameData;
import util.DrawUtil;
import util.TextRenderer;

/**
 * A screen of the game: it gets a key tick every frame, keeps a stack of layers (the top one takes
 * the keys) and a list of actors that it updates and paints below the layers.
 */
public abstract class BaseScreen implements Listener {
    /** While set, the screens that check it paint the loading overlay only. */
    protected static boolean loading = false;
    /** The picture of the loading overlay; the overlay does without it. */
    protected static Image overlayImage = null;
    /**
     * Percent drawn by the bar; static, so showProgress on any screen moves the one bar.
     */
    private static int progress = 0;

    protected final byte screenId;
    private final Stack layers = new Stack();
    private final Vector actors = new Vector();

    protected BaseScreen(byte screenId) {
        this.screenId = screenId;
    }

    public abstract void paint(Graphics graphics);

    public abstract void onShow();

    public abstract void onKey(int keyCode, int keyState);

    /** Closes the layers still open when the screen goes. */
    public void onHide() {
        while (!layers.isEmpty()) removeLayer(topLayer());
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** The loading overlay: picture, current tip and progress bar. */
    public static void drawOverlay(Graphics g, Image image) {
        if (image != null) g.drawImage(image, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        // The bar sits 20 pixels above the bottom: at 300 on a 320-pixel screen.
        int barY = GameCanvas.screenHeight - 20;
        if (GameData.currentTip != null) {
            for (int i = 0; i < GameData.currentTip.length; i++) {
                // Tip lines stack upward so the last one ends 8 pixels above the bar: two lines of
                // height 16 start at 260 and 276.
                TextRenderer.drawText(g, 0, GameData.currentTip[i], 0, barY - 8 - (GameData.currentTip.length - i) * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0x404040);
        g.fillRect(20, barY, GameCanvas.screenWidth - 40, 6);
        g.setColor(0xFFFFFF);
        // On a 240-pixel screen the bar is 200 wide; progress 50 fills 100 pixels.
        g.fillRect(20, barY, (GameCanvas.screenWidth - 40) * progress / 100, 6);
    }

    public void showProgress(int percent) {
        progress = percent;
    }

    /** Holds the screen for the given number of frames. */
    public void pauseFrames(int frames) {
        // Blocks the calling thread: 10 frames at 50 ms sleep for 500 ms.
        DrawUtil.sleep(frames * GameCanvas.FRAME_MILLIS);
    }

    /** The screen takes over once the current key tick has returned. */
    public void switchTo(BaseScreen screen) {
        // GameCanvas keeps a single pending screen, so a later call in the same tick replaces an
        // earlier one.
        GameCanvas.instance.setNext(screen);
    }

    public void push(Layer layer) {
        // Added before onShow, so the layer is already on top of the stack when its onShow runs.
        layers.addElement(layer);
        layer.onShow();
    }

    public void removeLayer(Layer layer) {
        // onHide runs only when the layer was on the stack, so removing a layer twice hides it
        // once.
        if (layers.removeElement(layer)) layer.onHide();
    }

    public Layer topLayer() {
        return layers.isEmpty() ? null : (Layer) layers.lastElement();
    }

    /** The open layers, bottom first, as a copy: closing layers while walking it is safe. */
    public Stack stack() {
        return (Stack) layers.clone();
    }

    /** True when no layer is open. */
    public boolean isReady() {
        return layers.isEmpty();
    }

    /** Advances the layers and actors by one frame. */
    public void tick() {
        // Layers update before actors; size is read on every pass, so anything added during the
        // tick also updates this frame.
        for (int i = 0; i < layers.size(); i++) ((Layer) layers.elementAt(i)).update();
        for (int i = 0; i < actors.size(); i++) ((Actor) actors.elementAt(i)).update();
    }

    /** Paints the actors, then the layers from the bottom up. */
    public void paintContent(Graphics g) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            // Actors paint in the order they were added, so later ones cover earlier ones.
            actor.paint(g, actor.getX(), actor.getY());
        }
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = (Layer) layers.elementAt(i);
            // Each layer paints at its own margins, above all the actors.
            layer.paint(g, layer.marginX, layer.marginY);
        }
    }

    public void addActor(Actor actor) {
        actors.addElement(actor);
    }

    public Vector getActors() {
        // The live vector, not a copy; GameMap removes actors from it directly.
        return actors;
    }
}
