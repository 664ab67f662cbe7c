package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

// Battle scene. The per-frame update drives the intro, command and action phases,
// moves the attacking hero and enemy units, applies pending heals and the victory
// rewards, and advances the screen shake and the screen fade.
public final class BattleScene implements J2ME.Updatable {
    private Hero game;
    private Random random;
    // 0 = intro, 1/2 = battle (2 with the command menu), 3 = leaving, 5 = story dialogue, 6 = closing
    public int phase = 0;
    public int menuCursor;
    public int activeHero;
    private int activeEnemy;
    private int enemyCursor;
    private boolean heroAttacking;
    // 0 = moving to the target, 1 = playing the attack, 2 = moving back
    private int attackStage;
    private int moveFrame;
    private int moveSteps = 5;
    private int startX;
    private int startY;
    private int stepX;
    private int stepY;
    private int frameTimer;
    private int heroWaitFrames;
    private boolean enemyPaused;
    private boolean enemyAttacking;
    private int enemyWaitFrames;
    private boolean enemySpecialStarted;
    private boolean skipRequested;
    public int shakeX;
    public int shakeY;
    private int shakeAmplitude = 2;
    private int shakeStep;
    private int shakeRepeats;
    private static int shakeFrames;
    private int[][] shakePattern = {{2, -2}, {4, 0}, {2, 2}, {0, 4}, {-2, 2}, {-4, 0}, {-2, -2}, {0, -4}};
    // 2 while a heal is being shown on a hero
    public int healState;
    private boolean flashActive;
    private int[] fadeBuffer;
    private int fadeColor = 16777215;
    private int fadeStep;
    private int fadeHold;
    // 0 = fade to white, 1 = fade to black
    private int fadeMode;
    private boolean blackoutActive;
    public int targetEnemy;
    public int targetHero;
    private int goldReward;
    private int pointReward;
    private int[][] rewardList;
    private int[] dropCounts = new int[28];
    private int expReward = 0;
    private int expSharers;
    private int[] levelUps = new int[3];
    private boolean leveledUp;
    private boolean victory;
    private boolean overlayHeld;
    private int turnCount = 0;
    public boolean showingMessage;
    private String message;
    private boolean autoBattle;
    private boolean rotating;
    private int rotateFrame;
    private int rotateSteps = 8;
    private int rotateDirection;
    int menuItemCount = 0;
    int menuSelection;
    private int[][] menuOffsets = {{0, -35}, {40, 0}, {0, 35}, {-40, 0}};
    int menuLevel;
    private boolean menuVisible;
    private boolean paused;
    private boolean curtainHeld;
    private int blackoutStage;
    private String cryText = "\u54c7\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\uff01\uff01\uff01\uff01";
    private int[] unitOrder;
    private int introTimer;
    public int stageIndex = 2;
    public int areaIndex = 0;
    private int[][] stageLevels = {{50}, {5, 5, 5, 10, 15, 15, 10, 10}, {50}, {50}, {25}, {30}, {35}, {20}, new int[0], {40}};
    private AnimatedSprite[] effectSprites;
    private AnimatedSprite[] iconSprites;
    public AnimatedSprite cursorSprite;
    public Image[] backgroundImages;
    public Unit[] enemies;
    public BattleUnit[] heroes;

    public final void update() {
        if (paused) {
            return;
        }
        // The turn after a heal passes only when every hero has finished its flash, heal and
        // damage display.
        if (healState == 2) {
            int busy = 0;
            for (int i1 = 0; i1 < heroes.length; i1++) {
                if (heroes[i1].flashing || heroes[i1].healing || heroes[i1].showingDamage) {
                    busy = 1;
                    break;
                }
            }
            if (busy == 0) {
                heroes[activeHero].resetPose();
                heroes[activeHero].clearStatus();
                advanceToNextUnit();
                healState = 0;
            }
        }
        if (!showingMessage) {
            switch (this.phase) {
                case 0:
                    App.instance.world.scroll(-20);
                    // After 100 intro frames, chapters 14, 21 and 107 load sound 6 and every other
                    // chapter loads sound 7. The scene then moves to the leaving phase.
                    if (introTimer >= 100) {
                        if (App.instance.world.chapter != 14 && App.instance.world.chapter != 21
                                && App.instance.world.chapter != 107) {
                            App.instance.music.play(7);
                        } else {
                            App.instance.music.play(6);
                        }
                        if (App.instance.soundEnabled) {
                            App.instance.music.resume();
                        }
                        App.instance.world.pendingText = null;
                        this.phase = 3;
                    }
                    break;
                case 1:
                case 2:
                    {
                        App.instance.world.update();
                        // rotate the command menu one slot clockwise or back
                        if (this.phase == 2) {
                            if (rotating) {
                                if (rotateDirection == 0) {
                                    if (rotateFrame < rotateSteps) {
                                        rotateFrame++;
                                        // With rotateSteps at 8, integer division gives 40/8 = 5
                                        // and 35/8 = 4, so the x offsets travel the full 40 but
                                        // the y offsets only reach 32. The snap at the last frame
                                        // restores the exact home slots.
                                        menuOffsets[0][0] += -40 / rotateSteps;
                                        menuOffsets[0][1] += 35 / rotateSteps;
                                        menuOffsets[1][0] += -40 / rotateSteps;
                                        menuOffsets[1][1] += -35 / rotateSteps;
                                        menuOffsets[2][0] += 40 / rotateSteps;
                                        menuOffsets[2][1] += -35 / rotateSteps;
                                        menuOffsets[3][0] += 40 / rotateSteps;
                                        menuOffsets[3][1] += 35 / rotateSteps;
                                        // On the last frame the four slots snap back to their home
                                        // positions. The rotation then shows up only as
                                        // menuSelection moving forward one slot, wrapping from 3
                                        // to 0.
                                        if (rotateFrame == rotateSteps) {
                                            menuOffsets[0][0] = 0;
                                            menuOffsets[0][1] = -35;
                                            menuOffsets[1][0] = 40;
                                            menuOffsets[1][1] = 0;
                                            menuOffsets[2][0] = 0;
                                            menuOffsets[2][1] = 35;
                                            menuOffsets[3][0] = -40;
                                            menuOffsets[3][1] = 0;
                                            rotating = false;
                                            rotateFrame = 0;
                                            if (menuSelection < menuOffsets.length - 1) {
                                                menuSelection = menuSelection + 1;
                                            } else {
                                                menuSelection = 0;
                                            }
                                        }
                                    }
                                } else if (rotateDirection == 1 && rotateFrame < rotateSteps) {
                                    rotateFrame++;
                                    menuOffsets[0][0] += 40 / rotateSteps;
                                    menuOffsets[0][1] += 35 / rotateSteps;
                                    menuOffsets[1][0] += -40 / rotateSteps;
                                    menuOffsets[1][1] += 35 / rotateSteps;
                                    menuOffsets[2][0] += -40 / rotateSteps;
                                    menuOffsets[2][1] += -35 / rotateSteps;
                                    menuOffsets[3][0] += 40 / rotateSteps;
                                    menuOffsets[3][1] += -35 / rotateSteps;
                                    if (rotateFrame == rotateSteps) {
                                        menuOffsets[0][0] = 0;
                                        menuOffsets[0][1] = -35;
                                        menuOffsets[1][0] = 40;
                                        menuOffsets[1][1] = 0;
                                        menuOffsets[2][0] = 0;
                                        menuOffsets[2][1] = 35;
                                        menuOffsets[3][0] = -40;
                                        menuOffsets[3][1] = 0;
                                        rotating = false;
                                        rotateFrame = 0;
                                        if (menuSelection > 0) {
                                            menuSelection = menuSelection - 1;
                                        } else {
                                            menuSelection = menuOffsets.length - 1;
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i].update();
                        }
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].update();
                        }
                        // hero attack: move to the target enemy, strike, move back
                        if (heroAttacking) {
                            if (attackStage == 0) {
                                // A startX of 0 means the move has not been set up yet. It is
                                // cleared back to 0 when the unit returns, so the next attack
                                // measures its path again.
                                if (startX == 0) {
                                    startX = heroes[activeHero].x;
                                    startY = heroes[activeHero].y;
                                    if (heroes[activeHero].heroId == 2) {
                                        // Hero 2 always walks to x = 100 instead of stopping 50
                                        // pixels before the enemy. For example, from startX 20 the
                                        // step is (100 - 20) / 5 = 16 per frame.
                                        stepX = (100 - startX) / moveSteps;
                                    } else {
                                        stepX = (enemies[targetEnemy].x - 50 - startX) / moveSteps;
                                    }
                                    stepY = (enemies[targetEnemy].y - startY) / moveSteps;
                                }
                                moveFrame++;
                                heroes[activeHero].x += stepX;
                                heroes[activeHero].y += stepY;
                                // Integer division can leave the hero short of the target, for
                                // example 83 / 5 = 16 covers 80. The final frame therefore places
                                // the hero at the exact spot.
                                if (moveFrame == moveSteps) {
                                    if (heroes[activeHero].heroId == 2) {
                                        heroes[activeHero].x = 100;
                                    } else {
                                        heroes[activeHero].x = enemies[targetEnemy].x - 50;
                                    }
                                    heroes[activeHero].y = enemies[targetEnemy].y;
                                    attackStage = 1;
                                    moveFrame = 0;
                                }
                            } else if (attackStage == 1) {
                                if (heroWaitFrames < 5) {
                                    heroWaitFrames++;
                                } else {
                                    heroes[activeHero].setAction(-5);
                                    // The frame check keeps a freshly started action, still on
                                    // frame 0, from counting as finished. setAction(-5) is issued
                                    // on every frame of this stage.
                                    if (heroes[activeHero].sprite.getFrame() != 0 && heroes[activeHero].isActionDone()) {
                                        heroes[activeHero].setAction(1000);
                                        attackStage = 2;
                                    }
                                }
                            } else if (attackStage == 2) {
                                moveFrame++;
                                // The way back subtracts the same per-frame step used going out.
                                // The last frame then restores the saved start position exactly.
                                heroes[activeHero].x -= stepX;
                                heroes[activeHero].y -= stepY;
                                if (moveFrame == moveSteps) {
                                    heroes[activeHero].x = startX;
                                    heroes[activeHero].y = startY;
                                    attackStage = 0;
                                    moveFrame = 0;
                                    startX = 0;
                                    startY = 0;
                                    stepX = 0;
                                    stepY = 0;
                                    heroWaitFrames = 0;
                                    heroAttacking = false;
                                    heroes[activeHero].resetPose();
                                    heroes[activeHero].clearStatus();
                                    // Victory is checked before the turn passes on, so the last
                                    // hit can end the battle.
                                    checkVictory();
                                    advanceToNextUnit();
                                }
                            }
                        }
                        // enemy attack: pick a living hero, move to it, strike, move back
                        if (enemyAttacking) {
                            if (attackStage == 0) {
                                if (startX == 0) {
                                    // The target is redrawn until the hero it picks has hp above
                                    // 0. In chapter 116 the pick is always overridden to hero 1.
                                    do {
                                        targetHero = randomIndex(heroes.length);
                                        if (App.instance.world.chapter == 116) {
                                            targetHero = 1;
                                        }
                                    } while (game.hp[heroes[targetHero].heroId] <= 0);
                                    startX = enemies[activeEnemy].x;
                                    startY = enemies[activeEnemy].y;
                                    // Kinds 2, 3, 5 and 7 move to the fixed x of 140. Kind 9 keeps
                                    // stepX at 0 and only moves vertically. All other kinds stop
                                    // 50 pixels to the right of the target hero.
                                    if (enemies[activeEnemy].kind != 2 && enemies[activeEnemy].kind != 3
                                            && enemies[activeEnemy].kind != 5 && enemies[activeEnemy].kind != 7) {
                                        if (enemies[activeEnemy].kind != 9) {
                                            stepX = (heroes[targetHero].x + 50 - startX) / moveSteps;
                                        }
                                    } else {
                                        stepX = (140 - startX) / moveSteps;
                                    }
                                    stepY = (heroes[targetHero].y - startY) / moveSteps;
                                }
                                moveFrame++;
                                enemies[activeEnemy].x += stepX;
                                enemies[activeEnemy].y += stepY;
                                // On the last frame the enemy is placed exactly, correcting any
                                // step remainder. Kind 9 keeps whatever x it started with.
                                if (moveFrame == moveSteps) {
                                    if (enemies[activeEnemy].kind != 2 && enemies[activeEnemy].kind != 3
                                            && enemies[activeEnemy].kind != 5 && enemies[activeEnemy].kind != 7) {
                                        if (enemies[activeEnemy].kind != 9) {
                                            enemies[activeEnemy].x = heroes[targetHero].x + 50;
                                        }
                                    } else {
                                        enemies[activeEnemy].x = 140;
                                    }
                                    enemies[activeEnemy].y = heroes[targetHero].y;
                                    attackStage = 1;
                                    moveFrame = 0;
                                }
                            } else if (attackStage == 1) {
                                if (enemyWaitFrames < 5) {
                                    enemyWaitFrames++;
                                } else {
                                    // Kind 9 starts its action only once, from frame 3. It
                                    // finishes when its sprite is back on frame 0 and it is no
                                    // longer charging. Other kinds use the same rule as the
                                    // heroes.
                                    if (enemies[activeEnemy].kind == 9) {
                                        if (!enemySpecialStarted) {
                                            enemies[activeEnemy].setAction(-5);
                                            enemies[activeEnemy].sprite.setFrame(3);
                                            enemySpecialStarted = true;
                                        }
                                    } else {
                                        enemies[activeEnemy].setAction(-5);
                                    }
                                    if (enemies[activeEnemy].sprite.getFrame() != 0 && enemies[activeEnemy].isActionDone()
                                            && enemies[activeEnemy].kind != 9) {
                                        enemies[activeEnemy].setAction(1000);
                                        attackStage = 2;
                                    } else if (enemies[activeEnemy].kind == 9 && enemies[activeEnemy].sprite.getFrame() == 0
                                            && !enemies[activeEnemy].charging) {
                                        enemies[activeEnemy].setAction(1000);
                                        attackStage = 2;
                                        // The flag is cleared so the next kind 9 attack starts its
                                        // action again.
                                        enemySpecialStarted = false;
                                    }
                                }
                            } else if (attackStage == 2) {
                                moveFrame++;
                                enemies[activeEnemy].x -= stepX;
                                enemies[activeEnemy].y -= stepY;
                                if (moveFrame == moveSteps) {
                                    enemies[activeEnemy].x = startX;
                                    enemies[activeEnemy].y = startY;
                                    attackStage = 0;
                                    moveFrame = 0;
                                    startX = 0;
                                    startY = 0;
                                    stepX = 0;
                                    stepY = 0;
                                    enemyWaitFrames = 0;
                                    enemyAttacking = false;
                                    enemies[activeEnemy].resetPose();
                                    // After an enemy returns, victory is checked and the enemy
                                    // turn state is updated before the next unit gets its turn.
                                    checkVictory();
                                    updateEnemyTurn();
                                    advanceToNextUnit();
                                }
                            }
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            // An enemy at 0 hp or below is moved to state 8 once. An enemy already
                            // in state 8 is left alone.
                            if (enemies[i].state != 8 && enemies[i].hp <= 0) {
                                enemies[i].state = 8;
                            }
                        }
                        if (!enemyPaused) {
                            updateEnemyTurn();
                        }
                        App.instance.world.scroll(-20);
                        // apply pending heals to the matching heroes
                        for (int i = 0; i < game.pendingHeal.length; i++) {
                            if (game.pendingHeal[i] > 0) {
                                for (int i1 = 0; i1 < heroes.length; i1++) {
                                    if (heroes[i1].heroId == i) {
                                        heroes[i1].heal(game.pendingHeal[i], 0);
                                        game.pendingHeal[i] = 0;
                                        // healState 2 makes the check at the top of update wait
                                        // until no hero is flashing, healing or showing damage
                                        // before the turn passes on.
                                        healState = 2;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                case 3:
                    // The story view scrolls by 20 per frame until scrollY reaches 320, and then
                    // the closing phase starts.
                    if (App.instance.world.scrollY < 320) {
                        App.instance.world.scroll(20);
                    }
                    if (App.instance.world.scrollY >= 320) {
                        this.phase = 6;
                    }
                    break;
                case 5:
                    App.instance.world.update();
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].update();
                    }
                    for (int i = 0; i < heroes.length; i++) {
                        heroes[i].update();
                    }
                    if (!App.instance.world.talking) {
                        this.phase = 1;
                    }
                    // the dialogue is over: start the chapter's battle setup
                    if (!App.instance.world.talking) {
                        this.phase = 1;
                        // Each chapter below sets up its own battle start and ends the switch with
                        // break. Only the chapter 108/109/116 path falls through to the end of the
                        // case.
                        if (App.instance.world.chapter == 9) {
                            this.phase = 2;
                            menuSelection = 1;
                            menuItemCount = 4;
                            menuLevel = 1;
                            App.instance.world.tutorialStep = 10;
                            App.instance.world.showTutorial(0);
                            break;
                        }
                        if (App.instance.world.chapter == 15) {
                            activeHero = 2;
                            advanceToNextUnit();
                            break;
                        }
                        if (App.instance.world.chapter == 17) {
                            activeHero = 1;
                            advanceToNextUnit();
                            break;
                        }
                        if (App.instance.world.chapter == 18) {
                            enemyPaused = true;
                            heroes[activeHero].pose = 2;
                            break;
                        }
                        if (App.instance.world.chapter == 19) {
                            menuCursor = 0;
                            this.phase = 2;
                            menuVisible = true;
                            break;
                        }
                        if (App.instance.world.chapter == 20) {
                            activeHero = 2;
                            advanceToNextUnit();
                            break;
                        }
                        if (App.instance.world.chapter == 22) {
                            activeHero = 1;
                            advanceToNextUnit();
                            break;
                        }
                        if (App.instance.world.chapter == 23) {
                            showingMessage = true;
                            message = game.texts[3][0];
                            enemyPaused = true;
                            menuCursor = 0;
                            break;
                        }
                        if (App.instance.world.chapter == 24) {
                            menuCursor = 0;
                            activeHero = 1;
                            advanceToNextUnit();
                            break;
                        }
                        if (App.instance.world.chapter == 25) {
                            this.blackoutActive = true;
                            fadeMode = 1;
                            fadeBuffer = null;
                            fadeColor = 0;
                            blackoutStage = 3;
                            break;
                        }
                        // Chapters 108, 109 and 116 skip this block and start with hero 1 as the
                        // active hero. Chapter 117 leaves the battle straight away.
                        if (App.instance.world.chapter != 108 && App.instance.world.chapter != 109
                                && App.instance.world.chapter != 116) {
                            if (App.instance.world.chapter == 117) {
                                resetBattle();
                                App.instance.switchScreen(7);
                                App.instance.world.resume();
                                break;
                            }
                            this.phase = 2;
                            menuVisible = true;
                            break;
                        }
                        menuCursor = 0;
                        activeHero = 1;
                        advanceToNextUnit();
                    }
                    break;
                case 6:
                    App.instance.world.scroll(-20);
                    break;
                default:
                    break;
            }
        }
        // screen shake
        if (shakeFrames > 0) {
            if (shakeAmplitude > 0) {
                shakeX = shakePattern[shakeStep][0] * shakeAmplitude;
                shakeY = shakePattern[shakeStep][1] * shakeAmplitude;
                shakeStep++;
                if (shakeStep > shakePattern.length - 1) {
                    if (shakeRepeats == 0) {
                        shakeFrames = 0;
                        shakeStep = 0;
                    } else {
                        shakeRepeats--;
                        shakeStep = 0;
                    }
                }
            } else {
                shakeFrames--;
                if (shakeY >= 0) {
                    shakeY = -2;
                } else {
                    shakeY = 2;
                }
            }
            if (shakeFrames == 0) {
                shakeY = 0;
            }
        }
        // screen fade; when it ends after a victory the rewards are granted
        fade: {
            // With no flash or blackout, the fade state is cleared, unless an overlay or curtain
            // is being held on screen.
            if (!flashActive && !blackoutActive) {
                if (!overlayHeld && !curtainHeld) {
                    fadeBuffer = null;
                    fadeStep = 0;
                    fadeHold = 0;
                }
            } else if (fadeStep < 31) {
                if (fadeHold == 0) {
                    if (fadeMode == 0) {
                        // Subtracting -268435456 adds 0x10 to the alpha byte of an ARGB colour.
                        // Starting from 0x00FFFFFF, the white veil gets more opaque each step and
                        // is forced to opaque white, -1, at step 30.
                        fadeColor -= -268435456;
                        if (fadeStep == 30) {
                            fadeColor = -1;
                        }
                    } else if (fadeMode == 1) {
                        // 251658240 is 0x0F000000, so each step adds 15 to the alpha byte. At step
                        // 30 the colour is forced to opaque black, -16777216.
                        fadeColor += 251658240;
                        if (fadeStep == 30) {
                            fadeColor = -16777216;
                        }
                    }
                } else {
                    // Once fadeHold is set, the veil fades back out by 15 alpha per step. At step
                    // 30 the effect ends, and after a victory the rewards are granted.
                    fadeColor -= 251658240;
                    if (fadeStep == 30) {
                        flashActive = false;
                        blackoutActive = false;
                        fadeStep = 0;
                        fadeHold = 0;
                        fadeBuffer = null;
                        if (victory) {
                            App.instance.music.play(3);
                            if (App.instance.soundEnabled) {
                                App.instance.music.resume();
                            }
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].state = 8;
                                // Heroes that fell in battle are brought back to 1 hp after a win.
                                if (game.hp[heroes[i].heroId] < 1) {
                                    game.hp[heroes[i].heroId] = 1;
                                }
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                if (randomIndex(100) < 0) {
                                    dropCounts[enemies[i].kind]++;
                                }
                                App.instance.world.recordKill(-2, stageIndex, enemies[i].kind, false);
                                // When hero 0's level reaches the stage's level plus 3, gold and
                                // exp are set to 1 instead of added. For example,
                                // stageLevels[2][0] is 50, so at level 53 or above only 1 of each
                                // is earned, while points still accumulate.
                                if (game.level[0] < stageLevels[stageIndex][areaIndex] + 3) {
                                    goldReward += goldTable[enemies[i].kind][stageIndex][areaIndex];
                                    expReward += expTable[enemies[i].kind][stageIndex][areaIndex];
                                } else {
                                    goldReward = 1;
                                    expReward = 1;
                                }
                                pointReward += pointTable[enemies[i].kind][stageIndex][areaIndex];
                            }
                            // Each doubling flag is applied as a left shift, which multiplies the
                            // total by 2.
                            if (game.doublePoints) {
                                pointReward <<= 1;
                            }
                            if (game.doubleExp) {
                                expReward <<= 1;
                            }
                            if (game.doubleGold) {
                                goldReward <<= 1;
                            }
                            int dropKinds = 0;
                            for (int i1 = 0; i1 < dropCounts.length; i1++) {
                                if (dropCounts[i1] > 0) {
                                    dropKinds++;
                                }
                            }
                            // reward rows: one per dropped item, then gold, exp and points
                            if (dropKinds > 0) {
                                int row = 0;
                                // The reward list has one row per dropped item kind, followed by
                                // gold, exp and points. It holds dropKinds + 3 rows, and row ends
                                // on the last index.
                                rewardList = new int[dropKinds + 3][2];
                                for (int i2 = 0; i2 < dropCounts.length; i2++) {
                                    if (dropCounts[i2] > 0) {
                                        int pick = randomIndex(dropTable[i2][stageIndex].length);
                                        rewardList[row][0] = dropTable[i2][stageIndex][pick];
                                        rewardList[row][1] = dropCounts[i2];
                                        game.addItem(dropTable[i2][stageIndex][pick], dropCounts[i2]);
                                        row++;
                                    }
                                }
                                rewardList[row][0] = goldReward;
                                game.gold += goldReward;
                                row++;
                                rewardList[row][0] = expReward;
                                row++;
                                rewardList[row][0] = pointReward;
                                game.points += pointReward;
                            } else {
                                rewardList = new int[3][2];
                                rewardList[0][0] = goldReward;
                                rewardList[1][0] = expReward;
                                rewardList[2][0] = pointReward;
                                game.gold += goldReward;
                                game.points += pointReward;
                            }
                            // expSharers counts the heroes on the field with an id below 3. Only
                            // those heroes take a share of the experience.
                            for (int i1 = 0; i1 < heroes.length; i1++) {
                                if (heroes[i1].heroId < 3) {
                                    expSharers++;
                                }
                            }
                            // share the experience and level the heroes up
                            for (int i1 = 0; i1 < heroes.length; i1++) {
                                if (heroes[i1].heroId < 3) {
                                    if (game.level[heroes[i1].heroId] < 100) {
                                        // When the total exp is smaller than the number of
                                        // sharers, each hero gets the whole total. Otherwise it is
                                        // divided with integer division, so 100 split among 3
                                        // gives 33 each.
                                        if (expReward < expSharers) {
                                            game.exp[heroes[i1].heroId] += expReward;
                                        } else {
                                            game.exp[heroes[i1].heroId] += expReward / expSharers;
                                        }
                                    }
                                    // A while loop is used so one large award can raise a hero
                                    // several levels. Each level costs (level / 5 + 1) * 50 exp,
                                    // so reaching level 12 sets the next threshold to (12 / 5 + 1)
                                    // * 50 = 150. Levels stop at 100.
                                    while (game.level[heroes[i1].heroId] < 100
                                            && game.exp[heroes[i1].heroId] >= game.expToNext[heroes[i1].heroId]) {
                                        game.exp[heroes[i1].heroId] -= game.expToNext[heroes[i1].heroId];
                                        game.level[heroes[i1].heroId]++;
                                        game.expToNext[heroes[i1].heroId] = (game.level[heroes[i1].heroId] / 5 + 1) * 50;
                                        if (heroes[i1].heroId == 0) {
                                            game.maxHp[heroes[i1].heroId] += 20;
                                            game.maxMp[heroes[i1].heroId] += 5;
                                            game.raiseAttack(0, 3);
                                            game.raiseDefense(0, 2);
                                        } else if (heroes[i1].heroId == 1) {
                                            game.maxHp[heroes[i1].heroId] += 10;
                                            game.maxMp[heroes[i1].heroId] += 15;
                                            game.raiseAttack(1, 1);
                                            game.raiseDefense(1, 2);
                                        } else if (heroes[i1].heroId == 2) {
                                            game.maxHp[heroes[i1].heroId] += 15;
                                            game.maxMp[heroes[i1].heroId] += 10;
                                            game.raiseAttack(2, 2);
                                            game.raiseDefense(2, 3);
                                        }
                                        levelUps[heroes[i1].heroId]++;
                                        leveledUp = true;
                                    }
                                }
                            }
                        }
                        // Chapter 25 leaves the battle as soon as the fade ends. The break skips
                        // the fade step update for this frame.
                        if (App.instance.world.chapter == 25 && phase == 1) {
                            resetBattle();
                            App.instance.switchScreen(7);
                            App.instance.world.resume();
                            break fade;
                        }
                    }
                }
                // fadeStep advances by 2 and is capped at 31. This gives about 16 colour updates
                // before the hold phase starts.
                fadeStep += 2;
                if (fadeStep > 31) {
                    fadeStep = 31;
                }
                // The first frame only allocates the 240-entry buffer. It is filled with the
                // current colour from the next step on.
                if (fadeBuffer == null) {
                    fadeBuffer = new int[240];
                } else {
                    for (int i = 0; i < 240; i++) {
                        fadeBuffer[i] = fadeColor;
                    }
                }
            } else if (fadeStep == 31) {
                // At full strength, fadeHold climbs by 2 until it reaches 30, which takes 15
                // frames. Resetting fadeStep with fadeHold non-zero then starts the fade back out.
                if (fadeHold < 30) {
                    fadeHold += 2;
                } else {
                    fadeStep = 0;
                }
            }
        }
        // In chapter 25, phase 1 restarts the black fade whenever no blackout is running, so the
        // screen stays dark until the chapter exits.
        if (App.instance.world.chapter == 25 && this.phase == 1 && !this.blackoutActive) {
            this.blackoutActive = true;
            fadeMode = 1;
            fadeColor = 0;
            blackoutStage = 3;
        }
    }
}
