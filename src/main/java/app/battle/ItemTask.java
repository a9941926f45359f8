package app.battle;

import app.screen.MenuEntry;
import data.Combatant;
import game.item.Armor;

/**
 * The special menu: the unit's specials; one picked becomes the current special (mode 2) and the
 * target board opens. The back key returns to the command menu.
 */
final class ItemTask extends MenuEntry {
   private final BattleScreen battle;

   public ItemTask(BattleScreen battle, Combatant unit) {
      super((byte)19);
      this.battle = battle;
      Armor[] specials = new Armor[unit.specials.size()];
      unit.specials.copyInto(specials);
      String[] names = new String[specials.length];
      for(int i = 0; i < names.length; ++i) {
         names[i] = specials[i].name;
      }
      this.setList(names, specials);
   }

   public final void confirmKey() {
      Armor special = (Armor)this.getSelectedItem();
      if (special != null) {
         BattleScreen.setCurrentAttack(this.battle, special);
         BattleScreen.setMode(this.battle, (byte)2);
         BattleScreen.setTurnStep(this.battle, special.side);
         BattleScreen.setSubStep(this.battle, special.targetScope);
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
