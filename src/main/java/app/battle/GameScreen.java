/*
 * Loading screen that tears down the current field map when shown and builds the map for the
 * stored entry point on the next key call. onKey creates a TileMap for GameData.entryMapId and
 * restores cached object states. It then places every equipped item at the entry tile, makes the
 * camera follow the first one and switches to a new MainMenu, flushing a progress bar between
 * stages. onHide clears the entry point and loads map data for the player's map with the second
 * arguments -2 and -1, running the first until it reports done.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

import game.data.GameData;
import app.screen.Layer;
import app.screen.TileMap;
import util.DrawUtil;
import main.BaseScreen;
import main.GameCanvas;
import main.GameMap;

public final class GameScreen extends BaseScreen {
   public GameScreen() {
      super((byte)2);
   }

   public final void onHide() {
      super.onHide();
      GameData.entryMapId = -1;
      GameData.entryTileX = 0;
      GameData.entryTileY = 0;
      GameMap map;
      if ((map = GameData.loadMap(GameData.player.mapId, (short)-2)) != null) {
         // The -2 map is updated in a busy loop until isDone, entirely inside onHide, before the
         // -1 map becomes currentMap.
         while(!map.isDone()) {
            map.update();
         }
      }

      GameData.currentMap = GameData.loadMap(GameData.player.mapId, (short)-1);
   }

   public final void paint(Graphics graphics) {
      drawBackground(graphics);
      drawOverlay(graphics, overlayImage);
   }

   public final void onShow() {
      // The player is saved before its objects are ticked and its tiles unloaded. Both player and
      // currentMap are then nulled so the collector can reclaim the old map.
      GameData.saveCurrentPlayer();
      if (GameData.player != null) {
         GameData.player.tickObjects();
         GameData.player.unloadTiles();
         GameData.player = null;
      }

      GameData.currentMap = null;
      System.gc();
      DrawUtil.sleep(100L);
   }

   public final void onKey(int keyCode, int keyState) {
      GameData.pickRandomTip();
      super.showProgress(30);
      GameCanvas.instance.flush();
      long startTime = System.currentTimeMillis();
      GameData.player = new TileMap(GameData.entryMapId);

      for(int i = 0; i < GameData.equippedItems.length; ++i) {
         // Each equipped item's state is reset by its own id before objects are attached and saved
         // states are restored.
         GameData.equippedItems[i].setState(GameData.equippedItems[i].getId(), false, true);
      }

      super.pauseFrames(10);
      GameCanvas.instance.flush();
      GameData.player.detachObjects();
      GameData.player.stepObjects();
      super.pauseFrames(10);
      GameCanvas.instance.flush();
      byte[] states;
      // Saved object states are keyed by the map id boxed as an Integer. With no entry, the map
      // keeps its freshly built states.
      if ((states = (byte[])GameData.saveCache.get(new Integer(GameData.player.mapId))) != null) {
         GameData.player.loadObjectStates(states);
      }

      for(int i = 0; i < GameData.equippedItems.length; ++i) {
         // Shifting left by 4 multiplies by 16, so an entryTileX of 3 becomes 48.
         GameData.equippedItems[i].setX(GameData.entryTileX << 4);
         GameData.equippedItems[i].setY(GameData.entryTileY << 4);
      }

      GameData.cameraMode = 1;
      GameData.followedActorId = GameData.equippedItems[0].iconIndex;
      GameData.player.followActor(GameData.equippedItems[0]);
      super.pauseFrames(10);
      GameCanvas.instance.flush();
      MainMenu menu = new MainMenu();
      this.switchTo(menu);
      GameData.player.setListener(menu);
      super.showProgress(100);
      GameCanvas.instance.flush();
      System.gc();
      // Keep the loading screen up for at least two seconds.
      long remaining;
      // Example: 1500 ms spent loading sleeps 500 ms more, while 2300 ms gives -300, which is
      // replaced by 100 ms.
      if ((remaining = 2000L - (System.currentTimeMillis() - startTime)) <= 0L) {
         remaining = 100L;
      }

      DrawUtil.sleep(remaining);
   }

   public final void onResult(Layer layer) {
   }

   public final void onRemove(Layer layer) {
   }

   public final void onPush(Layer layer) {
   }

   public final void onPop(Layer layer) {
   }
}
