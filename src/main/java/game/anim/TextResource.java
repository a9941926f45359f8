package game.anim;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A named table of text lines, as kept in /f.pak (name.fra: a short count, then UTF lines).
 */
public class TextResource {
    private final String name;
    private String[] lines = new String[0];

    public TextResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void load(DataInputStream input) {
        try {
            lines = new String[input.readShort()];
            for (int i = 0; i < lines.length; i++) lines[i] = input.readUTF();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Line index, or "" when there is no such line. */
    public String getLine(int index) {
        return index >= 0 && index < lines.length ? lines[index] : "";
    }
}
