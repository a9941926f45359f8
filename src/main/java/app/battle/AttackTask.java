/*
 * Handles the player's pick from an ElementMenu during battle and routes it to the next step.
 * execute stores the chosen item as the battle's current action. Depending on the item, it then
 * refuses it with a timed message, opens a two-name choice dialog for type-16 items, or sets side,
 * scope and mode 3 on the BattleScreen and hands over to its target menu. abort returns to the
 * command menu. Both abort and the targeting path pop this menu off the game's layer stack, while
 * the dialog paths leave it underneath.
 */
package app.battle;

import game.item.Item;
import game.item.Material;
import app.screen.Dialog;
import app.screen.ElementMenu;
import app.screen.Layer;
import game.data.GameData;
import main.GameCanvas;

final class AttackTask extends ElementMenu {
   private final BattleScreen battle;

   public AttackTask(BattleScreen battle, byte kind) {
      super(kind, true);
      this.battle = battle;
   }

   protected final void abort() {
      BattleScreen.openCommandMenu(this.battle);
      this.game.pop();
   }

   protected final void execute() {
      // The action is stored before any check, so a refused pick still stays as the battle's
      // current action.
      BattleScreen.setCurrentAction(this.battle, (Item)this.getSelectedItem());
      if (BattleScreen.getCurrentAction(this.battle) != null) {
         if (BattleScreen.getCurrentAction(this.battle).type == 16) {
            // Type 16 items are treated as Material. One whose power exceeds the current unit's
            // stat 6 is refused with message 66 for two seconds, and this menu stays open beneath
            // the dialog.
            if (((Material)BattleScreen.getCurrentAction(this.battle)).power > BattleScreen.getCurrentUnit(this.battle).getStat(6)) {
               Layer dialog = Dialog.create(GameData.getMessage(66), 2000L, null);
               this.battle.push(dialog);
               dialog.setListener(GameCanvas.instance.listener);
            } else {
               // Each of the two options is the name of player slot 3 or 4 if that unit exists and
               // is alive, otherwise message 80, so the dialog always has two entries.
               BattleScreen.setActiveDialog(this.battle, Dialog.create(new String[]{BattleScreen.getPlayerUnits(this.battle)[3] != null && !BattleScreen.getPlayerUnits(this.battle)[3].isDead() ? BattleScreen.getPlayerUnits(this.battle)[3].name : GameData.getMessage(80), BattleScreen.getPlayerUnits(this.battle)[4] != null && !BattleScreen.getPlayerUnits(this.battle)[4].isDead() ? BattleScreen.getPlayerUnits(this.battle)[4].name : GameData.getMessage(80)}, null, (byte)0, (byte)1));
               this.battle.push(BattleScreen.getActiveDialog(this.battle));
               BattleScreen.getActiveDialog(this.battle).setListener(GameCanvas.instance.listener);
            }
         } else {
            BattleScreen.setTargetSide(this.battle, BattleScreen.getCurrentAction(this.battle).side);
            BattleScreen.setTargetScope(this.battle, BattleScreen.getCurrentAction(this.battle).targetScope);
            BattleScreen.setMode(this.battle, (byte)3);
            // openTargetMenu reads the target side, scope and mode, so all three are set first.
            BattleScreen.openTargetMenu(this.battle);
            this.game.pop();
            // Move the selection off an empty or dead slot.
            if (BattleScreen.getTargetSide(this.battle) == 1 && (BattleScreen.getSelectedIndex(this.battle) < 0 || BattleScreen.getSelectedIndex(this.battle) >= this.battle.enemyUnits.length || this.battle.enemyUnits[BattleScreen.getSelectedIndex(this.battle)] == null || this.battle.enemyUnits[BattleScreen.getSelectedIndex(this.battle)].isDead())) {
               // Enemy targets search backward with findPrevUnit and player targets search forward
               // with findNextUnit. The action's canTargetDead flag decides whether dead units
               // count as candidates.
               BattleScreen.setSelectedIndex(this.battle, BattleScreen.findPrevUnit(this.battle, BattleScreen.getSelectedIndex(this.battle), this.battle.enemyUnits, BattleScreen.getCurrentAction(this.battle).canTargetDead()));
            } else if (BattleScreen.getTargetSide(this.battle) == 0 && (BattleScreen.getSelectedIndex(this.battle) < 0 || BattleScreen.getSelectedIndex(this.battle) >= BattleScreen.getPlayerUnits(this.battle).length || BattleScreen.getPlayerUnits(this.battle)[BattleScreen.getSelectedIndex(this.battle)] == null || BattleScreen.getPlayerUnits(this.battle)[BattleScreen.getSelectedIndex(this.battle)].isDead())) {
               BattleScreen.setSelectedIndex(this.battle, BattleScreen.findNextUnit(this.battle, BattleScreen.getSelectedIndex(this.battle), BattleScreen.getPlayerUnits(this.battle), BattleScreen.getCurrentAction(this.battle).canTargetDead()));
            }
         }

      }
   }
}
