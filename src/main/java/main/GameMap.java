/*
 * Script interpreter: a tree of nodes built by the factories or read by load, advanced by calling
 * update once a frame on the root until isDone. Each node keeps its own progress (started, index,
 * frames, done) and this class never resets it, so a node plays through once. Sequence and
 * parallel nodes step their children through runList, which runs as many finished steps as it can
 * in one frame and stops at the first unfinished one. Leaf nodes act on the current screen, on
 * GameData or on a Combatant; a battle node stays open until finish is called.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import anim.Animation;
import app.battle.BattleScreen;
import app.battle.GameScreen;
import app.screen.Dialog;
import data.Combatant;
import game.data.Actor;
import game.data.GameData;
import game.data.MapObject;
import game.data.Monster;
import game.item.Item;
import game.item.Skill;
import ui.SpriteEffect;

/**
 * One node of a script: map scripts are read from the .m files, battles build theirs with the
 * factories. update() advances a node by a frame; every node is done in finite time. In a list of
 * steps, a branch that took a path other than a loop node ends the list; a loop node hands back
 * to it, so the steps after the branch run.
 */
public class GameMap {
    /**
     * Kind codes as stored in the first byte of each node in a script file; they must match that
     * data.
     */
    public static final byte SEQUENCE = 0;
    public static final byte PARALLEL = 1;
    public static final byte BRANCH = 2;
    public static final byte LOOP = 3;
    public static final byte ACTION = 4;
    public static final byte EFFECT = 5;
    public static final byte MOVE = 6;
    public static final byte STAT = 7;
    public static final byte MESSAGE = 8;
    public static final byte USE = 9;
    public static final byte BATTLE = 10;
    public static final byte ITEM = 11;
    public static final byte FLAG = 12;
    public static final byte FLAG_IF = 13;
    public static final byte JOIN = 14;
    public static final byte MUSIC = 15;
    public static final byte SCREEN = 16;
    public static final byte WARP = 17;
    public static final byte WAIT = 18;
    public static final byte OBJECT = 19;

    /**
     * Chooses the update case and, in load, which fields follow.
     */
    public final byte kind;
    /** Of a branch: [0] the path when the test holds, [1] the other. */
    public GameMap[] branches = null;
    /** Of a battle: background image numbers, music (below 0 keeps it), enemies (0 none), flags. */
    public short topBackground = 0;
    public short bottomBackground = 0;
    public int musicId = -1;
    public short enemyId1 = 0;
    public short enemyId2 = 0;
    public short enemyId3 = 0;
    /** Bit 1: random battle (escape and capture allowed); bit 2: a wiped party is not game over. */
    public byte flags = 0;

    /**
     * Children of a sequence; null entries are skipped.
     */
    private GameMap[] steps = null;
    /**
     * Rows of a parallel node, each with its own resume index in rowIndex.
     */
    private GameMap[][] rows = null;
    private int[] rowIndex = null;
    /**
     * Resume point of a sequence: the first step not yet done.
     */
    private int index = 0;
    /**
     * False until the first update, which does the one-time setup for each kind.
     */
    private boolean started = false;
    private boolean done = false;
    /**
     * Set when a branch took no path or took a loop node; runList then carries on after the branch
     * instead of ending its list.
     */
    private boolean handBack = false;
    /**
     * The path a branch picked on its first update; it is never chosen again.
     */
    private GameMap chosen = null;
    private Actor actor = null;
    private Combatant unit = null;
    private Item item = null;
    private Animation animation = null;
    private Dialog dialog = null;
    private String text = null;
    /**
     * Kind-specific arguments, whose meaning is given by each factory and load case.
     */
    private int arg1 = 0;
    private int arg2 = 0;
    private int arg3 = 0;
    private int mode = 0;
    private boolean flip = false;
    /**
     * Frames counted by action and wait nodes.
     */
    private int frames = 0;

    private GameMap(byte kind) {
        this.kind = kind;
    }

    public static GameMap sequence(GameMap[] steps) {
        GameMap node = new GameMap(SEQUENCE);
        node.steps = steps;
        return node;
    }

    /** Rows of steps played side by side; null rows count as done. */
    public static GameMap parallel(GameMap[][] rows) {
        GameMap node = new GameMap(PARALLEL);
        // A null rows array becomes an empty one, and such a node finishes on its first update.
        node.rows = rows == null ? new GameMap[0][] : rows;
        node.rowIndex = new int[node.rows.length];
        return node;
    }

    /** Tests the unit's stat against value: op 0 greater, 1 equal, 2 less. */
    public static GameMap branchIf(Combatant unit, byte stat, byte op, int value, GameMap then) {
        GameMap node = new GameMap(BRANCH);
        node.unit = unit;
        node.arg1 = stat;
        node.arg2 = op;
        node.arg3 = value;
        // Without a path, branches stays null and the node finishes at once; with one, a failed
        // test picks the null slot and also finishes at once. Either way handBack is set and the
        // list goes on.
        if (then != null) node.branches = new GameMap[]{then, null};
        return node;
    }

    /** Completes at once, handing back to the steps around the branch of the target. */
    public static GameMap loopTo(GameMap target) {
        // Finishes on its first update through the default case; its effect comes from a branch
        // that picks it setting handBack.
        return new GameMap(LOOP);
    }

    /**
     * Plays the actor's action (-1 hides it; loops as Actor.setAction) with another animation if
     * one is given, then waits that many frames (below 0: goes on in the same frame).
     */
    public static GameMap playAction(Actor actor, int action, int loops, int wait, Animation animation, boolean flip) {
        GameMap node = new GameMap(ACTION);
        node.actor = actor;
        node.arg1 = action;
        node.arg2 = loops;
        node.arg3 = wait;
        node.animation = animation;
        node.flip = flip;
        return node;
    }

    /** Shows the effect animation "r" + id once at (x, y); mode 0 waits until it has played. */
    public static GameMap playEffect(int id, int x, int y, int mode) {
        GameMap node = new GameMap(EFFECT);
        node.arg1 = id;
        node.arg2 = x;
        node.arg3 = y;
        node.mode = mode;
        return node;
    }

    /** Shows the actor and carries it to (x, y) at speed (999 at once); mode 1 then removes it. */
    public static GameMap moveTo(int x, int y, Actor actor, int speed, int mode) {
        GameMap node = new GameMap(MOVE);
        node.actor = actor;
        node.arg1 = x;
        node.arg2 = y;
        node.arg3 = speed;
        node.mode = mode;
        return node;
    }

    /** Mode 0 adds value to the stat, mode 1 sets it. */
    public static GameMap changeStat(Combatant unit, byte stat, int value, byte mode) {
        GameMap node = new GameMap(STAT);
        node.unit = unit;
        node.arg1 = stat;
        node.arg2 = value;
        node.mode = mode;
        return node;
    }

    /** A message: mode 0 for two seconds, otherwise until the confirm key. */
    public static GameMap showMessage(String text, byte mode) {
        GameMap node = new GameMap(MESSAGE);
        node.text = text;
        node.mode = mode;
        return node;
    }

    /**
     * Applies the effects that the action worked out for its targets (Item.createEffects, called
     * as the steps were built); a party member pays a skill's MP and SP.
     */
    public static GameMap useAction(Item action, Combatant user, Combatant target, Combatant[] targets) {
        GameMap node = new GameMap(USE);
        // Must be the same item instance whose createEffects was called, because the values wait
        // in its pending table.
        node.item = action;
        node.unit = user;
        return node;
    }

    /**
     * Reads a node: byte kind, then by kind: sequence: byte count and the steps; parallel: byte
     * rows, each a byte count and its steps; flag test: byte flag, byte value, the two paths;
     * message: UTF text resource of /f.pak, short line, byte mode; item: short id (-1 gold), byte
     * kind (0 add, 1 set), short amount; battle: shorts top, bottom, music, three enemies, byte
     * flags; flag: byte flag, byte value; join: byte member id; music: short id; screen: byte
     * field, int value; warp: bytes map, x, y; wait: short frames; object: bytes id, action and
     * flags (1 visible, 2 solid, 4 active); loop: nothing.
     */
    public static GameMap load(DataInputStream input, GameMap parent) throws IOException {
        // The first byte picks the kind; kinds without a case here (action, effect, move, stat,
        // use, branch, loop) read nothing more.
        GameMap node = new GameMap(input.readByte());
        switch (node.kind) {
            case SEQUENCE:
                node.steps = loadList(input, node);
                break;
            case PARALLEL:
                // Counts are unsigned bytes, so a list or a set of rows holds at most 255 entries.
                node.rows = new GameMap[input.readUnsignedByte()][];
                node.rowIndex = new int[node.rows.length];
                for (int i = 0; i < node.rows.length; i++) node.rows[i] = loadList(input, node);
                break;
            case FLAG_IF:
                node.arg1 = input.readByte();
                node.arg2 = input.readByte();
                // Both paths are nested nodes read in full, the true path first.
                node.branches = new GameMap[]{load(input, node), load(input, node)};
                break;
            case MESSAGE:
                // The text is resolved at load time; Java evaluates the UTF read before the line
                // number, which matches the file order.
                node.text = GameData.findTextResource(input.readUTF()).getLine(input.readShort());
                node.mode = input.readByte();
                break;
            case ITEM:
                node.arg1 = input.readShort();
                node.arg2 = input.readByte();
                node.arg3 = input.readShort();
                break;
            case BATTLE:
                node.topBackground = input.readShort();
                node.bottomBackground = input.readShort();
                node.musicId = input.readShort();
                node.enemyId1 = input.readShort();
                node.enemyId2 = input.readShort();
                node.enemyId3 = input.readShort();
                node.flags = input.readByte();
                break;
            case FLAG:
                node.arg1 = input.readByte();
                node.arg2 = input.readByte();
                break;
            case JOIN:
                node.arg1 = input.readByte();
                break;
            case MUSIC:
            case WAIT:
                node.arg1 = input.readShort();
                break;
            case SCREEN:
                node.arg1 = input.readByte();
                node.arg2 = input.readInt();
                break;
            case WARP:
            case OBJECT:
                node.arg1 = input.readByte();
                node.arg2 = input.readByte();
                node.arg3 = input.readByte();
                break;
            default:
                break;
        }
        return node;
    }

    private static GameMap[] loadList(DataInputStream input, GameMap parent) throws IOException {
        GameMap[] list = new GameMap[input.readUnsignedByte()];
        for (int i = 0; i < list.length; i++) list[i] = load(input, parent);
        return list;
    }

    public boolean isDone() {
        return done;
    }

    /** Ends a battle node; BattleScreen calls it as the battle closes. */
    public void finish() {
        done = true;
        // Also clears the battle that GameCanvas holds, which was set when this node started it.
        GameCanvas.instance.battle = null;
    }

    public void update() {
        if (done) return;
        // The screen current in this frame; effect, move, message, battle and warp nodes act on
        // it.
        BaseScreen screen = GameCanvas.instance == null ? null : GameCanvas.instance.listener;
        // Read before started is set, so first is true on exactly one update.
        boolean first = !started;
        started = true;
        switch (kind) {
            case SEQUENCE:
                index = runList(steps, index);
                // Also true when a branch ended the list early, because runList then returns
                // steps.length.
                done = index >= steps.length;
                break;
            case PARALLEL:
                // Starts true and is cleared by any row still running, so the node ends only when
                // every row has ended.
                done = true;
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i] == null) continue;
                    rowIndex[i] = runList(rows[i], rowIndex[i]);
                    // A finished row stays at its length, so on later frames runList skips it at
                    // once.
                    done &= rowIndex[i] >= rows[i].length;
                }
                break;
            case BRANCH:
            case FLAG_IF:
                if (first) {
                    chosen = branches == null ? null : branches[test() ? 0 : 1];
                    // A loop node as the chosen path, or no path at all, lets runList continue
                    // after this branch.
                    handBack = chosen == null || chosen.kind == LOOP;
                }
                // The chosen path runs in the same frame as the choice.
                if (chosen != null) chosen.update();
                done = chosen == null || chosen.isDone();
                break;
            case ACTION:
                if (first && actor != null) {
                    if (animation != null) actor.animation = animation;
                    actor.setFlip(flip);
                    actor.setAction(arg1, arg2);
                }
                // Counts from the first update: a wait of 0 or below ends at once and a wait of 2
                // ends on the third update; no actor ends at once.
                done = actor == null || ++frames > arg3;
                break;
            case EFFECT:
                if (first) {
                    // The effect is a new actor on the current screen, set to remove itself.
                    actor = new SpriteEffect("r" + arg1);
                    actor.setX(arg2);
                    actor.setY(arg3);
                    actor.setAutoRemove(true);
                    actor.setAction(0, 0);
                    screen.addActor(actor);
                }
                // A non-zero mode finishes at once and leaves the effect playing.
                done = mode != 0 || actor.isActionFinished();
                break;
            case MOVE:
                if (first) {
                    actor.setVisible(true);
                    actor.moveTo(arg1, arg2, arg3);
                }
                // Checked in the same frame the move starts, so an instant move finishes on its
                // first update.
                done = !actor.isMoving();
                // Mode 1 takes the actor off the current screen's actor list once it arrives.
                if (done && mode == 1) screen.getActors().removeElement(actor);
                break;
            case STAT:
                // Runs on the first update and finishes at once.
                if (mode == 0) unit.addStat((byte) arg1, arg2);
                else unit.setStat((byte) arg1, arg2);
                done = true;
                break;
            case MESSAGE:
                if (first) {
                    // Mode 0 closes after 2000 ms; 0 ms leaves the closing to the confirm key.
                    dialog = Dialog.create(text, mode == 0 ? 2000L : 0L, null);
                    dialog.setListener(screen);
                    screen.push(dialog);
                }
                // Ends once the dialog is no longer on the current screen's layer stack, whatever
                // closed it.
                done = !screen.stack().contains(dialog);
                break;
            case USE:
                // A skill used by a unit whose kind is not 8 takes range from stat 4 and power
                // from stat 6 before the effects land.
                if (item instanceof Skill && unit != null && unit.kind != 8) {
                    unit.addStat((byte) 4, -((Skill) item).range);
                    unit.addStat((byte) 6, -((Skill) item).power);
                }
                // Applies the item's pending effects and empties them in one step.
                item.applyEffects();
                done = true;
                break;
            case BATTLE:
                if (first) {
                    BattleScreen battle = new BattleScreen(this);
                    // Kept in GameCanvas.battle until finish clears it; the switch happens after
                    // this key tick.
                    GameCanvas.instance.battle = battle;
                    screen.switchTo(battle);
                }
                // Never sets done: the node, and any list holding it, waits until finish is
                // called.
                break;
            case ITEM:
                // When the item cannot be added nothing happens, but the node still finishes.
                if (GameData.canAddItem(arg1, arg3)) GameData.applyItemEffect(arg1, (byte) arg2, arg3);
                done = true;
                break;
            case FLAG:
                GameData.setFlag((byte) arg1, (byte) arg2);
                done = true;
                break;
            case JOIN:
                join(GameData.findMonsterById((short) arg1));
                done = true;
                break;
            case MUSIC:
                GameData.playMusic(arg1, -1);
                done = true;
                break;
            case SCREEN:
                setScreen(arg1, arg2);
                done = true;
                break;
            case WARP:
                // The entry fields are set before the switch, which takes effect only after this
                // key tick.
                GameData.entryMapId = arg1;
                GameData.entryTileX = arg2;
                GameData.entryTileY = arg3;
                screen.switchTo(new GameScreen());
                done = true;
                break;
            case WAIT:
                // A wait of 3 ends on the third update; 0 or below ends on the first.
                done = ++frames >= arg1;
                break;
            case OBJECT:
                // When findObject returns null nothing changes, yet the node still finishes.
                MapObject object = GameData.player.findObject((short) arg1);
                if (object != null) {
                    object.setAction(arg2, -1);
                    // Flag bits: 5 makes the object visible and active but not solid.
                    object.setVisible((arg3 & 1) != 0);
                    object.setSolid((arg3 & 2) != 0);
                    object.setActive((arg3 & 4) != 0);
                }
                done = true;
                break;
            default:
                // Loop nodes and any unknown kind land here and finish at once.
                done = true;
                break;
        }
    }

    /** Runs the steps from index on; returns the step reached, list.length once the list ended. */
    private static int runList(GameMap[] list, int index) {
        // A step that finishes lets the next one run in the same frame: in [flag, wait 2, message]
        // the flag and the first wait frame run together, and the message opens on frame two.
        while (index < list.length) {
            GameMap node = list[index];
            if (node != null) {
                node.update();
                // Returns the unfinished step's index so the next frame resumes there.
                if (!node.done) return index;
                // A finished branch that did not hand back ends the whole list.
                if ((node.kind == BRANCH || node.kind == FLAG_IF) && !node.handBack) return list.length;
            }
            index++;
        }
        return index;
    }

    private boolean test() {
        // A flag test checks the stored flag for equality with arg2.
        if (kind == FLAG_IF) return GameData.getFlag((byte) arg1) == arg2;
        int value = unit.getStat(arg1);
        switch (arg2) {
            case 0:
                return value > arg3;
            case 1:
                return value == arg3;
            default:
                // Any op other than 0 or 1 tests less than: value 5 against 10 holds.
                return value < arg3;
        }
    }

    private static void join(Monster member) {
        // A null or already equipped member leaves the party unchanged.
        if (member == null || member.isEquipped()) return;
        GameData.equipMonster(member);
        Monster leader = GameData.equippedItems[0];
        // The newcomer is placed at the position of equippedItems[0].
        member.setX(leader.getX());
        member.setY(leader.getY());
        member.setState(member.getId(), false, true);
    }

    /** Screen fields: 0 flash colour, 1 flash count, 2 flash pause, 3 dark, 4 shake count, 5 shake strength, 6 shake pause, 7 whole party shown, 8 camera mode. */
    private static void setScreen(int field, int value) {
        switch (field) {
            case 0:
                GameData.flashColor = value;
                break;
            case 1:
                GameData.flashTimes = value;
                break;
            case 2:
                GameData.flashDelay = value;
                break;
            case 3:
                GameData.screenDark = value != 0;
                break;
            case 4:
                GameData.shakeTimes = value;
                break;
            case 5:
                GameData.shakeStrength = value;
                break;
            case 6:
                GameData.shakeDelay = value;
                break;
            case 7:
                GameData.showAllActors = value != 0;
                break;
            default:
                // Field 8 and any other unlisted field set the camera mode.
                GameData.cameraMode = value;
                break;
        }
    }
}
