/*
 * Builds a page that lists a unit's skills, rebuilding the list from the unit's skill vector each
 * time.
 */
package app.screen;

import data.Combatant;
import game.item.Skill;

/**
 * A unit's skills with their MP and SP prices. Skills are used in battle; here the back key closes
 * the panel.
 */
public class ItemMenu extends MenuEntry {
    protected final Combatant unit;

    public ItemMenu(Combatant unit) {
        super((byte) 14);
        this.unit = unit;
        refresh();
    }

    public void refresh() {
        String[] names = new String[unit.skills.size()];
        Skill[] skills = new Skill[names.length];
        counts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            skills[i] = (Skill) unit.skills.elementAt(i);
            names[i] = skills[i].name;
            // Shows each skill's range and power fields as "range/power".
            counts[i] = skills[i].range + "/" + skills[i].power;
        }
        setList(names, skills);
    }

    public void confirmKey() {
        onSelect();
    }

    public void cancelKey() {
        onBack();
    }

    /**
     * Confirming does nothing here unless a subclass overrides onSelect.
     */
    protected void onSelect() {
    }

    /**
     * The back key closes the panel holding this page.
     */
    protected void onBack() {
        game.pop();
    }
}
