package data;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data.Actor;
import game.data.ExpEntry;
import game.data.GameData;
import game.item.Armor;
import game.item.Skill;
import util.DrawUtil;

/**
 * A unit that fights: stats, the turn gauge, status ailments and their turns, buffs, regeneration,
 * damage, skills and specials. Stats: 0 level, 1 experience, 2 HP and 3 its maximum, 4 MP and 5
 * its maximum, 6 SP and 7 its maximum, 8 attack, 9 defence, 10 magic, 11 speed, 12 luck, 13
 * charge (0..100, needed full for a special).
 */
public class Combatant extends Actor {
    public static final int STAT_COUNT = 14;
    /** Status bits that the unit's rules test (the status icon strip shows bits 1 to 13). */
    public static final short POISON = 2;
    public static final short BLIND = 4;
    public static final short SEAL = 16;
    public static final short SLEEP = 64;
    public static final short PARALYSIS = 128;

    public int[] stats = new int[STAT_COUNT];
    /** 6 for party members, 8 for monsters. */
    public byte kind = 0;
    public short partnerId = 0;
    public boolean defending = false;
    public boolean summoned = false;
    public int hpRegen = 0;
    public int mpRegen = 0;
    public int spRegen = 0;
    /** Turns left of the buffs of attack, defence, magic and speed (stats 8 to 11). */
    public int[] buffTurns = new int[4];
    private int[] buffs = new int[4];
    /** Skills known, in the order learned. */
    public Vector skills = new Vector();
    /** Specials (Armor entries) known. */
    public Vector specials = new Vector();
    /** Enemies defeated in battles won, which teaches specials. */
    public int defeated = 0;
    private int gauge = 0;
    private short status = 0;
    private int statusTurns = 0;

    public int getStat(int index) {
        return stats[index];
    }

    /** Sets a stat within its bounds: HP, MP and SP up to their maximum, charge up to 100. */
    public void setStat(byte index, int value) {
        int max = Integer.MAX_VALUE;
        if (index == 2 || index == 4 || index == 6) max = stats[index + 1];
        else if (index == 13) max = 100;
        stats[index] = value < 0 ? 0 : value > max ? max : value;
    }

    /** Experience (stat 1) also raises the level and teaches the level table's skills. */
    public void addStat(byte index, int delta) {
        if (index == 1) gainExp(delta);
        else setStat(index, stats[index] + delta);
    }

    private void gainExp(int exp) {
        stats[1] += exp;
        if (kind != 6 || GameData.expTable == null || id < 0 || id >= GameData.expTable.length) return;
        ExpEntry[] table = GameData.expTable[id];
        int level = stats[0];
        while (stats[0] < table.length && table[stats[0]] != null && stats[1] >= table[stats[0]].exp) {
            stats[0]++;
            learn(GameData.getSkillById(table[stats[0] - 1].actionId));
        }
        if (stats[0] != level) recalculate();
    }

    public void learn(Skill skill) {
        if (skill != null && !skills.contains(skill)) skills.addElement(skill);
    }

    /** Derives the stats from level and equipment; party members do. */
    public void recalculate() {
    }

    public boolean isDead() {
        return stats[2] <= 0;
    }

    public int getHpPercent() {
        return stats[3] <= 0 ? 0 : stats[2] * 100 / stats[3];
    }

    /**
     * Twice the attack less the target's defence, at least 1, varied by -10% to +10%; doubled by
     * a critical hit and halved against a defending target.
     */
    public int calcDamage(Combatant target, boolean critical) {
        int damage = Math.max(1, getStat(8) * 2 - target.getStat(9));
        damage = damage * (90 + DrawUtil.random(21)) / 100;
        if (critical) damage *= 2;
        if (target.defending) damage /= 2;
        return Math.max(1, damage);
    }

    public int getGauge() {
        return Math.min(gauge, 100);
    }

    /** One gauge step: 4 plus a fifth of the speed. */
    public void advanceGauge() {
        gauge += 4 + getStat(11) / 5;
    }

    public boolean isReady() {
        return gauge >= 100;
    }

    public void resetGauge() {
        gauge = 0;
    }

    public int getCharge() {
        return stats[13];
    }

    public void setCharge(int charge) {
        setStat((byte) 13, charge);
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public int getStatusTurns() {
        return statusTurns;
    }

    public void setStatusTurns(int turns) {
        statusTurns = turns;
    }

    public boolean isBlind() {
        return (status & BLIND) != 0;
    }

    public boolean isSealed() {
        return (status & SEAL) != 0;
    }

    public boolean cannotAct() {
        return (status & (SLEEP | PARALYSIS)) != 0;
    }

    /** Raises stat 8 + index by amount for the given turns, replacing a buff already there. */
    public void applyBuff(int index, int amount, int turns) {
        clearBuff(index);
        buffs[index] = amount;
        buffTurns[index] = turns;
        stats[8 + index] += amount;
    }

    public void clearBuff(int index) {
        stats[8 + index] = Math.max(0, stats[8 + index] - buffs[index]);
        buffs[index] = 0;
        buffTurns[index] = 0;
    }

    /** A random living unit of the side, or null when none is left. */
    public Combatant pickTarget(Combatant[] units) {
        int living = 0;
        for (int i = 0; i < units.length; i++) if (units[i] != null && !units[i].isDead()) living++;
        if (living == 0) return null;
        int pick = DrawUtil.random(living);
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].isDead() && pick-- == 0) return units[i];
        }
        return null;
    }

    /**
     * Counts the enemies of a battle won toward the specials: a party member learns each special
     * whose owner it is (param) once its defeated count reaches the special's requirement. Returns
     * the specials learned now, or null.
     */
    public Armor[] learnSpecials(int enemyCount) {
        if (kind != 6 || GameData.armorList == null) return null;
        defeated += enemyCount;
        Vector learned = new Vector();
        for (int i = 0; i < GameData.armorList.length; i++) {
            Armor special = GameData.armorList[i];
            if (special.param == id && special.required <= defeated && !specials.contains(special)) {
                specials.addElement(special);
                learned.addElement(special);
            }
        }
        if (learned.isEmpty()) return null;
        Armor[] result = new Armor[learned.size()];
        learned.copyInto(result);
        return result;
    }

    /** The unit's portrait, at most size pixels square, from its top-left corner at (x, y). */
    public void drawPortrait(Graphics g, int x, int y, short size) {
        if (GameData.portraitImages == null || id < 0 || id >= GameData.portraitImages.length) return;
        Image portrait = GameData.portraitImages[id];
        if (portrait == null) return;
        DrawUtil.drawRegion(g, portrait, 0, 0, Math.min(size, portrait.getWidth()), Math.min(size, portrait.getHeight()), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        if (animation != null) animation.releaseImages();
    }
}
