/*
 * Lets tests play the game through a GameCanvas held in a static field. boot builds that canvas,
 * and every other method works on it, so boot (or newGame) must run first. Each key press is
 * followed by exactly one step, so a test can count frames. settle confirms dialogs and steps
 * frames until the field screen is idle.
 */
package main;

import app.battle.LoadingScreen;
import app.battle.MainMenu;
import app.screen.Dialog;
import app.screen.Layer;
import app.screen.TitleMenu;
import game.data.GameData;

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
        // onShow is called by hand before the first step, which runs the loading screen's load.
        canvas.listener.onShow();
        canvas.step();
        // Key 53 takes the first choice; 56 then 53 moves down to the second choice and takes it.
        press(music ? new int[]{53} : new int[]{56, 53});
        frames(1);
    }

    public static void press(int[] keys) {
        for (int i = 0; i < keys.length; i++) press(keys[i]);
    }

    public static void press(int key) {
        canvas.keyPressed(key);
        // Press and release come before the step, so each key is handled in one tick and never
        // repeats.
        canvas.keyReleased(key);
        canvas.step();
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) canvas.step();
    }

    /** Boots, picks "new game" and lets map 1 settle on the field screen. */
    public static void newGame() {
        boot(false);
        press(53);
        settle();
    }

    /** Frames until the field screen is idle: messages confirmed, scripts and battles run out. */
    public static void settle() {
        // Limited to 500 rounds; after that it returns whether or not the field is idle.
        for (int i = 0; i < 500; i++) {
            Layer top = top();
            // TitleMenu is a Dialog too but is skipped, since confirming it would pick a menu
            // entry.
            if (top instanceof Dialog && !(top instanceof TitleMenu)) press(53);
            else if (GameData.currentMap != null || !(screen() instanceof MainMenu) || GameData.equippedItems[0].isMoving()) frames(1);
            else return;
        }
    }

    /** Walks the leader one cell per key (left -3, right -4, up -1, down -2). */
    public static void walk(int key, int cells) {
        for (int i = 0; i < cells; i++) {
            press(key);
            // Five frames after each key give the step time to finish before the next key.
            frames(5);
        }
    }

    public static BaseScreen screen() {
        return canvas.listener;
    }

    public static Layer top() {
        return canvas.listener.topLayer();
    }
}
