/*
 * Holds one frame's source region, its offset, how many ticks it lasts and a flag byte, all read
 * in one pass from the animation stream.
 */
package anim;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One frame: a region of the animation's image, its offset from the actor's foot point, how many
 * ticks it stays, and whether it is the frame on which a blow lands.
 */
public class AnimationFrame {
    public short x;
    public short y;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public byte duration;
    private byte flags;

    /**
     * Reads six shorts, then the duration and flag bytes, in stored order; Animation.load calls it
     * once for each frame.
     */
    void load(DataInputStream input) throws IOException {
        x = input.readShort();
        y = input.readShort();
        width = input.readShort();
        height = input.readShort();
        offsetX = input.readShort();
        offsetY = input.readShort();
        duration = input.readByte();
        flags = input.readByte();
    }

    public boolean isHit() {
        // Only bit 0 of the flags is read.
        return (flags & 1) != 0;
    }
}
