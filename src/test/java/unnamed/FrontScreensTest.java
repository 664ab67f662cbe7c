/*
 * Tests the front screens on the headless phone. All tests share one game start with music on,
 * open a main-menu entry, read the screen's private fields by reflection and press back until
 * LevelSelectScreen returns. Ending there matters because Game.openMenuEntry waits for that screen
 * first, and no fixed test order is set here. The last test calls MapLoader directly on level 4,
 * without the UI.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontScreensTest {
    @BeforeClass
    public static void startWithMusic() throws Exception {
        // Runs once for the class, so each test must leave the game on LevelSelectScreen for the
        // next one.
        Game.startToMainMenu(true);
    }

    @Test
    public void musicOnLeadsThroughTheIntroToTheMainMenu() throws Exception {
        assertTrue(App.instance.musicPlaying);
        assertSame(SoundManager.getInstance(), App.instance.music);
        assertEquals(0, App.instance.mode);
        // The world already holds a loaded map with 14 rows once the main menu is reached.
        assertEquals(14, App.instance.world.mapHeight);
    }

    @Test
    public void settingsRaiseTheVolumeAndSwitchTheSound() throws Exception {
        Game.openMenuEntry(3);
        Game.waitForScreen(SlidingPopup.class);
        // The starting volume is captured so the check adds 25 to whatever the volume was, with no
        // fixed value assumed.
        final int volume = SoundManager.volume;
        // The key is held down, not tapped, and released only after the volume has risen by 25.
        J2ME.Keys.down(App.instance.canvas, -4);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return SoundManager.volume == volume + 25;
            }
        });
        J2ME.Keys.up(App.instance.canvas, -4);
        Game.press(-2);
        // The first -6 turns sound off and the second turns it back on, so later tests still run
        // with sound enabled.
        Game.press(-6);
        assertFalse(App.instance.soundEnabled);
        Game.press(-6);
        assertTrue(App.instance.soundEnabled);
        Game.press(-7);
        Game.waitForScreen(LevelSelectScreen.class);
    }

    @Test
    public void aHelpSectionOpensAndCloses() throws Exception {
        Game.openMenuEntry(4);
        Game.waitForScreen(HelpScreen2.class);
        // The screen is captured once so the polling below reads fields of this help instance.
        final Object help = Game.screen();
        Game.press(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                // The screen runs on its own thread, so the test polls until textLines is filled,
                // for up to Game.waitFor's 30 seconds.
                return Game.field(help, "textLines") != null;
            }
        });
        Game.press(-5);
        // Game.field returns the boxed value, so it is compared with Boolean.FALSE.
        assertEquals(Boolean.FALSE, Game.field(help, "open"));
        Game.press(-7);
        Game.waitForScreen(LevelSelectScreen.class);
    }

    @Test
    public void aPurchaseOnTheBillingStandInEndsUnpaid() throws Exception {
        // Cloned so the later comparison is against the levels as they were, not against the same
        // array.
        int[] before = (int[]) App.instance.itemLevels.clone();
        App.instance.selectedIndex = 3;
        // Selection is set directly and selectItem is called, bypassing the menu wheel.
        App.instance.selectItem();
        Game.waitForScreen(SmsPurchaseScreen.class);
        final Object shop = Game.screen();
        Game.press(-6);
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                // Waits until the shop leaves state 0, whatever state it ends in.
                return ((Number) Game.field(shop, "state")).intValue() != 0;
            }
        });
        assertEquals(27, ((Number) Game.field(shop, "state")).intValue());
        assertArrayEquals(before, App.instance.itemLevels);
        // Record 5 still reads "0", so nothing was written as paid.
        assertEquals("0", new String(App.instance.saveStore.readRecord(5)));
        Game.press(-7);
        // Two backs are needed to leave the purchase screen and reach LevelSelectScreen again.
        Game.press(-7);
        Game.waitForScreen(LevelSelectScreen.class);
    }

    @Test
    public void mapLoaderReadsTheItemAndQuestTablesAndLevelFour() throws Exception {
        TriggerManager level = new TriggerManager();
        level.levelId = 4;
        // The item and quest tables go into App.instance.world, while triggers, events and actors
        // go into the TriggerManager passed in.
        MapLoader.instance.loadLevel(level);
        assertEquals(5, App.instance.world.items.size());
        assertEquals(200, ((Item) App.instance.world.items.get(new Integer(3))).price);
        assertEquals(1, App.instance.world.questInfos.size());
        assertEquals(1, level.triggers.size());
        Stage forest = (Stage) level.events.get(new Integer(0));
        Command hunter = (Command) forest.entries.elementAt(0);
        assertEquals(2, hunter.x);
        assertEquals(7, hunter.y);
        assertNotNull(hunter.sprite);
        assertEquals(1, ((Command) level.actors.get(new Integer(1))).params.size());
        // Layer 0 fills the stage's tileGrid, tileFlags and tileIds; cell [2][1] has flag 1 and
        // tile id 0.
        MapLoader.instance.loadLayer(forest, 0);
        assertEquals(14, forest.tileGrid.length);
        assertEquals(1, forest.tileFlags[2][1]);
        assertEquals(0, forest.tileIds[2][1]);
    }
}
