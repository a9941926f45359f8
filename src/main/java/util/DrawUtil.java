/*
 * Stateless static helpers used by the screens. They cover placing image regions by anchor, clip
 * save and restore, word-wrapping and digit-strip numbers, random numbers, lookups and clamping,
 * and null-tolerant stream, resource and record-store access. Failures are printed or turned into
 * null, never thrown, so callers check for null instead of catching.
 */
package util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, stream, resource and number helpers shared by every screen.
 */
public final class DrawUtil {
    /**
     * One small system font, shared so that TextRenderer draws with the same font that wrapText
     * measures against and that lineHeight steps by.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int lineHeight = font.getHeight();
    /**
     * One generator serves both random and randomOffset.
     */
    private static final Random random = new Random();

    private DrawUtil() {
    }

    public static void close(InputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void close(OutputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** The low byte of v as 0..255. */
    public static short unsigned(int v) {
        // For example, -1 (all bits set) gives 255, and 0x1234 gives 0x34, which is 52.
        return (short) (v & 0xFF);
    }

    /** A random number in [0, n); 0 when n is not positive. */
    public static int random(int n) {
        if (n <= 0) return 0;
        // Masking the sign bit makes nextInt non-negative before the modulo, where Math.abs would
        // leave Integer.MIN_VALUE negative. For example, nextInt -5 becomes 2147483643, and
        // 2147483643 % 6 is 3.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /** A random shake offset in [-strength, strength]. */
    public static int randomOffset(int strength) {
        // Strength 3 gives random(7), which is 0..6, shifted to -3..3; strength 0 always gives 0.
        return random(strength * 2 + 1) - strength;
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int destX, int destY, int anchor) {
        drawRegion(g, image, x, y, w, h, 0, destX, destY, anchor);
    }

    /**
     * Graphics.drawRegion, skipping empty regions and missing images. The anchor is turned into
     * the top-left corner here (transforms 4 to 7 turn the region a quarter), so every phone
     * places the region alike.
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int destX, int destY, int anchor) {
        if (image == null || w <= 0 || h <= 0) return;
        // Bit 4 marks the transforms that swap width and height. A 16x32 region with transform 5
        // therefore takes 32 pixels across and 16 down, and the anchor maths below uses that drawn
        // size.
        int width = (transform & 4) != 0 ? h : w;
        int height = (transform & 4) != 0 ? w : h;
        // RIGHT is tested before HCENTER, so RIGHT wins if both are set. For a drawn width of 32
        // at destX 100, RIGHT starts at 68 and HCENTER at 84.
        if ((anchor & Graphics.RIGHT) != 0) destX -= width;
        else if ((anchor & Graphics.HCENTER) != 0) destX -= width / 2;
        if ((anchor & Graphics.BOTTOM) != 0) destY -= height;
        else if ((anchor & Graphics.VCENTER) != 0) destY -= height / 2;
        // The corner is already worked out, so the call always anchors TOP|LEFT.
        g.drawRegion(image, x, y, w, h, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    public static int[] saveClip(Graphics g) {
        // The order is x, y, width, height, which is the order restoreClip reads back.
        return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /** The point (x, y) moved by (dx, dy). */
    public static int[] scroll(int x, int y, int dx, int dy) {
        return new int[]{x + dx, y + dy};
    }

    /**
     * Path cost from a cell to a target: the distance between a and b plus the target row c, as
     * the path search calls it.
     */
    public static int distance(int a, int b, int c) {
        // For example, a=3, b=7, c=-2 gives 4 + 2 = 6.
        return Math.abs(a - b) + Math.abs(c);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count: a 10-wide box at x 0 and another at x 10 give 10 <
        // 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Binary search of a sorted key table; -1 when the key is absent or the table missing. */
    public static int findIndex(short[] keys, int key) {
        // Keys must be sorted ascending; with duplicate keys, any matching index may come back.
        if (keys == null) return -1;
        int low = 0;
        int high = keys.length - 1;
        while (low <= high) {
            // Trace for keys {2, 5, 9} and key 9: middle 1 holds 5 < 9, so low becomes 2; then
            // middle 2 matches and 2 is returned.
            int middle = (low + high) / 2;
            if (keys[middle] == key) return middle;
            if (keys[middle] < key) low = middle + 1;
            else high = middle - 1;
        }
        return -1;
    }

    /** v + delta kept within [min, max]. */
    public static int addClamped(int v, int delta, int max, int min) {
        // max comes before min in the arguments. For example, v 90, delta 20, max 100, min 0 gives
        // 100. The max test runs first, so if max < min, any result above max returns max.
        int result = v + delta;
        if (result > max) return max;
        if (result < min) return min;
        return result;
    }

    /**
     * Sleeps without throwing; an interrupt only ends the wait early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /** The image at the resource path, or null when it is missing. */
    public static Image loadImage(String path) {
        try {
            // Only an I/O failure becomes null; other exceptions from createImage still propagate.
            return Image.createImage(path);
        } catch (IOException ex) {
            return null;
        }
    }

    /** A string table: a short count, then that many UTF strings. Null when the file is missing. */
    public static String[] readStrings(String path) {
        InputStream stream = "".getClass().getResourceAsStream(path);
        if (stream == null) return null;
        DataInputStream input = new DataInputStream(stream);
        try {
            // A read error part way through drops the strings already read and gives null.
            String[] strings = new String[input.readShort()];
            for (int i = 0; i < strings.length; i++) strings[i] = input.readUTF();
            return strings;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Both streams are closed in finally, after a return as well as after a failure.
            close(input);
            close(stream);
        }
    }

    /** Breaks text into lines no wider than width, at spaces where possible and at every newline. */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The test is <= rather than <, so text that ends in a newline gives a final empty line,
        // and empty text gives one empty line.
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            String part = text.substring(start, newline < 0 ? text.length() : newline);
            // Each pass splits one line off the front. A single character wider than width stays
            // on its own line, because length 1 ends the loop.
            while (font.stringWidth(part) > width && part.length() > 1) {
                int cut = part.length() - 1;
                while (cut > 1 && font.stringWidth(part.substring(0, cut)) > width) cut--;
                int space = part.lastIndexOf(' ', cut);
                // A space at index 0 is not used, since cutting there would give an empty line;
                // with no usable space the word is cut mid-word.
                if (space > 0) cut = space;
                lines.addElement(part.substring(0, cut));
                // trim drops the space the break was made at, along with other leading and
                // trailing blanks.
                part = part.substring(cut).trim();
            }
            // What remains either fits or is a single character.
            lines.addElement(part);
            if (newline < 0) break;
            start = newline + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws value with a strip of ten equal digit cells, 0 to 9, from (x, y) rightwards. */
    public static void drawNumber(Graphics g, Image strip, int value, int x, int y) {
        if (strip == null) return;
        // The sign is dropped, so -42 draws as 42.
        String digits = String.valueOf(Math.abs(value));
        // A 75-pixel strip gives 7-pixel cells; the last 5 pixels are never drawn.
        int cell = strip.getWidth() / 10;
        for (int i = 0; i < digits.length(); i++) {
            // Digit d comes from x = d * cell on the strip. With 7-pixel cells, '3' is read from x
            // 21, and the i-th digit lands at x + i * 7.
            drawRegion(g, strip, (digits.charAt(i) - '0') * cell, 0, cell, strip.getHeight(), x + i * cell, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The first record of the record store, or null when it does not exist. */
    public static byte[] readResource(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Record IDs in a record store start at 1. Any failure, including a missing store,
            // gives null.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception ex) {
            return null;
        } finally {
            // Runs after the return above as well, so every successful open is matched by a close.
            closeStore(store);
        }
    }

    /** Replaces the record store's first record with data. */
    public static void writeResource(String name, byte[] data) {
        if (data == null) return;
        RecordStore store = null;
        try {
            // true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore(name, true);
            // Keeps a single record: record 1 is overwritten in place if it exists, otherwise the
            // data becomes the first record. A failure is only printed, so the write is lost
            // without notice.
            if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    /**
     * Closes a store opened here; close failures are printed and swallowed.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
