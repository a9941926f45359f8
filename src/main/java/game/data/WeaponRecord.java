/*
 * Turns the whole game state into one byte body and back. capture writes the body from GameData,
 * and toBytes and load move it to and from a stream as a length-prefixed block. load also reads
 * the map id and level from the body's header for describe. apply writes the body back into
 * GameData in the same field order that capture used.
 */
package game.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import data.Combatant;
import game.item.Armor;
import game.item.Item;
import util.DrawUtil;

/**
 * A save slot: the whole game state as an int length and that many bytes: map, leader's cell and
 * level, gold, the 256 flags; per party member (byte count) its id, in-party flag, stats, worn
 * slots, enemies defeated, skill and special ids; the bag's used slots (slot, item id, count); the
 * saved object states of the maps.
 */
public class WeaponRecord {
    /**
     * The state without its length prefix; mapId and level are copied from its header, so describe
     * does not parse the body.
     */
    private byte[] body = null;
    private int mapId = 0;
    private int level = 0;

    public boolean load(DataInputStream input) {
        try {
            // The length prefix sizes the buffer; readFully throws if the stream ends early, and
            // load then returns false.
            body = new byte[input.readInt()];
            input.readFully(body);
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(body));
            // Header order: byte map id, two bytes for the leader's tile x and y (skipped), short
            // level.
            mapId = header.readByte();
            header.skipBytes(2);
            level = header.readShort();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The form that load reads back, e.g. a 500-byte body becomes 504 bytes.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(body.length);
        output.write(body);
        return stream.toByteArray();
    }

    /** Map name and leader's level, for the slot list. */
    public String describe() {
        return GameData.getMapName(mapId) + " " + GameData.messages[12] + level;
    }

    /** The game as it is now, the current map's object states included. */
    public static WeaponRecord capture() {
        // Runs first, so the shown map's object states are already in saveCache when it is written
        // below.
        GameData.saveCurrentPlayer();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        WeaponRecord record = new WeaponRecord();
        try {
            Monster leader = GameData.equippedItems[0];
            output.writeByte(GameData.player.mapId);
            output.writeByte(leader.getTileX());
            output.writeByte(leader.getTileY());
            output.writeShort(leader.getStat(0));
            output.writeInt(GameData.gold);
            output.write(GameData.slotFlags);
            // Count as one byte; each member then takes a byte id, a boolean, 14 ints (56 bytes),
            // 3 shorts, an int, and counted lists of skill and special ids.
            output.writeByte(GameData.monsters.length);
            for (int i = 0; i < GameData.monsters.length; i++) {
                Monster member = GameData.monsters[i];
                output.writeByte(member.id);
                output.writeBoolean(member.isEquipped());
                for (int j = 0; j < Combatant.STAT_COUNT; j++) output.writeInt(member.stats[j]);
                for (int j = 0; j < Monster.slotTypes.length; j++) output.writeShort(member.getItemSlot(j));
                output.writeInt(member.defeated);
                output.writeByte(member.skills.size());
                for (int j = 0; j < member.skills.size(); j++) output.writeShort(((Item) member.skills.elementAt(j)).id);
                output.writeByte(member.specials.size());
                for (int j = 0; j < member.specials.size(); j++) output.writeShort(((Item) member.specials.elementAt(j)).id);
            }
            int[] used = GameData.findBagSlots((byte) 0, false);
            // A null result is written as a count of 0; each used slot takes 6 bytes, so 3 used
            // slots write 2 + 18 bytes.
            output.writeShort(used == null ? 0 : used.length);
            for (int i = 0; used != null && i < used.length; i++) {
                output.writeShort(used[i]);
                output.writeShort(GameData.bagSlots[used[i]].id);
                output.writeShort(GameData.bagQuantities[used[i]]);
            }
            // Map count as one byte, then for each map a short id, a short length and that many
            // state bytes.
            output.writeByte(GameData.saveCache.size());
            Enumeration maps = GameData.saveCache.keys();
            while (maps.hasMoreElements()) {
                Integer map = (Integer) maps.nextElement();
                byte[] states = (byte[]) GameData.saveCache.get(map);
                output.writeShort(map.intValue());
                output.writeShort(states.length);
                output.write(states);
            }
            record.body = stream.toByteArray();
            // The round trip through toBytes and load fills mapId and level from the header just
            // written, so describe works on a new capture.
            record.load(new DataInputStream(new ByteArrayInputStream(record.toBytes())));
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            DrawUtil.close(output);
        }
        return record;
    }

    /**
     * Puts the saved state in place; the next GameScreen enters its map. The map shown is dropped
     * first, so that its object states do not overwrite the saved ones.
     */
    public void apply() {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(body));
        GameData.player = null;
        try {
            // Party members are loaded first, and the saved values below are then laid over them.
            GameData.loadMonsters();
            GameData.entryMapId = input.readByte();
            GameData.entryTileX = input.readByte();
            GameData.entryTileY = input.readByte();
            // The level is skipped here; it comes back as stat 0 of the saved stats.
            input.readShort();
            GameData.gold = input.readInt();
            input.readFully(GameData.slotFlags);
            int members = input.readByte();
            for (int i = 0; i < members; i++) {
                Monster member = GameData.findMonsterById(input.readByte());
                member.setEquipped(input.readBoolean());
                int[] stats = new int[Combatant.STAT_COUNT];
                for (int j = 0; j < stats.length; j++) stats[j] = input.readInt();
                // setItemSlot calls recalculate, which rewrites stats; the saved array is assigned
                // after it, so the saved values take effect rather than the derived ones.
                for (int j = 0; j < Monster.slotTypes.length; j++) member.setItemSlot(input.readShort(), j);
                member.stats = stats;
                member.defeated = input.readInt();
                // Emptied so the lists hold exactly the saved ids, in saved order.
                member.skills.removeAllElements();
                int count = input.readByte();
                for (int j = 0; j < count; j++) member.learn(GameData.getSkillById(input.readShort()));
                member.specials.removeAllElements();
                count = input.readByte();
                for (int j = 0; j < count; j++) {
                    Armor special = GameData.getArmorById(input.readShort());
                    // A special id that getArmorById does not resolve is dropped.
                    if (special != null) member.specials.addElement(special);
                }
                // A member without an animation takes the shared set at its id.
                if (member.animation == null) member.animation = GameData.animationSets[member.id];
            }
            // Rebuilt only after every member's in-party flag has been restored.
            GameData.equippedItems = GameData.filterActive(GameData.monsters);
            // Every bag slot goes through removeFromBag with 999 before the saved slots are put
            // back, so slots absent from the save are not refilled here.
            for (int i = 0; i < GameData.bagSlots.length; i++) GameData.removeFromBag(i, 999);
            int used = input.readShort();
            for (int i = 0; i < used; i++) {
                int slot = input.readShort();
                GameData.bagSlots[slot] = GameData.getItemById(input.readShort());
                GameData.bagQuantities[slot] = input.readShort();
            }
            // Cleared so that only the saved maps' object states remain.
            GameData.saveCache.clear();
            int maps = input.readByte();
            for (int i = 0; i < maps; i++) {
                Integer map = new Integer(input.readShort());
                byte[] states = new byte[input.readShort()];
                input.readFully(states);
                GameData.saveCache.put(map, states);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            DrawUtil.close(input);
        }
    }
}
