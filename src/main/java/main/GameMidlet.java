/*
 * Starts the game when the phone starts the MIDlet. The first startApp builds one canvas on the
 * splash screen and runs its loop on a thread of its own. Later calls only show that canvas again,
 * and destroyApp stops it.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.battle.SplashScreen;

/**
 * The MIDlet the phone starts: it shows the game canvas and runs its loop from the splash screen.
 */
public class GameMidlet extends MIDlet {
    private GameCanvas canvas = null;

    protected void startApp() {
        // Resuming after a pause calls startApp again, so this check keeps one canvas and one loop
        // thread.
        if (canvas == null) {
            canvas = new GameCanvas(new SplashScreen());
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
