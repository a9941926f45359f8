/*
 * Checks the resource loaders against the emulator's classpath: entries read from pak archives,
 * registering an archive under a name, string tables, and text wrapping to a pixel width. It also
 * checks that missing files give null results rather than exceptions.
 */
package res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

import support.PhoneRunner;
import util.DrawUtil;

@RunWith(PhoneRunner.class)
public class ResourceTest {
    @Test
    public void archiveEntriesAndMissingOnes() {
        PakArchive icons = PakArchive.open("/ic.pak");
        assertEquals(60, icons.getImage("num1.png").getWidth());
        assertNull(icons.getImage("none.png"));
        // Opening a pak that does not exist still returns an archive object, but reading any entry
        // from it gives null.
        PakArchive missing = PakArchive.open("/none.pak");
        assertNotNull(missing);
        assertNull(missing.readEntry("border.png"));
        // After registering, opening that name returns the registered instance rather than loading
        // a file.
        PakArchive.register(icons, "/registered.pak");
        assertSame(icons, PakArchive.open("/registered.pak"));
    }

    @Test
    public void stringTablesAndWrapping() {
        String[] messages = DrawUtil.readStrings("/t.dat");
        assertEquals(81, messages.length);
        assertEquals("Music ", messages[70]);
        assertNull(DrawUtil.readStrings("/none.dat"));
        // Wrapping to the width of "one two" gives "one two", then "three", and the newline starts
        // "four" as the third line.
        String[] lines = DrawUtil.wrapText("one two three\nfour", DrawUtil.font, DrawUtil.font.stringWidth("one two"));
        assertEquals(3, lines.length);
        assertEquals("one two", lines[0]);
        assertEquals("four", lines[2]);
    }
}
