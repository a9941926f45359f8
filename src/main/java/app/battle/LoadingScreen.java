/*
 * Startup loader that reads every shared resource into GameData in one call, then asks a
 * two-choice question before moving to the title screen. While the screen is not ready, onKey only
 * ticks and forwards keys to the top layer. Otherwise it loads text, tables, pak images,
 * animations and map names, updating the progress bar after each stage, and pushes a dialog with
 * this screen as listener. The static loading flag makes paint show the progress overlay until
 * that dialog is pushed. onResult turns the chosen option into musicFlags[0] and switches to
 * TitleScreen.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import anim.Animation;
import app.screen.Dialog;
import app.screen.ElementMenu;
import app.screen.Layer;
import res.PakArchive;
import game.data.GameData;
import game.data.ScreenLayout;
import util.DrawUtil;
import main.BaseScreen;
import main.GameCanvas;
import main.Listener;

public final class LoadingScreen extends BaseScreen implements Listener {
   public LoadingScreen() {
      super((byte)5);
   }

   public final void paint(Graphics graphics) {
      drawBackground(graphics);
      if (loading) {
         drawOverlay(graphics, overlayImage);
      } else {
         this.paintContent(graphics);
      }

   }

   public final void onShow() {
   }

   public final void onKey(int keyCode, int keyState) {
      if (!this.isReady()) {
         super.tick();
         Layer top;
         (top = this.topLayer()).onKey(keyCode, keyState);
      } else {
         loading = true;
         GameData.messages = DrawUtil.readStrings("/t.dat");
         GameData.loadExpTable();
         super.showProgress(30);
         GameCanvas.instance.flush();
         String[] tips;
         if ((tips = DrawUtil.readStrings("/tips.dat")) != null) {
            GameData.tipTable = new String[tips.length][];

            for(int i = 0; i < tips.length; ++i) {
               // Each tip is pre-split into lines that fit the screen width with the shared font,
               // so tipTable holds one line array per tip. A missing tips.dat leaves tipTable as
               // it was.
               GameData.tipTable[i] = DrawUtil.wrapText(tips[i], DrawUtil.font, GameCanvas.screenWidth);
            }
         }

         super.showProgress(40);
         GameCanvas.instance.flush();
         GameData.loadItemIndex();
         super.showProgress(60);
         GameCanvas.instance.flush();
         GameData.loadSkills();
         super.showProgress(70);
         GameCanvas.instance.flush();
         GameData.loadArmors();
         super.showProgress(75);
         GameCanvas.instance.flush();
         GameData.loadMonsterArchive();
         super.showProgress(80);
         GameCanvas.instance.flush();
         PakArchive archive;
         // f.pak is registered under its own path, while ic.pak is used only locally for the
         // images read below.
         PakArchive.register(archive = PakArchive.open("/f.pak"), "/f.pak");
         super.showProgress(85);
         GameCanvas.instance.flush();
         PakArchive iconPak;
         Dialog.borderImage = (iconPak = PakArchive.open("/ic.pak")).getImage("border.png");
         GameData.hudImage = iconPak.getImage("num1.png");
         // num1.png and num2.png are cut into ten equal-width frames, and sign.png into five cells
         // the same way. Example: a 120-pixel strip gives 12-pixel frames.
         GameData.hudFrame = GameData.hudImage.getWidth() / 10;
         GameData.frameImage = iconPak.getImage("num2.png");
         GameData.frameIndex = GameData.frameImage.getWidth() / 10;
         GameData.backgroundImage = iconPak.getImage("nm.png");
         GameData.buttonImage = iconPak.getImage("nl.png");
         GameData.itemSheet = iconPak.getImage("sign.png");
         GameData.itemSheetCellWidth = GameData.itemSheet.getWidth() / 5;
         GameData.cursorImage = iconPak.getImage("st.png");
         GameData.titleImage = iconPak.getImage("slash.png");
         GameData.heartImage = iconPak.getImage("text.png");
         GameData.coinImage = iconPak.getImage("elements.png");
         GameData.logoImage = iconPak.getImage("money.png");
         GameData.portraitImages = new Image[4];

         for(int i = 0; i < GameData.portraitImages.length; ++i) {
            // Portraits are read as n0.png to n3.png, and item icons as "i" plus each ElementMenu
            // icon id, so itemIcons lines up index for index with ElementMenu.iconIds.
            GameData.portraitImages[i] = iconPak.getImage("n" + i + ".png");
         }

         GameData.itemIcons = new Image[ElementMenu.iconIds.length];

         for(int i = 0; i < GameData.itemIcons.length; ++i) {
            GameData.itemIcons[i] = iconPak.getImage("i" + ElementMenu.iconIds[i] + ".png");
         }

         GameData.shadowImage = iconPak.getImage("numg.png");
         GameData.arrowImage = iconPak.getImage("numr.png");
         GameData.portraitImage = iconPak.getImage("o.png");
         GameData.statusImage = iconPak.getImage("r.png");
         GameData.dialogImage = iconPak.getImage("me.png");
         GameData.mapImage = iconPak.getImage("ta.png");
         super.showProgress(90);
         GameCanvas.instance.flush();
         (GameData.animationSets = new Animation[4])[0] = GameData.resolveAnimation("r0", null);
         GameData.animationSets[1] = GameData.resolveAnimation("r1", null);
         GameData.animationSets[3] = GameData.resolveAnimation("r3", null);
         super.showProgress(95);
         GameCanvas.instance.flush();
         this.loadMapData();
         super.showProgress(98);
         GameCanvas.instance.flush();
         // Example: a line height of 12 and two strips 10 pixels high give 58 + 12 + 10 + 10 = 90.
         ScreenLayout.topOffset = 58 + DrawUtil.lineHeight + GameData.hudImage.getHeight() + GameData.frameImage.getHeight();
         super.showProgress(100);
         GameCanvas.instance.flush();
         Dialog dialog;
         (dialog = Dialog.create(new String[]{GameData.messages[70] + GameData.messages[57], GameData.messages[70] + GameData.messages[58]}, null, (byte)0, (byte)4)).setListener(this);
         this.push(dialog);
         loading = false;
      }
   }

   // Reads the id/name table from /map.dat.
   private void loadMapData() {
      InputStream stream = null;
      DataInputStream dataStream = null;

      try {
         InputStream resource = this.getClass().getResourceAsStream("/map.dat");
         stream = resource;
         if (resource != null) {
            DataInputStream input = new DataInputStream(resource);
            dataStream = input;
            // The file holds a short count followed by that many pairs of a short id and a UTF
            // string. A missing resource or a count of zero or below leaves mapIds and mapNames
            // unchanged. A read error partway through leaves them allocated but only partly
            // filled.
            short count = input.readShort();
            if (count > 0) {
               GameData.mapIds = new short[count];
               GameData.mapNames = new String[count];

               for(int i = 0; i < count; ++i) {
                  GameData.mapIds[i] = input.readShort();
                  GameData.mapNames[i] = input.readUTF();
               }

               return;
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         return;
      } finally {
         // Both references are closed on every exit path, including the early returns and the
         // exception.
         DrawUtil.close(stream);
         DrawUtil.close(dataStream);
      }
   }

   public final void onResult(Layer layer) {
      String title;
      // Any title other than the first option's text clears the flag.
      if ((title = layer.getTitle()).equals(GameData.messages[70] + GameData.messages[57])) {
         GameData.musicFlags[0] = true;
      } else {
         GameData.musicFlags[0] = false;
      }

      this.switchTo(new TitleScreen());
   }

   public final void onRemove(Layer layer) {
      this.removeLayer(layer);
   }

   public final void onPush(Layer layer) {
   }

   public final void onPop(Layer layer) {
   }
}
