/*
 * Holds the game's shared state in static fields and loads its data resources: monsters with their
 * stat table, maps, the experience table, the item index, armor and skill lists, monster
 * definitions, weapon records, animations and text resources. Item records stay packed until asked
 * for: getItemById checks a cache sorted by id, then finds the record's offset in the sorted
 * index, decodes it with readItem and inserts it into the cache. The bag is two parallel 256-entry
 * arrays, bagSlots and bagQuantities, which addItem, useItem, removeFromBag and applyItemEffect
 * change together. equippedItems is rebuilt from monsters by filterActive after each equip change.
 * Music uses one MIDI Player that playMusic, startMusic and stopMusic share.
 */
package game.data;

import app.screen.TileMap;

import anim.Animation;
import game.anim.TextResource;
import game.item.Accessory;
import game.item.Armor;
import game.item.Consumable;
import game.item.Item;
import game.item.Material;
import game.item.Ornament;
import game.item.Skill;
import game.item.Weapon;
import res.PakArchive;
import util.DrawUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import main.GameCanvas;
import main.GameMap;

import unnamed.ChecksumTable;

public final class GameData {
	public static int zoneCount = 5;
	
    public static int tileSize = 4;

    public static final int[] chargeBarColors = { 0xFFFA00, 0xFF9100 };
    public static final int[] hpBarColors = { 0xFF1E, 0xA213 };
    public static final int[] mpBarColors = { 0x0EFCFF, 0x221EFC };
    public static final int[] spBarColors = { 0xFFFA00, 0xD0B107 };
    /* Ids kept aligned with mapNames for getMapName. */
    public static short[] mapIds = null;
    /**
     * getMapName reads this only when it is non-null and the same length as mapIds.
     */
    public static String[] mapNames = null;

    public static boolean soundEnabled = true;

    /**
     * Filled by loadMonsters. If /c.dat fails to read it becomes null, and equippedItems then
     * becomes null too.
     */
    public static Monster[] monsters = null;
    /* Stat table loaded from /c.dat. */
    public static int[][] monsterStats = null;
    /* Indexed by monster id. */
    public static Animation[] animationSets = null;

    /* Index 0 turns music playback on. */
    public static boolean[] musicFlags = { false };

    public static boolean paused = false;

    /**
     * getMessage indexes this with no null or range check, so it must be loaded before any message
     * is read.
     */
    public static String[] messages = null;

    /* Serialized object states keyed by map id. */
    public static Hashtable saveCache = new Hashtable();

    /* Monster index and packed data loaded from /monster.dat. */
    private static short[] monsterIds = null;
    /**
     * Byte offset into monsterData of the record whose id sits at the same index in monsterIds.
     */
    private static int[] monsterOffsets = null;
    private static byte[] monsterData = null;

    public static GameMap currentMap = null;

    /**
     * loadMap sets this to the index of the map within its file, not to the file's map id. It
     * stays -3 until a map loads.
     */
    public static short currentMapId = -3;

    /* Indexed by block, then by entry level - 1. */
    public static ExpEntry[][] expTable = null;

    /* Items read so far, sorted by id. */
    private static Item[] itemCache = null;
    /* Sorted item index loaded from /i.dat. */
    private static short[] itemIndexIds = null;

    /**
     * Offsets into itemData. sortIndex keeps them paired with itemIndexIds.
     */
    private static int[] itemIndexOffsets = null;
    /* Packed item bytes loaded from /i.dat. */
    private static byte[] itemData = null;
	/**
	 * Sorted by id once loadArmors finishes, which getArmorById's binary search depends on.
	 */
	public static Armor[] armorList;
	/**
	 * Sorted by id once loadSkills finishes, for getSkillById's binary search.
	 */
	private static Skill[] skillList;
    
	public static int cameraMode = 2;
	public static short followedActorId = -1;
	
	/**
	 * saveCurrentPlayer stores this map's object states. findTextResource and resolveAnimation
	 * search its objects.
	 */
	public static TileMap player = null;

    /**
     * loadMonsters resets the entry point to map 1, tile (29, 12).
     */
    public static int entryMapId = 1;
    public static int entryTileX = 20;
    public static int entryTileY = 20;
    
    /**
     * The monsters whose isEquipped is true, in the order they appear in monsters. isItemEquipped
     * and useItem loop over it with no null check.
     */
    public static Monster[] equippedItems = null;
    /**
     * 256 flags. getFlag and setFlag index this with the unsigned form of a byte.
     */
    public static byte[] slotFlags = new byte[0x100];
    /**
     * addGold keeps this between 0 and 65534.
     */
    public static int gold = 0;
    /**
     * Parallel with bagQuantities. A stackable item fills one slot holding up to 256. A
     * non-stackable item fills one slot per unit, each with a count of 1.
     */
    public static Item[] bagSlots = new Item[0x100];
    public static int[] bagQuantities = new int[0x100];
    
    public static Image hudImage = null;
    public static int hudFrame = 0;
    public static Image frameImage = null;
    public static int frameIndex = 0;
    public static Image itemSheet = null;
    /**
     * Width of one icon cell in itemSheet. drawItemIcon multiplies the icon index by it.
     */
    public static int itemSheetCellWidth = 0;
    public static Image backgroundImage = null;
    public static Image buttonImage = null;
    public static Image cursorImage = null;
    
    public static Image titleImage = null;
    public static Image logoImage = null;

    public static Image[] portraitImages = null;
    public static Image[] smallDigitImages = null;
    public static Image heartImage = null;
    public static Image coinImage = null;
    public static Image shadowImage = null;
    public static Image arrowImage = null;
    public static Image portraitImage = null;
    public static Image statusImage = null;

    public static Image dialogImage = null;
    public static Image mapImage = null;
    /* Bag page icons, indexed by ElementMenu.iconIds. */
    public static Image[] itemIcons = null;

    /* Battle reward multipliers. */
    public static int expRate = 1;
    public static int goldRate = 1;

    /* Screen effects that map scripts set and TileMap draws. */
    public static int flashColor = 0xFFFFFF;
    public static int flashTimes = 0;
    public static int flashDelay = 0;
    public static boolean screenDark = false;
    public static int shakeTimes = 0;
    public static int shakeStrength = 0;
    public static int shakeDelay = 0;
    public static boolean showAllActors = false;
    
    /**
     * pickRandomTip copies one row of this into currentTip.
     */
    public static String[][] tipTable = null;
    public static String[] currentTip = null;
    public static boolean tipShown = false;
    public static int tipIndex = 0;
    
    public static byte pendingAction = -1;
    public static byte lastAction = 0;
    
    public static int selectedIndex = -1;
    public static int hoveredIndex = -1;    
    public static int dragIndex = 0;
   
    /* Indexed by monster id. */
    private static short[] bgmIds = { 594, 599, 603, 607 };
    /**
     * The only Player. It is non-null from a successful playMusic until stopMusic releases it.
     */
    private static Player midiPlayer = null;
    /**
     * Updated even when musicFlags[0] is false, so the last requested track is remembered.
     */
    public static int currentMusicId = -1;
    public static int currentLoopCount = -1;
        
	/**
	 * Searched in insertion order by findAnimation. addAnimation allows duplicates, and the first
	 * match wins.
	 */
	private static Vector animationCache = new Vector();

    /* Compared against ChecksumTable entries 14-17; on a mismatch every method returns early. */
    public static int tamperCheck14 = 0x2E8A;
    public static int tamperCheck15 = 0x60E1;
    public static int tamperCheck16 = 0x8B9C;
    public static int tamperCheck17 = 0x9523;
    
    /**
     * Leaves currentTip unchanged when no tips are loaded.
     */
    public static void pickRandomTip() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
        if (tipTable == null || tipTable.length == 0) return;
    
        currentTip = tipTable[DrawUtil.random(tipTable.length)];    
    }

	/**
	 * Linear scan that returns the first monster with this id. Every entry must be non-null.
	 */
	public static Monster findMonsterById(short id) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		if (monsters == null) return null;
		
		for (int i = 0; i < monsters.length; i++)
			if (monsters[i].id == id)
				return monsters[i];
		
		return null;		
	}

	/**
	 * Linear scan of the equipped subset. It returns null when nothing is equipped yet.
	 */
	public static Monster findEquippedById(short id) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return null;
		if (equippedItems == null) return null;
		
		for (int i = 0; i < equippedItems.length; i++)
			if (equippedItems[i].id == id)
				return equippedItems[i];
		
		return null;		
	}
	
	/**
	 * Marks the monster equipped and active, rebuilds equippedItems from the full list, and gives
	 * the monster the animation set for its id only if it has none.
	 */
	public static void equipMonster(Monster monster) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return;
		if (monster == null) return;
		monster.setEquipped(true);
		
		monster.setActive(true);
		
		// filterActive tests isEquipped, so setEquipped must run before the rebuild or this
		// monster would be left out.
		equippedItems = filterActive(monsters);
				
		if (monster.animation != null) return;
		monster.animation = animationSets[monster.id];
	}
	
	/**
	 * Only the equipped flag and the animation change here; setActive is not called.
	 */
	public static void unequipMonster(Monster monster) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return;
		if (monster == null) return;
		
		monster.setEquipped(false);

		monster.animation = null;
		equippedItems = filterActive(monsters);
	}

	/* Loads the monster stat table and monsters from /c.dat. */
	public static void loadMonsters() {
        // File layout: a signed count byte, then count rows of Monster.statSlots.length shorts,
        // then count monster records read by Monster.load.
        if (tamperCheck16 != ChecksumTable.checksums[16]) return;
		InputStream stream = null;
		DataInputStream input = null;
		
		try {
			if ((stream = "".getClass().getResourceAsStream("/c.dat")) != null) {
				input = new DataInputStream(stream);
				int monsterCount = input.readByte();
				
				monsterStats = new int[monsterCount][Monster.statSlots.length];
				
				for (int i = 0; i < monsterStats.length; i++)
					for (int j = 0; j < monsterStats[i].length; j++)
						monsterStats[i][j] = input.readShort();				
				
				monsters = new Monster[monsterCount];
				
				for (int i = 0; i < monsters.length; i++) {
					// recalculate runs before the copy below, so slots 2, 4 and 6 receive the
					// recalculated values of slots 3, 5 and 7.
					monsters[i] = new Monster();
					monsters[i].load(input);
					monsters[i].recalculate();

					/* Copy stats 3, 5 and 7 into slots 2, 4 and 6. */
					monsters[i].stats[2] = monsters[i].stats[3];
					monsters[i].stats[4] = monsters[i].stats[5];
					monsters[i].stats[6] = monsters[i].stats[7];
					// Both lookups index by monster id. animationSets must already be loaded, and
					// bgmIds has four entries, so ids must lie in 0 to 3.
					monsters[i].animation = animationSets[monsters[i].id];
					monsters[i].setBgmId(bgmIds[monsters[i].id]);
					
					if (monsters[i].isEquipped()) monsters[i].setEquipped(true);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// On a read error monsters becomes null, so the filterActive call below also leaves
			// equippedItems null.
			monsters = null;
		} finally {
			DrawUtil.close(input);
			DrawUtil.close(stream);
		}
		
		// Runs even when /c.dat is missing, so equippedItems follows whatever monsters holds.
		equippedItems = filterActive(monsters);
		
		entryMapId = 1;
		entryTileX = 0x1D;
		entryTileY = 0xC;
	}

	/* Reads the map file's index, skips to the entry matching mapIndex and loads it. */
	public static GameMap loadMap(int mapId, short mapIndex) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		InputStream stream = null;
		DataInputStream input = null;
		
		try {
			// For example, mapId 3 gives "/map/3.m".
			String mapPath = "/map/" + mapId + ".m";
			
			if ((stream = "".getClass().getResourceAsStream(mapPath)) == null) return null;
			
			input = new DataInputStream(stream);
			// Skips an 8-byte header whose contents are not used here.
			input.skip(8);
			
			// The count is read as unsigned, and a count of zero means the file holds no maps.
			int mapCount = DrawUtil.unsigned(input.readByte());			
			if (mapCount <= 0) return null;
			
			int skipBytes = 0;
			boolean mapFound = false;
			
			// Every header entry is read, even after a match, because the map bodies begin only
			// after the whole header. Only sizes of entries before the match add to skipBytes. For
			// example, headers (0,100), (1,40), (2,60) with mapIndex 2 skip 140 bytes.
			for (int i = 0; i < mapCount; i++) {
				byte currentMapIndex = input.readByte();
				int mapSize = input.readInt();
				
				if (mapFound) continue;
				
				// The file stores each index as a signed byte, so only a mapIndex between -128 and
				// 127 can match.
				if (mapIndex == currentMapIndex) mapFound  = true;
				else skipBytes += mapSize;
			}
			
			if (!mapFound) return null;
			
			input.skip(skipBytes);			
			GameMap map = GameMap.load(input, null);
			
			// Set only after GameMap.load returns, so a failed load keeps the previous value.
			currentMapId = mapIndex;			
			return map;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			DrawUtil.close(input);
			DrawUtil.close(stream);
		}
		
		// Reached only after an IOException.
		return null;
	}

	public static byte getFlag(byte index) {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return 0;
		// The range check protects the 256-entry slotFlags. Values outside it read as 0.
		int value = DrawUtil.unsigned(index);
		return ((value < 0) || (value > 0xFF)) ? 0 : slotFlags[value];
	}
	
	public static void setFlag(byte flagIndex, byte flagValue) {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return;
		int index = DrawUtil.unsigned(flagIndex);
		// Writes outside 0 to 255 are ignored.
		if ((index < 0) || (index > 0xFF)) return;
		
		slotFlags[index] = flagValue;
	}
	
	/* Loads the exp table from /exp.dat. */
	public static void loadExpTable() {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return;
		InputStream stream = null;
		DataInputStream input = null;
		
		try {
			if ((stream = "".getClass().getResourceAsStream("/exp.dat")) == null) return;
			
			input = new DataInputStream(stream);
			
			// Layout: a signed block count, a signed row width, then for each block an unsigned
			// entry count followed by that many ExpEntry records.
			int bossCount = input.readByte();
			int expCount = input.readByte();
			ExpEntry[][] table = new ExpEntry[bossCount][expCount];
			ExpEntry entry = null;
			
			for (int boss = 0; boss < bossCount; boss++) {
				int levelCount = DrawUtil.unsigned(input.readByte());
				
				for (int level = 0; level < levelCount; level++) {
					(entry = new ExpEntry()).load(input);
					// Each entry is placed by its own 1-based level, so level 1 lands in column 0.
					// Levels must lie between 1 and the row width. Columns with no entry stay
					// null.
					table[boss][entry.level - 1] = entry;
				}
			}
			
			// The table is published only after a complete read, so an IOException keeps the
			// previous expTable.
			expTable = table;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			DrawUtil.close(input);
			DrawUtil.close(stream);
		}
	}

	/* Loads the item index and packed item bytes from /i.dat, then sorts the index by id. */
	public static void loadItemIndex() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		InputStream stream = "".getClass().getResourceAsStream("/i.dat");
		if (stream == null) return;
		
		DataInputStream input = new DataInputStream(stream);
		
		try {
			// Layout: an int count, count pairs of (short id, int offset), an int data length,
			// then the packed item bytes.
			int itemCount = input.readInt();
			if (itemCount <= 0) return;
			
			itemIndexIds = new short[itemCount];
			itemIndexOffsets = new int[itemCount];
			
			for (int i = 0; i < itemCount; i++) {
				itemIndexIds[i] = input.readShort();
				itemIndexOffsets[i] = input.readInt();
			}
			
			itemData = new byte[input.readInt()];
			input.readFully(itemData);

		} catch (IOException ex) {
			ex.printStackTrace();
			// Returning here skips the sort, so a failed read leaves the index arrays unsorted.
			return;
		} finally {
			DrawUtil.close(stream);
			DrawUtil.close(input);
		}
		
		// Sorting lets getItemById find ids through DrawUtil.findIndex. Each offset moves with its
		// id.
		sortIndex(itemIndexIds, itemIndexOffsets);
	}
	
	/* Bubble sort by id, keeping offsets aligned with their keys. */
	private static void sortIndex(short[] keys, int[] offsets) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return;
		if ((keys == null) || (keys.length <= 1)) return;
		// If the lengths differ, both arrays are left as they are.
		if ((offsets == null) || (offsets.length != keys.length)) return;
		
		// Each outer pass carries the smallest remaining key down to index i - 1. For example,
		// [5,2,9,1] becomes [1,5,2,9] after the first pass. The strict comparison keeps equal keys
		// in their original order.
		for (int i = 1, j = 0; i < keys.length; i++) {
			for (j = (keys.length - 1); j >= i; j--) {
				if (keys[j] < keys[j - 1]) {
					short nextKey = keys[j - 1];
					int nextValue = 0;
					
					keys[j - 1] = keys[j];
					keys[j] = nextKey;
					nextValue = offsets[j - 1];
					offsets[j - 1] = offsets[j];
					offsets[j] = nextValue;
				}
			}
		}
	}

	public static void loadArmors() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		Item[] items = loadItemFile("/item15.dat");
		if (items == null) return;
		
		armorList = new Armor[items.length];
		
		for (int i = 0; i < items.length; i++)
			armorList[i] = ((Armor)items[i]);
		
		// Sorting enables the binary search in getArmorById.
		sortItems(armorList);
	}
	
	public static void loadSkills() {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return;
		Item[] items = loadItemFile("/fb_skill.dat");
		if (items == null) return;
		
		skillList = new Skill[items.length];
		
		for (int i = 0; i < items.length; i++)
			skillList[i] = ((Skill)items[i]);
		
		// Sorting enables the binary search in getSkillById.
		sortItems(skillList);
	}
	
	private static Item[] loadItemFile(String resourceName) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		InputStream stream = "".getClass().getResourceAsStream(resourceName);
		if (stream == null) return null;
		
		DataInputStream input = new DataInputStream(stream);
		Item[] items = null;
		
		try {
			// Layout: a short count followed by that many records, each read by readItem. Because
			// readItem catches its own IOException and returns null, a bad record leaves a null
			// entry instead of failing the file.
			items = new Item[input.readShort()];
			
			for (int i = 0; i < items.length; i++) items[i] = readItem(input);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			DrawUtil.close(input);
			DrawUtil.close(stream);
		}
		
		return items;
	}
	
	/* Reads a type byte, then the item of the matching class. */
	private static Item readItem(DataInputStream input) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		Item item = null;
		
		try {
			byte type = input.readByte();
			
			// The type code picks the class. Codes 4, 6 to 11 and 16 share Material, which
			// receives the code itself.
			switch (type) {
				case 1: item = new Weapon(); break;
				case 14: item = new Armor(); break;
				case 12: item = new Accessory(); break;
				case 5: item = new Consumable(); break;
				case 17: item = new Skill(); break;
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 16:
                    item = new Material(type);
                    break;
				case 15: item = new Ornament(); break;
			}
			
			// load reads the rest of the record from the same stream, so the stream ends up just
			// past this item.
			item.load(input);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		
		return item;
	}

	public static data.Monster readMonsterDef(final short monsterId) {
        // Linear search of the index. loadMonsterArchive must have run, because monsterIds is read
        // without a null check. Returns null when the id is absent.
        if (tamperCheck16 != ChecksumTable.checksums[16]) return null;
		data.Monster def = null;
		ByteArrayInputStream stream = null;
		DataInputStream input = null;
		
		for (int i = 0; i < monsterIds.length; i++) {
			if (monsterIds[i] != monsterId) continue;
			
			// The stream runs from the record's offset to the end of the data, so load takes only
			// the bytes the record needs.
			stream = new ByteArrayInputStream(monsterData, monsterOffsets[i], (monsterData.length - monsterOffsets[i]));			
			input = new DataInputStream(stream);
			
			def = new data.Monster();
			def.load(input);
			
			DrawUtil.close(stream);
			DrawUtil.close(input);
			break;
		}
		
		return def;
	}

	/* Loads the monster index and packed monster bytes from /monster.dat. */
	public static void loadMonsterArchive() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		InputStream stream = null;
		DataInputStream input = null;
		
		try {			
			if ((stream = "".getClass().getResourceAsStream("/monster.dat")) == null) return;
			
			input = new DataInputStream(stream);			
			// Same layout as /i.dat except for a short count. Any exception leaves whatever arrays
			// were filled so far.
			short monsterCount = input.readShort();
			
			monsterIds = new short[monsterCount];
			monsterOffsets = new int[monsterCount];
			
			for (int i = 0; i < monsterIds.length; i++) {
				monsterIds[i] = input.readShort();
				monsterOffsets[i] = input.readInt();
			}
			
			monsterData = new byte[input.readInt()];
			input.readFully(monsterData);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DrawUtil.close(stream);
			DrawUtil.close(input);
		}
	}

	public static void commitWeapon(WeaponRecord record) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return;
		if (record == null) return;

		// Stores the current map's object states in saveCache before record.apply runs.
		saveCurrentPlayer();
		record.apply();
	}

	public static WeaponRecord[] loadWeapons() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		// Reads the record written by saveWeapons under the same name. Returns null when nothing
		// is stored.
		byte[] data = DrawUtil.readResource("sword");
		if (data == null) return null;
		
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(stream);
		WeaponRecord[] weapons = readWeapons(input);
		
		DrawUtil.close(stream);
		DrawUtil.close(input);
		
		return weapons;
	}

    /* Short count, then per slot an absent flag and, if present, a record; any failed record yields null. */
	private static WeaponRecord[] readWeapons(DataInputStream input) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		WeaponRecord[] weapons = null;
		
		try {
			int count = input.readShort();
			// A count of zero gives null rather than an empty array. This matches
			// serializeWeapons, which writes 0 for a null array.
			if (count <= 0) return null;
			
			weapons = new WeaponRecord[count];
			
			for (int i = 0; i < weapons.length; i++) {
				// true marks an empty slot, which stays null in the result.
				boolean isDeleted = input.readBoolean();
				if (isDeleted) continue;				
				
				weapons[i] = new WeaponRecord();
				// One failed record discards the whole array, not just that slot.
				if (!weapons[i].load(input)) {
					weapons[i] = null;
					
					weapons = null;
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

 		return weapons;
	}

	public static void saveWeapons(WeaponRecord[] weapons) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return;
		byte[] data = serializeWeapons(weapons);
		// Replaces the stored "sword" record that loadWeapons reads back.
		DrawUtil.writeResource("sword", data);
	}

    /* Stores the current map's object states in saveCache. */
    public static void saveCurrentPlayer() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		if (player == null) return;

		byte[] level = player.saveObjectStates();
		// Keyed by map id as an Integer, so a later save for the same map replaces the earlier
		// bytes.
		saveCache.put(new Integer(player.mapId), level);
    }

    /* Inverse of readWeapons. */
	private static byte[] serializeWeapons(WeaponRecord[] weapons) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return null;
        byte[] data = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		
		try {
			// A null array writes only a count of 0.
			if (weapons == null) output.writeShort(0);
			else {
				output.writeShort(weapons.length);

				for (int i = 0; i < weapons.length; i++) {
					// For example, [rec, null] writes short 2, false, rec's bytes, then true.
					if (weapons[i] == null) output.writeBoolean(true);
					else {
						output.writeBoolean(false);
						output.write(weapons[i].toBytes());
					}
				}
			}
			
			// If an IOException occurs, data stays null, and saveWeapons passes that null to
			// writeResource.
			data = stream.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			DrawUtil.close(stream);
			DrawUtil.close(output);
		}
		
		return data;
	}

	/**
	 * The sheet is one row of equal cells: with 16-pixel cells, icon 3 starts at x 48.
	 */
	public static void drawItemIcon(Graphics g, byte iconIndex, int x, int y) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		int drawX = iconIndex * itemSheetCellWidth;
	    // Only the horizontal source offset varies. Each cell spans the sheet's full height.
	    DrawUtil.drawRegion(g, itemSheet, drawX, 0, itemSheetCellWidth, itemSheet.getHeight(), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/* Counts equipped entries first so the result has no gaps. */
	public static Monster[] filterActive(Monster[] monsterList) {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return null;
		if (monsterList == null) return null;
		
		int activeCount = 0;
		
		for (int i = 0; i < monsterList.length; i++)
			if (monsterList[i].isEquipped()) 
				activeCount++;
		
		// The first pass counts equipped entries to size the array. The second pass fills it in
		// list order. If none are equipped, the result is an empty array, not null.
		Monster[] activeMonsters = new Monster[activeCount];
		int index = 0;
		
		for (int i = 0; i < monsterList.length; i++) {
			if (!monsterList[i].isEquipped()) continue;
			
			activeMonsters[index] = monsterList[i];
			index++;
			
			// Stops once every counted entry is placed, so the rest of the list is not scanned.
			if (index >= activeCount) break;
		}
		
		return activeMonsters;
	}

	/* Returns a cached item, or reads it from the packed item data and caches it. */
	public static Item getItemById(int id) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		// Checking the cache first means a cached id is decoded only once.
		Item item = binarySearchById(itemCache, id);
		
		if (item == null) {
			// A negative index means the id is not in /i.dat, and null is returned.
			int index = DrawUtil.findIndex(itemIndexIds, id);
			
			if (index < 0) item = null;
			else {
				int offset = itemIndexOffsets[index];
				ByteArrayInputStream stream = new ByteArrayInputStream(itemData, offset, (itemData.length - offset));
				DataInputStream input = new DataInputStream(stream);
				
				item = readItem(input);
				
				DrawUtil.close(stream);
				DrawUtil.close(input);				
				// insertSorted ignores a null item, so a record that fails to decode is not cached
				// and will be read again on the next call.
				itemCache = insertSorted(itemCache, item);
			}
		}
		
		return item;
	}

	/* Inserts keeping the list sorted by id for binarySearchById. */
	private static Item[] insertSorted(Item[] list, Item item) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return null;
		if (item == null) return list;
		Item[] newList = null;
		
		if (list == null) newList = new Item[1];
		else newList = new Item[list.length + 1];
		
		int i = 0;
		
		if (list == null) {
			newList[0] = item;
			return newList;
		}
		
		// Copies entries with smaller ids, then puts the new item at the first id that is equal or
		// larger. For example, ids [2,5,9] plus 7 give [2,5,7,9]. An equal id goes before the
		// existing one.
		for (i = 0; (i < list.length) && (list[i].id < item.id); i++)
			newList[i] = list[i];
		
		newList[i] = item;
		
		// Shifts the remaining old entries one place right.
		for (i++; i < newList.length; i++) newList[i] = list[i - 1];
		return newList;
	}

	/**
	 * Removes the first cached entry with this id. A later getItemById decodes a new object, and
	 * bag lookups compare by reference, so that object will not match bag slots holding the old
	 * one.
	 */
	public static void removeItemById(short id) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		if (itemCache == null) return;
		
		for (int i = 0; i < itemCache.length; i++) {
			if (id != itemCache[i].id) continue;
			
			if (itemCache.length == 1) {
				itemCache = null;
				return;
			}
			
			Item[] newList = new Item[itemCache.length - 1];
			
			System.arraycopy(itemCache, 0, newList, 0, i);
			System.arraycopy(itemCache, (i + 1), newList, i, ((itemCache.length - i) - 1));
			itemCache = newList;
			break;
		}		
	}

	public static Accessory getAccessoryById(int id) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		Item item = getItemById(id);
		
		// Type 12 is the code readItem maps to Accessory.
		if ((item == null) || (item.type != 12)) return null;
		return (Accessory)item;		
	}

	public static Armor getArmorById(final int itemId) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		// Searches only armorList, not the item cache, so loadArmors must have run.
		Item item = binarySearchById(armorList, itemId);		
		if (item == null) return null;
		
		return (Armor)item;
	}
	
	public static Skill getSkillById(final int itemId) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		// Searches only skillList, so loadSkills must have run.
		Item item = binarySearchById(skillList, itemId);		
		if (item == null) return null;
		
		return (Skill)item;
	}
	
	private static Item binarySearchById(Item[] list, final int itemId) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		// The list must be sorted ascending by id with no null entries.
		if (list == null) return null;
		
		int firstIndex = 0;
		int lastIndex = list.length - 1;		
		int middleIndex = 0;
		
		// For example, searching 12 in ids [3,8,12,20]: middle index 1 holds 8, so the search
		// moves right; middle index 2 holds 12 and is returned.
		while (firstIndex <= lastIndex) {
			middleIndex = (firstIndex + lastIndex) / 2;
			
			if (list[middleIndex].id == itemId) return list[middleIndex];
			
			if (list[middleIndex].id < itemId)
				firstIndex = middleIndex + 1;
			
			else
				lastIndex = middleIndex - 1;
		}
		
		return null;
	}
	
	public static int getItemSlotValue(final int itemId, final int quantity) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return 0;
		Item item = getItemById(itemId);		
		// Returns addItem's result: the bag index used, or a negative code. An unknown id gives a
		// null item, for which addItem returns -1.
		return addItem(item, quantity);
	}

	/* An id of -1 means gold; a negative quantity checks whether that many can be taken away. */
	public static boolean canAddItem(int itemId, int quantity) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return false;
		if (itemId == -1) {
			// For gold, only the lower bound is checked: the result must not go below zero.
			if ((gold + quantity) >= 0) return true;
			return false;
		}
		Item item = getItemById(itemId);		
		// Requests above 256 are refused for any item.
		if ((item == null) || (quantity > 0x100)) return false;
		int count = 0;
		
		if (quantity == 0) return true;
		else {
			if (quantity > 0) {
				// A stack already in the bag fits while the total stays at or below 256; for
				// example, 250 + 6 passes and 250 + 7 fails. An item not yet in the bag returns
				// true.
				if (item.isStackable()) {
					int index = findBagIndex(item);
					
					if (index < 0) return true;
					count = bagQuantities[index];

					if ((count + quantity) <= 0x100) return true;
					return false;
				}

				// Non-stackable items need one empty slot per unit.
				int emptySlots = 0;
				
				for (int i = 0; i < bagSlots.length; i++)
					if (bagSlots[i] == null)
						emptySlots++;
				
				if (quantity <= emptySlots) return true;
				return false;
			} else {
				// Removal passes only if the player holds enough. Holding 3, a request of -3
				// passes and -4 fails.
				count = countItem(getItemById(itemId));
				
				if ((count + quantity) >= 0) return true;
				return false;
			}
		}
	}
	
	public static boolean isItemEquipped(int bagIndex) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return false;
		if ((bagIndex < 0) || (bagIndex >= bagSlots.length)) return false;
		
		// True if any equipped monster's findSlot reports the bag index in one of its slots.
		for (int i = 0; i < equippedItems.length; i++)
			if (equippedItems[i].findSlot(bagIndex) >= 0)
				return true;
		
		return false;
	}
	
	public static int[] findBagSlots(byte filterType, boolean excludeEquipped) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		Vector matchedSlots = new Vector();
		Integer slotIndex = null;
		
		for (int i = 0; i < bagSlots.length; i++) {
			// A filterType of 0 matches every item. Otherwise the filter compares
			// Item.categoryOf(type), not the raw type.
			if ((bagSlots[i] == null) || ((filterType != 0) && (Item.categoryOf(bagSlots[i].type) != filterType)) || (excludeEquipped && isItemEquipped(i))) continue;
			
			slotIndex = new Integer(i);
			
			matchedSlots.addElement(slotIndex);
		}
		
		// Returns null rather than an empty array when nothing matches. Indexes come back in
		// ascending bag order.
		if (matchedSlots.isEmpty()) return null;
		
		int[] slots = new int[matchedSlots.size()];
		
		for (int i = 0; i < slots.length; i++)
			slots[i] = ((Integer)matchedSlots.elementAt(i)).intValue();
		
		return slots;
	}
	
	public static int[] findBagSlotsByType(byte itemType) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		Vector matchedSlots = new Vector();
		Integer slotIndex = null;
		
		for (int i = 0; i < bagSlots.length; i++) {
			// Matches the exact type code, unlike findBagSlots, which compares categories.
			if ((bagSlots[i] == null) || (bagSlots[i].type != itemType)) continue;
			
			slotIndex = new Integer(i);
			
			matchedSlots.addElement(slotIndex);
		}
		
		if (matchedSlots.isEmpty()) return null;
		
		int[] slots = new int[matchedSlots.size()];
		
		for (int i = 0; i < slots.length; i++)
			slots[i] = ((Integer)matchedSlots.elementAt(i)).intValue();
		
		return slots;
	}
	
	/* Removes items from the bag; removed single items are also taken off equipped monsters. */
	public static boolean useItem(Item item, int quantity) {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return false;
		if ((item == null) || (quantity <= 0)) return false;
		int bagIndex = 0;
		
		boolean noError = false;
		
		// A stackable item lives in one slot, so one removal covers the whole quantity.
		if (item.isStackable()) {
			bagIndex = findBagIndex(item);
			noError = removeFromBag(bagIndex, quantity);
		} else {
			// Each unit is found again after the previous one is cleared, so successive passes
			// free successive slots.
			for (int i = 0; i < quantity; i++) {
				bagIndex = findBagIndex(item);
				
				noError = removeFromBag(bagIndex, 1);
				
				for (int equipSlot = 0; equipSlot < equippedItems.length; equipSlot++) {
					int localSlot = -1;
					// Clears any equipped slot that pointed at the freed bag index, so monsters do
					// not keep a reference to an empty or reused slot.
					if ((localSlot = equippedItems[equipSlot].findSlot(bagIndex)) < 0) continue;
					equippedItems[equipSlot].setItemSlot(-1, localSlot);
				}
			}
		}
		
		// For non-stackable items, only the last removal's result is returned.
		return noError;
	}
	
	/* Returns the bag index used, -1 on bad input or a full bag, -2 when no slot is free for a new stack. */
	public static int addItem(Item item, int quantity) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return 0;
		if ((item == null) || (quantity <= 0)) return -1;
		int index = -1;
		
		if (item.isStackable()) {
			if ((index = findBagIndex(item)) < 0) {
				index = findEmptySlot();
				
				if (index < 0) return -2;
				else {
					int maxStack = quantity;
					
					// A new stack is capped at 256; for example, 300 stores 256 and the rest is
					// dropped.
					if (maxStack > 0x100) maxStack = 0x100;
					
					bagSlots[index] = item;
					bagQuantities[index] = maxStack;
				}
			} else {
				// Adding to an existing stack caps it as well; 200 + 100 gives 256.
				bagQuantities[index] += quantity;
				
				if (bagQuantities[index] > 0x100)
					bagQuantities[index] = 0x100;
			}
		} else {
			// One slot per unit. If the bag fills partway, -1 is returned, and units placed before
			// that stay in the bag.
			for (int i = 0; i < quantity; i++) {
				index = findEmptySlot();
				
				if (index < 0) return -1;
				
				bagSlots[index] = item;
				bagQuantities[index] = 1;
			}
		}
		
		// For non-stackable items this is the slot of the last unit placed.
		return index;
	}

	private static int findEmptySlot() {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return 0;
		// Returns the lowest empty slot.
		for (int i = 0; i < bagSlots.length; i++)
			if (bagSlots[i] == null)
				return i;
		
		return -1;
	}
	
	public static Item getBagItem(int bagIndex) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		if ((bagIndex < 0) || (bagIndex >= bagSlots.length)) return null;
		return bagSlots[bagIndex];
	}
	
	public static int getBagQuantity(int bagIndex) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return 0;
		if ((bagIndex < 0) || (bagIndex >= bagSlots.length)) return 0;
		return bagQuantities[bagIndex];
	}

	/**
	 * Compares by reference, so a different object with the same id does not match. Returns the
	 * first slot holding this exact object.
	 */
	private static int findBagIndex(Item item) {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return 0;
		if ((item == null) || (bagSlots == null)) return -1;
		
		for (int i = 0; i < bagSlots.length; i++)
			if ((bagSlots[i] != null) && (bagSlots[i] == item)) return i;
		
		return -1;
	}

	/* Stack size for stackable items, otherwise the number of slots holding the item. */
	public static int countItem(Item item) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return 0;
		if (item == null) return 0;
		int count = 0;
		
		if (item.isStackable()) {
			int index = findBagIndex(item);
			
			if ((index < 0) || (index >= bagQuantities.length)) return 0;
			count = bagQuantities[index];
		} else {
			for (int i = 0; i < bagSlots.length; i++) {
				if ((bagSlots[i] == null) || (bagSlots[i] != item)) continue;
				
				count++;
			}
		}
		
		return count;
	}

	/* Bubble sort by id. */
	private static void sortItems(Item[] list) {
        // Same pass order as sortIndex. Every entry must be non-null.
        if (tamperCheck15 != ChecksumTable.checksums[15]) return;
		if ((list == null) || (list.length <= 1)) return;
		Item item = null;
		
		for (int i = 1, j = 0; i < list.length; i++) {
			for (j = (list.length - 1); j >= i; j--) {
				if (list[j].id < list[(j - 1)].id) {
					item = list[j - 1];
					list[(j - 1)] = list[j];
					list[j] = item;
				}
			}
		}
	}

	/* Type 0 adds or removes, type 1 sets the amount; an id of -1 means gold. */
	public static void applyItemEffect(int itemId, byte rewardType, int quantity) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return;
		switch (rewardType) {
			// Type 0: gold goes through DrawUtil.addClamped with 0xFFFE and 0 as limits. A
			// positive item quantity adds through getItemSlotValue, a negative one removes its
			// magnitude through useItem, and zero does nothing.
			case 0: if (itemId == -1) gold = DrawUtil.addClamped(gold, quantity, 0xFFFE, 0); else if (quantity > 0) getItemSlotValue(itemId, quantity); else if (quantity < 0) useItem(getItemById(itemId), -quantity); break; 
			// Type 1 sets an amount instead of adding. Only an item already in the bag changes;
			// its count becomes the clamped quantity, and a result of 0 or less empties the slot
			// through removeFromBag. Other reward types are ignored.
			case 1: if (itemId == -1) gold = DrawUtil.addClamped(0, quantity, 0xFFFE, 0); else { Item item = getItemById(itemId); int slot = 0; if ((slot = findBagIndex(item)) >= 0) { bagQuantities[slot] = DrawUtil.addClamped(0, quantity, 0x100, 0); if (bagQuantities[slot] <= 0) removeFromBag(slot, 999); } } break; 
		}
	}

	/* Lowers a slot's count and empties the slot once it reaches zero. */
	public static boolean removeFromBag(int slot, int quantity) {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return false;
		if ((slot < 0) || (slot >= bagSlots.length) || (quantity <= 0)) return false;

		// Removing more than is held still succeeds. For example, 5 - 8 empties the slot and
		// returns true, and an already empty in-range slot also returns true.
		bagQuantities[slot] -= quantity;

		if (bagQuantities[slot] <= 0) {
			bagQuantities[slot] = 0;
			bagSlots[slot] = null;
		}

		return true;
	}

	/* Looks a text resource up in loaded animations, then reads it from /f.pak. */
	public static TextResource findTextResource(String fileName) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return null;
		if ((fileName == null) || (fileName.trim().length() == 0)) return null;
		TextResource textFile = null;
		
		// Searches loaded sources in order: animation sets, map objects, then battle actors. The
		// first animation whose findText matches wins.
		if (animationSets != null)
			for (int i = 0; i < animationSets.length; i++)
				if ((animationSets[i] != null) && ((textFile = animationSets[i].findText(fileName)) != null))
					return textFile;
		
		if (player != null) {
			MapObject[] objects = player.getObjects();

            if (objects != null) {
                for (int i = 0; i < objects.length; i++)
                    if ((objects[i] != null) && (objects[i].animation != null) && (((textFile = objects[i].animation.findText(fileName)) != null)))
                        return textFile;
            }
		}
		
		// GameCanvas.instance must exist at this point.
		if (GameCanvas.instance.battle != null) {
			Vector battleActors = GameCanvas.instance.battle.getActors();
			Actor actor = null;
			
			for (int i = 0; i < battleActors.size(); i++) {
				actor = (Actor)battleActors.elementAt(i);
				
				if ((actor.animation == null) || ((textFile = actor.animation.findText(fileName)) == null)) continue;
				return textFile;
			}
 		}	
		
		// Reached only when no loaded animation holds the text. The entry name adds ".fra", so
		// "intro" reads "intro.fra". The result is not cached here, so each such call reads the
		// archive again.
		PakArchive fra = PakArchive.open("/f.pak");
		byte[] data = fra.readEntry(fileName + ".fra");		
		if (data == null) return null;
		
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(stream);
		
		textFile = new TextResource(fileName);
		textFile.load(input);
		
		DrawUtil.close(stream);
		DrawUtil.close(input);
		return textFile;
	}

	public static String getMapName(int id) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		// Returns an empty string when the tables are missing or mismatched, and also when the id
		// is not found.
		if ((mapNames == null) || (mapIds == null) || (mapNames.length != mapIds.length)) return "";
		
		for (int i = 0; i < mapIds.length; i++)
			if (mapIds[i] == id)
				return mapNames[i];			
		
		return "";
	}

	public static Animation findAnimation(String name) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return null;
		if ((name == null) || (name.trim().length() == 0)) return null;
		Animation animation = null;
		
		// An exact, case-sensitive name match. The earliest added animation wins.
		for (int i = 0; i < animationCache.size(); i++) {
			animation = (Animation)animationCache.elementAt(i);
			
			if (animation.getName().equals(name))
				return animation;
		}
		
		return null;
	}
	
	public static void clearAnimationCache() {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return;
		animationCache.removeAllElements();
	}
	
	public static void addAnimation(Animation animation) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return;
		if (animation == null) return;
		
		// No duplicate check is made.
		animationCache.addElement(animation);
	}
	
	/* Tries the current map, loaded animations, battle actors and the archive before the /ani folder. */
	public static Animation resolveAnimation(final String animationName, PakArchive currentMap) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		Animation animation = null;
		
		// The current map's findDialogue is tried before any other source.
		if ((animationName != null) && ((animation = ((player != null) ? player.findDialogue(animationName) : null)) != null))
			return animation;
		
		if ((animationName != null) && (animationSets != null))
			for (int i = 0; i < animationSets.length; i++)
				if ((animationSets[i] != null) && (animationSets[i].getName().equals(animationName)))
					return animationSets[i];
				
		if ((animationName != null) && (GameCanvas.instance.battle != null)) {
			Vector actors = GameCanvas.instance.battle.getActors();
			Actor actor = null;
			
			// Actors are scanned from last to first, so the most recently added actor with this
			// name wins.
			for (int i = (actors.size() - 1); i >= 0; i--) {
				actor = (Actor)actors.elementAt(i);
				
				if ((actor.name == null) || (!actor.name.equals(animationName)) || (actor.animation == null)) continue;
				return actor.animation;
			}
		}
		
		// The archive is consulted only when one is passed in.
		if (((animation = ((animationName != null) ? ((currentMap != null) ? currentMap.loadAnimation(animationName) : null) : null)) != null))
			return animation;
		if (((animation = loadAnimationFile(animationName)) != null)) return animation;
		return animation;
	}
	
	private static Animation loadAnimationFile(final String animationName) {
        if (tamperCheck14 != ChecksumTable.checksums[14]) return null;
		// For example, "hero" becomes "/ani/hero.ani". Each call builds a new Animation and does
		// not add it to animationCache.
		String filePath = "/ani/" + animationName + ".ani";
		
		InputStream stream = "".getClass().getResourceAsStream(filePath);
		if (stream == null) return null;
		
		DataInputStream input = null;
		
		try {
			input = new DataInputStream(stream);
			
			Animation animation = new Animation(animationName);
			animation.load(input);
			return animation;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			DrawUtil.close(stream);
			DrawUtil.close(input);
		}		
	}
	
	public static String getMessage(int index) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return null;
		// There is no bounds check, so the index must be valid for the loaded messages.
		return messages[index];
	}
	
	/* A negative id stops the music; the same track is not restarted while its player exists. */
	public static void playMusic(int musicId, int loopCount) {
        if (tamperCheck15 != ChecksumTable.checksums[15]) return;
		InputStream stream = null;		
		
		try {
			if (musicId < 0) {
				stopMusic();
				currentMusicId = -1;
				return;
			}
			
			// Only when musicFlags[0] is set, and only if the track differs or no player exists.
			// Calling playMusic(5, -1) twice keeps the first player running.
			if (musicFlags[0] && ((musicId != currentMusicId) || (midiPlayer == null))) {
				if (midiPlayer != null) stopMusic();
				// For example, track 5 loads "/midi/5.mid". A missing file returns before the
				// current track is recorded.
				if ((stream = GameCanvas.instance.getClass().getResourceAsStream("/midi/" + musicId + ".mid")) == null) return;
				
				// The MMAPI requires setLoopCount before start, and -1 means loop without end.
				midiPlayer = Manager.createPlayer(stream, "audio/midi");								
				midiPlayer.prefetch();
				midiPlayer.setLoopCount(loopCount);				
				midiPlayer.start();
			}
			
			// Reached even when music is off, so the requested track and loop count are kept.
			currentMusicId = musicId;
			currentLoopCount = loopCount;
		} catch (Exception ex) { ex.printStackTrace(); } finally { DrawUtil.close(stream); }
	}
	
	/* Restarts the loaded player; stops it if starting fails. */
	public static void startMusic() {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return;
		// Works only on a player that playMusic created and stopMusic has not released.
		if (midiPlayer == null) return;
			
		try {
			midiPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace(); 
			stopMusic();
		}		
	}
	
	/* Stops and releases the player, then clears the handle. */
	public static void stopMusic() {
        if (tamperCheck16 != ChecksumTable.checksums[16]) return;
		if (midiPlayer == null) return;
		
		try {
			// If any of these calls throws, midiPlayer keeps its old reference.
			midiPlayer.stop();
			midiPlayer.deallocate();			
			midiPlayer.close();
			
			midiPlayer = null;
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/* Keeps gold within 0-65534. */
	public static void addGold(int amount) {
        if (tamperCheck17 != ChecksumTable.checksums[17]) return;
		// For example, 65000 + 1000 gives 65534 and 100 - 500 gives 0.
		gold += amount;
		
		if (gold > 0xFFFE) {
			gold = 0xFFFE;
		} else if ((gold < 0)) {
			gold = 0;
		}		
	}
}
