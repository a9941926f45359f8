/*
 * Equipment item that never stacks, so every copy takes a bag slot of its own.
 */
package game.item;

/**
 * Equipment (type 12): worn in a party member's slot, it adds amount to its stat.
 */
public class Accessory extends Item {
    public Accessory() {
        super((byte) 12);
    }

    public boolean isStackable() {
        return false;
    }
}
