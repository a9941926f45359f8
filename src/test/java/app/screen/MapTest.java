/*
 * Exercises the tile map through the phone harness: walking and blocking, examining, doors,
 * walkable cells and path search. It also checks ring-buffer scrolling against a full redraw,
 * saving and loading object states, and flag-driven scripts. Tiles are 16 pixels, so isWalkable
 * takes pixel coordinates while findPath and the leader's position use tile coordinates.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.battle.MainMenu;
import game.data.GameData;
import game.data.MapObject;
import game.data.Monster;
import main.GameMap;
import main.Phone;
import support.PhoneRunner;

@RunWith(PhoneRunner.class)
public class MapTest {
    /** New game: walk, a wall stops the leader, the chest gives its items, the door leads to map 2 and back. */
    @Test
    public void newGameWalkExamineAndDoor() {
        Phone.newGame();
        Monster leader = GameData.equippedItems[0];
        assertTrue(Phone.screen() instanceof MainMenu);
        assertEquals(1, GameData.player.mapId);
        assertEquals(29, leader.getTileX());
        assertEquals(12, leader.getTileY());
        // Three steps with -4 are asked for, but x only moves from 29 to 30 because a wall stops
        // the leader.
        Phone.walk(-4, 3);
        assertEquals(30, leader.getTileX());
        Phone.walk(-1, 3);
        // From (30, 12), three steps with -1 and four with -3 reach (26, 9), in front of the
        // chest.
        Phone.walk(-3, 4);
        assertEquals(26, leader.getTileX());
        assertEquals(9, leader.getTileY());
        // 53 examines the chest, which must give one Potion and 50 gold.
        Phone.press(53);
        Phone.settle();
        assertEquals(1, GameData.countItem(GameData.getItemById(1)));
        assertEquals(50, GameData.gold);
        Phone.walk(-4, 4);
        Phone.walk(-1, 5);
        Phone.settle();
        assertEquals(2, GameData.player.mapId);
        // Stepping with -3 on map 2 leads back to map 1, where the chest keeps action 1.
        Phone.walk(-3, 1);
        Phone.settle();
        assertEquals(1, GameData.player.mapId);
        assertEquals(1, GameData.player.findObject((short) 1).action);
        // -6 opens the TitleMenu over the map; -7 closes it and leaves the map as the top layer.
        Phone.press(-6);
        assertTrue(Phone.top() instanceof TitleMenu);
        Phone.press(-7);
        assertSame(GameData.player, Phone.top());
    }

    @Test
    public void walkableCellsAndPaths() {
        Phone.newGame();
        TileMap map = GameData.player;
        assertTrue(map.isWalkable(29 * 16, 12 * 16));
        assertFalse(map.isWalkable(0, 0));
        // x 20*16+5 lies five pixels into a cell, so any pixel inside a blocked cell counts as
        // blocked; x -1 and 32*16 are refused too.
        assertFalse(map.isWalkable(20 * 16 + 5, 5 * 16));
        assertFalse(map.isWalkable(-1, 5 * 16));
        assertFalse(map.isWalkable(32 * 16, 5 * 16));
        MapObject chest = map.findObject((short) 1);
        // A visible object blocks its cell, and hiding it frees the cell.
        assertFalse(map.isWalkable(chest.getX(), chest.getY()));
        chest.setVisible(false);
        assertTrue(map.isWalkable(chest.getX(), chest.getY()));
        // The path between two cells on row 5 has more than 2 entries; no path exists from (5, 5)
        // to (0, 0).
        byte[] path = map.findPath(19, 5, 21, 5);
        assertNotNull(path);
        assertTrue(path.length > 2);
        assertNull(map.findPath(5, 5, 0, 0));
    }

    /** A view scrolled through the ring buffer shows what a full redraw of that view shows. */
    @Test
    public void scrolledBufferMatchesRedraw() {
        Phone.newGame();
        TileMap map = GameData.player;
        Image scrolled = Image.createImage(240, 320);
        // Pairs of (dx, dy) move the view by (-4, 0), (-16, 0), (-12, -4), (20, 8) and (0, -16).
        // That is 12 left and 12 up in total, crossing whole and partial tiles.
        int[] steps = {-4, 0, -16, 0, -12, -4, 20, 8, 0, -16};
        map.paint(scrolled.getGraphics(), 0, 0);
        for (int i = 0; i < steps.length; i += 2) {
            map.viewX += steps[i];
            map.viewY += steps[i + 1];
            map.paint(scrolled.getGraphics(), 0, 0);
        }
        TileMap fresh = new TileMap(1);
        fresh.detachObjects();
        fresh.stepObjects();
        fresh.viewX = map.viewX;
        fresh.viewY = map.viewY;
        Image redrawn = Image.createImage(240, 320);
        fresh.paint(redrawn.getGraphics(), 0, 0);
        int[] a = new int[240 * 320];
        int[] b = new int[240 * 320];
        scrolled.getRGB(a, 0, 240, 0, 0, 240, 320);
        redrawn.getRGB(b, 0, 240, 0, 0, 240, 320);
        // Every pixel of the two 240x320 images must match.
        assertTrue(java.util.Arrays.equals(a, b));
    }

    /** The objects' states survive the map being built anew. */
    @Test
    public void objectStatesRestored() {
        Phone.newGame();
        MapObject slime = GameData.player.findObject((short) 3);
        slime.setX(10 * 16);
        slime.setVisible(false);
        slime.setActive(false);
        // The states are saved after moving, hiding and deactivating object 3; a freshly built map
        // shows the object visible until they are loaded.
        byte[] states = GameData.player.saveObjectStates();
        TileMap fresh = new TileMap(1);
        assertTrue(fresh.findObject((short) 3).isVisible());
        fresh.loadObjectStates(states);
        MapObject restored = fresh.findObject((short) 3);
        assertEquals(10 * 16, restored.getX());
        assertFalse(restored.isVisible());
        assertFalse(restored.isEnabled());
        // Once hidden, object 3 no longer blocks its cell at x 10*16.
        assertTrue(fresh.isWalkable(10 * 16, restored.getY()));
    }

    /** A flag test takes its path once; the chest's script gives its items only the first time. */
    @Test
    public void scriptBranchesOnFlags() {
        Phone.newGame();
        MapObject chest = GameData.player.findObject((short) 1);
        // Running the chest's script sets flag 2 and the chest's action to 1. A second run must
        // leave the single Potion and the 50 gold unchanged.
        GameMap script = GameData.player.getItemFor(chest);
        run(script);
        assertEquals(1, GameData.getFlag((byte) 2));
        assertEquals(1, chest.action);
        run(GameData.player.getItemFor(chest));
        assertEquals(1, GameData.countItem(GameData.getItemById(1)));
        assertEquals(50, GameData.gold);
    }

    /**
     * Makes the script current and lets the harness run it to completion.
     */
    private static void run(GameMap script) {
        GameData.currentMap = script;
        Phone.settle();
    }
}
