/*
 * Tests the map menu's party panels through keys on one shared new game, in ASCENDING name order.
 * Each test sets the numbers it needs on world.player, opens a panel with Game.openMapMenuEntry,
 * presses keys and checks the player's arrays, inventory and message id. It closes the panel with
 * Game.closeMapPanel so the next test starts on the map. rows reads the screen's private rows
 * method by reflection to check displayed text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map menu's party entries: 角色状态, 道具, 装备, 必杀技, 领悟 and 任务信息. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
    private static GameState world;

    @BeforeClass
    public static void newGame() throws Exception {
        world = Game.newGame();
    }

    private static String[] rows() throws Exception {
        // GameScreen.rows is private, so it is looked up and made accessible, then called on the
        // current screen.
        Method rows = GameScreen.class.getDeclaredMethod("rows");
        rows.setAccessible(true);
        return (String[]) rows.invoke(Game.screen());
    }

    /**
     * Inventory entries are int[]{id, count}; returns the count of the first entry with this id,
     * or 0 when none matches.
     */
    private static int count(int id) {
        for (int i = 0; i < world.player.inventory.size(); i++) {
            int[] entry = (int[]) world.player.inventory.elementAt(i);
            if (entry[0] == id) {
                return entry[1];
            }
        }
        return 0;
    }

    @Test
    public void a_theStatusShowsTheNextHerosNumbers() throws Exception {
        world.player.hp[1] = 7;
        world.player.points = 12;
        Game.openMapMenuEntry(2);
        // One -4 moves the status panel to hero 1, whose rows show hp 7 of 100 and 12 points.
        Game.press(-4);
        String[] rows = rows();
        assertEquals("莉莉娜", rows[0]);
        assertEquals("生命 7/100", rows[3]);
        assertEquals("技能值 12", rows[7]);
        Game.closeMapPanel();
    }

    @Test
    public void b_theBluePotionRestoresMpAndIsRefusedAtFullMp() throws Exception {
        world.player.addItem(1, 2);
        world.player.mp[0] = 10;
        Game.openMapMenuEntry(3);
        Game.press(-2);
        Game.press(-5);
        // Using item 1 on hero 0 raises mp from 10 to 40 and uses one of the two.
        Game.press(-5);
        assertEquals(40, world.player.mp[0]);
        assertEquals(1, count(1));
        Game.press(-5);
        // At 40 mp the same use is refused with message 10 and the count stays 1.
        Game.press(-5);
        assertTrue(world.messageShown);
        assertEquals(10, world.messageId);
        assertEquals(1, count(1));
        Game.press(-7);
        Game.press(-5);
        Game.press(-2);
        Game.press(-2);
        Game.press(-2);
        // This later key sequence ends with the last item 1 gone, count 0.
        Game.press(-5);
        assertEquals(0, count(1));
        Game.closeMapPanel();
    }

    @Test
    public void c_wearingTheSwordRaisesAttackAndTakingItOffGivesItBack() throws Exception {
        world.player.addItem(3, 1);
        int attack = world.player.attack[0];
        Game.openMapMenuEntry(4);
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        // Wearing item 3 adds 10 attack, records it in worn[0][0] and takes it out of the
        // inventory.
        assertEquals(attack + 10, world.player.attack[0]);
        assertEquals(3, world.player.worn[0][0]);
        assertEquals(0, count(3));
        // A second confirm on the same slot takes it off: attack returns, the slot goes back to -1
        // and the count returns to 1.
        Game.press(-5);
        assertEquals(attack, world.player.attack[0]);
        assertEquals(-1, world.player.worn[0][0]);
        assertEquals(1, count(3));
        Game.closeMapPanel();
    }

    @Test
    public void d_skillsAreLearnedInOrderForTheirPrice() throws Exception {
        world.player.points = 15;
        Game.openMapMenuEntry(6);
        Game.press(-2);
        Game.press(-2);
        // Skill 2 is tried before skill 1 and refused with message 2.
        Game.press(-5);
        assertEquals(2, world.messageId);
        assertEquals(0, world.player.skillLevels[0][2]);
        Game.press(-1);
        Game.press(-5);
        assertEquals(1, world.player.skillLevels[0][1]);
        // Skill 1 costs 10: points go from 15 to 5.
        assertEquals(5, world.player.points);
        Game.press(-2);
        // With 5 points skill 2 is refused with message 1, now for the price.
        Game.press(-5);
        assertEquals(1, world.messageId);
        assertEquals(0, world.player.skillLevels[0][2]);
        assertEquals(5, world.player.points);
        Game.closeMapPanel();
    }

    @Test
    public void e_aHealingSkillIsUsedOnAHeroAndTheOthersAreForBattle() throws Exception {
        world.player.points = 10;
        world.player.hp[0] = 10;
        Game.openMapMenuEntry(6);
        // Two -4 presses move to hero 2, whose skill 1 is learned with the 10 points.
        Game.press(-4);
        Game.press(-4);
        Game.press(-2);
        Game.press(-5);
        assertEquals(1, world.player.skillLevels[2][1]);
        Game.press(-7);
        Game.press(-1);
        Game.press(-5);
        Game.press(-4);
        Game.press(-4);
        Game.press(-2);
        Game.press(-5);
        Game.press(-5);
        // Integer arithmetic: 150 * 30 / 100 is 45, so hero 0's hp goes from 10 to 55, and hero
        // 2's mp from 60 to 51.
        assertEquals(10 + 150 * 30 / 100, world.player.hp[0]);
        assertEquals(60 - 8 - 1, world.player.mp[2]);
        Game.press(-1);
        Game.press(-5);
        // Another skill used from the map is refused with message 4.
        assertTrue(world.messageShown);
        assertEquals(4, world.messageId);
        Game.closeMapPanel();
    }

    @Test
    public void f_aQuestShowsItsKillsUntilItPaysAndLeaves() throws Exception {
        Game.openMapMenuEntry(7);
        assertEquals("初次战斗  0/3  金币100", rows()[0]);
        Game.closeMapPanel();
        // Each of these recordKill calls counts one kill toward the quest: 0/3 becomes 2/3.
        world.recordKill(-2, 1, 0, false);
        world.recordKill(-2, 1, 0, false);
        Game.openMapMenuEntry(7);
        assertEquals("初次战斗  2/3  金币100", rows()[0]);
        Game.closeMapPanel();
        int gold = world.player.gold;
        // The third kill completes the quest: 100 gold is paid, message 3 shows and the quest list
        // is empty.
        world.recordKill(-2, 1, 0, false);
        assertEquals(gold + 100, world.player.gold);
        assertEquals(3, world.messageId);
        Game.openMapMenuEntry(7);
        assertEquals(0, rows().length);
        Game.closeMapPanel();
    }
}
