/*
 * Loads a packed resource file into memory as a table of names to bytes, and hands entries out as
 * raw bytes, images or animations. open reads the whole file at once but does not keep the result;
 * a caller that wants later opens of the same path to reuse the archive must pass it to register.
 * Reading stops at the first I/O error. An error in the header leaves the archive empty, and an
 * error in the data keeps the entries read before it.
 */
package res;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import anim.Animation;
import util.DrawUtil;

/**
 * A resource archive: a short entry count, then per entry its UTF name and int size, then the
 * entries' bytes in the same order. A missing or broken file gives an empty archive.
 */
public class PakArchive {
    /**
     * Shared by every caller, keyed by path; it is filled only through register.
     */
    private static final Hashtable registered = new Hashtable();
    private final Hashtable entries = new Hashtable();

    private PakArchive() {
    }

    /** The registered archive for the path, or the file read anew; never null. */
    public static PakArchive open(String path) {
        PakArchive archive = (PakArchive) registered.get(path);
        if (archive != null) return archive;
        archive = new PakArchive();
        // A path without a leading '/' resolves relative to String's package, so archive paths
        // should be absolute.
        InputStream stream = "".getClass().getResourceAsStream(path);
        if (stream == null) return archive;
        DataInputStream input = new DataInputStream(stream);
        try {
            // The whole header is read first so that every size is known before any data; for
            // example, two entries of 10 and 4 bytes mean 10 and then 4 bytes follow the header.
            int count = input.readShort();
            String[] names = new String[count];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = input.readUTF();
                sizes[i] = input.readInt();
            }
            for (int i = 0; i < count; i++) {
                byte[] data = new byte[sizes[i]];
                input.readFully(data);
                // A duplicate name keeps the bytes of the later entry.
                archive.entries.put(names[i], data);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Both the wrapper and the underlying stream are closed on every path; DrawUtil.close
            // skips null and prints any close failure.
            DrawUtil.close(input);
            DrawUtil.close(stream);
        }
        return archive;
    }

    /** Keeps the archive so that open(path) returns it without reading the file again. */
    public static void register(PakArchive archive, String path) {
        // Replaces any archive already kept for that path.
        registered.put(path, archive);
    }

    /** The entry's bytes, or null when the archive has no such entry. */
    public byte[] readEntry(String name) {
        return (byte[]) entries.get(name);
    }

    /** The entry as an image, or null when it is missing. */
    public Image getImage(String name) {
        byte[] data = readEntry(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** The entry name + ".ani" as an animation, or null when it is missing. */
    public Animation loadAnimation(String name) {
        // The animation is named with the name as passed in, without the ".ani" suffix.
        byte[] data = readEntry(name + ".ani");
        if (data == null) return null;
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        Animation animation = new Animation(name);
        animation.load(input);
        DrawUtil.close(input);
        return animation;
    }
}
