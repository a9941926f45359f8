/*
 * Equipment item that never stacks, so each copy holds its own bag slot.
 */
package game.item;

/**
 * Equipment (type 1): worn in a party member's slot, it adds amount to its stat.
 */
public class Weapon extends Item {
    public Weapon() {
        super((byte) 1);
    }

    public boolean isStackable() {
        return false;
    }
}
