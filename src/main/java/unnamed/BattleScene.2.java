package unnamed;

import java.util.Random;
import J2ME.Updatable;

public final class BattleScene implements Updatable {

    private GameData game;

    private Random random;

    public int phase = 0;
    public int damageDealt;
    public int playerIndex;
    private int activeIndex;
    private int delayCounter;

    private int moveCount;
    private int animTick;

    private boolean paused;
    private boolean drawn;
    private boolean attacking;
    
    private boolean fadeOut;

    private boolean glowing;
    private boolean alive;

    public int targetIndex;
    private int[] levelUpGains = new int[3];

    private boolean enemyVisible;
    private boolean firstPressDone;
    private boolean autoPlay;
    private boolean victorious;

    private boolean defeated;
    private int heroIndex = 0;

    public boolean isGameOver;

    private String message;

    private boolean escapeActive;

    private int chosenIndex = -1;

    private boolean isSkillReady;

    private int cursorPos;

    private int animFrame;
    int idleX = 0;
    int commandIndex;
    int bonusCounter;

    private boolean introSpriteActive;
    private boolean actionDone;

    private boolean destroyed;
    
    private boolean battleMode;
    private int bossIndex;

    private String[] actionNames;

    public Monster[] enemies;
    public BattleUnit[] heroes;
    public int[] initialValues;
    public int[][] initialLevels;

    private boolean initialsSaved;
   
    /**
     * Input dispatcher for the battle. The guards run in order: destroyed, then blocking states,
     * then running animations (alive, skill, intro), which only forward keys in phase 5, then
     * battle mode, then an open message, then auto play, and finally the phase switch. Each paired
     * key code below is handled identically.
     */
    public final void keyPressed(int keyCode) {
        if (destroyed) {
            return;
        }
        if (isGameOver || paused || escapeActive || (battleMode && App.instance.world.stage == 20)) {
            return;
        }
        // While an animation is running, input is swallowed except in phase 5, where the world
        // gets the key itself.
        if (alive || isSkillReady || introSpriteActive) {
            if (phase == 5) {
                App.instance.world.handleKey(keyCode);
            }
            return;
        }

        if (battleMode) {

            if (phase == 5 || App.instance.world.stage < 0) {
                App.instance.world.handleKey(keyCode);
                return;
            }

            switch (keyCode) {
                case 50:
                case -1:
                    // bossIndex acts as a small sub-state. Confirming at 2 moves to 3, and only at
                    // 3 do scrolling and the purchase check apply.
                    if (bossIndex == 3) {
                        App.instance.world.scrollDown();
                    }
                    break;
                case 56:
                case -2:
                    if (bossIndex == 3) {
                        App.instance.world.scrollUp();
                    }
                    break;
                case 53:
                case -5:
                case -6:
                    if (bossIndex == 2) {
                        bossIndex = 3;
                        App.instance.world.setCursor(0);
                    } else if (bossIndex == 3 && App.instance.isItemPurchased(App.instance.world.partySize + 2)) {
                        App.instance.world.clearCursor();
                        App.instance.world.dialogOpen = true;
                        resetBattle();
                        App.instance.switchScreen(7);
                    }
                    break;
                case -7:
                    resetBattle();
                    App.instance.switchScreen(3);
                    break;
            }
            return;
        }

        if (App.instance.world.messageShown) {
            switch (keyCode) {
                case 53:
                case -5:
                case -6:
                    App.instance.world.messageShown = false;
                    break;
            }
            return;
        }

        // After the battle, each confirm press restores one pending level-up for one hero,
        // starting with the lowest index. The first press is swallowed so the result screen can be
        // seen. Setting earlier entries to -1 keeps the else-if chain from going back to them.
        if (autoPlay && !alive) {
            if (enemyVisible) {
                switch (keyCode) {
                    default:
                        break;
                    case 53:
                    case -5:
                    case -6:
                        if (!firstPressDone) {
                            firstPressDone = true;
                            return;
                        }
                        if (levelUpGains[0] > 0) {
                            --levelUpGains[0];
                            game.currentHp[0] = game.maxHp[0];
                            game.currentMp[0] = game.maxMp[0];
                            // The screen closes only when all remaining gain counters reach
                            // exactly 0. A counter already at -1 is never 0 again, so from then on
                            // the later checks are the ones that close the screen.
                            if ((levelUpGains[0] == 0) && (levelUpGains[1] == 0) && (levelUpGains[2] == 0)) {
                                resetBattle();
                                App.instance.switchScreen(7);
                                App.instance.world.finishLevel();
                                return;
                            }
                        } else if (levelUpGains[1] > 0) {
                            levelUpGains[0] = -1;
                            --levelUpGains[1];
                            game.currentHp[1] = game.maxHp[1];
                            game.currentMp[1] = game.maxMp[1];
                            if ((levelUpGains[1] == 0) && (levelUpGains[2] == 0)) {
                                resetBattle();
                                App.instance.switchScreen(7);
                                App.instance.world.finishLevel();
                                return;
                            }
                        } else if (levelUpGains[2] > 0) {
                            levelUpGains[0] = -1;
                            levelUpGains[1] = -1;
                            --levelUpGains[2];
                            game.currentHp[2] = game.maxHp[2];
                            game.currentMp[2] = game.maxMp[2];
                            if (levelUpGains[2] == 0) {
                                resetBattle();
                                App.instance.switchScreen(7);
                                App.instance.world.finishLevel();
                            }
                        }
                        break;
                }
                return;
            }
            // In auto play with no enemy shown, any key leaves the battle straight away.
            resetBattle();
            App.instance.switchScreen(7);
            App.instance.world.finishLevel();
            return;
        }

        switch (phase) {
            case 1:
                return;

            case 2:
                switch (keyCode) {
                    case 54:
                    case -4:
                        // bonusCounter 0 means the top-level command row is showing. In that state
                        // the arrows only start the skill animation, with animFrame choosing the
                        // direction, and this is suppressed on stage 9. Once a sub-menu is open,
                        // the arrows move its cursor instead.
                        if (bonusCounter == 0) {
                            if (App.instance.world.stage != 9) {
                                isSkillReady = true;
                                animFrame = 0;
                            }
                        } else {
                            App.instance.world.moveLeft();
                        }       
                        return;
                    case 52:
                    case -3:
                        if (bonusCounter == 0) {
                            if (App.instance.world.stage != 9) {
                                isSkillReady = true;
                                animFrame = 1;
                            }
                        } else {
                            App.instance.world.moveRight();
                        }
                        return;
                    case 56:
                    case -2:
                        if (bonusCounter == 0) {
                            if (App.instance.world.stage != 9) {
                                isSkillReady = true;
                                animFrame = 0;
                            }
                        } else {
                            App.instance.world.selectDown();
                        }
                        return;
                    case 50:
                    case -1:
                        if (bonusCounter == 0) {
                            if (App.instance.world.stage == 9) {
                                return;
                            }
                            isSkillReady = true;
                            animFrame = 1;
                        } else {
                            App.instance.world.selectUp();
                        }
                        return;
                    case 53:
                    case -5:
                    case -6:
                        // commandIndex: 0 attack, 1 skill, 2 escape, 3 item
                        if (commandIndex == 0) {
                            phase = 4;
                            selectEnemy(-4);
                            selectEnemy(-3);
                            return;
                        }
                        if (commandIndex == 1) {
                            idleX = 4;
                        } else if (commandIndex == 2) {
                            // Escape is refused on these stage ranges with message 39. Otherwise
                            // chosenIndex gets 0 or 1 at random, and that decides the outcome
                            // later.
                            if (((App.instance.world.stage > 13) && (App.instance.world.stage < 21)) || ((App.instance.world.stage > 114) && (App.instance.world.stage < 118)) || ((App.instance.world.stage > 163) && (App.instance.world.stage < 167)) || (App.instance.world.stage > 192)) {
                                App.instance.world.messageShown = true;
                                App.instance.world.messageId = 39;
                                return;
                            } else {
                                escapeActive = true;
                                chosenIndex = randomBelow(2);
                                return;
                            }
                        } else if (commandIndex == 3) {
                            if (game.inventory.size() < 1) {
                                App.instance.world.messageShown = true;
                                App.instance.world.messageId = 22;
                                return;
                            } else {
                                // Status 6 on the acting hero blocks item use with message 10, and
                                // an empty inventory gives message 22.
                                if (game.statuses[heroes[playerIndex].type][6] > 0) {
                                    App.instance.world.messageShown = true;
                                    App.instance.world.messageId = 10;
                                    return;
                                }
                                idleX = 3;
                            }
                        }
                        // The first confirm opens the sub-menu and resets its state. A later
                        // confirm acts only when the world reports exactly one remaining level.
                        if (bonusCounter == 0) {
                            bonusCounter = 1;
                            App.instance.world.energy = 10;
                            App.instance.world.recalculate();
                            App.instance.world.setCursor(0);
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].count = 0;
                            }
                            App.instance.world.selectedIndex = 0;
                        } else if (App.instance.world.remainingLevels() == 1) {
                            App.instance.world.resetTurn();
                            if (idleX == 4) {
                                game.recalculate();
                                // Checked in order: current HP below 1 (message 23), status 3
                                // (message 9), a skill level of 0 (ignored silently), and then MP
                                // below cost plus bonus (message 0).
                                if (game.currentHp[playerIndex] < 1) {
                                    App.instance.world.messageShown = true;
                                    App.instance.world.messageId = 23;
                                    return;
                                }
                                if (game.statuses[heroes[playerIndex].type][3] > 0) {
                                    App.instance.world.messageShown = true;
                                    App.instance.world.messageId = 9;
                                    return;
                                }
                                heroes[playerIndex].count = App.instance.world.selectedIndex;
                                if (!(game.skillLevels[heroes[playerIndex].type][heroes[playerIndex].count] > 0)) {
                                    return;
                                }
                                if (game.currentMp[heroes[playerIndex].type] < (game.costs[heroes[playerIndex].type][heroes[playerIndex].count] + game.bonuses[heroes[playerIndex].type])) {
                                    App.instance.world.messageShown = true;
                                    App.instance.world.messageId = 0;
                                    return;
                                }
                                // The skill mode picks the target kind: 0 targets an enemy, 2
                                // targets a hero, and any other value fires at once with no
                                // target.
                                if (game.modes[heroes[playerIndex].type][heroes[playerIndex].count] == 0) {
                                    phase = 4;
                                    selectEnemy(-4);
                                    selectEnemy(-3);
                                } else if (game.modes[heroes[playerIndex].type][heroes[playerIndex].count] == 2) {
                                    phase = 4;
                                    heroIndex = 0;
                                    selectHero(-4);
                                    selectHero(-3);
                                } else {
                                    isGameOver = true;
                                    message = game.actionLabels[heroes[playerIndex].type][heroes[playerIndex].count];
                                    drawn = true;
                                    phase = 1;
                                    bonusCounter = 0;
                                    commandIndex = 0;
                                    idleX = 0;
                                    actionDone = false;
                                    // Using any command on stage 9 moves the stage on to 10.
                                    if (App.instance.world.stage == 9) {
                                        App.instance.world.stage = 10;
                                    }

                                    // On stage 166, the first skill or item use restores values
                                    // and levelTable from the saved initial arrays, and this
                                    // happens only once per battle. The loops size themselves by
                                    // currentHp.length, so initialValues and initialLevels must be
                                    // at least that long.
                                    if (!initialsSaved && (App.instance.world.stage == 166)) {
                                        initialsSaved = true;
                                        for (int i = 0; i < game.currentHp.length; ++i) {
                                            game.values[i] = initialValues[i];
                                        }
                                        for (int i = 0; i < game.currentHp.length; ++i) {
                                            for (int i2 = 0; i2 < game.levelTable[i].length; ++i2) {
                                                game.levelTable[i][i2] = initialLevels[i][i2];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    case -7:
                        // The soft key opens the menu only when energy is 100 or more and the
                        // stage is not 9. If a panel is already open, the key closes all of them.
                        if (App.instance.world.energy >= 100 && App.instance.world.stage != 9) {
                            if ((!App.instance.world.upgradeOpen) && (!App.instance.world.shopOpen) && (!App.instance.world.helpOpen)) {
                                App.instance.world.setCursor(2);
                            } else {
                                App.instance.world.shopOpen = false;
                                App.instance.world.upgradeOpen = false;
                                App.instance.world.helpOpen = false;
                            }
                        }
                        return;
                    // Key code 1000 is not a device key. It clears the world's pending command.
                    case 1000:
                        App.instance.world.pendingCommand = -1;
                        return;
                    case 51:
                        if (commandIndex == 3) {
                            App.instance.world.previousPage();
                        }
                        return;
                    case 49:
                        if (commandIndex == 3) {
                            App.instance.world.nextPage();
                        }
                        return;
                }
                return;
            case 4:
                switch (keyCode) {
                    default:
                        return;
                    case 52:
                    case -3:
                        // In target selection, mode 2 moves the hero cursor and every other mode
                        // moves the enemy cursor. Left/up and right/down are paired, so each pair
                        // steps the same way.
                        if (game.modes[heroes[playerIndex].type][heroes[playerIndex].count] == 2) {
                            selectHero(-3);
                            return;
                        }
                        selectEnemy(-3);
                        return;
                    case 50:
                    case -1:
                        if (game.modes[heroes[playerIndex].type][heroes[playerIndex].count] == 2) {
                            selectHero(-3);
                            return;
                        }
                        selectEnemy(-3);
                        return;
                    case 54:
                    case -4:
                        if (game.modes[heroes[playerIndex].type][heroes[playerIndex].count] == 2) {
                            selectHero(-4);
                            return;
                        }
                        selectEnemy(-4);
                        return;
                    case 56:
                    case -2:
                        if (game.modes[heroes[playerIndex].type][heroes[playerIndex].count] == 2) {
                            selectHero(-4);
                            return;
                        }
                        selectEnemy(-4);
                        return;
                    case 53:
                    case -5:
                    case -6:
                        // A plain attack only pauses so the hit can play out. Skills and items
                        // also set up the action label to show. Both paths then go back to phase 1
                        // and clear the menu state.
                        if (commandIndex == 0) {
                            paused = true;
                        } else {
                            drawn = true;
                            isGameOver = true;
                            message = game.actionLabels[heroes[playerIndex].type][heroes[playerIndex].count];

                            if (!initialsSaved && (App.instance.world.stage == 166)) {
                                initialsSaved = true;
                                for (int i = 0; i < game.currentHp.length; ++i) {
                                    game.values[i] = initialValues[i];
                                }
                                for (int i = 0; i < game.currentHp.length; ++i) {
                                    for (int i2 = 0; i2 < game.levelTable[i].length; ++i2) {
                                        game.levelTable[i][i2] = initialLevels[i][i2];
                                    }
                                }
                            }
                        }
                        phase = 1;
                        bonusCounter = 0;
                        idleX = 0;
                        commandIndex = 0;
                        actionDone = false;
                        if (App.instance.world.stage == 9) {
                            App.instance.world.stage = 10;
                        }
                        return;
                    // Cancel goes back to the command menu without resetting the menu state.
                    case -7:
                        phase = 2;
                        return;
                }
            case 5:
                App.instance.world.handleKey(keyCode);
                return;
        }
    }

    /**
     * Returns true only for threshold 0 with moveCount of 2 or more, or threshold 1 with moveCount
     * of 4 or more. Any other threshold always gives false.
     */
    private boolean hasEnoughPoints(int threshold) {
        if (threshold == 0 && moveCount >= 2) {
            return true;
        }
        if (threshold == 1 && moveCount >= 4) {
            return true;
        }
        return false;
    }

    /**
     * Moves the turn to the next acting unit. With damageDealt 0 it walks the heroes, then hands
     * over to the enemies; with damageDealt 1 it walks the enemies, then hands back to the heroes.
     * It returns early while a message is shown, in phase 5, or when the battle is won, lost, in
     * auto play or in battle mode.
     */
    private void advanceToNextUnit() {
        if (App.instance.world.messageShown) {
            return;
        }
        if (phase == 5) {
            return;
        }

        for (int i = 0; i < heroes.length; i++) {
            heroes[i].dodging = false;
        }

        if (victorious) {
            return;
        }
        if (defeated) {
            return;
        }
        if (autoPlay) {
            return;
        }
        if (battleMode) {
            return;
        }
        if (damageDealt == 0) {
            // Scans forward only up to heroes.length - 1 - cursorPos, so the last cursorPos heroes
            // never get a turn here. Heroes whose current HP is 0 or less are skipped. Example: 4
            // heroes and cursorPos 1 means playerIndex can reach 2 at most.
            while (playerIndex < heroes.length - 1 - cursorPos) {
                playerIndex++;
                if (game.currentHp[heroes[playerIndex].type] > 0) {
                    // Stages 17 and 166 stop the battle and hand off to the result phase. On 166
                    // this happens once the first enemy is at or below half its max health; the
                    // integer division means 101 max health gives a threshold of 50.
                    if ((App.instance.world.stage == 17) || (App.instance.world.stage == 166 && enemies[0].health <= enemies[0].maxHealth / 2)) {
                        App.instance.world.resultPending = true;
                        phase = 5;
                        return;
                    }
                    if (App.instance.world.stage == 150 && heroes[playerIndex].type == 2) {
                        for (int i2 = 0; i2 < enemies.length; i2++) {
                            if (enemies[i2].health > 0) {
                                targetIndex = i2;
                                break;
                            }
                        }
                        paused = true;
                        return;
                    }
                    // Only hero types below 3 index into game.statuses. A hero with neither status
                    // 1 nor status 5 set gets the command menu (phase 2). Any other hero falls
                    // through to an automatic action against the first living enemy.
                    if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][1] == 0 && game.statuses[heroes[playerIndex].type][5] == 0) {
                        introSpriteActive = true;
                        phase = 2;
                        targetIndex = 0;
                        return;
                    }
                    // Status 5 equal to 1 skips this hero by recursing. The recursion resumes the
                    // scan from the current playerIndex, so it ends once the scan runs out of
                    // heroes.
                    if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][5] == 1) {
                        advanceToNextUnit();
                        return;
                    }
                    for (int i2 = 0; i2 < enemies.length; i2++) {
                        if (enemies[i2].health > 0) {
                            targetIndex = i2;
                            break;
                        }
                    }
                    paused = true;
                    return;
                }
            }
            // delayCounter grows once per full hero round on stage 115. The enemy-side check later
            // ends the battle when it reaches 2.
            if (App.instance.world.stage == 115) {
                ++delayCounter;
            }
            ++moveCount;
            // The enemy side always starts from activeIndex, and this loop assumes at least one
            // enemy is still alive. If every enemy has 0 health, the index runs past the array.
            playerIndex = 0;
            damageDealt = 1;
            while (enemies[activeIndex].health <= 0) {
                activeIndex++;
            }
            // Scripted stages force a fixed enemy action. The defense value picks which entry of
            // actionNames is shown, so actionNames needs at least 3 entries here.
            if (App.instance.world.stage == 24) {
                fadeOut = true;
                enemies[activeIndex].defense = 2;
                isGameOver = true;
                message = actionNames[2];
                return;
            }
            if ((App.instance.world.stage == 15) || (App.instance.world.stage == 20)) {
                fadeOut = true;
                enemies[activeIndex].defense = 0;
                isGameOver = true;
                message = actionNames[0];
                return;
            }
            if (App.instance.world.stage == 22) {
                fadeOut = true;
                enemies[activeIndex].defense = 1;
                isGameOver = true;
                message = actionNames[1];
                return;
            }
            if ((App.instance.world.stage == 18) || (App.instance.world.stage == 23)) {
                App.instance.world.resultPending = true;
                phase = 5;
                return;
            }
            // Each enemy type has one chance-based special move. randomBelow(100) < 30 fires about
            // 30% of the time. When nothing fires, the enemy does a normal attack (glowing).
            if (enemies[activeIndex].type == 9 && randomBelow(100) < 30) {
                fadeOut = true;
                // randomBelow(4) gives 0 to 3, and the same value indexes actionNames. That means
                // actionNames must hold at least 4 entries.
                enemies[activeIndex].defense = randomBelow(4);
                isGameOver = true;
                message = actionNames[enemies[activeIndex].defense];
                return;
            }
            if (enemies[activeIndex].type == 7 && randomBelow(100) < 40) {
                fadeOut = true;
                isGameOver = true;
                message = "冲撞";
                return;
            }
            if (enemies[activeIndex].type == 5 && randomBelow(100) < 30) {
                fadeOut = true;
                isGameOver = true;
                message = "多重箭";
                return;
            }
            if (enemies[activeIndex].type == 6 && randomBelow(100) < 30) {
                fadeOut = true;
                isGameOver = true;
                message = "熔岩大地";
                return;
            }
            if (enemies[activeIndex].type == 2 && randomBelow(100) < 25) {
                fadeOut = true;
                isGameOver = true;
                message = "爆破箭";
                return;
            }
            if (enemies[activeIndex].type == 8 && randomBelow(100) < 40) {
                fadeOut = true;
                isGameOver = true;
                message = "断魂斩";
                return;
            }
            glowing = true;
            return;
        }
        // This is the enemy side. It advances to the next enemy with health above 0. Unlike the
        // hero-side branch, the type 9 move here sets only the defense value and does not set
        // isGameOver or a message.
        if (damageDealt == 1) {
            while (activeIndex < enemies.length - 1) {
                activeIndex++;
                if (enemies[activeIndex].health > 0) {
                    if (enemies[activeIndex].type == 9 && randomBelow(100) < 30) {
                        fadeOut = true;
                        enemies[activeIndex].defense = randomBelow(4);
                        return;
                    }
                    if (enemies[activeIndex].type == 7 && randomBelow(100) < 40) {
                        fadeOut = true;
                        isGameOver = true;
                        message = "冲撞";
                        return;
                    }
                    if (enemies[activeIndex].type == 2 && randomBelow(100) < 25) {
                        fadeOut = true;
                        isGameOver = true;
                        message = "爆破箭";
                        return;
                    }
                    if (enemies[activeIndex].type == 5 && randomBelow(100) < 30) {
                        fadeOut = true;
                        isGameOver = true;
                        message = "多重箭";
                        return;
                    }
                    if (enemies[activeIndex].type == 6 && randomBelow(100) < 30) {
                        fadeOut = true;
                        isGameOver = true;
                        message = "熔岩大地";
                        return;
                    }
                    if (enemies[activeIndex].type == 8 && randomBelow(100) < 40) {
                        fadeOut = true;
                        isGameOver = true;
                        message = "断魂斩";
                        return;
                    }
                    glowing = true;
                    return;
                }
            }
            // Once every enemy has acted, some stages end the battle outright or jump to the
            // result phase before the next hero round starts.
            if (App.instance.world.stage == 109) {
                resetBattle();
                App.instance.switchScreen(7);
                App.instance.world.finishLevel();
                return;
            }
            if (App.instance.world.stage == 22 || App.instance.world.stage == 108 || ((App.instance.world.stage == 115) && delayCounter == 2) || (App.instance.world.stage == 116) || (App.instance.world.stage == 165)) {
                App.instance.world.resultPending = true;
                phase = 5;
                return;
            }
            activeIndex = 0;
            damageDealt = 0;
            targetIndex = 0;
            // Skips knocked-out heroes to find the first one to act. Like the enemy loop, it
            // assumes at least one hero has HP above 0, or the index overruns the array.
            while (game.currentHp[heroes[playerIndex].type] <= 0) {
                playerIndex++;
            }
            if (App.instance.world.stage == 15) {
                App.instance.world.resultPending = true;
                phase = 5;
                return;
            }
            // hasEnoughPoints gates stages 16 and 19 on how many hero rounds have passed. Stage 16
            // needs moveCount of 2 or more, and stage 19 needs 4 or more.
            if (App.instance.world.stage == 16 && hasEnoughPoints(0)) {
                App.instance.world.resultPending = true;
                phase = 5;
                return;
            }
            if (App.instance.world.stage == 19 && hasEnoughPoints(1)) {
                App.instance.world.resultPending = true;
                phase = 5;
                return;
            }
            if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][1] == 0 && game.statuses[heroes[playerIndex].type][5] == 0) {
                introSpriteActive = true;
                phase = 2;
                return;
            }
            if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][5] == 1) {
                advanceToNextUnit();
                return;
            }
            for (int i2 = 0; i2 < enemies.length; i2++) {
                if (enemies[i2].health > 0) {
                    targetIndex = i2;
                    break;
                }
            }
            paused = true;
            return;
        }
    }

}
