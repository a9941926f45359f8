/*
 * Builds the battle menu page for a unit's partner technique. Picking it stores the technique on
 * the battle screen and hands over to the target board through ItemTask.aim; the back key goes to
 * ItemTask.back.
 */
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
      // With no partner found, or a dead one, the list stays empty, so getSelectedItem returns
      // null and confirming does nothing.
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
         // Mode 5, side 1 and scope 1: the board opens on the enemy units.
         ItemTask.aim(this.battle, this, (byte)5, (byte)1, (byte)1);
      }
   }

   public final void cancelKey() {
      ItemTask.back(this.battle, this);
   }
}
