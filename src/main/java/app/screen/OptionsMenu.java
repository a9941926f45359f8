/*
 * Builds a party member's equipment page: one row per slot type with the item worn, and the
 * member's stats painted below. Confirming a slot opens a list of matching bag items plus a
 * take-off entry; the chosen bag slot, or -1, is stored in the member's slot. Closing the list
 * triggers refresh through onRemove, so the row shows the change.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

import game.data.GameData;
import game.data.Monster;
import game.item.Item;
import util.DrawUtil;
import util.TextRenderer;

/**
 * A party member's equipment: its weapon, accessory and ornament slots, and its stats below. A
 * slot picked offers the bag's items of that type that nobody else wears, and message 30 to take
 * the item off.
 */
public class OptionsMenu extends MenuEntry {
    /**
     * Message indices of the labels for the three equipment slots.
     */
    private static final int[] slotTexts = {26, 28, 29};
    private final Monster member;
    private Dialog choice = null;
    private int[] choiceSlots = null;

    public OptionsMenu(Monster member) {
        super((byte) 16);
        this.member = member;
        refresh();
    }

    public void refresh() {
        String[] names = new String[Monster.slotTypes.length];
        counts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // getItemSlot gives a bag slot; a null item shows as "-".
            Item item = GameData.getBagItem(member.getItemSlot(i));
            names[i] = GameData.messages[slotTexts[i]];
            counts[i] = item == null ? "-" : item.name;
        }
        // The labels serve as the values too, so getSelectedItem never returns null while the list
        // has rows.
        setList(names, names);
    }

    public void confirmKey() {
        int[] slots = GameData.findBagSlotsByType(Monster.slotTypes[getSelectedIndex()]);
        int count = 0;
        choiceSlots = new int[(slots == null ? 0 : slots.length) + 1];
        for (int i = 0; slots != null && i < slots.length; i++) {
            // Offers items nobody wears, and items that this member wears.
            if (!GameData.isItemEquipped(slots[i]) || member.findSlot(slots[i]) >= 0) choiceSlots[count++] = slots[i];
        }
        // The array has one spare place for this last entry, -1, which is shown as message 30.
        choiceSlots[count++] = -1;
        String[] names = new String[count];
        for (int i = 0; i < count; i++) names[i] = choiceSlots[i] < 0 ? GameData.messages[30] : GameData.getBagItem(choiceSlots[i]).name;
        // At most 5 rows at once; the list scrolls beyond that.
        choice = Dialog.create(names, null, (byte) 0, (byte) Math.min(count, 5));
        choice.setListener(this);
        main.GameCanvas.instance.listener.push(choice);
    }

    public void cancelKey() {
        game.pop();
    }

    public void onResult(Layer layer) {
        // The chosen bag slot, or -1, goes into the equipment slot selected on this page.
        if (layer == choice) member.setItemSlot(choiceSlots[layer.getSelectedIndex()], getSelectedIndex());
        layer.close();
    }

    public void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        // The stats start below four list rows: with lineHeight 12, 8 + 4 * 14 = 64 pixels down.
        int rowY = y + 8 + 4 * (DrawUtil.lineHeight + 2);
        for (int i = 0; i < 5; i++) {
            TextRenderer.drawText(g, 0, GameData.messages[19 + i], x + 16, rowY, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawText(g, 0, String.valueOf(member.getStat(8 + i)), x + layerWidth - 16, rowY, Graphics.TOP | Graphics.RIGHT);
            rowY += DrawUtil.lineHeight;
        }
    }
}
