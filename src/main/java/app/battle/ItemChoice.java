package app.battle;

import action.Technique;
import app.screen.MenuEntry;
import data.Combatant;
import game.data.GameData;

/**
 * The partner menu: the technique with the unit's partner, while the partner is in the party and
 * standing; picked, it becomes the current technique (mode 5) against one enemy. The back key
 * returns to the command menu.
 */
final class ItemChoice extends MenuEntry {
   private final BattleScreen battle;

   public ItemChoice(BattleScreen battle, Combatant unit) {
      super((byte)20);
      this.battle = battle;
      Combatant partner = GameData.findEquippedById(unit.partnerId);
      if (partner != null && !partner.isDead()) {
         Technique technique = new Technique(partner);
         this.setList(new String[]{technique.name}, new Technique[]{technique});
      }
   }

   public final void confirmKey() {
      Technique technique = (Technique)this.getSelectedItem();
      if (technique != null) {
         BattleScreen.setCurrentTechnique(this.battle, technique);
         BattleScreen.setMode(this.battle, (byte)5);
         BattleScreen.setTurnStep(this.battle, (byte)1);
         BattleScreen.setSubStep(this.battle, (byte)1);
         BattleScreen.setSelectedIndex(this.battle, BattleScreen.findPrevUnit(this.battle, -1, this.battle.enemyUnits, false));
         BattleScreen.openTargetMenu(this.battle);
         this.game.pop();
      }
   }

   public final void cancelKey() {
      BattleScreen.openCommandMenu(this.battle);
      this.game.pop();
   }
}
