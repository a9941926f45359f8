/*
 * Story screen that types out messages[68] in white, one character at a time, and switches to
 * TitleScreen on key 5 or -6. Music stops when it is shown.
 */
package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.screen.Layer;
import game.data.GameData;
import main.BaseScreen;

public final class StoryScreen extends BaseScreen {
   private int charsShown = 0;
   private long lastCharTime = 0L;
   private String text = null;

   public StoryScreen() {
      super((byte)7);
      this.text = GameData.messages[68];
   }

   public final void paint(Graphics graphics) {
      drawBackground(graphics);
      graphics.setColor(16777215);
      graphics.drawString(this.text.substring(0, this.charsShown), 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public final void onShow() {
      GameData.stopMusic();
   }

   public final void onKey(int keyCode, int keyState) {
      // Reveal one more character every 200 ms.
      if (this.charsShown < this.text.length() && this.lastCharTime + 200L < System.currentTimeMillis()) {
         ++this.charsShown;
         this.lastCharTime = System.currentTimeMillis();
      } else {
         // The key check runs on any call that reveals no character, so a key can skip the text
         // before it is fully shown.
         if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            this.switchTo(new TitleScreen());
            return;
         }

      }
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
