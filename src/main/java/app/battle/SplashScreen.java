/*
 * Splash screen that shows three logo images in turn, each centered on a white background, then
 * switches to LoadingScreen. The first onKey call loads the first logo and starts its timer. Later
 * calls move to the next logo once two seconds have passed.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.Layer;
import util.DrawUtil;
import main.BaseScreen;
import main.GameCanvas;

public final class SplashScreen extends BaseScreen {
   private int logoIndex = -1;
   private Image logoImage = null;
   private long startTime = 0L;
   /**
    * Logos load in this order, as /logo2.png, /logo0.png and /logo1.png.
    */
   private static byte[] logoOrder = new byte[]{2, 0, 1};

   public SplashScreen() {
      super((byte)6);
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (this.logoImage != null) {
         graphics.drawImage(this.logoImage, GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public final void onShow() {
   }

   public final void onKey(int keyCode, int keyState) {
      if (this.logoIndex < 0) {
         this.logoIndex = 0;
         this.logoImage = DrawUtil.loadImage("/logo" + logoOrder[this.logoIndex] + ".png");
         DrawUtil.sleep(100L);
         this.startTime = System.currentTimeMillis();
      }

      // Each logo stays for two seconds.
      if (System.currentTimeMillis() - this.startTime > 2000L) {
         ++this.logoIndex;
         // After the third logo the index passes the table's end, and the loading screen takes
         // over.
         if (this.logoIndex >= logoOrder.length) {
            this.switchTo(new LoadingScreen());
            return;
         }

         this.logoImage = DrawUtil.loadImage("/logo" + logoOrder[this.logoIndex] + ".png");
         this.startTime = System.currentTimeMillis();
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
