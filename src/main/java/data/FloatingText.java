/*
 * Holds one battle popup, either an image or a number, made only through the two factory methods
 * and hidden from the start. paint draws the image from its top-left corner when there is one,
 * otherwise the number through DrawUtil with the digit strip.
 */
package data;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data.Actor;
import util.DrawUtil;

/**
 * A battle popup, a picture or a number drawn with a digit strip. It stays hidden until a move
 * step starts carrying it.
 */
public class FloatingText extends Actor {
    private Image image = null;
    private Image digits = null;
    private int number = 0;

    private FloatingText(int x, int y) {
        this.x = x;
        this.y = y;
        setVisible(false);
    }

    public static FloatingText fromImage(Image image, int x, int y) {
        FloatingText text = new FloatingText(x, y);
        text.image = image;
        // A null image leaves width and height at 0.
        if (image != null) {
            text.width = image.getWidth();
            text.height = image.getHeight();
        }
        return text;
    }

    /**
     * Number popups keep width and height at 0.
     */
    public static FloatingText fromNumber(int value, int x, int y, Image digits) {
        FloatingText text = new FloatingText(x, y);
        text.number = value;
        text.digits = digits;
        return text;
    }

    public void paint(Graphics g, int x, int y) {
        if (!isVisible()) return;
        if (image != null) g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        else DrawUtil.drawNumber(g, digits, number, x, y);
    }
}
