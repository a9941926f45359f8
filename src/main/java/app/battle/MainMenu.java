/*
 * Field-mode screen that shows the map layer kept in GameData.player and opens the menu panels
 * picked from a title menu. onShow pushes that layer, and the resulting onPush callback pushes a
 * TitleMenu, but only while no GameData.currentMap is running. onKey forwards each key to the top
 * layer and advances currentMap until it finishes. onResult matches the title menu's chosen text
 * against GameData.messages. It then builds an IconMenu (save/load/settings, status, items, skills
 * or equipment) or a timed dialog, and every panel reports back to this screen as listener.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.Dialog;
import app.screen.ElementMenu;
import app.screen.IconMenu;
import app.screen.InfoPanel;
import app.screen.ItemMenu;
import app.screen.Layer;
import app.screen.MenuEntry;
import app.screen.OptionsMenu;
import app.screen.ScrollMenu;
import app.screen.SettingsMenu;
import app.screen.TileMap;
import app.screen.TitleMenu;
import game.data.GameData;
import util.DrawUtil;
import res.PakArchive;
import main.BaseScreen;
import main.GameCanvas;
import main.Listener;

public final class MainMenu extends BaseScreen implements Listener {
   /**
    * Each panel field holds the last panel built for that choice. Only titlePanel and savePanel
    * are compared against later in the callbacks.
    */
   private TitleMenu titlePanel = null;
   private IconMenu itemPanel = null;
   private IconMenu equipPanel = null;
   private IconMenu statusPanel = null;
   private IconMenu skillPanel = null;
   private IconMenu savePanel = null;

   public MainMenu() {
      super((byte)3);
   }

   public final void paint(Graphics graphics) {
      drawBackground(graphics);
      this.paintContent(graphics);
   }

   public final void onShow() {
      System.gc();
      DrawUtil.sleep(100L);
      this.push(GameData.player);
      GameData.player.setListener(this);
   }

   public final void onHide() {
      super.onHide();
      TileMap.cachedImage = null;
   }

   public final void onKey(int keyCode, int keyState) {
      super.tick();
      Layer top;
      (top = (Layer)this.stack().peek()).onKey(keyCode, keyState);
      if (GameData.currentMap != null) {
         GameData.currentMap.update();
         // If currentMap ends up null after update or reports done, the reference is dropped and
         // the animation cache is cleared. A later onPush can then open the title menu again.
         if (GameData.currentMap == null || GameData.currentMap != null && GameData.currentMap.isDone()) {
            GameData.currentMap = null;
            GameData.clearAnimationCache();
         }
      }

   }

   public final void onPush(Layer layer) {
      if (GameData.currentMap == null) {
         if (layer == GameData.player) {
            this.titlePanel = new TitleMenu();
            this.titlePanel.setListener(this);
            this.push(this.titlePanel);
         }
      }
   }

   public final void onPop(Layer layer) {
   }

   public final void onResult(Layer layer) {
      String title = layer.getTitle();
      if (layer == this.titlePanel) {
         // Choices are identified by comparing the title text with fixed message entries, so the
         // first matching branch wins if two entries share the same text.
         if (title.equals(GameData.messages[11])) {
            // loadSaves fills ScrollMenu.saves before the save and load entries are built, and
            // onRemove clears it again when this panel goes away.
            ScrollMenu.loadSaves();
            MenuEntry[] entries;
            (entries = new MenuEntry[3])[0] = new ScrollMenu((byte)0);
            entries[1] = new ScrollMenu((byte)1);
            entries[2] = new SettingsMenu();
            PakArchive archive = PakArchive.open("/c.pak");
            Image[] icons;
            (icons = new Image[3])[0] = archive.getImage("save.png");
            icons[1] = archive.getImage("load.png");
            icons[2] = archive.getImage("set.png");
            this.savePanel = new IconMenu(icons, entries, GameCanvas.screenWidth, GameCanvas.screenHeight, null);
            this.savePanel.setBackground(archive.getImage("bg.png"));
            this.savePanel.setListener(this);
            this.push(this.savePanel);
         } else if (title.equals(GameData.messages[9])) {
            Image[] pointers = new Image[2];
            PakArchive archive = PakArchive.open("/c.pak");
            pointers[0] = archive.getImage("pt0.png");
            pointers[1] = archive.getImage("pt1.png");
            // One info panel and one icon per equipped item, both chosen by iconIndex. portraitImages
            // holds four images, so iconIndex must be below 4.
            InfoPanel[] panels = new InfoPanel[GameData.equippedItems.length];

            for(int i = 0; i < panels.length; ++i) {
               Image portrait = DrawUtil.loadImage("/fra/r" + GameData.equippedItems[i].iconIndex + ".png");
               panels[i] = new InfoPanel(GameData.equippedItems[i], pointers, portrait);
            }

            Image[] icons = new Image[GameData.equippedItems.length];

            for(int i = 0; i < icons.length; ++i) {
               icons[i] = GameData.portraitImages[GameData.equippedItems[i].iconIndex];
            }

            this.statusPanel = new IconMenu(icons, panels, GameCanvas.screenWidth, GameCanvas.screenHeight, null);
            this.statusPanel.setBackground(archive.getImage("bg.png"));
            this.statusPanel.setListener(this);
            this.push(this.statusPanel);
         } else if (title.equals(GameData.messages[8])) {
            this.buildItemPanel();
         } else if (title.equals(GameData.messages[7])) {
            this.buildSkillPanel();
         } else if (title.equals(GameData.messages[10])) {
            Dialog dialog;
            (dialog = Dialog.create(GameData.messages[69], 3000L, null)).setListener(this);
            this.push(dialog);
         } else if (title.equals(GameData.messages[0])) {
            this.buildEquipPanel();
         }
      } else {
         // Results from any layer other than the title menu only refresh that layer.
         layer.refresh();
      }
   }

   public final void onRemove(Layer layer) {
      this.removeLayer(layer);
      if (layer == this.savePanel) {
         ScrollMenu.saves = null;
      }

   }

   /**
    * Shows a timed dialog with this screen as listener, passing the duration straight to
    * Dialog.create.
    */
   public final void runTask(String message, long duration) {
      Dialog dialog;
      (dialog = Dialog.create(message, duration, null)).setListener(this);
      this.push(dialog);
   }

   private void buildItemPanel() {
      // Builds one ElementMenu entry and one itemIcons image per ElementMenu.iconIds value, in the
      // same order.
      ElementMenu[] entries = new ElementMenu[ElementMenu.iconIds.length];

      for(int i = 0; i < entries.length; ++i) {
         entries[i] = new ElementMenu(ElementMenu.iconIds[i], false);
      }

      Image[] icons = new Image[ElementMenu.iconIds.length];

      for(int i = 0; i < icons.length; ++i) {
         icons[i] = GameData.itemIcons[ElementMenu.iconIds[i]];
      }

      PakArchive archive = PakArchive.open("/c.pak");
      this.itemPanel = new IconMenu(icons, entries, GameCanvas.screenWidth, GameCanvas.screenHeight, null);
      this.itemPanel.setBackground(archive.getImage("bg.png"));
      this.itemPanel.setListener(this);
      this.push(this.itemPanel);
   }

   private void buildEquipPanel() {
      // Builds one OptionsMenu and one portrait per equipped item, with the portrait chosen by the
      // item's iconIndex.
      OptionsMenu[] entries = new OptionsMenu[GameData.equippedItems.length];

      for(int i = 0; i < entries.length; ++i) {
         entries[i] = new OptionsMenu(GameData.equippedItems[i]);
      }

      Image[] icons = new Image[GameData.equippedItems.length];

      for(int i = 0; i < icons.length; ++i) {
         icons[i] = GameData.portraitImages[GameData.equippedItems[i].iconIndex];
      }

      PakArchive archive = PakArchive.open("/c.pak");
      this.equipPanel = new IconMenu(icons, entries, GameCanvas.screenWidth, GameCanvas.screenHeight, null);
      this.equipPanel.setBackground(archive.getImage("bg.png"));
      this.equipPanel.setListener(this);
      this.push(this.equipPanel);
   }

   private void buildSkillPanel() {
      // Builds one ItemMenu per equipped item. Unlike the other builders, the IconMenu is created
      // before c.pak is opened, since only its background needs the archive.
      ItemMenu[] entries = new ItemMenu[GameData.equippedItems.length];

      for(int i = 0; i < entries.length; ++i) {
         entries[i] = new ItemMenu(GameData.equippedItems[i]);
      }

      Image[] icons = new Image[GameData.equippedItems.length];

      for(int i = 0; i < icons.length; ++i) {
         icons[i] = GameData.portraitImages[GameData.equippedItems[i].iconIndex];
      }

      this.skillPanel = new IconMenu(icons, entries, GameCanvas.screenWidth, GameCanvas.screenHeight, null);
      PakArchive archive = PakArchive.open("/c.pak");
      this.skillPanel.setBackground(archive.getImage("bg.png"));
      this.skillPanel.setListener(this);
      this.push(this.skillPanel);
   }
}
