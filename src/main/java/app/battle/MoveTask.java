/*
 * Skill menu for one battle unit that checks a chosen skill against the current unit's stats and
 * hands valid choices to BattleScreen's target menu. onSelect refuses a skill whose range
 * magnitude exceeds stat 4, or whose power magnitude exceeds stat 6, with a three-second message
 * and leaves this menu open. Otherwise it sets mode 1, the skill, and the skill's side and scope,
 * opens the target menu and fixes the selection. Backing out or picking nothing reopens the
 * command menu, and every path that does not return early pops this menu.
 */
package app.battle;

import app.screen.Dialog;
import app.screen.ItemMenu;
import game.data.GameData;
import game.item.Skill;
import data.Combatant;

final class MoveTask extends ItemMenu {
   private final BattleScreen battle;

   public MoveTask(BattleScreen battle, Combatant unit) {
      super(unit);
      this.battle = battle;
   }

   protected final void onBack() {
      BattleScreen.openCommandMenu(this.battle);
      this.game.pop();
   }

   protected final void onSelect() {
      Object selected;
      // With no selected item the command menu reopens, and the pop at the end then removes this
      // menu.
      if ((selected = this.getSelectedItem()) == null) {
         BattleScreen.openCommandMenu(this.battle);
      } else {
         Skill move;
         // Math.abs makes the sign irrelevant. Example: a range of -5 against a stat 4 of 3 is
         // refused because 5 > 3.
         if (Math.abs((move = (Skill)selected).range) > BattleScreen.getCurrentUnit(this.battle).getStat(4)) {
            Dialog dialog;
            (dialog = Dialog.create(GameData.messages[51], 3000L, null)).setListener(this);
            this.battle.push(dialog);
            return;
         }

         if (Math.abs(move.power) > BattleScreen.getCurrentUnit(this.battle).getStat(6)) {
            Dialog dialog;
            (dialog = Dialog.create(GameData.messages[66], 3000L, null)).setListener(this);
            this.battle.push(dialog);
            return;
         }

         // openTargetMenu reads the mode, skill, target side and scope, so all four are set first.
         BattleScreen.setMode(this.battle, (byte)1);
         BattleScreen.setCurrentSkill(this.battle, move);
         BattleScreen.setTargetSide(this.battle, move.side);
         BattleScreen.setTargetScope(this.battle, move.targetScope);
         BattleScreen.openTargetMenu(this.battle);
         // Move the selection off an empty or dead slot.
         if (BattleScreen.getTargetSide(this.battle) == 1 && (BattleScreen.getSelectedIndex(this.battle) < 0 || BattleScreen.getSelectedIndex(this.battle) >= this.battle.enemyUnits.length || this.battle.enemyUnits[BattleScreen.getSelectedIndex(this.battle)] == null || this.battle.enemyUnits[BattleScreen.getSelectedIndex(this.battle)].isDead())) {
            // The search starts from the stale index, and its result becomes the new selection.
            BattleScreen.setSelectedIndex(this.battle, BattleScreen.findPrevUnit(this.battle, BattleScreen.getSelectedIndex(this.battle), this.battle.enemyUnits, BattleScreen.getCurrentSkill(this.battle).canTargetDead()));
         } else if (BattleScreen.getTargetSide(this.battle) == 0 && (BattleScreen.getSelectedIndex(this.battle) < 0 || BattleScreen.getSelectedIndex(this.battle) >= BattleScreen.getPlayerUnits(this.battle).length || BattleScreen.getPlayerUnits(this.battle)[BattleScreen.getSelectedIndex(this.battle)] == null || BattleScreen.getPlayerUnits(this.battle)[BattleScreen.getSelectedIndex(this.battle)].isDead())) {
            // Player targets search forward with findNextUnit, while enemies search backward in
            // the branch above.
            BattleScreen.setSelectedIndex(this.battle, BattleScreen.findNextUnit(this.battle, BattleScreen.getSelectedIndex(this.battle), BattleScreen.getPlayerUnits(this.battle), BattleScreen.getCurrentSkill(this.battle).canTargetDead()));
         }
      }

      this.game.pop();
   }
}
