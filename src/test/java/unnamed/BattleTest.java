/*
 * Drives one shared battle through the real game loop with key presses, the tests running in name
 * order so each picks up the battle or map state the one before left. The setup starts a new game
 * and zeroes the heroes' dodge and double-hit chances so outcomes are fixed. startBattle forces an
 * encounter on the next map step, commandRing and ringReady wait for a hero's turn, command turns
 * the command ring, and playUntil attacks on each hero turn until a condition holds. winBattle and
 * win end a battle and confirm the reward screens back to the map.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: b to d reuse a's battle, g continues f's battle, and l counts on the
 * one-hero party that j leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static GameState world;
    private static BattleScene battle;

    @BeforeClass
    public static void newGameSavedInSlotOne() throws Exception {
        world = Game.newGame();
        // Test g's load prompt comes back to the state these presses leave, with hero 0 at 150 HP
        // on stage 0.
        Game.press(-7);
        Game.press(-5);
        Game.press(-5);
        Game.press(-7);
        // With no doubled hits a hero's damage is fixed, as test a's exact check needs, and with
        // no dodge every enemy hit lands.
        for (int t = 0; t < 5; t++) {
            world.player.dodgeChance[t] = 0;
            world.player.hitChances[t] = 0;
        }
    }

    /** One step on the map into an encounter, then the battle's intro up to the command ring. */
    private static void encounter(int stage) throws Exception {
        startBattle(stage);
        commandRing();
    }

    private static void startBattle(int stage) throws Exception {
        world.stage = stage;
        world.encountersOn = true;
        // From tile column 4, row 8 (pixels 96, 192), the single -2 step uses up the last step and
        // starts the battle.
        world.stepsToBattle = 1;
        world.walker.setX(4 * 24);
        world.walker.setY(8 * 24);
        Game.press(-2);
        Game.waitForScreen(BattleScene.class);
        battle = App.instance.battleScene;
        // Turned off once the battle is open, so later map steps start no fight unless a test
        // turns encounters on again.
        world.encountersOn = false;
        battle.startStage = 0;
    }

    /** Waits until a hero may choose a command. */
    private static void commandRing() throws Exception {
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                return ringReady();
            }
        });
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Game.field(battle, name)).booleanValue();
    }

    /** Turns the command ring to a command: 0 attack, 1 skill, 2 escape, 3 item. */
    private static void command(int index) throws Exception {
        // Each -4 turns the ring one place; waiting for the ring to settle before reading
        // commandIndex again keeps a press from landing while it still rotates.
        while (((Integer) Game.field(battle, "commandIndex")).intValue() != index) {
            Game.press(-4);
            commandRing();
        }
    }

    private static int type() {
        return battle.heroes[battle.playerIndex].type;
    }

    @Test
    public void a_anAttackLowersTheEnemysHp() throws Exception {
        encounter(0);
        final Unit enemy = battle.enemies[0];
        command(0);
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // Exactness depends on the zeroed hitChances; the wait polls because the hit lands
                // later in the attack animation.
                return enemy.health == enemy.maxHealth - world.player.attack[0];
            }
        });
    }

    @Test
    public void b_aSkillCostsMpAndHits() throws Exception {
        commandRing();
        final int hero = type();
        final int mp = world.player.mp[hero];
        final Unit enemy = battle.enemies[0];
        final int health = enemy.health;
        command(1);
        openList();
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return enemy.health < health;
            }
        });
        // A skill costs skillCost plus the hero's level: for hero 0 at level 1, 5 + 1 = 6 MP, so
        // 40 MP drops to 34.
        assertEquals(mp - world.player.skillCost[hero][0] - world.player.level[hero], world.player.mp[hero]);
    }

    @Test
    public void c_anItemHealsThroughPendingHeal() throws Exception {
        commandRing();
        final int hero = type();
        world.player.hp[hero] = 10;
        command(3);
        openList();
        Game.press(-5);
        // A new party starts with three of item 0 at inventory index 0, so one use leaves 2.
        assertEquals(2, ((int[]) world.player.inventory.elementAt(0))[1]);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // The heal goes through pendingHeal first; from 10 HP, 110 means item 0 restored
                // 100, and pendingHeal back at 0 with turnSide 1 means it was applied and the turn
                // passed to the enemies.
                return world.player.hp[hero] == 110 && world.player.pendingHeal[hero] == 0 && battle.turnSide == 1;
            }
        });
    }

    /** Confirms, then waits until the list (or the load prompt) the world shows is open. */
    private static void openList() throws Exception {
        Game.press(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return world.getPhase() == 1;
            }
        });
    }

    private static boolean ringReady() throws Exception {
        // The ring is ready only in phase 2 on the heroes' side, once the intro sprite is gone and
        // the ring has stopped turning.
        return battle.phase == 2 && battle.turnSide == 0 && !flag("introSpriteActive") && !flag("menuRotating");
    }

    /** Every hero attacks on its turn until done holds. */
    private static void playUntil(final Game.Condition done) throws Exception {
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                // Attacks only when the ring waits; the inner wait then holds until the acting
                // hero changes or the ring closes, so one turn is never commanded twice.
                if (!done.holds() && ringReady()) {
                    final int hero = battle.playerIndex;
                    command(0);
                    Game.press(-5);
                    Game.press(-5);
                    Game.waitFor(new Game.Condition() {
                        public boolean holds() throws Exception {
                            return done.holds() || !ringReady() || battle.playerIndex != hero;
                        }
                    });
                }
                return done.holds();
            }
        });
    }

    @Test
    public void d_anEnemyTurnDamagesAHeroAndADodgeAvoidsIt() throws Exception {
        for (int i = 0; i < battle.enemies.length; i++) {
            // Enemies this tough survive the heroes' attacks long enough to take their own turns.
            battle.enemies[i].health = 9999;
        }
        // Cloned because enemy hits change world.player.hp in place; only the sum over heroes 0 to
        // 2 matters.
        final int[] hp = (int[]) world.player.hp.clone();
        playUntil(new Game.Condition() {
            public boolean holds() {
                int[] now = world.player.hp;
                return now[0] + now[1] + now[2] < hp[0] + hp[1] + hp[2];
            }
        });
        for (int t = 0; t < 5; t++) {
            // At 100 every enemy hit is dodged, so HP must stay exactly as before.
            world.player.dodgeChance[t] = 100;
        }
        final int[] before = (int[]) world.player.hp.clone();
        playUntil(new Game.Condition() {
            public boolean holds() {
                return battle.heroes[battle.heroTargetIndex].dodging;
            }
        });
        assertArrayEquals(before, world.player.hp);
        for (int t = 0; t < 5; t++) {
            world.player.dodgeChance[t] = 0;
        }
    }

    @Test
    public void e_victoryGrantsTheRewardsAndReturnsToTheMap() throws Exception {
        final int gold = world.player.gold;
        final int points = world.player.points;
        // Read before the battle ends; with three enemies gold rises by 75 and skill points by 6.
        int kills = battle.enemies.length;
        for (int i = 0; i < battle.enemies.length; i++) {
            battle.enemies[i].health = 1;
        }
        playUntil(new Game.Condition() {
            public boolean holds() {
                return world.player.gold > gold;
            }
        });
        assertEquals(gold + 25 * kills, world.player.gold);
        assertEquals(points + 2 * kills, world.player.points);
        backToMap();
        // Back on the map, frameMillis must read 40 again.
        assertEquals(40, GameFont.frameMillis);
    }

    /** Confirms the rewards until the map shows again. */
    private static void backToMap() throws Exception {
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                Game.press(-5);
                return Game.screen() instanceof GameScreen;
            }
        });
    }

    /** A battle at the stage, won by a hit on enemies left with no HP, then back to the map. */
    private static void winBattle(int stage) throws Exception {
        encounter(stage);
        win();
    }

    private static void win() throws Exception {
        commandRing();
        for (int i = 0; i < battle.enemies.length; i++) {
            // With no HP left, the next hero hit ends the battle.
            battle.enemies[i].health = 0;
        }
        playUntil(new Game.Condition() {
            public boolean holds() throws Exception {
                return flag("battleWon");
            }
        });
        backToMap();
    }

    @Test
    public void f_escapeIsRefusedWithMessage39OnTheNamedStages() throws Exception {
        // At stage 193 escape is refused: message 39 shows and no escape starts, and the battle
        // stays open for test g.
        encounter(193);
        command(2);
        Game.press(-5);
        assertTrue(world.messageShown);
        assertEquals(39, world.messageId);
        assertFalse(flag("escapeActive"));
    }

    @Test
    public void g_aDefeatOffersTheLoadPromptAndItsYesContinuesFromTheSlot() throws Exception {
        // Only hero 0 stands, on 1 HP, and with dodge at 0 the next enemy hit defeats the party.
        world.player.hp[0] = 1;
        world.player.hp[1] = 0;
        world.player.hp[2] = 0;
        playUntil(new Game.Condition() {
            public boolean holds() throws Exception {
                // The test takes battleMode together with bossIndex 2 as the defeat with its load
                // prompt shown.
                return flag("battleMode") && ((Integer) Game.field(battle, "bossIndex")).intValue() == 2;
            }
        });
        openList();
        Game.press(-5);
        Game.waitForScreen(GameScreen.class);
        // Loading restores the state left by the setup's presses, not the wounded party.
        assertEquals(150, App.instance.world.player.hp[0]);
        assertEquals(0, App.instance.world.stage);
    }

    @Test
    public void h_twoBattlesInARowKeepTheDodgeChance() throws Exception {
        int[] dodge = {5, 10, 15, 10, 10};
        // The starting dodge values are put back so two wins can be checked against them.
        System.arraycopy(dodge, 0, world.player.dodgeChance, 0, 5);
        winBattle(0);
        winBattle(0);
        assertArrayEquals(dodge, world.player.dodgeChance);
    }

    @Test
    public void i_aWonBattleAtStage14LeavesTheAttackAsItWas() throws Exception {
        for (int t = 0; t < 3; t++) {
            // Level 100 for all three heroes.
            world.player.level[t] = 100;
        }
        int[] attack = (int[]) world.player.attack.clone();
        startBattle(14);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return world.talking;
            }
        });
        // The story's dialogue would lead on to the prologue's scripted fights; here it ends at stage 1.
        world.stage = 0;
        Game.waitFor(new Game.Condition() {
            public boolean holds() throws Exception {
                Game.press(-5);
                return !world.talking;
            }
        });
        commandRing();
        // During this fight hero 0's attack reads 0; after the win it must equal the copy taken
        // before the battle.
        assertEquals(0, world.player.attack[0]);
        win();
        assertArrayEquals(attack, world.player.attack);
    }

    @Test
    public void j_theBattleAfterTheGuestsStageStartsWithThePartyThatRemains() throws Exception {
        // After the stage 45 battle the party ends at its first empty slot and only hero 0
        // remains.
        winBattle(45);
        encounter(0);
        assertEquals(1, battle.heroes.length);
        assertEquals(0, battle.heroes[0].type);
    }

    @Test
    public void k_gearIsRefusedInBattleAndAnMpPotionRestoresTheActingHerosMp() throws Exception {
        final int hero = type();
        world.player.mp[hero] = 0;
        world.player.inventory.removeAllElements();
        // Item 3 goes in first, so it heads the list and is selected by the first confirm.
        world.player.addItem(3, 1);
        world.player.addItem(1, 1);
        command(3);
        openList();
        Game.press(-5);
        // Item 3 is refused with message 10 while the list stays open; the next -5 closes the
        // message and -2 moves to item 1.
        assertEquals(10, world.messageId);
        assertEquals(1, world.getPhase());
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        // Item 1 restores up to 50 MP, capped at maxMp, and its entry leaves the inventory at
        // count 0.
        assertEquals(Math.min(50, world.player.maxMp[hero]), world.player.mp[hero]);
        assertEquals(1, world.player.inventory.size());
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return battle.turnSide == 1;
            }
        });
    }

    @Test
    public void l_aSkillLearnedOnTheMapIsCastInTheNextBattle() throws Exception {
        win();
        // 10 points is skillPrice[0][1] = 10 × 1, the price of hero 0's second skill.
        world.player.points = 10;
        world.player.level[0] = 1;
        world.player.mp[0] = 40;
        Game.openMapMenuEntry(6);
        Game.press(-2);
        Game.press(-5);
        Game.closeMapPanel();
        // A level above 0 marks the skill learned.
        assertEquals(1, world.player.skillLevels[0][1]);
        encounter(0);
        command(1);
        openList();
        // -4 moves the skill list from the first skill to the second.
        Game.press(-4);
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                // skillCost[0][1] = 5 + 3 = 8 plus level 1 from 40 MP leaves 31; the party has
                // been hero 0 alone since test j, so hero 0 casts.
                return world.player.mp[0] == 40 - world.player.skillCost[0][1] - 1;
            }
        });
    }

    @Test
    public void m_atStage116TheEnemiesStrikeHeroOneEvenWhenDownAndTheRoundEnds() throws Exception {
        win();
        // Hero 1 returns to slot 1 already down, to check that the enemies at stage 116 still
        // strike slot 1.
        world.player.partyMembers[1] = 1;
        world.player.hp[1] = 0;
        encounter(116);
        for (int i = 0; i < battle.enemies.length; i++) {
            battle.enemies[i].health = 9999;
        }
        playUntil(new Game.Condition() {
            public boolean holds() {
                return world.talking;
            }
        });
        assertEquals(1, battle.heroTargetIndex);
    }
}
