package game.data;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import anim.Animation;
import util.DrawUtil;

/**
 * An object of a map: type 1 runs its script when examined, type 2 also when stepped on. Record:
 * byte id, UTF name, byte type, byte tile x and y, byte direction, byte initial action, fixed,
 * solid, visible and active flags, UTF animation name.
 */
public class MapObject extends Actor {
    public byte type = 0;
    public int initialState = 0;
    /** Always shows action 0 instead of its action in its direction. */
    public boolean fixedState = false;
    private boolean solid = true;

    public void read(DataInputStream input) throws IOException {
        id = input.readByte();
        name = input.readUTF();
        type = input.readByte();
        x = input.readByte() * 16;
        y = input.readByte() * 16;
        setDirection(input.readByte());
        initialState = input.readByte();
        action = initialState;
        fixedState = input.readBoolean();
        solid = input.readBoolean();
        setVisible(input.readBoolean());
        setActive(input.readBoolean());
        Animation shared = GameData.resolveAnimation(input.readUTF(), null);
        animation = shared == null ? null : shared.copy();
    }

    public int getType() {
        return type;
    }

    /** Hidden or not solid objects can be walked through. */
    public boolean isPassable() {
        return !solid || !isVisible();
    }

    public void setSolid(boolean solid) {
        this.solid = solid;
    }

    /** Frees the images while the map is not shown. */
    public void tick() {
        if (animation != null) animation.releaseImages();
    }

    /** Position, direction, action and flags, as readState reads them. */
    public byte[] saveState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeShort(x);
            output.writeShort(y);
            output.writeByte(getDirection());
            output.writeByte(action);
            output.writeBoolean(isVisible());
            output.writeBoolean(solid);
            output.writeBoolean(isEnabled());
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            DrawUtil.close(output);
        }
        return stream.toByteArray();
    }

    public void readState(DataInputStream input) throws IOException {
        x = input.readShort();
        y = input.readShort();
        setDirection(input.readByte());
        setAction(input.readByte(), -1);
        setVisible(input.readBoolean());
        solid = input.readBoolean();
        setActive(input.readBoolean());
    }
}
