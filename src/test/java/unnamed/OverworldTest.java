/*
 * Plays the overworld with keys on one new game shared by all tests. Names run in ASCENDING order,
 * a_ to g_, and each test starts from the state the previous one left behind: position, open menus
 * and, after e_, the GameState reloaded by continue. Tiles are 24 pixels, so place takes tiles and
 * the assertions multiply by 24.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverworldTest {
    /**
     * Replaced in e_ by the state the continue loads; later tests use that one.
     */
    private static GameState world;

    @BeforeClass
    public static void newGame() throws Exception {
        // Game.newGame turns encounters off, so walking does not start battles until g_ turns them
        // back on.
        world = Game.newGame();
    }

    /** Puts the walker on a cell of the current event, facing one way. */
    private static void place(int x, int y, int facing) {
        world.walker.setX(x * 24);
        world.walker.setY(y * 24);
        world.walker.setOrientation(facing);
    }

    /** One step: the key, then the six frames the step takes. */
    private static void walk(int keyCode) throws Exception {
        Game.press(keyCode);
        Thread.sleep(400);
    }

    @Test
    public void a_aNewGameStartsTheStoryInTheVillage() {
        // A new game starts in level 1, event 1, whose entry list has four items, with the walker
        // on tile (4,8).
        assertEquals(0, world.stage);
        assertEquals(1, world.level.levelId);
        assertEquals(1, world.level.currentEventId);
        assertEquals(4, world.level.currentEvent.entries.size());
        assertEquals(4 * 24, world.walker.spriteX);
        assertEquals(8 * 24, world.walker.spriteY);
    }

    @Test
    public void b_aWalkerStopsAtABlockedTile() throws Exception {
        place(1, 8, 3);
        // At tile (1,8) the -3 step only turns the walker to facing 0; x stays at 24, so the tile
        // toward smaller x is blocked.
        walk(-3);
        assertEquals(24, world.walker.spriteX);
        assertEquals(0, world.walker.facing);
        // -2 moves one tile toward larger y: y goes from 8 to 9 tiles.
        walk(-2);
        assertEquals(9 * 24, world.walker.spriteY);
    }

    @Test
    public void c_buyingFromAShopNpcSpendsGold() throws Exception {
        place(6, 6, 3);
        walk(-2);
        walk(-4);
        // After the -4 step x is still 6 tiles.
        assertEquals(6 * 24, world.walker.spriteX);
        int gold = world.player.gold;
        Game.press(-5);
        // Two confirms buy once: gold drops by 20 and the first inventory entry's count becomes 4.
        Game.press(-5);
        assertEquals(gold - 20, world.player.gold);
        assertEquals(4, ((int[]) world.player.inventory.elementAt(0))[1]);
        // With 10 gold, below the price of 20, a third confirm buys nothing.
        world.player.gold = 10;
        Game.press(-5);
        assertEquals(10, world.player.gold);
        Game.press(-7);
    }

    @Test
    public void d_theSmsShopRefusesAtTheLimitAndWhenEveryoneIsLevel100() throws Exception {
        // Starts from the map after c_ closed the shop, then walks the menu to the SMS shop.
        Game.press(-7);
        Game.press(-2);
        Game.press(-5);
        // Copies item 6's level into item 2 so that item 2 is refused with message 49.
        App.instance.itemLevels[2] = App.instance.itemLevels[6];
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertTrue(world.messageShown);
        assertEquals(49, world.messageId);
        Game.press(-1);
        for (int i = 0; i < 5; i++) {
            // With all five heroes at level 100, the shop answers message 52 and the map screen
            // stays.
            world.player.level[i] = 100;
        }
        Game.press(-5);
        assertEquals(52, world.messageId);
        assertTrue(Game.screen() instanceof GameScreen);
        // Levels and item 2 are put back so later tests and the save in e_ see the usual values.
        for (int i = 0; i < 5; i++) {
            world.player.level[i] = 1;
        }
        App.instance.itemLevels[2] = 0;
        Game.press(-7);
        Game.press(-7);
    }

    @Test
    public void e_saveThenContinueRestoresThePositionAndTheParty() throws Exception {
        place(3, 4, 2);
        // Marks each part of the save with a distinctive value before saving.
        world.player.gold = 321;
        world.player.hp[1] = 7;
        world.player.worn[0][0] = 3;
        world.player.skillLevels[0][1] = 1;
        world.kills = 2;
        Game.press(-7);
        Game.press(-5);
        Game.press(-5);
        // Clears the in-memory values after saving, so matching values after continue can only
        // come from the save.
        world.player.gold = 0;
        world.player.worn[0][0] = -1;
        world.player.skillLevels[0][1] = 0;
        world.kills = 0;
        Game.press(-1);
        Game.press(-5);
        // The sleeps let the menu wheel settle before openMenuEntry reads its selection.
        Game.waitForScreen(LevelSelectScreen.class);
        Thread.sleep(500);
        Game.openMenuEntry(0);
        Thread.sleep(500);
        Game.press(-5);
        Game.waitForScreen(GameScreen.class);
        // Re-read so the assertions see the state the continue loaded.
        world = App.instance.world;
        assertEquals(3 * 24, world.walker.spriteX);
        assertEquals(4 * 24, world.walker.spriteY);
        assertEquals(321, world.player.gold);
        assertEquals(7, world.player.hp[1]);
        assertEquals(3, world.player.worn[0][0]);
        assertEquals(1, world.player.skillLevels[0][1]);
        assertEquals(2, world.kills);
        assertEquals(1, world.level.levelId);
        // Encounters must be off again on the reloaded state, or the walks in f_ could start a
        // battle.
        world.encountersOn = false;
    }

    @Test
    public void f_aStepIntoATriggerChangesTheArea() throws Exception {
        place(4, 9, 3);
        // From (4,9) the -2 step enters event 2 and lands on tile (4,11).
        walk(-2);
        assertEquals(2, world.level.currentEventId);
        assertEquals(4 * 24, world.walker.spriteX);
        assertEquals(11 * 24, world.walker.spriteY);
        place(4, 12, 3);
        walk(-2);
        assertEquals(1, world.level.currentEventId);
        place(5, 1, 2);
        // -1 steps toward smaller y; from (5,1) it leads to level 4, event 0, at row 12.
        walk(-1);
        assertEquals(4, world.level.levelId);
        assertEquals(0, world.level.currentEventId);
        assertEquals(12 * 24, world.walker.spriteY);
    }

    @Test
    public void g_anEncounterStartsABattleOfTheLevelsArea() throws Exception {
        world.encountersOn = true;
        // A count of 1 makes the very next step start a battle.
        world.stepsToBattle = 1;
        place(5, 10, 2);
        walk(-1);
        Game.waitForScreen(BattleScene.class);
        assertEquals(2, App.instance.mode);
        assertEquals(1, App.instance.battleScene.battleType);
        // The battle starts in mode 2 with type 1 and start stage 3, the values for level 4
        // reached in f_.
        assertEquals(3, App.instance.battleScene.startStage);
    }
}
