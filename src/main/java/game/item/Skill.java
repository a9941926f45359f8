/*
 * Skill record: three shorts follow the shared fields, and its amount grows with the user's stat
 * 10 through scaleStat.
 */
package game.item;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A skill (type 17). Extra fields: short range (its MP price), short power (its SP price) and
 * short effectId (the effect animation "r" + effectId). The user's magic adds to the amount.
 */
public class Skill extends Item {
    public short range = 0;
    public short power = 0;
    public short effectId = 0;

    public Skill() {
        super((byte) 17);
    }

    public void load(DataInputStream input) throws IOException {
        // Shared fields first; range, power and effectId follow in that order in the file.
        super.load(input);
        range = input.readShort();
        power = input.readShort();
        effectId = input.readShort();
    }

    protected int scaleStat() {
        return 10;
    }
}
