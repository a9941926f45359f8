/*
 * Makes a battle item from one partner; it is named after that partner and its effect adds the
 * partner's stat 8 to the user's.
 */
package action;

import data.Combatant;
import game.item.Item;

/**
 * A partner technique: the user and its partner strike one enemy together, with both attacks.
 */
public class Technique extends Item {
    private final Combatant partner;

    public Technique(Combatant partner) {
        super((byte) 0);
        this.partner = partner;
        name = partner.name;
        side = 1;
        targetScope = 1;
        stat = 2;
    }

    public int effectOn(Combatant user, Combatant target) {
        // Damage is negative and at least 1 point: user 10 plus partner 6 against target 9 gives
        // 16 - 4 = 12, returned as -12.
        return -Math.max(1, user.getStat(8) + partner.getStat(8) - target.getStat(9) / 2);
    }
}
