package data;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import anim.Animation;
import game.data.GameData;
import game.item.Skill;
import util.DrawUtil;

/**
 * An enemy, or a monster summoned to the party's side, as /monster.dat describes it: short id,
 * UTF name, UTF animation name, shorts level, experience given, HP, MP, SP, attack, defence,
 * magic, speed, luck, gold, drop item id, byte drop rate, byte skill count and the skill ids.
 */
public class Monster extends Combatant {
    public int gold = 0;
    public short dropItemId = 0;
    public int dropRate = 0;

    public Monster() {
        kind = 8;
    }

    public void load(DataInputStream input) {
        try {
            id = input.readShort();
            name = input.readUTF();
            String animationName = input.readUTF();
            stats[0] = input.readShort();
            stats[1] = input.readShort();
            stats[3] = stats[2] = input.readShort();
            stats[5] = stats[4] = input.readShort();
            stats[7] = stats[6] = input.readShort();
            for (int i = 8; i <= 12; i++) stats[i] = input.readShort();
            gold = input.readShort();
            dropItemId = input.readShort();
            dropRate = input.readByte();
            int skillCount = input.readByte();
            for (int i = 0; i < skillCount; i++) learn(GameData.getSkillById(input.readShort()));
            Animation shared = GameData.resolveAnimation(animationName, null);
            animation = shared == null ? null : shared.copy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** A random skill that the MP and SP left can pay, or null. */
    public Skill chooseSkill() {
        Vector usable = new Vector();
        for (int i = 0; i < skills.size(); i++) {
            Skill skill = (Skill) skills.elementAt(i);
            if (skill.range <= stats[4] && skill.power <= stats[6]) usable.addElement(skill);
        }
        return usable.isEmpty() ? null : (Skill) usable.elementAt(DrawUtil.random(usable.size()));
    }

    /** Pays (sign -1) or refunds (sign 1) the skill's MP and SP. */
    public void spendSkill(Skill skill, int sign) {
        addStat((byte) 4, sign * skill.range);
        addStat((byte) 6, sign * skill.power);
    }
}
