package app.screen;

import app.battle.GameScreen;
import game.data.GameData;
import game.data.WeaponRecord;
import main.GameCanvas;

/**
 * The save slots: mode 0 saves the game into the slot picked, mode 1 loads the slot picked and
 * enters its map; an empty slot is refused.
 */
public class ScrollMenu extends MenuEntry {
    public static final int SLOTS = 3;
    /** The slots read by loadSaves, while a save or load page is open. */
    public static WeaponRecord[] saves = null;
    private final byte mode;

    public ScrollMenu(byte mode) {
        super((byte) 17);
        this.mode = mode;
        refresh();
    }

    public static void loadSaves() {
        saves = GameData.loadWeapons();
        if (saves == null) saves = new WeaponRecord[SLOTS];
    }

    public void refresh() {
        if (saves == null) return;
        String[] names = new String[saves.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = GameData.messages[3] + (i + 1) + ": " + (saves[i] == null ? GameData.messages[4] : saves[i].describe());
        }
        setList(names, saves);
    }

    public void confirmKey() {
        int slot = getSelectedIndex();
        if (mode == 0) {
            saves[slot] = WeaponRecord.capture();
            GameData.saveWeapons(saves);
            refresh();
            tell(GameData.messages[5]);
        } else if (saves[slot] == null) {
            tell(GameData.messages[6]);
        } else {
            GameData.commitWeapon(saves[slot]);
            GameCanvas.instance.listener.switchTo(new GameScreen());
        }
    }

    public void cancelKey() {
        game.pop();
    }
}
