/*
 * Draws the target pointers over the battle board and moves the target selection with the keypad.
 * All of its state is read through BattleScreen's static accessors: target side and scope pick
 * which units get a pointer, the selected index picks the single target, and the pointer image and
 * slot tables set where it goes. Player units are placed from getPositions with a mirrored pointer
 * to their left. Enemy units are placed from getBoardSlots with an unmirrored pointer past half
 * their width. Key presses change only the selected index, and confirm and cancel go to the
 * Layer's own handlers.
 */
package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.screen.Layer;
import data.Combatant;
import util.DrawUtil;
import util.TextRenderer;

final class BoardRenderer extends Layer {
   private final BattleScreen battle;

   public BoardRenderer(BattleScreen battle) {
      super((byte)11);
      this.battle = battle;
   }

   public final void update() {
   }

   /**
    * Resets the layer's own index to -1 on each refresh; the target choice itself lives in
    * BattleScreen.
    */
   public final void refresh() {
      this.setIndex(-1);
   }

   /**
    * Vertical shift for the pointer. Slot 0 goes up a full sprite height less 5, slot 1 up half a
    * sprite height, and any other slot gets 0. Both add the pointer height. Example: height
    * 40 and a pointer 10 high give -25 for slot 0 and -10 for slot 1.
    */
   private int labelOffset(int slot, Combatant unit) {
      if (unit == null) {
         return 0;
      } else {
         int offset = 0;
         switch(slot) {
         case 0:
            offset = -unit.height + 5 + BattleScreen.getPointerImage(this.battle).getHeight();
            break;
         case 1:
            offset = -unit.height / 2 + BattleScreen.getPointerImage(this.battle).getHeight();
         }

         return offset;
      }
   }

   /**
    * Target side 0 marks player units and side 1 marks enemy units. When getTargetScope returns 1,
    * only the selected slot gets a pointer; otherwise every qualifying slot does.
    */
   public final void paint(Graphics graphics, int originX, int originY) {
      int x = 0;
      int y = 0;
      switch(BattleScreen.getTargetSide(this.battle)) {
      case 0:
         if (BattleScreen.getTargetScope(this.battle) == 1) {
            // The pointer is mirrored and anchored at its bottom-right, so it ends 20 pixels left
            // of the unit's stored x. Example: a position x of 100 puts the pointer's right edge
            // at 80.
            x = BattleScreen.getPositions()[BattleScreen.getSelectedIndex(this.battle)][0] - 20;
            y = BattleScreen.getPositions()[BattleScreen.getSelectedIndex(this.battle)][1] + this.labelOffset(BattleScreen.getSelectedIndex(this.battle), BattleScreen.getPlayerUnits(this.battle)[BattleScreen.getSelectedIndex(this.battle)]);
            DrawUtil.drawRegion(graphics, BattleScreen.getPointerImage(this.battle), 0, 0, BattleScreen.getPointerImage(this.battle).getWidth(), BattleScreen.getPointerImage(this.battle).getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            // Every non-null player slot gets a pointer with no isDead check, unlike the enemy
            // loop below.
            for(int i = 0; i < BattleScreen.getPlayerUnits(this.battle).length; ++i) {
               if (BattleScreen.getPlayerUnits(this.battle)[i] != null) {
                  x = BattleScreen.getPositions()[i][0] - 20;
                  y = BattleScreen.getPositions()[i][1] + this.labelOffset(i, BattleScreen.getPlayerUnits(this.battle)[i]);
                  DrawUtil.drawRegion(graphics, BattleScreen.getPointerImage(this.battle), 0, 0, BattleScreen.getPointerImage(this.battle).getWidth(), BattleScreen.getPointerImage(this.battle).getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.RIGHT);
               }
            }
         }
         break;
      case 1:
         if (BattleScreen.getTargetScope(this.battle) == 1) {
            int index = BattleScreen.getSelectedIndex(this.battle);
            // Example: a slot x of 50 and a unit width of 40 put the pointer's left edge at 70.
            x = BattleScreen.getBoardSlots()[index][0] + this.battle.enemyUnits[index].width / 2;
            y = BattleScreen.getBoardSlots()[index][1] + this.labelOffset(index, this.battle.enemyUnits[index]);
            // The pointer's bottom-left corner lands on (x, y).
            graphics.drawImage(BattleScreen.getPointerImage(this.battle), x, y, Graphics.BOTTOM | Graphics.LEFT);
            // The single enemy target's name is drawn at (0, 0), the top-left corner of the
            // graphics, not beside the pointer.
            TextRenderer.drawText(graphics, 0, this.battle.enemyUnits[index].name, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            for(int i = 0; i < this.battle.enemyUnits.length; ++i) {
               if (this.battle.enemyUnits[i] != null && !this.battle.enemyUnits[i].isDead()) {
                  x = BattleScreen.getBoardSlots()[i][0] + this.battle.enemyUnits[i].width / 2;
                  y = BattleScreen.getBoardSlots()[i][1] + this.labelOffset(i, this.battle.enemyUnits[i]);
                  graphics.drawImage(BattleScreen.getPointerImage(this.battle), x, y, Graphics.BOTTOM | Graphics.LEFT);
               }
            }
         }
      }

   }

   public final String getTitle() {
      return null;
   }

   /**
    * actionValid holds only on the player turn in mode 3 with a valid current action.
    */
   public final void onKey(int keyCode, int keyState) {
      boolean actionValid = BattleScreen.getTargetSide(this.battle) == 0 && BattleScreen.getMode(this.battle) == 3 && BattleScreen.getCurrentAction(this.battle) != null && BattleScreen.getCurrentAction(this.battle).canTargetDead();
      // Navigation walks the enemy array when the side is 1 and the player array otherwise.
      Combatant[] units = BattleScreen.getTargetSide(this.battle) == 1 ? this.battle.enemyUnits : BattleScreen.getPlayerUnits(this.battle);
      int next;
      switch(keyCode) {
      // Key -7 cancels, and key -6 or 5 confirms, both through the Layer's own handlers.
      case -7:
         this.cancelKey();
         return;
      case -6:
      case Canvas.KEY_NUM5:
         this.confirmKey();
         return;
      case Canvas.KEY_NUM2:
         // Key 2 steps to the previous candidate and key 8 to the next. A result of -1 leaves the
         // selection unchanged.
         if ((next = BattleScreen.findPrevUnit(this.battle, BattleScreen.getSelectedIndex(this.battle), units, actionValid)) != -1) {
            BattleScreen.setSelectedIndex(this.battle, next);
            return;
         }
         break;
      case Canvas.KEY_NUM8:
         if ((next = BattleScreen.findNextUnit(this.battle, BattleScreen.getSelectedIndex(this.battle), units, actionValid)) != -1) {
            BattleScreen.setSelectedIndex(this.battle, next);
            return;
         }
      }

   }

   public final void onShow() {
   }
}
