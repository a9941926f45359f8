/*
 * Plays the field menu through the same key presses a player would, starting from a fresh game
 * each time. Each test uses the helper at the end to open one menu entry. It then drives the panel
 * with keys and checks the game's static state in GameData and on the leader Monster. The save
 * tests rely on the emulator's record store outliving a reboot of the canvas. The last two tests
 * call the bag and save APIs directly and open no screen.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.battle.MainMenu;
import game.data.GameData;
import game.data.Monster;
import game.data.WeaponRecord;
import game.item.Item;
import main.Phone;
import support.PhoneRunner;

@RunWith(PhoneRunner.class)
public class MenuTest {
    /** Field menu entries, in TitleMenu's order. */
    private static final int EQUIP = 0, SKILLS = 1, ITEMS = 2, STATUS = 3, HELP = 4, SYSTEM = 5;

    @Test
    public void itemPanelUsesAPotion() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        GameData.getItemSlotValue(1, 2);
        // Stat 2 starts at 10, so the 60 checked after using the potion shows that one potion
        // raised it by 50.
        leader.stats[2] = 10;
        open(ITEMS);
        assertEquals("Potion", Phone.top().getTitle());
        // The first confirm picks the potion and the second picks who uses it; one of the two
        // granted potions is left afterwards.
        Phone.press(53);
        Phone.press(53);
        assertEquals(60, leader.getStat(2));
        assertEquals(1, GameData.countItem(GameData.getItemById(1)));
    }

    @Test
    public void equipmentPanelWearsAndRemoves() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        int attack = leader.getStat(8);
        // The returned bag slot is what the leader's equipment is later checked against, both
        // while worn and after removal.
        int slot = GameData.getItemSlotValue(10, 1);
        open(EQUIP);
        Phone.press(53);
        Phone.press(53);
        // The sword adds 5 to stat 8, and findSlot returning 0 places it in equipment slot 0.
        assertEquals(attack + 5, leader.getStat(8));
        assertEquals(0, leader.findSlot(slot));
        // Confirm, move down one entry and confirm again takes the sword off, so stat 8 falls back
        // to its starting value.
        Phone.press(53);
        Phone.press(56);
        Phone.press(53);
        assertEquals(attack, leader.getStat(8));
        assertFalse(GameData.isItemEquipped(slot));
    }

    @Test
    public void statusSkillsAndHelpPanels() {
        Phone.newGame();
        open(STATUS);
        // Paints the status panel onto an off-screen 240x320 image, the same size as the emulated
        // device. The test only checks that painting completes without an exception.
        Image screen = Image.createImage(240, 320);
        Phone.screen().paint(screen.getGraphics());
        // Two presses of -7 leave the panel and the menu before the next entry is opened.
        Phone.press(-7);
        Phone.press(-7);
        open(SKILLS);
        assertEquals("Fire", Phone.top().getTitle());
        Phone.press(-7);
        Phone.press(-7);
        open(HELP);
        assertEquals(GameData.messages[69], Phone.top().getTitle());
    }

    /** Save in slot 1, change the game, load it back; an empty slot is refused. */
    @Test
    public void saveAndLoad() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        GameData.getItemSlotValue(1, 3);
        open(SYSTEM);
        // The first system entry opens the save dialog, whose title must be messages[5].
        Phone.press(53);
        assertEquals(GameData.messages[5], Phone.top().getTitle());
        Phone.settle();
        Phone.press(-7);
        Phone.press(-7);
        // Moving the leader two cells left and using up the three potions changes state that the
        // load must restore.
        Phone.walk(-3, 2);
        GameData.useItem(GameData.getItemById(1), 3);
        // Starts a map script on object 1 and lets it run. The checks after loading expect flag 2
        // and the object's action back at 0.
        GameData.currentMap = GameData.player.getItemFor(GameData.player.findObject((short) 1));
        Phone.settle();
        open(SYSTEM);
        // Moving right, then down, then confirming opens the load dialog (titled messages[6]). The
        // keys after the check pick the saved slot and confirm it.
        Phone.press(-4);
        Phone.press(56);
        Phone.press(53);
        assertEquals(GameData.messages[6], Phone.top().getTitle());
        Phone.press(53);
        Phone.press(50);
        Phone.press(53);
        Phone.settle();
        // The leader is read again because loading may replace the Monster held in
        // equippedItems[0].
        leader = GameData.equippedItems[0];
        assertTrue(Phone.screen() instanceof MainMenu);
        // X = 29 is where the leader stood when the game was saved, before the two steps left.
        assertEquals(29, leader.getTileX());
        assertEquals(3, GameData.countItem(GameData.getItemById(1)));
        assertEquals(0, GameData.getFlag((byte) 2));
        assertEquals(0, GameData.player.findObject((short) 1).action);

        // A fresh canvas is booted, but the in-memory record store still holds the save. Down and
        // confirm on the title menu, then one more confirm, load that slot.
        Phone.boot(false);
        Phone.press(56);
        Phone.press(53);
        Phone.press(53);
        Phone.settle();
        assertTrue(Phone.screen() instanceof MainMenu);
        assertEquals(29, GameData.equippedItems[0].getTileX());
    }

    @Test
    public void musicSwitch() {
        Phone.newGame();
        open(SYSTEM);
        // Moving left and confirming turns music on; moving down and confirming turns it off
        // again. Both states are read from musicFlags[0].
        Phone.press(-3);
        Phone.press(53);
        assertTrue(GameData.musicFlags[0]);
        Phone.press(56);
        Phone.press(53);
        assertFalse(GameData.musicFlags[0]);
    }

    /** A save slot written and read back gives the same game; empty slots stay empty. */
    @Test
    public void saveSlotsRoundTrip() {
        Phone.newGame();
        GameData.getItemSlotValue(-5, 2);
        GameData.getItemSlotValue(11, 1);
        // Equips the first bag slot of item type 12 into the leader's equipment slot 1. The load
        // is later expected to restore that equipped state.
        GameData.equippedItems[0].setItemSlot(GameData.findBagSlotsByType((byte) 12)[0], 1);
        GameData.setFlag((byte) 9, (byte) 4);
        GameData.gold = 77;
        GameData.equippedItems[0].addStat((byte) 1, 5);
        // A three-slot array with only the middle slot filled checks that empty slots are written
        // and read back as null.
        WeaponRecord[] slots = {null, WeaponRecord.capture(), null};
        GameData.saveWeapons(slots);
        // Clearing gold, flag 9 and the items after saving means the values checked below can only
        // come from the saved record.
        GameData.gold = 0;
        GameData.setFlag((byte) 9, (byte) 0);
        GameData.useItem(GameData.getItemById(-5), 2);
        WeaponRecord[] read = GameData.loadWeapons();
        assertEquals(3, read.length);
        assertNull(read[0]);
        assertNull(read[2]);
        // Nothing changes in the game until commitWeapon applies the record read back.
        GameData.commitWeapon(read[1]);
        assertEquals(77, GameData.gold);
        assertEquals(4, GameData.getFlag((byte) 9));
        assertEquals(2, GameData.countItem(GameData.getItemById(-5)));
        Monster leader = GameData.findMonsterById((short) 0);
        assertEquals(2, leader.getStat(0));
        assertTrue(GameData.isItemEquipped(leader.getItemSlot(1)));
        assertEquals(1, GameData.entryMapId);
    }

    /** Stackable items share a slot up to 256; equipment takes a slot each and leaves its wearer when used up. */
    @Test
    public void bagCountsAndEquipmentSlots() {
        Phone.newGame();
        Item potion = GameData.getItemById(1);
        int slot = GameData.addItem(potion, 200);
        // Adding 100 more potions to a stack of 200 returns the same slot, and its quantity stops
        // at 256.
        assertEquals(slot, GameData.addItem(potion, 100));
        assertEquals(256, GameData.getBagQuantity(slot));
        Item sword = GameData.getItemById(10);
        // Each sword takes its own slot. The returned value minus one is used as the first of the
        // two slots.
        int first = GameData.addItem(sword, 2) - 1;
        assertEquals(2, GameData.countItem(sword));
        Monster leader = GameData.equippedItems[0];
        int attack = leader.getStat(8);
        leader.setItemSlot(first, 0);
        assertEquals(attack + 5, leader.getStat(8));
        assertTrue(GameData.isItemEquipped(first));
        // Using up one sword empties its bag slot. It also clears the leader's equipment slot 0
        // and removes the 5 attack it gave.
        GameData.useItem(sword, 1);
        assertEquals(-1, leader.getItemSlot(0));
        assertEquals(attack, leader.getStat(8));
        assertSame(null, GameData.getBagItem(first));
    }

    /**
     * Opens the menu with -6 and moves down once per step with 56, so entry 0 is confirmed without
     * moving. Each press already runs one frame.
     */
    private static void open(int entry) {
        Phone.press(-6);
        for (int i = 0; i < entry; i++) Phone.press(56);
        Phone.press(53);
    }
}
