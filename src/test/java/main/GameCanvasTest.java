/*
 * Checks that GameCanvas delays a screen switch requested during a key tick until the tick has
 * finished. A small logging screen writes each callback into a shared buffer, and the buffer is
 * compared after each step.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.screen.Layer;
import support.PhoneRunner;

@RunWith(PhoneRunner.class)
public class GameCanvasTest {
    /**
     * Static so the screen class can append to it. It is never cleared, so the expected strings
     * assume only this test writes to it.
     */
    private static final StringBuffer log = new StringBuffer();

    /** A screen switch waits for the key tick to return: the old screen hides, then the new one shows. */
    @Test
    public void switchAfterTheKeyTick() {
        Screen second = new Screen("B", null);
        Screen first = new Screen("A", second);
        GameCanvas canvas = new GameCanvas(first);
        canvas.keyPressed(53);
        // While A handles key 53 it asks to switch, yet it is still the canvas listener, so
        // ".current" is logged. Hide and show follow only after onKey returns.
        canvas.step();
        assertEquals("A.key53 A.current A.hide B.show ", log.toString());
        assertSame(second, canvas.listener);
        // The next step sends the new screen key 0, which shows that each step calls onKey even
        // when no key is pressed.
        canvas.step();
        assertEquals("A.key53 A.current A.hide B.show B.key0 ", log.toString());
    }

    private static final class Screen extends BaseScreen {
        private final String name;
        private final BaseScreen next;

        Screen(String name, BaseScreen next) {
            super((byte) 0);
            this.name = name;
            this.next = next;
        }

        public void onKey(int keyCode, int keyState) {
            log.append(name).append(".key").append(keyCode).append(' ');
            if (next != null) {
                switchTo(next);
                // Logged only while the switch is still pending, which is the order the test
                // asserts.
                if (GameCanvas.instance.listener == this) log.append(name).append(".current ");
            }
        }

        public void onShow() {
            log.append(name).append(".show ");
        }

        public void onHide() {
            log.append(name).append(".hide ");
        }

        public void paint(Graphics g) {
        }

        public void onResult(Layer layer) {
        }

        public void onRemove(Layer layer) {
        }

        public void onPush(Layer layer) {
        }

        public void onPop(Layer layer) {
        }
    }
}
