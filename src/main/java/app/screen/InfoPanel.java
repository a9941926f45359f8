/*
 * Paints one party member's stats as label and value rows, with the labels taken from
 * GameData.messages. The portrait and the two pointer images are drawn only when present. Only the
 * back key is handled, closing the panel.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data.GameData;
import game.data.Monster;
import game.data.ScreenLayout;
import util.DrawUtil;
import util.TextRenderer;

/**
 * A party member's status page: portrait, name, level, HP, MP, SP, the other stats and the
 * experience; the pointers mark that left and right turn to the other members.
 */
public class InfoPanel extends MenuEntry {
    /**
     * Message indices of the labels for stats 8 to 12, in that order.
     */
    private static final int[] statTexts = {19, 20, 21, 22, 23};
    private final Monster member;
    private final Image[] pointers;
    private final Image portrait;

    public InfoPanel(Monster member, Image[] pointers, Image portrait) {
        super((byte) 15);
        this.member = member;
        this.pointers = pointers;
        this.portrait = portrait;
    }

    public void cancelKey() {
        game.pop();
    }

    public void paint(Graphics g, int x, int y) {
        if (portrait != null) g.drawImage(portrait, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText(g, 0, member.name, x + layerWidth - 6, y + 4, Graphics.TOP | Graphics.RIGHT);
        TextRenderer.drawText(g, 0, GameData.messages[12] + member.getStat(0), x + layerWidth - 6, y + 4 + DrawUtil.lineHeight, Graphics.TOP | Graphics.RIGHT);
        int rowY = y + ScreenLayout.topOffset;
        for (int i = 0; i < 3; i++) {
            // Pairs message 13 + i with stats 2 + 2i and 3 + 2i: row 0 shows stat 2/stat 3, row 1
            // stat 4/stat 5, row 2 stat 6/stat 7.
            drawRow(g, x, rowY, GameData.messages[13 + i], member.getStat(2 + i * 2) + "/" + member.getStat(3 + i * 2));
            rowY += DrawUtil.lineHeight;
        }
        for (int i = 0; i < statTexts.length; i++) {
            drawRow(g, x, rowY, GameData.messages[statTexts[i]], String.valueOf(member.getStat(8 + i)));
            rowY += DrawUtil.lineHeight;
        }
        // The last row is message 24 with stat 1.
        drawRow(g, x, rowY, GameData.messages[24], String.valueOf(member.getStat(1)));
        // pointers must have two entries; a null entry is skipped.
        if (pointers[0] != null) g.drawImage(pointers[0], x + 2, y + layerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        if (pointers[1] != null) g.drawImage(pointers[1], x + layerWidth - 2, y + layerHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
    }

    private void drawRow(Graphics g, int x, int y, String label, String value) {
        TextRenderer.drawText(g, 0, label, x + 16, y, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText(g, 0, value, x + layerWidth - 16, y, Graphics.TOP | Graphics.RIGHT);
    }
}
