package game.data;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import app.screen.TileMap;
import data.Combatant;
import game.item.Item;
import main.GameMap;

/**
 * A party member, as /c.dat describes it: byte id, UTF name, byte icon index, byte partner id,
 * byte level, int experience, the in-party flag, byte skill count and the skill ids. Its stats
 * come from its row of the /c.dat stat table, the level and its equipment. The leader walks the
 * map with the direction keys and examines objects with the confirm key; the others follow.
 */
public class Monster extends Combatant {
    /** The stats that the columns of the /c.dat stat table give. */
    public static final byte[] statSlots = {3, 5, 7, 8, 9, 10, 11, 12};
    /** Item type of each equipment slot: weapon, accessory, ornament. */
    public static final byte[] slotTypes = {1, 12, 15};
    private static final int WALK_SPEED = 4;

    public byte iconIndex = 0;
    private boolean equipped = false;
    private short bgmId = 0;
    /** Bag index of the item in each equipment slot, -1 when empty. */
    private int[] itemSlots = {-1, -1, -1};
    private boolean stepped = false;

    public Monster() {
        kind = 6;
    }

    public void load(DataInputStream input) throws IOException {
        id = input.readByte();
        name = input.readUTF();
        iconIndex = input.readByte();
        partnerId = input.readByte();
        stats[0] = input.readByte();
        stats[1] = input.readInt();
        equipped = input.readBoolean();
        int skillCount = input.readByte();
        for (int i = 0; i < skillCount; i++) learn(GameData.getSkillById(input.readShort()));
    }

    public short getId() {
        return id;
    }

    public boolean isEquipped() {
        return equipped;
    }

    public void setEquipped(boolean equipped) {
        this.equipped = equipped;
    }

    public void setBgmId(short bgmId) {
        this.bgmId = bgmId;
    }

    /** The equipment slot holding that bag index, or -1. */
    public int findSlot(int bagIndex) {
        for (int i = 0; i < itemSlots.length; i++) if (itemSlots[i] == bagIndex) return i;
        return -1;
    }

    public int getItemSlot(int slot) {
        return itemSlots[slot];
    }

    /** Puts the bag item into the slot (-1 empties it) and derives the stats anew. */
    public void setItemSlot(int bagIndex, int slot) {
        itemSlots[slot] = bagIndex;
        recalculate();
    }

    /**
     * Each stat of statSlots is the table's base times (9 + level) / 10, plus the bonus (stat,
     * amount) of each item worn; an ornament's param adds HP regeneration. HP, MP and SP stay
     * within their new maximum.
     */
    public void recalculate() {
        if (GameData.monsterStats == null || id < 0 || id >= GameData.monsterStats.length) return;
        int[] base = GameData.monsterStats[id];
        for (int i = 0; i < statSlots.length; i++) stats[statSlots[i]] = base[i] * (9 + stats[0]) / 10;
        hpRegen = 0;
        for (int i = 0; i < itemSlots.length; i++) {
            Item item = GameData.getBagItem(itemSlots[i]);
            if (item == null) continue;
            if (item.stat >= 0 && item.stat < STAT_COUNT) stats[item.stat] += item.amount;
            if (item.type == 15) hpRegen += item.param;
        }
        for (int i = 2; i <= 6; i += 2) if (stats[i] > stats[i + 1]) stats[i] = stats[i + 1];
    }

    /**
     * The leader's keys, every frame while the map has them. Nothing happens while a map script
     * runs or a step is under way. After a step the object stepped on may start its script; the
     * confirm key starts the script of an active object next to the leader; a direction turns the
     * leader and, where the map lets it, walks one cell with the party following.
     */
    public void handleKey(int key, int action) {
        TileMap map = GameData.player;
        if (map == null || GameData.currentMap != null || isMoving()) return;
        if (stepped) {
            stepped = false;
            GameMap script = map.getItemAt(getTileX(), getTileY(), (byte) 0);
            if (script != null) {
                GameData.currentMap = script;
                return;
            }
        }
        if (key == Canvas.KEY_NUM5 || key == -5) {
            MapObject object = map.findAdjacentObject(getTileX(), getTileY());
            if (object != null && object.isEnabled()) GameData.currentMap = map.getItemFor(object);
            return;
        }
        int dx = 0;
        int dy = 0;
        switch (action) {
            case Canvas.UP:
                dy = -1;
                break;
            case Canvas.DOWN:
                dy = 1;
                break;
            case Canvas.LEFT:
                dx = -1;
                break;
            case Canvas.RIGHT:
                dx = 1;
                break;
            default:
                return;
        }
        setDirection(directionOf(dx, dy));
        if (!map.isWalkable(x + dx * 16, y + dy * 16)) return;
        Monster[] party = GameData.equippedItems;
        for (int i = party.length - 1; i > 0; i--) party[i].follow(party[i - 1]);
        moveTo(x + dx * 16, y + dy * 16, WALK_SPEED);
        stepped = true;
    }

    private void follow(Actor ahead) {
        int dx = ahead.getX() - x;
        int dy = ahead.getY() - y;
        if (dx == 0 && dy == 0) return;
        setDirection(directionOf(dx, dy));
        moveTo(ahead.getX(), ahead.getY(), WALK_SPEED);
    }

    private static int directionOf(int dx, int dy) {
        if (dx < 0) return LEFT;
        if (dx > 0) return RIGHT;
        return dy < 0 ? UP : DOWN;
    }
}
