/*
 * Builds a bag page: the items of one kind, found through GameData, with a count or an E for each.
 * Confirming a recovery item opens a party-member list pushed onto the current screen; the chosen
 * member gets the item's effect and one item is used. Every dialog it gets a result from is
 * closed, and its removal rebuilds the list through refresh.
 */
package app.screen;

import game.data.GameData;
import game.data.Monster;
import game.item.Item;

/**
 * A bag page: the items of one category (iconIds[k] is category k, 0 being every item) with
 * their counts, "E" for worn equipment. A recovery item picked here is used on a party member
 * chosen from a list; the back key closes the panel.
 */
public class ElementMenu extends MenuEntry {
    public static final byte[] iconIds = {0, 1, 2, 3, 4, 5};
    protected final byte kind;
    private final boolean excludeEquipped;
    private Item using = null;
    private Dialog memberChoice = null;

    public ElementMenu(byte kind, boolean excludeEquipped) {
        super((byte) 12);
        this.kind = kind;
        this.excludeEquipped = excludeEquipped;
        refresh();
    }

    public void refresh() {
        // A null result from findBagSlots counts as an empty bag.
        int[] slots = GameData.findBagSlots(kind, excludeEquipped);
        int count = slots == null ? 0 : slots.length;
        String[] names = new String[count];
        Item[] items = new Item[count];
        counts = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = GameData.getBagItem(slots[i]);
            names[i] = items[i].name;
            // Worn items show "E", the rest their quantity, such as "x3".
            counts[i] = GameData.isItemEquipped(slots[i]) ? "E" : "x" + GameData.getBagQuantity(slots[i]);
        }
        setList(names, items);
    }

    public void confirmKey() {
        execute();
    }

    public void cancelKey() {
        abort();
    }

    protected void execute() {
        Item item = (Item) getSelectedItem();
        // Items of any type other than 5 do nothing when picked.
        if (item == null || item.type != 5) return;
        using = item;
        String[] names = new String[GameData.equippedItems.length];
        for (int i = 0; i < names.length; i++) names[i] = GameData.equippedItems[i].name;
        // One row per party member, so the whole party shows at once.
        memberChoice = Dialog.create(names, null, (byte) 0, (byte) names.length);
        memberChoice.setListener(this);
        // Pushed onto the current screen's listener, not onto the panel; this page is the dialog's
        // listener.
        main.GameCanvas.instance.listener.push(memberChoice);
    }

    protected void abort() {
        game.pop();
    }

    public void onResult(Layer layer) {
        if (layer == memberChoice) {
            Monster member = GameData.equippedItems[layer.getSelectedIndex()];
            using.applyTo(member, using.effectOn(null, member));
            GameData.useItem(using, 1);
        }
        // Every reported layer is closed; its removal runs refresh, so the counts show the item
        // used.
        layer.close();
    }
}
