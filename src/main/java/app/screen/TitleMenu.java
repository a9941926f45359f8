package app.screen;

import game.data.GameData;
import main.GameCanvas;

/**
 * The field menu: equipment, skills, items, status, message 10 and the system panel, matched by
 * MainMenu by their texts. The back key closes it.
 */
public class TitleMenu extends Dialog {
    public TitleMenu() {
        super(new String[]{GameData.messages[0], GameData.messages[7], GameData.messages[8], GameData.messages[9],
                GameData.messages[10], GameData.messages[11]}, null, 0, 6);
        marginX = GameCanvas.screenWidth - layerWidth - 4;
        marginY = 4;
    }

    public void cancelKey() {
        close();
    }
}
