package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import J2ME.Updatable;

/**
 * Battle screen state and the per-frame drawing of each hero skill. Each draw method runs once per
 * frame: it loads its sprites on the first frame and deducts the skill's mana there, steps its
 * animation, and on the last frame frees everything and sets battleState to 2.
 */
public final class BattleScene implements Updatable {
    private Hero game;
    public int menuIndex = 0;
    public int activeEnemy;
    public int activeHero;
    private int cursor;
    private int cursorRow;
    private int cursorCol;
    private int tick;
    private int delay;
    private int waitTimer;
    private int battleState;
    public int offsetX;
    public int offsetY;
    private boolean skillMenuOpen;
    public int targetEnemy;
    private int targetHero = 0;
    public boolean screenShake;
    private boolean skillActive;
    private boolean castAnimating;
    private boolean actionPending;
    private int effectX;
    private int effectY;
    private int tileSize = 32;
    // anchor (x, y) of each of the three lanes
    private int[][] canvas = new int[][] {{240 - (this.tileSize << 1), 320 - this.tileSize * 3 + 5}, {240 - this.tileSize, 320 - this.tileSize * 5 + this.tileSize / 2 + 10}, {240 - this.tileSize, 320 - this.tileSize - this.tileSize / 2}};
    private Sprite lightningSprite;
    private int strikeCount;
    private boolean striking;
    private Sprite[] fireballs;
    private Sprite[] explosions;
    private Image shadowImage;
    private int[] projX;
    private int[] projY;
    private int[] projDx;
    private int[] projDy;
    private int[] targetX;
    private int[] targetY;
    private int[] projStep;
    private int[] projSteps;
    private int skillStep;
    private Sprite[] freezeSprites;
    private int[] freezeLane;
    private int stormPhase;
    private Sprite[] storms;
    private Sprite[][] stormTrails;
    private int[][] stormTrailX;
    private int trailIndex;
    private int trailTick;
    private int[] stormX;
    private int[] stormLane;
    private int stormSpeed;
    private int stormStep;
    private Sprite[] barriers;
    private int barrierStep;
    private int[] barrierX;
    private int barrierShown;
    private int healStep;
    private int healRise;
    private Sprite[] bigFireballs;
    private int meteorStep;
    private int[] blastState;
    private int[] fireballState;
    private int[] fireballX;
    private int blastLane;
    private int barrageStep;
    private int[] fireballLane;
    private int stormWave;
    private int strikeTimer;
    public Sprite hitEffect;
    private Sprite stormTrail;
    private Sprite barrierTemplate;
    public Image healImage;
    private Image fireballTail;
    public Unit[] enemies;
    public BattleUnit[] party;

    /**
     * Six fireballs fly in one after another and explode, damaging every living enemy. A freeze
     * sprite also jumps to a random lane each time its animation reaches its last frame.
     */
    private void drawFireRain(Graphics graphics) {
        // A null fireballs array marks the first frame of this skill. Setup, including the mana
        // charge, runs once, and the cleanup at the end sets the array back to null so the next
        // cast sets up again.
        if (this.fireballs == null) {
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(11);
            // Mana is charged when the skill starts, not when it hits. The cost is the skill's
            // base cost plus the hero's extra cost.
            this.game.mana[1] -= this.game.skillCost[1][6] + this.game.extraCost[1];
            this.freezeSprites = new Sprite[1];
            this.freezeLane = new int[1];
            this.freezeSprites[0] = new Sprite("/spx/bingdong.sprite", "/spx/bingdong.png");
            this.fireballs = new Sprite[6];
            this.explosions = new Sprite[6];
            this.fireballs[0] = new Sprite("/spx/huoqiu.sprite", "/spx/huoqiu.png");
            this.fireballs[0].setFrame(2);
            this.explosions[0] = new Sprite(this.hitEffect);
            this.explosions[0].setLayer(0);
            for (int i = 1; i < 6; i++) {
                this.fireballs[i] = new Sprite(this.fireballs[0]);
                this.explosions[i] = new Sprite(this.explosions[0]);
                this.explosions[i].setAnimation(0);
            }

            try {
                // If the shadow image fails to load, the exception is swallowed and shadowImage
                // stays null.
                this.shadowImage = Image.createImage("/game2/touying.png");
            } catch (Exception e) {
            }

            this.projX = new int[6];
            this.projY = new int[6];
            this.projDx = new int[6];
            this.projDy = new int[6];
            this.targetX = new int[6];
            this.targetY = new int[6];
            this.projStep = new int[6];
            // Fireballs 0 to 2 and 3 to 5 start at the same three heights (-20, 0 and 20). The
            // second three repeat the pattern of the first.
            this.projY[0] = -20;
            this.projY[1] = 0;
            this.projY[2] = 20;
            this.projY[3] = -20;
            this.projY[4] = 0;
            this.projY[5] = 20;
            this.projDx[0] = this.canvas[0][0] + 20;
            this.projDy[0] = this.canvas[0][1] - 20 - this.projY[0];
            this.projDx[1] = this.canvas[0][0] - 10;
            this.projDy[1] = this.canvas[0][1] - this.projY[1];
            this.projDx[2] = this.canvas[0][0] + 20;
            this.projDy[2] = this.canvas[0][1] + 20 - this.projY[2];
            this.projDx[3] = this.canvas[0][0] + 20;
            this.projDy[3] = this.canvas[0][1] - 20 - this.projY[0];
            this.projDx[4] = this.canvas[0][0] - 10;
            this.projDy[4] = this.canvas[0][1] - this.projY[1];
            this.projDx[5] = this.canvas[0][0] + 20;
            this.projDy[5] = this.canvas[0][1] + 20 - this.projY[2];
            this.targetX[0] = this.canvas[0][0] + 20;
            this.targetY[0] = this.canvas[0][1] - 20;
            this.targetX[1] = this.canvas[0][0] - 10;
            this.targetY[1] = this.canvas[0][1];
            this.targetX[2] = this.canvas[0][0] + 20;
            this.targetY[2] = this.canvas[0][1] + 20;
            this.targetX[3] = this.canvas[0][0] + 20;
            this.targetY[3] = this.canvas[0][1] - 20;
            this.targetX[4] = this.canvas[0][0] - 10;
            this.targetY[4] = this.canvas[0][1];
            this.targetX[5] = this.canvas[0][0] + 20;
            this.targetY[5] = this.canvas[0][1] + 20;
        }

        // This is the shared cast wind-up: play hero animation 1, then animation 2. When animation
        // 2 ends, castAnimating is set and the method returns early on every later frame while
        // that flag stays true.
        if (this.skillStep == 0) {
            if (this.party[this.activeHero].sprite.getAnimation() != 1 && this.party[this.activeHero].sprite.getAnimation() != 2) {
                this.party[this.activeHero].sprite.setAnimation(1);
            }

            if (this.party[this.activeHero].isAnimationDone()) {
                if (this.party[this.activeHero].sprite.getAnimation() == 1) {
                    this.party[this.activeHero].sprite.setAnimation(2);
                } else if (this.party[this.activeHero].sprite.getAnimation() == 2) {
                    this.castAnimating = true;
                    this.skillStep = 1;
                }
            }
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        if (this.party[this.activeHero].sprite.getAnimation() == 2 && this.party[this.activeHero].isAnimationDone()) {
            this.party[this.activeHero].sprite.setAnimation(3);
        }

        if (this.party[this.activeHero].isAnimationDone() && this.party[this.activeHero].sprite.getAnimation() == 3) {
            this.party[this.activeHero].sprite.setAnimation(4);
        }

        // Projectiles only move once the hero has reached animation 3 or later, so they appear
        // after the wind-up ends.
        if (this.party[this.activeHero].sprite.getAnimation() > 2) {
            for (int i = 0; i < 6; i++) {
                if (i > 0) {
                    // each fireball starts once the previous one is past its eighth step
                    if (this.projStep[i - 1] > 7 && this.projStep[i] < this.projSteps[i]) {
                        ++this.projStep[i];
                        if (this.projStep[i] == this.projSteps[i]) {
                            this.projX[i] = this.targetX[i];
                            this.projY[i] = this.targetY[i];
                        } else {
                            // The per-step increment is an integer quotient, so rounding can leave
                            // a fireball short of its target. On the last step the fireball snaps
                            // exactly onto targetX and targetY to make up for this.
                            this.projX[i] += this.projDx[i] / this.projSteps[i];
                            this.projY[i] += this.projDy[i] / this.projSteps[i];
                        }
                    }
                } else if (this.projStep[i] < this.projSteps[i]) {
                    ++this.projStep[i];
                    if (this.projStep[i] == this.projSteps[i]) {
                        this.projX[i] = this.targetX[i];
                        this.projY[i] = this.targetY[i];
                    } else {
                        this.projX[i] += this.projDx[i] / this.projSteps[i];
                        this.projY[i] += this.projDy[i] / this.projSteps[i];
                    }
                }

                if (this.projStep[i] > 0 && this.projStep[i] < this.projSteps[i]) {
                    this.fireballs[i].setX(this.projX[i]);
                    this.fireballs[i].setY(this.projY[i]);
                    this.fireballs[i].paint(graphics);
                    this.fireballs[i].updateFrame();
                    // The shadow stays on the target row (targetY) while the fireball itself
                    // moves, so it shows where the fireball will land.
                    graphics.drawImage(this.shadowImage, this.projX[i] - this.offsetX, this.targetY[i] - this.offsetY, 3);
                } else if (this.projStep[i] > 0 && this.explosions[i].getFrame() < this.explosions[i].getFrameCount() - 1) {
                    // Damage is dealt only on the explosion's first frame, so each fireball hits
                    // once. Because that frame still runs for every fireball, each of the six
                    // explosions damages all living enemies.
                    if (this.explosions[i].getFrame() == 0) {
                        for (int i1 = 0; i1 < this.enemies.length; i1++) {
                            if (this.enemies[i1].health > 0) {
                                this.screenShake = true;
                                this.startShake();
                                // The roll is 10 to 13. For example, skillDamage 50, power 2 and a
                                // roll of 12 give 50*2*12/1000 = 1, since integer division
                                // truncates. On stage 16 the roll is forced to 0, so the skill
                                // does no damage there.
                                int i2 = this.randomInt(4) + 10;
                                if (App.instance.world.stage == 16) {
                                    i2 = 0;
                                }

                                if (this.enemies[i1].health > 0) {
                                    this.enemies[i1].divide(this.game.skillDamage[1][6] * this.game.power[1] * i2 / 1000, 1);
                                }
                            }
                        }
                    }

                    this.explosions[i].setX(this.projX[i]);
                    this.explosions[i].setY(this.projY[i]);
                    this.explosions[i].paint(graphics);
                    this.explosions[i].updateFrame();
                }
            }

            this.freezeSprites[0].setX(this.canvas[this.freezeLane[0]][0]);
            this.freezeSprites[0].setY(this.canvas[this.freezeLane[0]][1]);
            this.freezeSprites[0].paint(graphics);
            this.freezeSprites[0].updateFrame();
            if (this.freezeSprites[0].getFrame() == this.freezeSprites[0].getFrameCount() - 1) {
                this.freezeLane[0] = this.randomInt(3);
            }
        }

        // The skill ends only when the last explosion reaches its final frame and the target
        // enemy's effect has finished. This way the hit reaction plays out before the turn is
        // handed on.
        if (this.explosions[5].getFrame() == this.explosions[5].getFrameCount() - 1 && !this.enemies[this.targetEnemy].effectActive) {
            this.skillStep = 0;
            this.skillActive = false;
            this.party[this.activeHero].onKeyPressed(1000);
            // The sprite cache is cleared before each sprite array is dropped.
            Sprite.clearCache();
            this.freezeSprites = null;
            this.freezeLane = null;
            Sprite.clearCache();
            this.fireballs = null;
            Sprite.clearCache();
            this.explosions = null;
            this.shadowImage = null;
            this.projX = null;
            this.projY = null;
            this.projDx = null;
            this.projDy = null;
            this.targetX = null;
            this.targetY = null;
            this.projStep = null;
            this.actionPending = false;
            this.battleState = 2;
        }

    }

    /**
     * Lightning strikes the target enemy five times. skillStep counts the strikes from 1 up to 6.
     */
    private void drawLightning(Graphics graphics) {
        if (this.lightningSprite == null) {
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(11);
            this.game.mana[1] -= this.game.skillCost[1][7] + this.game.extraCost[1];
            this.lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
        }

        if (this.skillStep == 0) {
            if (this.party[this.activeHero].sprite.getAnimation() != 1 && this.party[this.activeHero].sprite.getAnimation() != 2) {
                this.party[this.activeHero].sprite.setAnimation(1);
            }

            if (this.party[this.activeHero].isAnimationDone()) {
                if (this.party[this.activeHero].sprite.getAnimation() == 1) {
                    this.party[this.activeHero].sprite.setAnimation(2);
                } else if (this.party[this.activeHero].sprite.getAnimation() == 2) {
                    this.castAnimating = true;
                    this.skillStep = 1;
                }
            }
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        if (this.skillStep > 0 && this.skillStep < 6) {
            if (this.party[this.activeHero].sprite.getAnimation() == 2 && this.party[this.activeHero].isAnimationDone()) {
                this.party[this.activeHero].sprite.setAnimation(3);
            }

            if (this.party[this.activeHero].isAnimationDone() && this.party[this.activeHero].sprite.getAnimation() == 3) {
                this.party[this.activeHero].sprite.setAnimation(4);
            }

            // A new strike can fire only after more than 12 frames have passed since the last one
            // and the previous bolt has finished, which is signalled by striking going false.
            if (!this.striking && this.strikeTimer > 12) {
                // The strike count (2 to 4) is handed to drawLightningBolt, which uses it to draw
                // the bolt.
                this.strikeCount = this.randomInt(3) + 2;
                this.striking = true;
                ++this.skillStep;
                this.strikeTimer = 0;
                this.screenShake = true;
                this.startShake();
                int i = this.randomInt(4) + 10;
                if (this.enemies[this.targetEnemy].health > 0) {
                    // The divisor here is 500 instead of 1000, so each strike deals twice the
                    // scale of a fire-rain hit. For example, 50*2*12/500 = 2.
                    this.enemies[this.targetEnemy].divide(this.game.skillDamage[1][7] * this.game.power[1] * i / 500, 1);
                }
            }

            ++this.strikeTimer;
        } else if (this.skillStep == 6 && !this.striking && !this.enemies[0].effectActive) {
            this.skillActive = false;
            this.party[this.activeHero].onKeyPressed(1000);
            Sprite.clearCache();
            this.lightningSprite = null;
            this.skillStep = 0;
            this.strikeCount = 0;
            this.strikeTimer = 0;
            this.actionPending = false;
            this.battleState = 2;
        }

        this.drawLightningBolt(graphics, this.enemies[this.targetEnemy].posX, this.enemies[this.targetEnemy].posY - 40);
    }

    /**
     * Three storms sweep across the lanes, leaving a trail of sprites behind them. While the last
     * storm is on screen, lightning hits every living enemy. The sweep runs up to three times.
     */
    private void drawStorm(Graphics graphics) {
        if (this.storms == null) {
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(11);
            this.game.mana[1] -= this.game.skillCost[1][8] + this.game.extraCost[1];
            this.storms = new Sprite[3];
            this.storms[0] = new Sprite("/spx/fengbao.sprite", "/spx/fengbao.png");

            for (int i = 1; i < this.storms.length; i++) {
                this.storms[i] = new Sprite(this.storms[0]);
            }

            this.stormTrails = new Sprite[3][20];
            this.stormTrailX = new int[3][20];

            for (int i = 0; i < this.stormTrails.length; i++) {
                for (int i1 = 0; i1 < this.stormTrails[i].length; i1++) {
                    this.stormTrails[i][i1] = new Sprite(this.stormTrail);
                }
            }

            this.stormX = new int[3];
            this.stormSpeed = 10;
            this.lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
        }

        if (this.stormStep == 0) {
            if (this.party[this.activeHero].sprite.getAnimation() != 1 && this.party[this.activeHero].sprite.getAnimation() != 2) {
                this.party[this.activeHero].sprite.setAnimation(1);
            }

            if (this.party[this.activeHero].isAnimationDone()) {
                if (this.party[this.activeHero].sprite.getAnimation() == 1) {
                    this.party[this.activeHero].sprite.setAnimation(2);
                } else if (this.party[this.activeHero].sprite.getAnimation() == 2) {
                    this.castAnimating = true;
                    this.stormStep = 1;
                }
            }
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        if (this.party[this.activeHero].sprite.getAnimation() == 2 && this.party[this.activeHero].isAnimationDone()) {
            this.party[this.activeHero].sprite.setAnimation(3);
        }

        if (this.party[this.activeHero].isAnimationDone() && this.party[this.activeHero].sprite.getAnimation() == 3) {
            this.party[this.activeHero].sprite.setAnimation(4);
            this.stormPhase = 3;
        }

        if (this.party[this.activeHero].sprite.getAnimation() > 2) {
            for (int i = 0; i < this.storms.length; i++) {
                this.storms[i].setX(this.stormX[i]);
                // The storm is drawn at the y of its assigned lane. stormLane is read here but not
                // allocated in this method.
                this.storms[i].setY(this.canvas[this.stormLane[i % 3]][1]);
                this.storms[i].paint(graphics);
                this.storms[i].updateFrame();

                for (int i1 = 0; i1 < this.stormTrailX[i].length; i1++) {
                    // A value of 0 means the trail slot is unused, and 1111 means it has finished.
                    // Only slots holding a value between these two are drawn.
                    if (this.stormTrailX[i][i1] > 0 && this.stormTrailX[i][i1] < 1000) {
                        this.stormTrails[i][i1].setX(this.stormTrailX[i][i1]);
                        this.stormTrails[i][i1].setY(this.canvas[this.stormLane[i]][1]);
                        this.stormTrails[i][i1].paint(graphics);
                        this.stormTrails[i][i1].updateFrame();
                        if (this.stormTrails[i][i1].getFrame() == this.stormTrails[i][i1].getFrameCount() - 1) {
                            // finished trail pieces are moved out of the drawn range
                            this.stormTrailX[i][i1] = 1111;
                        }
                    }
                }

                // Each storm moves 20 pixels per frame (stormSpeed 10 doubled).
                this.stormX[i] += this.stormSpeed << 1;
                ++this.trailTick;
                // trailIndex is shared by all three storms and advances only for storm 0. Storms 1
                // and 2 therefore write into the slot storm 0 last filled, or the next one. The
                // last of the 20 slots is never written.
                if (this.trailIndex < this.stormTrailX[i].length - 1 && this.stormX[i] > 10 && this.trailTick % 2 == 1) {
                    this.stormTrailX[i][this.trailIndex] = this.stormX[i];
                    if (i == 0) {
                        ++this.trailIndex;
                    }
                }
            }

            // Strikes happen only while the last storm is left of x 290. This is the same limit
            // that ends the skill.
            if (this.stormX[this.storms.length - 1] < 290) {
                if (!this.striking && this.strikeTimer > 12) {
                    this.strikeCount = 1;
                    this.striking = true;
                    this.strikeTimer = 0;
                    this.screenShake = true;
                    this.startShake();
                    int i = this.randomInt(4) + 10;

                    for (int i1 = 0; i1 < this.enemies.length; i1++) {
                        if (this.enemies[i1].health > 0) {
                            // The divisor is 300, so each storm strike is scaled about 3.3 times
                            // higher than a fire-rain hit. Every living enemy is hit.
                            this.enemies[i1].divide(this.game.skillDamage[1][8] * this.game.power[1] * i / 300, 1);
                        }
                    }
                }

                ++this.strikeTimer;
            }
        }

        // When the last storm passes x 270, all storm positions are reset to 0 for another pass.
        // stormWave caps this at two resets, giving three passes in total. Trail slots are not
        // reset between passes.
        if (this.stormX[this.storms.length - 1] > 270 && this.stormWave < 2) {
            ++this.stormWave;
            this.stormX = new int[3];
        }

        // After the third pass no reset happens, so x can exceed 290, and the skill ends once
        // enemy 0's effect is done.
        if (this.stormX[this.storms.length - 1] > 290 && !this.enemies[0].effectActive) {
            this.skillActive = false;
            this.party[this.activeHero].onKeyPressed(1000);
            Sprite.clearCache();
            this.storms = null;
            Sprite.clearCache();
            this.lightningSprite = null;
            this.stormTrails = null;
            this.stormTrailX = null;
            this.trailIndex = 0;
            this.trailTick = 0;
            this.strikeTimer = 0;
            this.stormStep = 0;
            this.stormWave = 0;
            this.stormX = null;
            this.stormSpeed = 0;
            this.actionPending = false;
            this.battleState = 2;
        }

        for (int i = 0; i < 3; i++) {
            // The bolt is drawn on all three lanes every frame. It appears only while a strike is
            // active.
            this.drawLightningBolt(graphics, this.canvas[i][0], this.canvas[i][1] - 30);
        }

    }

    /**
     * This is a self-cast barrier. The hero plays animation 8, and near its end a visual effect is
     * added and the barrier sprites appear one by one.
     */
    private void drawBarrier(Graphics graphics) {
        if (this.barriers == null) {
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(3);
            this.game.mana[2] -= this.game.skillCost[2][0] + this.game.extraCost[2];
            this.barriers = new Sprite[3];

            for (int i = 0; i < this.barriers.length; i++) {
                this.barriers[i] = new Sprite(this.barrierTemplate);
            }

            this.castAnimating = true;
            this.barrierStep = 0;
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        if (this.barrierStep == 0) {
            this.barrierStep = 1;
        } else if (this.barrierStep < 6) {
            this.party[this.activeHero].sprite.setAnimation(8);
            // The trigger is the second-to-last frame of animation 8. On that frame an effect is
            // added and barrierStep advances, so it takes five triggers to get from step 1 to step
            // 6.
            if (this.party[this.activeHero].sprite.getFrame() == this.party[this.activeHero].sprite.getFrameCount() - 2) {
                this.party[this.activeHero].addEffect(1);
                this.barrierShown = 1;
                ++this.barrierStep;
            }

            // Once started, barrierShown grows by one every frame. Barrier i is drawn once
            // barrierShown is greater than i, which staggers the barriers one frame apart.
            if (this.barrierShown > 0) {
                ++this.barrierShown;
            }

            for (int i = 0; i < this.barrierX.length; i++) {
                if (this.barrierShown > i) {
                    this.barriers[i].setAnimation(0);
                    this.barriers[i].setX(this.barrierX[i]);
                    this.barriers[i].setY(this.party[this.activeHero].posY - 40);
                    this.barriers[i].paint(graphics);
                    this.barriers[i].updateFrame();
                }
            }
        } else {
            if (this.barrierShown > 0) {
                ++this.barrierShown;
            }

            for (int i = 0; i < this.barrierX.length; i++) {
                if (this.barrierShown > i) {
                    this.barriers[i].setAnimation(0);
                    this.barriers[i].setX(this.barrierX[i]);
                    this.barriers[i].setY(this.party[this.activeHero].posY - 40);
                    this.barriers[i].paint(graphics);
                    this.barriers[i].updateFrame();
                }
            }

            if (this.party[this.activeHero].sprite.getAnimation() == 8 && this.party[this.activeHero].isAnimationDone()) {
                this.party[this.activeHero].sprite.setAnimation(0);
            }

            // The barrier sprites are hidden as soon as the hero's effects stop being visible. The
            // turn also waits for the target enemy's effect before ending.
            if (!this.party[this.activeHero].effectsVisible) {
                this.barrierShown = 0;
            }

            if (!this.party[this.activeHero].effectsVisible && !this.enemies[this.targetEnemy].effectActive) {
                // The target enemy is put into its special state, with the animation counter reset
                // to its first hit count, as the skill ends.
                this.enemies[this.targetEnemy].specialActive = true;
                this.enemies[this.targetEnemy].animState = 0;
                this.enemies[this.targetEnemy].animCounter = this.enemies[this.targetEnemy].hitCounts[0];
                this.party[this.activeHero].onKeyPressed(1000);
                this.skillActive = false;
                this.barriers = null;
                this.barrierStep = 0;
                this.barrierShown = 0;
                this.actionPending = false;
                this.battleState = 2;
            }
        }

    }

    /**
     * This heals the target hero by 30% of the heal rate for their type. healStep runs 0 (setup),
     * then 1 (queue the effect), then 2 (wait and show), then 3 (finish).
     */
    private void drawHeal(Graphics graphics) {
        if (this.healStep == 0) {
            this.healStep = 1;
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(3);
            this.game.mana[2] -= this.game.skillCost[2][1] + this.game.extraCost[2];
            this.castAnimating = true;
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        if (this.healStep == 1) {
            // A hero in state 7 gets effect mode 0, and all others get mode 1.
            if (this.party[this.targetHero].state == 7) {
                this.party[this.targetHero].queueEffect(this.game.healRates[this.party[this.targetHero].type] * 30 / 100, 0);
            } else {
                this.party[this.targetHero].queueEffect(this.game.healRates[this.party[this.targetHero].type] * 30 / 100, 1);
            }

            this.healStep = 2;
        } else if (this.healStep == 2) {
            if (!this.party[this.targetHero].effectPending) {
                // Once the queued effect finishes, a hero in state 7 is returned to state 0 and
                // restored by 30% of their health rate and 20% of their mana rate. This step skips
                // the rising heal image.
                if (this.party[this.targetHero].state == 7) {
                    this.party[this.targetHero].state = 0;
                    this.party[this.targetHero].restoreHealth(this.game.healRates[this.party[this.targetHero].type] * 30 / 100);
                    this.party[this.targetHero].restoreMana(this.game.manaRates[this.party[this.targetHero].type] * 20 / 100);
                    this.healStep = 3;
                    return;
                }

                graphics.drawImage(this.healImage, this.party[this.targetHero].posX, this.party[this.targetHero].posY - 30 - this.healRise, 17);
                // The heal image first rises 18 pixels per frame (0, 18, 36, 54, 72). It then
                // rises 1 pixel per frame until it passes 90, and after that the step ends and
                // healRise resets for the next cast.
                if (this.healRise < 60) {
                    this.healRise += 18;
                } else if (this.healRise < 90) {
                    ++this.healRise;
                } else {
                    this.healRise = 0;
                    this.healStep = 3;
                }

                return;
            }
        } else if (this.healStep == 3 && !this.enemies[this.targetEnemy].effectActive) {
            this.healStep = 0;
            this.party[this.activeHero].onKeyPressed(1000);
            this.skillActive = false;
            this.actionPending = false;
            this.battleState = 2;
        }

    }

    /**
     * Ten large fireballs are launched one at a time along row 184, and each explodes on a random
     * lane. Only the target enemy takes damage.
     */
    private void drawMeteor(Graphics graphics) {
        // The explosions array, which is null after other skills finish, marks the first frame
        // here. Cleanup leaves blastState allocated, but it is reallocated on the next setup.
        if (this.explosions == null) {
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(3);
            this.game.mana[2] -= this.game.skillCost[2][2] + this.game.extraCost[2];
            this.bigFireballs = new Sprite[10];
            this.fireballState = new int[10];
            this.fireballX = new int[10];
            this.blastState = new int[10];
            this.bigFireballs[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");

            for (int i = 1; i < this.bigFireballs.length; i++) {
                this.bigFireballs[i] = new Sprite(this.bigFireballs[0]);
            }

            this.explosions = new Sprite[10];
            this.explosions[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");

            for (int i = 1; i < this.explosions.length; i++) {
                this.explosions[i] = new Sprite(this.explosions[0]);
            }

            this.castAnimating = true;
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        int i1;
        int i;
        if (this.meteorStep == 0) {
            this.meteorStep = 1;
        } else if (this.meteorStep < 12) {
            if (this.meteorStep < 11) {
                this.party[this.activeHero].sprite.setAnimation(8);
                // One fireball is launched each time hero animation 8 reaches frame 6. meteorStep
                // 1 to 10 indexes fireballs 0 to 9, and the hero switches to its idle animation at
                // step 11.
                if (this.party[this.activeHero].sprite.getFrame() == 6) {
                    this.fireballState[this.meteorStep - 1] = 1;
                    this.fireballX[this.meteorStep - 1] = 64;
                    ++this.meteorStep;
                }
            } else {
                this.party[this.activeHero].sprite.setAnimation(0);
            }

            for (i = 0; i < this.fireballState.length; i++) {
                if (this.fireballState[i] == 1) {
                    this.bigFireballs[i].setX(this.fireballX[i]);
                    this.bigFireballs[i].setY(184);
                    this.bigFireballs[i].paint(graphics);
                    this.bigFireballs[i].updateFrame();
                    graphics.drawImage(this.fireballTail, this.fireballX[i], 184, 10);
                    // A fireball starting at x 64 and moving 15 per frame passes the limit of
                    // 240-96 = 144 at x 154, after six moves, and then explodes.
                    if (this.fireballX[i] < 240 - this.tileSize * 3) {
                        this.fireballX[i] += 15;
                    } else {
                        this.fireballState[i] = 2;
                        this.blastState[i] = 1;
                        // blastLane is a single shared value, so a new roll moves every explosion
                        // that is still animating to the new lane.
                        this.blastLane = this.randomInt(3);
                        this.screenShake = true;
                        this.startShake();
                        i1 = this.randomInt(4) + 10;
                        if (App.instance.world.stage == 16) {
                            i1 = 0;
                        }

                        if (this.enemies[this.targetEnemy].health > 0) {
                            this.enemies[this.targetEnemy].divide(this.game.skillDamage[2][2] * this.game.power[2] * i1 / 1000, 1);
                        }
                    }
                }

                if (this.blastState[i] == 1) {
                    this.explosions[i].setX(240 - this.tileSize * (this.blastLane + 1));
                    this.explosions[i].setY(this.canvas[0][1]);
                    this.explosions[i].paint(graphics);
                    this.explosions[i].updateFrame();
                    if (this.explosions[i].getFrame() == this.explosions[i].getFrameCount() - 1) {
                        this.blastState[i] = 2;
                        // The skill is done only when fireball 9's blast has finished. Earlier
                        // blasts that end do not advance meteorStep.
                        if (this.blastState[this.blastState.length - 1] == 2) {
                            this.meteorStep = 12;
                        }
                    }
                }
            }
        } else if (this.meteorStep == 12 && !this.enemies[this.targetEnemy].effectActive) {
            this.party[this.activeHero].onKeyPressed(1000);
            this.skillActive = false;
            Sprite.clearCache();
            this.bigFireballs = null;
            Sprite.clearCache();
            this.explosions = null;
            this.fireballState = null;
            this.fireballX = null;
            this.meteorStep = 0;
            this.actionPending = false;
            this.battleState = 2;
        }

    }

    /**
     * Twenty fireballs run along random lanes one after another. Each one damages the first living
     * enemy standing exactly on its lane's y.
     */
    private void drawFireBarrage(Graphics graphics) {
        if (this.bigFireballs == null) {
            this.party[this.activeHero].state = 4;
            this.party[this.activeHero].sprite.setAnimation(3);
            this.game.mana[2] -= this.game.skillCost[2][3] + this.game.extraCost[2];
            this.fireballState = new int[20];
            this.fireballX = new int[20];
            this.fireballLane = new int[20];
            this.bigFireballs = new Sprite[20];
            this.bigFireballs[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");

            for (int i = 1; i < this.bigFireballs.length; i++) {
                this.bigFireballs[i] = new Sprite(this.bigFireballs[0]);
            }

            this.castAnimating = true;
        }

        this.drawCastEffect(graphics, this.party[this.activeHero].posX, this.party[this.activeHero].posY - 30);
        if (this.castAnimating) {
            return;
        }
        int i;
        if (this.barrageStep == 0) {
            this.barrageStep = 1;
            this.fireballState[0] = 1;
            this.fireballLane[0] = this.randomInt(3);
        } else if (this.barrageStep == 1) {
            for (i = 0; i < this.fireballState.length; i++) {
                if (this.fireballState[i] == 1) {
                    this.bigFireballs[i].setAnimation(1);
                    this.bigFireballs[i].setX(this.fireballX[i]);
                    this.bigFireballs[i].setY(this.canvas[this.fireballLane[i]][1] - 40);
                    this.bigFireballs[i].paint(graphics);
                    this.bigFireballs[i].updateFrame();
                    graphics.drawImage(this.fireballTail, this.fireballX[i], this.canvas[this.fireballLane[i]][1] - 40, 10);
                    // The x positions go 0, 30, ..., 210, 240. Only x 210 falls in the hit window
                    // (200, 230], so each fireball hits at most once.
                    if (this.fireballX[i] < 240) {
                        this.fireballX[i] += 30;
                        if (this.fireballX[i] > 200 && this.fireballX[i] <= 230) {
                            // hit the first living enemy standing in this fireball's lane
                            for (int i3 = 0; i3 < this.enemies.length; i3++) {
                                // An enemy is in the lane only if its posY equals the lane's
                                // anchor y exactly. The break limits each fireball to hitting one
                                // enemy.
                                if (this.enemies[i3].health > 0 && this.enemies[i3].posY == this.canvas[this.fireballLane[i]][1]) {
                                    this.screenShake = true;
                                    this.startShake();
                                    int i4 = this.randomInt(4) + 10;
                                    if (App.instance.world.stage == 16) {
                                        i4 = 0;
                                    }

                                    if (this.enemies[i3].health > 0) {
                                        this.enemies[i3].divide(this.game.skillDamage[2][3] * this.game.power[2] * i4 / 1000, 1);
                                    }
                                    break;
                                }
                            }
                        }

                        // The next fireball launches once this one passes x 120. It is started
                        // only if it has not been started yet, so each slot is launched once.
                        if (i < this.fireballState.length - 1 && this.fireballX[i] > 120 && this.fireballState[i + 1] == 0) {
                            this.fireballState[i + 1] = 1;
                            this.fireballLane[i + 1] = this.randomInt(3);
                        }
                    } else {
                        this.fireballState[i] = 2;
                        // The barrage ends only when fireball 19 reaches x 240.
                        if (i == this.fireballState.length - 1) {
                            this.barrageStep = 2;
                        }
                    }
                }
            }
        } else if (this.barrageStep == 2 && !this.enemies[0].effectActive) {
            this.party[this.activeHero].onKeyPressed(1000);
            this.skillActive = false;
            this.fireballState = null;
            this.fireballX = null;
            this.fireballLane = null;
            Sprite.clearCache();
            this.bigFireballs = null;
            this.barrageStep = 0;
            this.actionPending = false;
            this.battleState = 2;
        }

    }
}
