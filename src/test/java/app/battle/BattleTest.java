/*
 * Drives battles end to end through the phone harness. Each test starts a new game, triggers a
 * battle by making a map object's script current, and then feeds key presses and frames until a
 * command menu or message appears. The helpers recognise the command menu by the title of its
 * first entry. They pick a command by pressing 56 until the wanted message is the selected title,
 * then confirm with 53. Every wait is capped, so a stuck battle fails an assertion rather than
 * hanging.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.screen.Dialog;
import app.screen.Layer;
import data.Combatant;
import game.data.GameData;
import game.data.Monster;
import main.GameMap;
import main.Phone;
import support.PhoneRunner;

@RunWith(PhoneRunner.class)
public class BattleTest {
    /** The slime object starts a random battle; attacks win it, the rewards come, the map script goes on. */
    @Test
    public void battleFromTheMapToVictory() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        // stats[8] is raised before the battle so that plain attacks end it within the 40-round
        // cap.
        leader.stats[8] = 200;
        startBattle(3);
        for (int i = 0; i < 40 && Phone.screen() instanceof BattleScreen; i++) {
            waitForCommand();
            // The battle can end while waiting, so the screen is checked again before choosing
            // command 16 and confirming its target.
            if (Phone.screen() instanceof BattleScreen) choose(16, 53);
        }
        Phone.settle();
        assertTrue(Phone.screen() instanceof MainMenu);
        assertTrue(GameData.gold >= 8);
        assertTrue(leader.getStat(1) >= 8);
        assertEquals(2, leader.getStat(0));
        // Object 3 triggered the battle; after the win it is hidden and disabled, and a new game
        // enables it again.
        assertFalse(GameData.player.findObject((short) 3).isVisible());
        assertFalse(GameData.player.findObject((short) 3).isEnabled());
        Phone.newGame();
        assertTrue(GameData.player.findObject((short) 3).isEnabled());
    }

    /** A potion aims at the party even when the default target is a slot that is empty there. */
    @Test
    public void itemFromAnEmptyPartySlot() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        GameData.getItemSlotValue(1, 2);
        startBattle(3);
        waitForCommand();
        // HP is set to 10 only after the battle opens, so nothing but the item can raise it. The
        // wait ends as soon as HP changes, and HP must then be 60.
        leader.stats[2] = 10;
        // Item 1 is the Potion; command 8 selects it, and the 53 presses pick and confirm the
        // target.
        choose(8, 53);
        Phone.press(53);
        for (int i = 0; i < 300 && leader.getStat(2) == 10; i++) Phone.frames(1);
        assertEquals(60, leader.getStat(2));
    }

    /** Refusals: MP and SP short for a skill, a special without full charge, no escape from a fixed battle. */
    @Test
    public void commandsRefused() {
        Phone.newGame();
        startBattle(4);
        waitForCommand();
        // Opens command 7's list and moves down one entry; confirming that entry must be refused
        // with message 51.
        choose(7, 56);
        Phone.press(53);
        assertEquals(GameData.messages[51], Phone.top().getTitle());
        Phone.press(53);
        // 53 dismisses the refusal and 56 steps to the next entry, whose refusal is message 66.
        Phone.press(56);
        Phone.press(53);
        assertEquals(GameData.messages[66], Phone.top().getTitle());
        Phone.press(53);
        // -7 backs out to the command menu, where commands 17 and 18 are then refused with
        // messages 62 and 64.
        Phone.press(-7);
        choose(17, 0);
        assertEquals(GameData.messages[62], Phone.top().getTitle());
        Phone.press(53);
        choose(18, 0);
        assertEquals(GameData.messages[64], Phone.top().getTitle());
        Phone.press(53);
        // This choice is carried out, and the message that follows has messages 77 and 79 joined
        // into one title.
        choose(77, 53);
        waitForMessage();
        assertEquals(GameData.messages[77] + GameData.messages[79], Phone.top().getTitle());
    }

    /** A special with full charge, then the partner technique, strike the enemy; backing out of the technique's target returns to the commands. */
    @Test
    public void specialAndPartner() {
        Phone.newGame();
        GameData.currentMap = GameData.player.getItemFor(GameData.player.findObject((short) 5));
        Phone.settle();
        Monster leader = GameData.equippedItems[0];
        // Special 200 is Rush, and charge 100 is set after the battle opens, so command 17 is
        // accepted here; afterwards the charge must be 0.
        leader.specials.addElement(GameData.getArmorById(200));
        startBattle(4);
        BattleScreen battle = (BattleScreen) Phone.screen();
        leader.setCharge(100);
        waitForCommand();
        int hp = battle.enemyUnits[0].getStat(2);
        choose(17, 53);
        Phone.press(53);
        waitForCommand();
        assertTrue(battle.enemyUnits[0].getStat(2) < hp);
        assertEquals(0, leader.getCharge());
        // Command 60 is opened without a target key. The next command menu is awaited before
        // command 25 is chosen and its target picked with 53.
        choose(60, 0);
        waitForCommand();
        hp = battle.enemyUnits[0].getStat(2);
        choose(25, 53);
        // -7 at the confirm step must return to the command menu; the second attempt adds a 53 to
        // carry the command out.
        Phone.press(-7);
        assertTrue(commandMenuOpen());
        choose(25, 53);
        Phone.press(53);
        waitForCommand();
        assertTrue(battle.enemyUnits[0].getStat(2) < hp);
    }

    /** Poison hurts at the start of the unit's turn; defending halves damage; a critical hit doubles it. */
    @Test
    public void statusDamageAndDamageRules() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        startBattle(3);
        // Poison for 3 turns is set before the first command menu, so it has already hurt the
        // leader by then; stat 2 is current HP and stat 3 is max HP.
        leader.setStatus(Combatant.POISON);
        leader.setStatusTurns(3);
        waitForCommand();
        assertTrue(leader.getStat(2) < leader.getStat(3));
        data.Monster slime = GameData.readMonsterDef((short) 5);
        int plain = leader.calcDamage(slime, false);
        // Damage bounds: a plain hit is 19..24 and a critical at least 38, which is double 19.
        // Defending gives at most 12, half of 24, and with stats[9] at 999 the damage bottoms out
        // at 1.
        assertTrue(plain >= 19 && plain <= 24);
        assertTrue(leader.calcDamage(slime, true) >= 38);
        slime.defending = true;
        assertTrue(leader.calcDamage(slime, false) <= 12);
        slime.stats[9] = 999;
        assertEquals(1, leader.calcDamage(slime, false));
    }

    /** Experience raises the level from the level table and teaches its skill. */
    @Test
    public void levelUpLearnsSkill() {
        Phone.newGame();
        Monster ren = GameData.findMonsterById((short) 1);
        int maxHp = ren.getStat(3);
        // 4 experience leaves level 1 and the fifth point reaches level 2, which also raises max
        // HP and teaches skill 100. Adding 1000 more stops at level 10.
        ren.addStat((byte) 1, 4);
        assertEquals(1, ren.getStat(0));
        ren.addStat((byte) 1, 1);
        assertEquals(2, ren.getStat(0));
        assertTrue(ren.getStat(3) > maxHp);
        assertTrue(ren.skills.contains(GameData.getSkillById(100)));
        ren.addStat((byte) 1, 1000);
        assertEquals(10, ren.getStat(0));
    }

    /** After an action a unit takes the pose its HP calls for. */
    @Test
    public void idlePoseBranches() throws Exception {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        // For the leader, HP 0 gives pose 11, below a fifth of max gives 10, and full HP gives 8.
        // The slime gives 3 at HP 0 and 0 at HP 1.
        assertEquals(11, poseFor(leader, 0));
        assertEquals(10, poseFor(leader, leader.getStat(3) / 5 - 1));
        assertEquals(8, poseFor(leader, leader.getStat(3)));
        data.Monster slime = GameData.readMonsterDef((short) 5);
        assertEquals(3, poseFor(slime, 0));
        assertEquals(0, poseFor(slime, 1));
    }

    /**
     * Sets HP and clears the action with setAction(-1, -1), then calls the private static
     * buildIdlePose by reflection. It updates the returned script up to 10 times until done; the
     * pose is the unit's action afterwards.
     */
    private static int poseFor(Combatant unit, int hp) throws Exception {
        unit.stats[2] = hp;
        unit.setAction(-1, -1);
        Method build = BattleScreen.class.getDeclaredMethod("buildIdlePose", new Class[]{Combatant.class});
        build.setAccessible(true);
        GameMap pose = (GameMap) build.invoke(null, new Object[]{unit});
        for (int i = 0; i < 10 && !pose.isDone(); i++) pose.update();
        assertTrue(pose.isDone());
        return unit.action;
    }

    /**
     * Makes the object's script current and advances frames, confirming any dialog with 53, until
     * the battle screen appears or 200 steps pass.
     */
    private static void startBattle(int objectId) {
        GameData.currentMap = GameData.player.getItemFor(GameData.player.findObject((short) objectId));
        for (int i = 0; i < 200 && !(Phone.screen() instanceof BattleScreen); i++) {
            if (Phone.top() instanceof Dialog) Phone.press(53);
            else Phone.frames(1);
        }
    }

    /**
     * The command menu is the dialog whose first entry is titled message 16. The selection moves
     * to 0 to read that title and is then put back, so the check leaves the cursor where it was.
     */
    private static boolean commandMenuOpen() {
        Layer top = Phone.top();
        if (!(top instanceof Dialog)) return false;
        int index = top.getSelectedIndex();
        top.setIndex(0);
        boolean command = GameData.messages[16].equals(top.getTitle());
        top.setIndex(index);
        return command;
    }

    private static void waitForCommand() {
        // This wait also ends when the battle ends, so callers check the screen again.
        for (int i = 0; i < 3000 && Phone.screen() instanceof BattleScreen && !commandMenuOpen(); i++) {
            if (Phone.top() instanceof Dialog) Phone.press(53);
            else Phone.frames(1);
        }
    }

    private static void waitForMessage() {
        for (int i = 0; i < 300 && !(Phone.top() instanceof Dialog); i++) Phone.frames(1);
    }

    /** Picks the command with that message, then presses the key (0: none). */
    private static void choose(int message, int key) {
        // At most 10 steps down. If the title is never found, 53 still confirms whatever is
        // selected.
        for (int i = 0; i < 10 && !GameData.messages[message].equals(Phone.top().getTitle()); i++) Phone.press(56);
        Phone.press(53);
        if (key != 0) Phone.press(key);
    }
}
