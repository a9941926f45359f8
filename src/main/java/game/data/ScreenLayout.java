package game.data;

/**
 * Layout figures found at load time.
 */
public final class ScreenLayout {
    /** Height of the header of the status pages: name line, number strips and margins. */
    public static int topOffset = 0;

    private ScreenLayout() {
    }
}
