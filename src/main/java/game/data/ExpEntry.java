package game.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One level of a party member's level table: the level, the total experience that reaches it and
 * the skill learned there (0 for none).
 */
public class ExpEntry {
    public byte level;
    public int exp;
    public short actionId;

    public void load(DataInputStream input) throws IOException {
        level = input.readByte();
        exp = input.readInt();
        actionId = input.readShort();
    }
}
