/*
 * Builds the battle menu page listing a unit's specials, and holds the two steps shared with
 * ItemChoice. aim puts the battle screen into a targeting mode, with a side and scope, and opens
 * the target board before closing the panel. back reopens the command menu and closes the panel.
 */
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
      // copyInto needs an array at least as long as the vector, and every element must be an
      // Armor.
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
         aim(this.battle, this, (byte)2, special.side, special.targetScope);
      }
   }

   public final void cancelKey() {
      back(this.battle, this);
   }

   /** Sets the mode and the side and scope to aim at, opens the board on a unit of that side and closes the menu. */
   static void aim(BattleScreen battle, MenuEntry menu, byte mode, byte side, byte scope) {
      BattleScreen.setMode(battle, mode);
      BattleScreen.setTargetSide(battle, side);
      BattleScreen.setTargetScope(battle, scope);
      // Side 1 searches the enemy units, any other side the player units, starting from index -1.
      BattleScreen.setSelectedIndex(battle, BattleScreen.findNextUnit(battle, -1, side == 1 ? battle.enemyUnits : BattleScreen.getPlayerUnits(battle), false));
      BattleScreen.openTargetMenu(battle);
      // The panel that holds this menu is closed only after the board or command menu has been
      // opened.
      menu.game.pop();
   }

   /** Back to the command menu, closing the menu. */
   static void back(BattleScreen battle, MenuEntry menu) {
      BattleScreen.openCommandMenu(battle);
      menu.game.pop();
   }
}
