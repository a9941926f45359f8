/*
 * Holds the frames of a sprite animation, read once by load, and plays one action at a time.
 * setAction picks the action and direction and resets the position, update moves it one tick per
 * call, and paint draws the frame reached. copy makes players that share the frame tables, the
 * texts and the one-element image and loaded holders, so an image loaded or released through any
 * copy is seen by all. The image is loaded the first time paint needs it, unless loadImages ran
 * first with an archive.
 */
package anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.anim.TextResource;
import res.PakArchive;
import util.DrawUtil;

/**
 * A sprite animation: actions, each with one frame list per direction, cut from one image, plus
 * any text resources that came with it. It also keeps the playing position of the action shown.
 * Format: UTF image name, byte action count, per action a byte direction count, per direction a
 * byte frame count and the frames, then a byte text count and the texts (UTF name and body).
 */
public class Animation {
    private final String name;
    private String imageName = null;
    /** Shared by every copy, so images loaded once serve them all. */
    private Image[] image = new Image[1];
    /**
     * A one-element array for the same reason as image: the loaded flag is shared with every copy,
     * so releaseImages on one copy makes all of them reload.
     */
    private boolean[] loaded = new boolean[1];
    /**
     * Indexed [action][direction][frame]; it stays empty until load, so frameList returns null and
     * nothing plays or draws.
     */
    private AnimationFrame[][][] frames = new AnimationFrame[0][][];
    private Vector texts = new Vector();

    /**
     * -1 means no action; frameList returns null for it.
     */
    private int action = -1;
    private int direction = 0;
    private int frame = 0;
    private int ticks = 0;
    private int loops = 0;
    /**
     * Repeats already started, compared with loops at the end of each pass.
     */
    private int played = 0;
    private boolean finished = true;

    public Animation(String name) {
        this.name = name;
    }

    /** A new player of the same frames and images, with its own playing position. */
    public Animation copy() {
        Animation copy = new Animation(name);
        copy.imageName = imageName;
        // The arrays themselves are handed over, not their contents, which is what lets copies
        // share one loaded image.
        copy.image = image;
        copy.loaded = loaded;
        copy.frames = frames;
        copy.texts = texts;
        return copy;
    }

    public String getName() {
        return name;
    }

    public void load(DataInputStream input) {
        try {
            imageName = input.readUTF();
            // Every count is a single byte, read in the order actions, directions, frames; each
            // frame's fields are read by AnimationFrame.load.
            frames = new AnimationFrame[input.readByte()][][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new AnimationFrame[input.readByte()][];
                for (int d = 0; d < frames[a].length; d++) {
                    frames[a][d] = new AnimationFrame[input.readByte()];
                    for (int f = 0; f < frames[a][d].length; f++) {
                        frames[a][d][f] = new AnimationFrame();
                        frames[a][d][f].load(input);
                    }
                }
            }
            int textCount = input.readByte();
            for (int i = 0; i < textCount; i++) {
                TextResource text = new TextResource(input.readUTF());
                text.load(input);
                texts.addElement(text);
            }
        } catch (IOException ex) {
            // On a read error the trace is printed and whatever was read so far stays in place.
            ex.printStackTrace();
        }
    }

    public TextResource findText(String textName) {
        for (int i = 0; i < texts.size(); i++) {
            TextResource text = (TextResource) texts.elementAt(i);
            // The first text with that name wins; null when none matches.
            if (text.getName().equals(textName)) return text;
        }
        return null;
    }

    /** Loads the image from the archive, or from /ani/ when there is none; paint loads it too. */
    public void loadImages(PakArchive archive) {
        // A loaded image is shared, so one load serves every copy; with no image name yet there is
        // nothing to load.
        if (image[0] != null || imageName == null) return;
        image[0] = archive != null ? archive.getImage(imageName) : DrawUtil.loadImage("/ani/" + imageName);
        // Set even when the image came back null, so paint does not try to load it again.
        loaded[0] = true;
    }

    public void releaseImages() {
        image[0] = null;
        loaded[0] = false;
    }

    /** Starts an action; loops -1 repeats it for ever, n >= 0 plays it n + 1 times. */
    public void setAction(int action, int direction, int loops) {
        this.action = action;
        this.direction = direction;
        this.loops = loops;
        this.frame = 0;
        this.ticks = 0;
        this.played = 0;
        // With no frames for this action and direction, update does nothing and getFrame returns
        // null.
        this.finished = frameList() == null;
    }

    /** Turns to another direction, keeping the frame reached. */
    public void setDirection(int direction) {
        this.direction = direction;
        AnimationFrame[] list = frameList();
        // Keeps the frame inside the new list: frame 5 turned to a direction of 3 frames becomes
        // frame 2.
        if (list == null) finished = true;
        else if (frame >= list.length) frame = list.length - 1;
    }

    public int getDirectionCount() {
        return action >= 0 && action < frames.length ? frames[action].length : 0;
    }

    /** True once a finite action has played out, and always for an action repeated for ever. */
    public boolean isFinished() {
        // Because an endless action counts as finished, a caller waiting on isFinished moves on at
        // once instead of waiting for ever.
        return finished || loops < 0;
    }

    public AnimationFrame getFrame() {
        AnimationFrame[] list = frameList();
        return list == null ? null : list[frame];
    }

    public void update() {
        AnimationFrame[] list = frameList();
        if (finished || list == null) return;
        // ticks counts the updates spent on the current frame: with duration 3, the frame moves on
        // at the third update; durations of 0 or 1 move on every update.
        if (++ticks < list[frame].duration) return;
        ticks = 0;
        if (++frame < list.length) return;
        // With loops 1: at the first end played 0 < 1, so played becomes 1 and the action
        // restarts; at the second end it stops on the last frame, after two passes.
        if (loops < 0 || played < loops) {
            played++;
            frame = 0;
        } else {
            frame = list.length - 1;
            finished = true;
        }
    }

    /** Draws the current frame with its foot point at (x, y), mirrored when flip is set. */
    public void paint(Graphics g, int x, int y, boolean flip) {
        AnimationFrame current = getFrame();
        if (current == null) return;
        // With no archive given, the image comes from /ani/.
        if (!loaded[0]) loadImages(null);
        // The x offset changes sign when mirrored, so the frame stays the same distance from the
        // foot point on the other side.
        DrawUtil.drawRegion(g, image[0], current.x, current.y, current.width, current.height,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + (flip ? -current.offsetX : current.offsetX),
                y + current.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private AnimationFrame[] frameList() {
        if (action < 0 || action >= frames.length || frames[action].length == 0) return null;
        // A direction out of range falls back to direction 0, so an action stored with one
        // direction serves every direction.
        AnimationFrame[] list = frames[action][direction < frames[action].length ? direction : 0];
        return list.length == 0 ? null : list;
    }
}
