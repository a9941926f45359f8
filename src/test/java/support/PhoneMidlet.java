/*
 * A MIDlet with empty lifecycle methods that lets the emulator start without launching the game.
 */
package support;

import javax.microedition.midlet.MIDlet;

/** The MIDlet the tests start the phone with; it does nothing. */
public class PhoneMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
