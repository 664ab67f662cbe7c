package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements J2ME.Updatable {
    private Image[] backdropImages;
    private boolean battleMode;
    private int bossTimer;
    private boolean busy;
    private boolean alive;
    private int delayCounter;
    private Vector effectList;
    private Sprite[] menuSprites;
    private Hero hero;
    private int dragOffset;
    private boolean introSpriteActive;
    private boolean actionDone;

    private int chosenIndex = -1;
    private boolean destroyed;
    private boolean autoPlay;

    int commandIndex;
    private int laneX[] = {0, 80, 160};
    private int laneY[] = {0, 0, 0};
    private int[][] menuOffsets = {{0, -35}, {40, 0}, {0, 35}, {-40, 0}};
    private int bounceState;
    private Image[] numberImages;
    private boolean escapeActive;
    int bonusCounter;
    private boolean flagM;
    private int arrowX;
    private int arrowY;
    /**
     * The three start points sit on a line two tiles above the bottom edge of the 320-pixel
     * screen, with the outer two one tile higher and a tile plus 16 pixels to either side of x
     * 120.
     */
    private int[][] heroStartPositions = {{120, 320 - (tileSize << 1)}, {120 - tileSize - 16, 320 - tileSize * 3}, {120 + tileSize + 16, 320 - tileSize * 3}};
    int idleX = 0;
    private int heroMaxHp = 50;
    public int targetIndex;
    public BattleUnit[] heroes;
    private int heroIndex = 0;
    public Unit[] enemies;

    private Image bulletImage;
    private int[] cooldowns2;
    private int[][] enemyStack;
    private int levelHeight;
    private int bubbleWidth;
    private int bubbleHeight;
    public boolean isGameOver;
    private boolean defeated;
    private boolean glowing;
    private int grad;
    private int[] backdropBuffer;
    /**
     * 16777215 is 0xFFFFFF, white with an alpha byte of zero, so the overlay starts out invisible.
     */
    private int gradient = 16777215;
    public int playerIndex;
    private int fadeTimer;
    public int phase = 0;
    public int damageDealt;
    private int hintIndex;
    private String message;
    private boolean holding;

    private int id;
    private FireworksEffect heroSprite;
    private int respawnTimer;
    private Image[] heroImages;
    private int[] flyY = new int[6];
    private Image flyImage;
    private int[] flySpeed = new int[6];
    private int[] flyX = new int[6];
    private int escapeTimer;
    private boolean commandChosen;
    private Sprite bossSprite;
    private int difficulty = 1;
    private String hitText = "\u54c7\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\uff01\uff01\uff01\uff01";
    private int textX;
    private int textIndex;
    private Image[] menuImages;
    private Image[] bossImages;
    private int menuState;
    private boolean waiting;
    private boolean locked;
    private boolean finished;
    private boolean visible;
    private boolean started;
    private boolean selecting;
    private int moveCounter;
    private int escapeCount;

    private void drawGrid(Graphics g) {
        if (glowing) {
            if (backdropBuffer == null) {
                backdropBuffer = new int[240];
            }

            if (backdropBuffer != null) {
                for (int i = 0; i < 320; i++) {
                    g.drawRGB(backdropBuffer, 0, 240, 0, i, 240, 1, true);
                }
            }
            // The hero positions are only reset once the overlay is fully faded in (grad 31) and
            // fadeTimer has wrapped back to 0.
            if ((grad == 31) && (fadeTimer == 0) && autoPlay) {
                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].posX = heroStartPositions[i][0];
                    heroes[i].posY = heroStartPositions[i][1];
                }
            }
        }
    }

    private void drawTextPage(Graphics g) {
        if (alive) {

            if (backdropBuffer == null) {
                backdropBuffer = new int[240];
            }

            for (int i = 0; i < 320; i++) {
                g.drawRGB(backdropBuffer, 0, 240, 0, i, 240, 1, true);
            }

            if ((grad == 31) && (fadeTimer == 0)) {
                // Step 2 moves to step 3 and loads the next story text; the cached sprites are
                // cleared and bossSprite is nulled so nothing holds the sprite that was just
                // dropped.
                if (bossIndex == 2) {
                    bossIndex = 3;
                    id++;
                    effectList = ResourceUtil.wrapText(storyTexts[id], GameFont.font, 180, "~");
                    cooldowns2 = new int[effectList.size()];
                    Sprite.clearCache();
                    bossSprite = null;

                    return;
                } else if (bossIndex == 3) {
                    // Once the step-3 text has been shown, the battle is reset and control goes to
                    // screen 7 with the world restarted.
                    resetBattle();
                    App.instance.switchScreen(7);
                    App.instance.world.restart();
                }
            }
        }
    }

    private void checkVictory() {
        boolean canGainGold = false;
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j].health > 0) {
                canGainGold = true;
                break;
            }
        }

        if (!canGainGold && !autoPlay) {

            flagM = true;
            GameFont.margin = 150;
        }
    }

    private void drawEnemyStack(Graphics g) {
        if ((!glowing) && autoPlay) {
            if (enemyStack != null) {
                for (int i = 0; i < enemyStack.length; i++) {
                    if (i == enemyStack.length - 1) {
                        // The last three stack rows use bossImages[3], [2] and [1] counting back
                        // from the end, and every earlier row uses bossImages[0]; a stack of one
                        // row therefore only ever shows bossImages[3].
                        g.drawImage(bossImages[3], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
                        App.instance.world.drawDigits(g, 122, 164 + i * GameFont.fontHeight - delayCounter, enemyStack[i][0], 1);
                    } else if (i == enemyStack.length - 2) {
                        g.drawImage(bossImages[2], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
                        App.instance.world.drawDigits(g, 122, 164 + i * GameFont.fontHeight - delayCounter, enemyStack[i][0], 1);
                    } else if (i == enemyStack.length - 3) {
                        g.drawImage(bossImages[1], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
                        App.instance.world.drawDigits(g, 122, 164 + i * GameFont.fontHeight - delayCounter, enemyStack[i][0], 1);
                    } else {
                        g.drawImage(bossImages[0], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
                        // Only the earlier rows draw a second value: digitImages is indexed by
                        // enemyStack[i][0] + 1, so that entry must be at least -1, and the count
                        // in enemyStack[i][1] is drawn to the right of that image.
                        g.drawImage(App.instance.world.digitImages[enemyStack[i][0] + 1], 122, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.LEFT));
                        App.instance.world.drawDigits(g, 124 + App.instance.world.digitImages[enemyStack[i][0] + 1].getWidth(), 164 + i * GameFont.fontHeight - delayCounter, enemyStack[i][1], 1);
                    }
                }

                // the list scrolls upward until it reaches its final offset
                if (delayCounter < 130) {
                    delayCounter++;
                }
            }
        }
    }

    // moves the target cursor to the previous (-3) or next (-4) enemy still alive
    private void selectEnemy(int key) {
        if (key == -3) {
            // The loop walks back from the current target and stops at the first living enemy; if
            // none is found, targetIndex keeps its value, even if that enemy is dead.
            for (int i = targetIndex; i > 0; ) {
                i--;

                if (enemies[i].health > 0) {
                    targetIndex = i;

                    break;
                }
            }
            arrowX = enemies[targetIndex].posX;
            arrowY = enemies[targetIndex].posY;
        }

        if (key == -4) {
            // The loop walks forward up to the last enemy and stops at the first living one; with
            // no living enemy ahead, the cursor stays where it is.
            for (int i = targetIndex; i < enemies.length - 1; ) {

                i++;

                if (enemies[i].health > 0) {
                    targetIndex = i;

                    break;
                }
            }
            arrowX = enemies[targetIndex].posX;
            arrowY = enemies[targetIndex].posY;
            return;
        }
    }

    private void selectHero(int key) {
        if (key == -3) {
            if (heroIndex > 0) {
                heroIndex--;
                // A step onto a hero of type 2 is undone, so the cursor never rests on that type;
                // it does not jump over it to the hero beyond.
                if (heroes[heroIndex].type == 2) {
                    heroIndex++;
                }
            }
            arrowX = heroes[heroIndex].posX;
            arrowY = heroes[heroIndex].posY;
        }

        if (key == -4) {
            if (heroIndex < heroes.length - 1) {
                heroIndex++;
                if (heroes[heroIndex].type == 2) {
                    heroIndex--;
                }
            }
            arrowX = heroes[heroIndex].posX;
            arrowY = heroes[heroIndex].posY;
            return;
        }
    }

    private void drawSpeechBubble(Graphics g) {
        if (isGameOver) {
            g.setColor(76, 41, 54);
            g.fillRect((120 - bubbleWidth), (100 + (GameFont.fontHeight + 10) / 2 - bubbleHeight), bubbleWidth, (bubbleHeight << 1));
            g.fillRect(120, (100 + (GameFont.fontHeight + 10) / 2 - bubbleHeight), bubbleWidth, (bubbleHeight << 1));

            if (hintIndex == 0) {
                // The speech bubble first grows toward half of (fontHeight + 10) in height, in
                // steps of 2 clamped to that target, and toward half the message width plus 5 in
                // width, in steps of 10. It only moves on to step 1 when the height is exactly at
                // its target.
                if (bubbleHeight < (GameFont.fontHeight + 10) / 2) {
                    bubbleHeight += 2;
                    if (bubbleHeight > (GameFont.fontHeight + 10) / 2) {
                        bubbleHeight = (GameFont.fontHeight + 10) / 2;
                    }
                }

                if (bubbleWidth < (GameFont.font.stringWidth(message) / 2 + 5)) {
                    bubbleWidth += 10;
                } else {
                    if (bubbleHeight == (GameFont.fontHeight + 10) / 2) {
                        hintIndex = 1;
                    }
                }
            } else {
                if (hintIndex == 1) {
                    g.setColor(255, 255, 255);
                    g.drawString(message, 120, (105), (Graphics.TOP | Graphics.HCENTER));

                    // The message stays on screen for 40 frames, counted in levelHeight, before
                    // the bubble starts to shrink.
                    if (levelHeight < 40) {
                        levelHeight++;
                    } else {
                        hintIndex = 2;
                    }
                } else {
                    if (hintIndex == 2) {
                        if (bubbleHeight > 0) {
                            bubbleHeight -= 2;
                            if (bubbleHeight < 0) {
                                bubbleHeight = 0;
                            }
                        }

                        if (bubbleWidth > 0) {
                            // The width can go below zero, since it drops in steps of 10; anything
                            // at or below zero counts as closed. Once the height is also 0,
                            // everything is reset and isGameOver is cleared.
                            bubbleWidth -= 10;
                        } else {
                            if (bubbleHeight == 0) {
                                isGameOver = false;
                                hintIndex = 0;
                                levelHeight = 0;
                                bubbleWidth = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawFlyingStreaks(Graphics g) {
        if (holding) {
            if (flyImage == null) {
                try {
                    flyImage = Image.createImage("/game2/suduxian.png");
                } catch (Exception ex) {
                }
            }

            // flySpeed[0] being 0 marks the streaks as not yet seeded. When holding ends, only
            // that entry is cleared, which causes a full reseed the next time.
            if (flySpeed[0] == 0) {
                for (int i = 0; i < flySpeed.length; i++) {
                    // The speeds run from 10 upward, and each streak starts to the right of the
                    // 240-pixel screen. The y values are in world space; the camera is subtracted
                    // when drawing.
                    flySpeed[i] = 10 + randomInt(88);
                    flyX[i] = 240 + randomInt(50);

                    flyY[i] = hero.cameraY + (i + 2) * 30 + randomInt(10);
                }
            }
        }

        if (holding) {
            for (int i = 0; i < flySpeed.length; i++) {
                if (flySpeed[i] > 0) {
                    g.drawImage(flyImage, flyX[i], flyY[i] - hero.cameraY, (Graphics.TOP | Graphics.LEFT));
                    flyX[i] -= flySpeed[i];

                    // Once a streak is more than 103 pixels off the left edge, it is moved back to
                    // the right of the screen.
                    if (flyX[i] < -103) {
                        flyX[i] = 240 + randomInt(50);
                    }
                }
            }
        } else {
            flySpeed[0] = 0;
        }
    }

    private void drawTransition(Graphics g, int x, int y) {
        if (busy) {
            if (heroSprite == null) {
                heroSprite = new FireworksEffect(0, 0, 240, 320);
            }
            heroSprite.setOrigin(x, y);
            // The effect is stepped 8 times for each frame drawn, so that it runs faster than the
            // frame rate.
            for (int i2 = 0; i2 < 8; i2++) {
                heroSprite.tick();
            }

            respawnTimer++;

            heroSprite.paint(g);

            // After 35 frames the transition ends and turns on the flying streaks.
            if (respawnTimer == 35) {
                respawnTimer = 0;
                busy = false;
                actionDone = true;
                holding = true;
                heroSprite.updateParticles();
            }
        }
    }

    private void drawPartyPanels(Graphics g, int state) {
        // During a damage display, in auto-play or in the other listed states, every panel sits at
        // its resting height. Otherwise the active panel bobs between 10 and 15 pixels up.
        if ((damageDealt != 0) || autoPlay || battleMode || flagM || defeated) {
            for (int j = 0; j < heroes.length; j++) {
                laneY[j] = 0;
            }
        } else {
            // the active hero's panel bobs up and down, the others sink back
            if (bounceState == 0) {
                for (int j = 0; j < heroes.length; j++) {
                    if (j == playerIndex) {
                        if (laneY[playerIndex] < 15) {
                            laneY[playerIndex]++;
                        } else {
                            bounceState = 1;
                        }
                    }
                }
            } else {
                if (bounceState == 1) {
                    for (int j = 0; j < heroes.length; j++) {
                        if (j == playerIndex) {
                            if (laneY[playerIndex] > 10) {
                                laneY[playerIndex]--;
                            } else {
                                bounceState = 0;
                            }
                        }
                    }
                }
            }

            for (int j = 0; j < heroes.length; j++) {
                if ((j != playerIndex) && (laneY[j] > 0)) {
                    laneY[j]--;
                }
            }
        }

        try {
            if (numberImages == null) {
                numberImages = new Image[3];
                numberImages[0] = Image.createImage("/game2/touxiang0.png");
                numberImages[1] = Image.createImage("/game2/touxiang1.png");
                numberImages[2] = Image.createImage("/game2/touxiang2.png");
            }

            for (int j = 0; j < heroes.length; j++) {
                if (heroes[j].type < 3) {

                    // heroMaxHp is used here as a vertical slide offset: at 50 the panels are 50
                    // pixels below the screen, and at 0 they are fully in view.
                    g.drawImage(bulletImage, laneX[j], 320 + heroMaxHp - laneY[j], (Graphics.BOTTOM | Graphics.LEFT));

                    g.drawImage(numberImages[heroes[j].type], laneX[j] + 6, 312 + heroMaxHp - laneY[j], (Graphics.BOTTOM | Graphics.LEFT));

                    g.drawImage(heroImages[heroes[j].type], laneX[j] + 39, 279 + heroMaxHp - laneY[j], (Graphics.TOP | Graphics.LEFT));

                    g.setColor(16768512);
                    // The bar widths are scaled to 38 pixels; for example, hp 25 out of maxHp 50
                    // gives 19 pixels. maxHp and maxMp must not be zero.
                    g.fillRect(laneX[j] + 34, 296 + heroMaxHp - laneY[j], (hero.hp[heroes[j].type] * 38) / hero.maxHp[heroes[j].type], 2);
                    g.setColor(16757760);
                    g.fillRect(laneX[j] + 34, 298 + heroMaxHp - laneY[j], (hero.hp[heroes[j].type] * 38) / hero.maxHp[heroes[j].type], 2);
                    g.setColor(16740864);
                    g.fillRect(laneX[j] + 34, 300 + heroMaxHp - laneY[j], (hero.hp[heroes[j].type] * 38) / hero.maxHp[heroes[j].type], 2);
                    App.instance.world.drawDigitsSign(g, laneX[j] + 50, 299 + heroMaxHp - laneY[j], 0, 2);
                    App.instance.world.drawDigits(g, laneX[j] + 57, 299 + heroMaxHp - laneY[j], hero.maxHp[heroes[j].type], 1);
                    App.instance.world.drawValue(g, laneX[j] + 50, 299 + heroMaxHp - laneY[j], hero.hp[heroes[j].type], 1);

                    g.setColor(12976383);
                    g.fillRect(laneX[j] + 38, 306 + heroMaxHp - laneY[j], (hero.mp[heroes[j].type] * 38) / hero.maxMp[heroes[j].type], 2);
                    g.setColor(10490581);
                    g.fillRect(laneX[j] + 38, 308 + heroMaxHp - laneY[j], (hero.mp[heroes[j].type] * 38) / hero.maxMp[heroes[j].type], 2);
                    g.setColor(6427308);
                    g.fillRect(laneX[j] + 38, 310 + heroMaxHp - laneY[j], (hero.mp[heroes[j].type] * 38) / hero.maxMp[heroes[j].type], 2);
                    App.instance.world.drawDigitsSign(g, laneX[j] + 54, 309 + heroMaxHp - laneY[j], 0, 2);
                    App.instance.world.drawDigits(g, laneX[j] + 61, 309 + heroMaxHp - laneY[j], hero.maxMp[heroes[j].type], 1);
                    App.instance.world.drawValue(g, laneX[j] + 54, 309 + heroMaxHp - laneY[j], hero.mp[heroes[j].type], 1);

                    heroes[j].paintSkillEffect(g, laneX[j] + 14, 320 + heroMaxHp - laneY[j] - 54);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // state 0 slides the panels up into view, 5 pixels per frame; any other value slides them
        // back down out of view.
        if (state == 0) {
            if (heroMaxHp > 0) {
                heroMaxHp -= 5;
            }
        } else if (heroMaxHp < 50) {
            heroMaxHp += 5;
        }
    }

    private void drawEscapeResult(Graphics g) {
        if (escapeActive) {
            if (chosenIndex < 0) {
                // The result of the escape is picked once, by a 50/50 draw; 0 means success, where
                // the heroes walk off to the left for 21 frames before the battle ends.
                chosenIndex = randomInt(2);
            }

            if (chosenIndex == 0) {
                escapeTimer++;

                for (int i = 0; i < heroes.length; i++) {
                    heroes[i].posX -= 6;
                }
                if (escapeTimer > 20) {
                    escapeActive = false;
                    escapeTimer = 0;
                    chosenIndex = -1;
                    resetBattle();
                    App.instance.switchScreen(7);
                    App.instance.world.restart();
                }
            } else {
                g.setColor(0);
                // The text is drawn four times in black, each shifted by one pixel, and then in
                // white on top, which gives it an outline.
                g.drawString("逃跑失败！", 119, 100, (Graphics.BOTTOM | Graphics.HCENTER));
                g.drawString("逃跑失败！", 121, 100, (Graphics.BOTTOM | Graphics.HCENTER));
                g.drawString("逃跑失败！", 120, 99, (Graphics.BOTTOM | Graphics.HCENTER));
                g.drawString("逃跑失败！", 120, 101, (Graphics.BOTTOM | Graphics.HCENTER));
                g.setColor(16777215);
                g.drawString("逃跑失败！", 120, 100, (Graphics.BOTTOM | Graphics.HCENTER));

                escapeTimer++;

                if (escapeTimer > 20) {
                    escapeActive = false;
                    escapeTimer = 0;
                    chosenIndex = -1;
                    phase = 1;
                    bonusCounter = 0;
                    idleX = 0;
                    commandIndex = 0;
                    commandChosen = false;
                    // Setting playerIndex to the number of heroes, past the last one, ends the
                    // party's turn before the next unit is picked.
                    playerIndex = heroes.length;
                    advanceToNextUnit();
                }
            }
        }
    }

    private void drawActionMenu(Graphics g) {
        if (phase == 2) {
            App.instance.world.drawGrid(g);
            if (commandIndex == 1) {
                App.instance.world.laneX = playerIndex;
            }

            if (introSpriteActive) {
                menuSprites[0].setSequence(8);
                menuSprites[0].setX(120);
                menuSprites[0].setY(160);
                menuSprites[0].paint(g);
                menuSprites[0].update();
                if (menuSprites[0].getFrame() == menuSprites[0].getFrameCount() - 1) {
                    introSpriteActive = false;
                }
            } else {
                if (bonusCounter == 0) {
                    // the selected command sits on top, the others rotate around the centre
                    for (int k = 0; k < menuOffsets.length; k++) {
                        if (k == commandIndex) {
                            menuSprites[k].setSequence(k);
                            menuSprites[k].setX(120 + menuOffsets[0][0]);
                            menuSprites[k].setY(160 + menuOffsets[0][1]);
                        } else {
                            menuSprites[k].setSequence(k + 4);
                            if (k - commandIndex < 0) {
                                menuSprites[k].setX(120 + menuOffsets[k - commandIndex + 4][0]);
                                menuSprites[k].setY(160 + menuOffsets[k - commandIndex + 4][1]);
                            } else {
                                menuSprites[k].setX(120 + menuOffsets[k - commandIndex][0]);
                                menuSprites[k].setY(160 + menuOffsets[k - commandIndex][1]);
                            }
                        }
                        menuSprites[k].paint(g);
                        menuSprites[k].update();
                    }
                    g.drawImage(menuImages[commandIndex], 120, 160, (Graphics.VCENTER | Graphics.HCENTER));
                } else {
                    if (bonusCounter == 1) {
                        App.instance.world.drawGrid(g);
                        App.instance.world.drawHeroPanel(g, idleX, true);

                        App.instance.world.flameX = true;

                        if (App.instance.world.cooldowns2 >= 100) {
                            App.instance.world.drawHeroPanel(g, (commandIndex == 1 ? -1 : 0), 1, true, idleX);
                        }

                        if (App.instance.world.getPhase() == 3) {
                            idleX = 0;
                            bonusCounter = 0;
                        }
                    }
                }
            }
        }
    }

    // clears battle state and cached sprites before returning to the map
    private void resetBattle() {
        App.instance.world.cooldowns2 = 10;
        destroyed = true;
        Sprite.clearCache();
        Sprite.clearCache();
        Sprite.clearCache();
        Sprite.clearCache();
        Sprite.clearCache();
        Sprite.clearCache();
        Sprite.clearCache();
        Sprite.clearCache();
        for (int j = 0; j < heroes.length; j++) {
            heroes[j].attackFactor = 1;
            heroes[j].defenseFactor = 1;
            heroes[j].speedFactor = 1;
            heroes[j].magicFactor = 1;
            heroes[j].resetState();
            // Status effects are kept by hero type, so each type in the party has its statuses
            // cleared.
            for (int i = 0; i < hero.statusEffects[heroes[j].type].length; i++) {
                hero.statusEffects[heroes[j].type][i] = 0;
            }
        }
        for (int i = 0; i < heroes.length; i++) {
            Sprite.clearCache();
        }
        for (int i = 0; i < enemies.length; i++) {
            Sprite.clearCache();
        }
        // After battles at elapsed 45 or 46, event 1 is set to -1.
        if ((App.instance.world.elapsed == 45) || (App.instance.world.elapsed == 46)) {
            hero.eventStates[1] = -1;
        }
        hero.nameTable[7][2] = "蛮牛怪";
    }

    private void drawBackdrop(Graphics g) {

        g.drawImage(backdropImages[0], 0, 320 + heroMaxHp, (Graphics.BOTTOM | Graphics.LEFT));
        // The upper backdrop layer is left out at elapsed values 21 to 25, 107 to 110 and 114 to
        // 116.
        if (!((App.instance.world.elapsed >= 21) && (App.instance.world.elapsed <= 25))) {
            if (!((App.instance.world.elapsed >= 107) && (App.instance.world.elapsed <= 110))) {
                if (!((App.instance.world.elapsed >= 114) && (App.instance.world.elapsed <= 116))) {
                    g.drawImage(backdropImages[1], 0, 0 - heroMaxHp, (Graphics.TOP | Graphics.LEFT));
                }
            }
        }
        // bossTimer counts frames; the intro uses it to pace the typed text and the sprite
        // changes.
        bossTimer++;
    }

    private int bossIndex;

    private void drawIntroSequence(Graphics g) {
        if (battleMode && !glowing) {
            if (bossIndex == 0) {
                if (backdropBuffer == null) {
                    backdropBuffer = new int[240];
                    // This starts at 0xFF0000 with alpha 0. Each step adds 0x10000000, which
                    // raises only the alpha byte, and at grad 30 the value is forced to fully
                    // opaque red.
                    gradient = 0xff0000;
                }

                // fade in a red overlay
                if (grad < 31) {
                    if (fadeTimer == 0) {
                        // The alpha only rises while fadeTimer is 0, so after fadeTimer is reset
                        // to 0 in step 1 this block can run again on a later pass.
                        gradient += 0x10000000;
                        if (grad == 30) {
                            gradient = 0xffff0000;
                        }
                    }

                    // grad climbs by 2 and is clamped at 31, so the overlay takes 16 frames (0, 2,
                    // …, 30, then 31) to finish fading in.
                    grad += 2;
                    if (grad > 31) {

                        grad = 31;
                    }
                }

                for (int i = 0; i < 240; i++) {
                    backdropBuffer[i] = gradient;
                }

                // drawRGB paints the single 240-pixel row from backdropBuffer once for each of the
                // 320 screen rows, filling the whole screen with the colour. processAlpha is true,
                // so the alpha byte of the colour applies.
                for (int i = 0; i < 320; i++) {
                    g.drawRGB(backdropBuffer, 0, 240, 0, i, 240, 1, true);
                }

                if (grad == 31 && fadeTimer == 0) {
                    bossIndex = 1;
                }
            } else if (bossIndex == 1) {
                for (int i = 0; i < 240; i++) {
                    backdropBuffer[i] = gradient;
                }

                for (int i = 0; i < 320; i++) {
                    g.drawRGB(backdropBuffer, 0, 240, 0, i, 240, 1, true);
                }
                if (App.instance.world.elapsed == 20) {
                    App.instance.selectedIndex = 3;

                    System.out.println("coooooooooooooo");
                    if (App.instance.hasLevelLeft()) {
                        SmsPurchaseScreen screen2 = new SmsPurchaseScreen();
                        App.instance.canvas.setScreen(screen2);
                    }
                    g.setColor(16777215);
                    // textX grows by one every third bossTimer tick and stops one short of the
                    // string length, so the last character of hitText is never shown.
                    g.drawString(hitText.substring(0, textX), 20, 160, (Graphics.TOP | Graphics.LEFT));

                    if (bossTimer % 3 == 0) {
                        if (textX < hitText.length() - 1) {

                            textX++;
                        }
                    }
                }

                if (fadeTimer < 60) {
                    fadeTimer++;

                    if (fadeTimer < 31) {
                        // For the first 30 frames of fadeTimer, the value drops by 0x80000 each
                        // frame, which lowers the red byte by 8 every time. Over 30 frames that
                        // takes 240 off the red byte, and from 0xFF it ends at 0x0F.
                        gradient -= 0x80000;
                    }
                } else {
                    // This is reached once fadeTimer reaches 60. grad and fadeTimer are reset and
                    // the buffer is dropped so the next stage allocates a fresh one, then the
                    // scene moves to step 2 and switches the music.
                    grad = 0;
                    fadeTimer = 0;
                    backdropBuffer = null;
                    bossIndex = 2;
                    App.instance.music.play(1);

                    if (App.instance.musicPlaying) {
                        App.instance.music.resume();
                    }
                }
            } else if (bossIndex == 2) {

                // At any elapsed value other than 20, step 2 only draws the load prompt and
                // returns; the story text, bossSprite and the later steps run only at elapsed 20.
                if (App.instance.world.elapsed != 20) {

                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    g.drawString("是否读取已保存的记录？", 120, 160, (Graphics.BOTTOM | Graphics.HCENTER));

                    g.drawString("是", 0, 320, (Graphics.BOTTOM | Graphics.LEFT));
                    g.drawString("否", 240, 320, (Graphics.BOTTOM | Graphics.RIGHT));

                    return;
                }
                // The sprite and the wrapped text are built together the first time through, so
                // cooldowns2 always has one reveal counter for each wrapped line.
                if (bossSprite == null) {
                    bossSprite = new Sprite("/zj/tb0.sprite", "/zj/tb0.png");
                    effectList = ResourceUtil.wrapText(storyTexts[id], GameFont.font, 180, "~");
                    cooldowns2 = new int[effectList.size()];
                }

                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xffffff);

                if (difficulty < 2) {
                    if (difficulty == 1) {
                        if (bossTimer % 15 == 0) {
                            int ran = randomInt(4);
                            // Every 15 ticks the sprite picks one of the even sequences 0, 2, 4 or
                            // 6 at random.
                            bossSprite.setSequence(ran << 1);
                        }

                        bossSprite.setX(120);
                        bossSprite.setY(220);
                        bossSprite.paint(g);
                        bossSprite.update();
                    }

                    // types the story text line by line
                    for (int i = 0; i < effectList.size(); i++) {
                        if (difficulty == 1) {
                            g.drawString(((String) effectList.elementAt(i)).substring(0, cooldowns2[i]), 30, 40 + i * GameFont.fontHeight, (Graphics.BOTTOM | Graphics.LEFT));
                        }

                        // textIndex goes up once per frame, at line 0, and each line shows one
                        // more character every third frame. A line only starts to appear once the
                        // line above it is fully shown.
                        if (i < effectList.size()) {
                            if (i == 0) {
                                textIndex++;
                            }
                            if (textIndex % 3 == 0) {
                                if (i == 0) {
                                    if (cooldowns2[i] < ((String) effectList.elementAt(i)).length()) {
                                        cooldowns2[i]++;
                                        textIndex = 0;
                                    } else {
                                        // When the last line is fully shown and more than 70
                                        // frames have passed, the text either moves on to the next
                                        // story entry (only while difficulty is below 1) or sets
                                        // alive so that drawTextPage takes over.
                                        if ((effectList.size() == 1) && (textIndex > 70)) {
                                            textIndex = 0;
                                            if (difficulty < 1) {
                                                // id is raised before storyTexts is indexed, so
                                                // storyTexts must hold an entry past the current
                                                // one.
                                                id++;
                                                effectList = ResourceUtil.wrapText(storyTexts[id], GameFont.font, 180, "~");
                                                cooldowns2 = new int[effectList.size()];
                                                difficulty++;
                                            } else {
                                                alive = true;

                                                dragOffset = 1;
                                            }
                                        }
                                    }
                                } else if (cooldowns2[i - 1] >= ((String) effectList.elementAt(i - 1)).length()) {
                                    if (cooldowns2[i] < ((String) effectList.elementAt(i)).length()) {
                                        cooldowns2[i]++;
                                        textIndex = 0;
                                    } else if ((i == effectList.size() - 1) && (textIndex > 70)) {
                                        textIndex = 0;
                                        if (difficulty < 1) {
                                            id++;
                                            effectList = ResourceUtil.wrapText(storyTexts[id], GameFont.font, 180, "~");
                                            cooldowns2 = new int[effectList.size()];
                                            difficulty++;
                                        } else {
                                            alive = true;

                                            dragOffset = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            } else if (bossIndex == 3) {

                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (App.instance.world.elapsed == 20) {
                    g.setColor(0xffffff);

                    for (int i = 0; i < effectList.size(); i++) {
                        g.drawString(((String) effectList.elementAt(i)).substring(0, cooldowns2[i]), 80, 160 + i * GameFont.fontHeight, (Graphics.BOTTOM | Graphics.LEFT));

                        if (i < effectList.size()) {
                            textIndex++;
                            if (textIndex % 3 == 0) {
                                if (cooldowns2[i] < ((String) effectList.elementAt(i)).length()) {
                                    cooldowns2[i]++;
                                    textIndex = 0;
                                } else {
                                    if (textIndex > 60) {
                                        textIndex = 0;
                                        alive = true;

                                        dragOffset = 1;
                                        backdropBuffer = null;

                                        gradient = 0;
                                    }
                                }
                            }
                        }
                    }

                    return;
                }

                App.instance.world.drawSpeechBubble(g);
                App.instance.world.drawHeroPanel(g, 0, 1, false, 0);
            }
        }
    }
}
