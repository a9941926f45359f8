/*
 * Equipment item that never stacks, so each one is kept in a bag slot of its own.
 */
package game.item;

/**
 * Equipment (type 15): worn in a party member's slot, it adds amount to its stat.
 */
public class Ornament extends Item {
    public Ornament() {
        super((byte) 15);
    }

    public boolean isStackable() {
        return false;
    }
}
