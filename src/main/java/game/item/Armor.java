/*
 * Special whose record carries two extra fields after the shared ones, and whose power grows with
 * the user's stat 8 through scaleStat.
 */
package game.item;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A special (type 14, /item15.dat). Extra fields: byte animationId (the user's action while it
 * strikes) and short required (enemies to defeat before it is learned); param is the id of the
 * party member who learns it. The user's attack adds to the amount.
 */
public class Armor extends Item {
    public byte animationId = 0;
    public short required = 0;

    public Armor() {
        super((byte) 14);
    }

    public void load(DataInputStream input) throws IOException {
        // The shared fields come first in the record, so super.load must run before the two extra
        // reads.
        super.load(input);
        animationId = input.readByte();
        required = input.readShort();
    }

    protected int scaleStat() {
        return 8;
    }
}
