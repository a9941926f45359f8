/*
 * Base class for every item record: load reads the shared fields, and subclasses append their own
 * and override scaleStat, isStackable or canTargetDead. Using an item takes two calls.
 * createEffects works out each target's change with effectOn, stores it in pending and returns the
 * number popup. applyEffects later applies every stored value through applyTo and empties the
 * table.
 */
package game.item;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import data.Combatant;
import data.FloatingText;
import game.data.Actor;
import game.data.GameData;

/**
 * Anything in the item files: bag items, skills and specials. Record after the type byte: short
 * id, UTF name, byte side (1 the enemy side), byte target scope (0 the whole side, 1 one unit),
 * byte stat, short amount, short param, short status bits; then the fields of the subclass.
 * Used on a unit it changes the stat by amount (less the target's half defence when it hits the
 * enemy side), a buff for stats 8 to 11 on one's own side; on the enemy side it also inflicts its
 * status for three turns, on one's own side it cures it.
 */
public abstract class Item {
    public short id = 0;
    public byte type = 0;
    public String name = "";
    public byte side = 0;
    public byte targetScope = 1;
    public byte stat = 2;
    public short amount = 0;
    /**
     * Read as a signed short, so negative values such as a summoning item's negated monster id
     * keep their sign.
     */
    public int param = 0;
    public short status = 0;
    /** Effects worked out by createEffects, applied by applyEffects. */
    private final Hashtable pending = new Hashtable();

    protected Item(byte type) {
        this.type = type;
    }

    /**
     * Field order must match the file; subclass load methods call this first and read their own
     * fields after it.
     */
    public void load(DataInputStream input) throws IOException {
        id = input.readShort();
        name = input.readUTF();
        side = input.readByte();
        targetScope = input.readByte();
        stat = input.readByte();
        amount = input.readShort();
        param = input.readShort();
        status = input.readShort();
    }

    /** Several in one bag slot; equipment is kept one a slot. */
    public boolean isStackable() {
        return true;
    }

    /**
     * The bag page of an item type: 1 recovery (5), 2 summoning (16), 3 equipment (1, 12, 14,
     * 15), 4 valuables (4), 5 battle items (6 to 11); 0 for the rest.
     */
    public static byte categoryOf(byte type) {
        switch (type) {
            case 5:
                return 1;
            case 16:
                return 2;
            case 1:
            case 12:
            case 14:
            case 15:
                return 3;
            case 4:
                return 4;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return 5;
            default:
                return 0;
        }
    }

    public boolean canTargetDead() {
        return false;
    }

    /** The user's stat that adds to the amount, or -1. */
    protected int scaleStat() {
        return -1;
    }

    /** The change of the stat on the target: negative on the enemy side, at least 1 there. */
    public int effectOn(Combatant user, Combatant target) {
        // Example: amount 30 on a Skill (stat 10) with user stat 12 gives power 42; a null user or
        // a scaleStat of -1 adds nothing.
        int power = amount + (user != null && scaleStat() >= 0 ? user.getStat(scaleStat()) : 0);
        // Enemy side with target stat 9 at 20: 42 - 10 = 32, returned as -32; power 5 gives -5,
        // raised to 1, so -1. The own side gets 42 unchanged.
        return side == 1 ? -Math.max(1, power - target.getStat(9) / 2) : power;
    }

    /** Works out the effect on the target and returns its number popup; applyEffects applies it. */
    public Actor[] createEffects(Combatant user, Combatant target) {
        int value = effectOn(user, target);
        // One value per target: a second call for the same target before applyEffects replaces the
        // first.
        pending.put(target, new Integer(value));
        Image digits = value < 0 ? GameData.arrowImage : GameData.shadowImage;
        // The image width is split into ten cells, one per digit; a missing image gives 0 and no
        // offset.
        int cell = digits == null ? 0 : digits.getWidth() / 10;
        int shown = Math.abs(value);
        // The popup is centred on the target: 32 with 10-pixel cells starts 10 pixels left of its
        // x, and half its height above it.
        return new Actor[]{FloatingText.fromNumber(shown, target.getX() - String.valueOf(shown).length() * cell / 2,
                target.getY() - target.height / 2, digits)};
    }

    public void applyEffects() {
        Enumeration targets = pending.keys();
        while (targets.hasMoreElements()) {
            Combatant target = (Combatant) targets.nextElement();
            applyTo(target, ((Integer) pending.get(target)).intValue());
        }
        // Emptying the table makes a second applyEffects call do nothing.
        pending.clear();
    }

    public void applyTo(Combatant target, int value) {
        // A fallen target gets neither the stat change nor any status unless canTargetDead allows
        // it.
        if (target.isDead() && !canTargetDead()) return;
        // Own-side stats 8 to 11 map to buffs 0 to 3: stat 9 with value 42 calls applyBuff(1, 42,
        // 3).
        if (side == 0 && stat >= 8 && stat <= 11) target.applyBuff(stat - 8, value, 3);
        else target.addStat(stat, value);
        if (status == 0) return;
        if (side == 1) {
            // The item's bits replace the target's whole status value rather than being added to
            // it.
            target.setStatus(status);
            target.setStatusTurns(3);
        } else {
            // Clears only the item's bits: status 0b0110 on a target holding 0b0111 leaves 0b0001.
            target.setStatus((short) (target.getStatus() & ~status));
        }
    }
}
