/*
 * Checks start-up through the phone harness. Booting with music on reaches the title screen with
 * every table, name and picture loaded. Booting with music off reaches the same screen with the
 * first music flag cleared.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.data.GameData;
import game.data.ScreenLayout;
import main.Phone;
import support.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {
    /** The loading screen loads every table and picture, then the music question leads to the title. */
    @Test
    public void loadingThenMusicQuestion() {
        // true answers the music question with yes; afterwards the top layer's title is message 1.
        Phone.boot(true);
        assertTrue(Phone.screen() instanceof TitleScreen);
        assertTrue(GameData.musicFlags[0]);
        assertEquals(81, GameData.messages.length);
        assertNotNull(GameData.expTable[0][1]);
        assertEquals("Fire", GameData.getSkillById(100).name);
        assertEquals("Rush", GameData.getArmorById(200).name);
        assertEquals("Potion", GameData.getItemById(1).name);
        assertEquals("Slime", GameData.readMonsterDef((short) 5).name);
        assertEquals("Meadow", GameData.getMapName(1));
        assertNotNull(GameData.animationSets[0]);
        // hudFrame and topOffset are only checked as set by loading, not for exact values.
        assertTrue(GameData.hudFrame > 0 && ScreenLayout.topOffset > 58);
        assertEquals(GameData.messages[1], Phone.top().getTitle());

        // A second boot in the same test starts over and answers no.
        Phone.boot(false);
        assertTrue(Phone.screen() instanceof TitleScreen);
        assertTrue(!GameData.musicFlags[0]);
    }
}
