package game.data;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;
import anim.Animation;
import anim.AnimationFrame;
import res.PakArchive;

/**
 * Anything drawn from an animation at a pixel position: party members, map objects, battle units
 * and effects. The position is the foot point; on the map, the top-left pixel of its cell. It
 * walks toward a target at a given speed and plays one action of its animation at a time.
 */
public class Actor {
    /** Directions, in the order of an animation's direction lists. */
    public static final int DOWN = 0;
    public static final int RIGHT = 1;
    public static final int LEFT = 2;
    public static final int UP = 3;

    public short id = 0;
    public String name = null;
    public Animation animation = null;
    public int width = 0;
    public int height = 0;
    /** The action played, -1 for none (nothing drawn). */
    public int action = -1;
    protected int x = 0;
    protected int y = 0;
    private int direction = DOWN;
    private int loops = -1;
    private boolean visible = true;
    private boolean active = true;
    private boolean flip = false;
    private boolean still = false;
    private boolean autoRemove = false;
    private int targetX = 0;
    private int targetY = 0;
    private int speed = 0;
    private boolean moving = false;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
        moving = false;
    }

    public void setY(int y) {
        this.y = y;
        moving = false;
    }

    public int getTileX() {
        return x / 16;
    }

    public int getTileY() {
        return y / 16;
    }

    /** Plays an action: loops -1 repeats it for ever, n >= 0 plays it n + 1 times. */
    public void setAction(int action, int loops) {
        this.action = action;
        this.loops = loops;
        if (animation == null) return;
        animation.setAction(action, direction, loops);
        AnimationFrame frame = animation.getFrame();
        if (frame != null) {
            width = frame.width;
            height = frame.height;
        }
    }

    /** Plays an action standing still (first frame only) or animated, once or for ever. */
    public void setState(int action, boolean still, boolean loop) {
        this.still = still;
        setAction(action, loop ? -1 : 0);
    }

    /** Turns to the direction and plays the current action anew. */
    public void face(int direction, boolean still, boolean loop) {
        this.direction = direction;
        setState(action, still, loop);
    }

    public int getLoops() {
        return loops;
    }

    public boolean isActionFinished() {
        return animation == null || animation.isFinished();
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        if (animation != null) animation.setDirection(direction);
    }

    public int getDirectionCount() {
        return animation == null ? 1 : animation.getDirectionCount();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    /** Loads the animation's images from the archive, or from /ani/ when it is null. */
    public void setArchive(PakArchive archive) {
        if (animation != null) animation.loadImages(archive);
    }

    public void paint(Graphics g, int x, int y) {
        if (visible && action >= 0 && animation != null) animation.paint(g, x, y, flip);
    }

    /** With auto-remove, the actor leaves the screen once its action has played. */
    public void setAutoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
    }

    public void update() {
        updateMovement();
        updateAnimation();
        if (autoRemove && action >= 0 && isActionFinished()) {
            visible = false;
            GameCanvas.instance.listener.getActors().removeElement(this);
        }
    }

    /** Walks toward the target; a speed of 999 or more arrives at once. */
    public void moveTo(int x, int y, int speed) {
        targetX = x;
        targetY = y;
        this.speed = speed;
        moving = true;
    }

    public boolean isMoving() {
        return moving;
    }

    public void updateMovement() {
        if (!moving) return;
        x = step(x, targetX);
        y = step(y, targetY);
        moving = x != targetX || y != targetY;
    }

    public void updateAnimation() {
        if (animation != null && !still) animation.update();
    }

    private int step(int from, int to) {
        if (speed >= 999 || Math.abs(to - from) <= speed) return to;
        return from + (to > from ? speed : -speed);
    }

    /** The direction of a path step code: 0 left, 1 right, 2 up, 3 down. */
    public static int toDirection(int code) {
        switch (code) {
            case 0:
                return LEFT;
            case 1:
                return RIGHT;
            case 2:
                return UP;
            default:
                return DOWN;
        }
    }
}
