/*
 * Holds eighteen fixed reference values that guard constants in other classes are compared with,
 * each at its own index.
 */
package unnamed;

/**
 * Reference values for the integrity guards: every guard compares a constant of its own class
 * (BattleScreen.guardSeed0-7, TileMap.jniTable_8-13, GameData.tamperCheck14-17) with the entry of
 * the same index.
 */
public final class ChecksumTable {
    /**
     * Order matters: each guard reads the entry at its own index, so inserting or removing a value
     * shifts every later guard.
     */
    public static final int[] checksums = {
        52393, 34548, 30710, 13515, 22913, 13233, 33691, 21015,
        57838, 34548, 61385, 32296, 13233, 50991,
        11914, 24801, 35740, 38179
    };

    private ChecksumTable() {
    }
}
