package main;

import app.battle.LoadingScreen;
import app.screen.Layer;

/**
 * Drives the game as the phone does, frame by frame, from the loading screen on: the test's keys
 * go through GameCanvas as key presses.
 */
public final class Phone {
    public static GameCanvas canvas = null;

    private Phone() {
    }

    /** The loading screen's load, then the music question answered with its first or second choice. */
    public static void boot(boolean music) {
        canvas = new GameCanvas(new LoadingScreen());
        canvas.listener.onShow();
        canvas.step();
        press(music ? new int[]{53} : new int[]{56, 53});
        frames(1);
    }

    public static void press(int[] keys) {
        for (int i = 0; i < keys.length; i++) press(keys[i]);
    }

    public static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        canvas.step();
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) canvas.step();
    }

    public static BaseScreen screen() {
        return canvas.listener;
    }

    public static Layer top() {
        return canvas.listener.topLayer();
    }
}
