/*
 * Shows the title screen and its two-entry choice list, and reacts only to results from that list.
 * New game clears the gold, the bag, the slot flags, the map and the save cache, reloads the
 * monsters and switches to the game screen. Continue loads the saves and opens a one-page panel
 * for them; the saves are dropped when that panel is removed.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.Dialog;
import app.screen.IconMenu;
import app.screen.Layer;
import app.screen.MenuEntry;
import app.screen.ScrollMenu;
import game.data.GameData;
import main.BaseScreen;
import main.GameCanvas;

/**
 * The title: "new game" starts over from the party of /c.dat on map 1, "continue" offers the save
 * slots to load.
 */
public final class TitleScreen extends BaseScreen {
    private Dialog menu = null;
    private IconMenu loadPanel = null;

    public TitleScreen() {
        super((byte) 1);
    }

    public final void paint(Graphics graphics) {
        drawBackground(graphics);
        this.paintContent(graphics);
    }

    public final void onShow() {
        this.menu = Dialog.create(new String[]{GameData.messages[1], GameData.messages[2]}, null, (byte) 0, (byte) 2);
        this.menu.setListener(this);
        this.push(this.menu);
    }

    public final void onKey(int keyCode, int keyState) {
        // Runs the base tick before handing the key to the top layer.
        super.tick();
        this.topLayer().onKey(keyCode, keyState);
    }

    public final void onResult(Layer layer) {
        // Results from any other layer, such as the load panel, are ignored here.
        if (layer != this.menu) {
            return;
        }
        if (layer.getSelectedIndex() == 0) {
            GameData.gold = 0;
            for (int i = 0; i < GameData.bagSlots.length; i++) {
                // Every bag slot gets 999 removed and its flags reset to 0.
                GameData.removeFromBag(i, 999);
                GameData.slotFlags[i] = 0;
            }
            // The map of an ended game is dropped, so that its object states are not kept.
            GameData.player = null;
            // The save cache is cleared too, so nothing from the ended game carries into the new
            // one.
            GameData.saveCache.clear();
            GameData.loadMonsters();
            this.switchTo(new GameScreen());
        } else {
            ScrollMenu.loadSaves();
            // A single page, ScrollMenu 1, on half the screen height, titled with message 2, the
            // same text as the continue entry.
            this.loadPanel = new IconMenu(new Image[]{null}, new MenuEntry[]{new ScrollMenu((byte) 1)}, GameCanvas.screenWidth, GameCanvas.screenHeight / 2, GameData.messages[2]);
            this.loadPanel.setListener(this);
            this.push(this.loadPanel);
        }
    }

    public final void onRemove(Layer layer) {
        this.removeLayer(layer);
        if (layer == this.loadPanel) {
            // ScrollMenu.loadSaves refills this when continue is picked again.
            ScrollMenu.saves = null;
        }
    }

    public final void onPush(Layer layer) {
    }

    public final void onPop(Layer layer) {
    }
}
