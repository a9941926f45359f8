/*
 * Item with one extra short after the shared record, covering every type handed to the
 * constructor.
 */
package game.item;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Valuables (4), battle items (6 to 11) and summoning items (16). Extra field: short power, the
 * SP a summoning costs; a summoning item's param is the monster's id negated.
 */
public class Material extends Item {
    public short power = 0;

    /**
     * The type byte comes from the caller, so this one class serves several item types.
     */
    public Material(byte type) {
        super(type);
    }

    public void load(DataInputStream input) throws IOException {
        super.load(input);
        power = input.readShort();
    }
}
