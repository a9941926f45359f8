/*
 * Lists two lines, music on and music off, and sets GameData.musicFlags[0] to the one confirmed,
 * then starts or stops the music to match and rebuilds the list.
 */
package app.screen;

import game.data.GameData;

/**
 * Music on or off (GameData.musicFlags[0]); the setting in force is marked.
 */
public class SettingsMenu extends MenuEntry {
    public SettingsMenu() {
        super((byte) 18);
        refresh();
    }

    public void refresh() {
        String[] names = {GameData.messages[70] + GameData.messages[57], GameData.messages[70] + GameData.messages[58]};
        // counts gives each line a marker: the first line gets the star while music is on, the
        // second while it is off.
        counts = GameData.musicFlags[0] ? new String[]{"*", null} : new String[]{null, "*"};
        setList(names, names);
    }

    public void confirmKey() {
        GameData.musicFlags[0] = getSelectedIndex() == 0;
        if (GameData.musicFlags[0]) GameData.playMusic(GameData.currentMusicId, -1);
        else GameData.stopMusic();
        refresh();
    }

    public void cancelKey() {
        game.pop();
    }
}
