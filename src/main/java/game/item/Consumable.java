/*
 * Recovery item whose param decides whether applyTo may still act on a fallen target.
 */
package game.item;

/**
 * A recovery item (type 5); param 1 lets it be used on a fallen unit.
 */
public class Consumable extends Item {
    public Consumable() {
        super((byte) 5);
    }

    public boolean canTargetDead() {
        return param == 1;
    }
}
