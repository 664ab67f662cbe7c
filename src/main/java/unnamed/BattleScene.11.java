package unnamed;

import java.io.IOException;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Updatable {
    private GameController game;
    public int phase = 0;
    public int selection;
    public int playerIndex;
    private int deltaX;
    private int deltaY;
    private int guardStepDx;
    private int elapsed;
    private int targetStepDx;
    private int targetStepDy;
    private int killCount;
    private boolean attacking;
    private boolean alive;
    public int targetIndex;
    public boolean attackReady;
    private int bubbleHeight;
    private boolean attacking2;
    private boolean holding;
    private boolean busy;
    private int cursorPos;
    private int tileSize = 32;
    // Screen positions where the area effects land
    private int[][] anchorPoints = {{240 - (tileSize << 1), 320 - tileSize * 3 + 5}, {240 - tileSize, 320 - tileSize * 5 + tileSize / 2 + 10},
            {240 - tileSize, 320 - tileSize - tileSize / 2}};


    private Sprite lightningSprite;
    private int boltCount;
    private boolean boltDone;
    private Sprite[] effectSprites;
    private int bossHpMax;
    private Sprite[] iceSprites;
    private int defenseState;
    private int defenseOffset;
    private Sprite[] fireballSprites;
    private int blastPhase;     // player sprite stage (idle, cast, done)
    private int[] fireballPhase; // explosion overlay stage
    private int[] activeFlags; // which fireballs are flying
    private int[] fireTimes;   // how far each fireball has travelled
    private int[] poisonTimes;
    private int hitCount;
    private Image bossIcon;
     private int bossRound;
    private int bossTotal;
    private Sprite[] bossTowers;
    private int[] bossHpTable;
    private int[] bossSpeed;
    private int[] bossAtk;
    private int[] bossDef;
    private int[] bossCost;
    private int[] bossRewards;
    private int[] bossSpawnDelay;



    private int bossCount;
    private Meteor[] particles;
    public Sprite baseSprite;
    private Image blastImage;
    public Unit[] enemies;
    public BattleUnit[] heroes;
    public int[] initialValues;

    private void drawFireBurst(Graphics g) {
        if ( this.effectSprites == null ) {
            this.heroes[this.playerIndex].state = 4;
            this.heroes[this.playerIndex].sprite.setAction(3);
            this.game.mana[2] -= (this.game.skillCost[2][4] + this.game.costModifier[2]);
            this.fireballSprites = new Sprite[1];
            this.activeFlags = new int[1];
            this.fireTimes = new int[1];
            this.fireballPhase = new int[1];
            this.fireballSprites[0] = new Sprite( "/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
            this.effectSprites = new Sprite[3];
            this.effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
            for ( int i = 1; i < this.effectSprites.length; i++ ) {
                this.effectSprites[i] = new Sprite(this.effectSprites[0]);
            }
            this.holding = true;
        }
        // The transition is drawn every tick. holding is set on the first tick and is expected to
        // be cleared by drawTransition, and until then the skill does not advance.
        this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
        if ( this.holding ) {
            return;
        }
        if ( this.blastPhase == 0 ) {
             this.blastPhase = 1;
        } else if ( this.blastPhase < 3 ) {
            if ( this.blastPhase < 2 ) {
                 this.heroes[this.playerIndex].sprite.setAction(8);
                 if ( this.heroes[this.playerIndex].sprite.getFrame() == 6 ) {
                     this.activeFlags[0] = 1;
                     this.fireTimes[0] = 64;
                     this.blastPhase++;
                }
            } else if ( this.heroes[this.playerIndex].isAnimationDone() ) {
                this.heroes[this.playerIndex].sprite.setAction(0);
            }
            for ( int fb = 0; fb < this.activeFlags.length; fb++ ) {
                if ( this.activeFlags[fb] == 1 ) {
                     this.fireballSprites[fb].setX(this.fireTimes[fb]);
                     this.fireballSprites[fb].setY(184);
                     this.fireballSprites[fb].paint(g);
                     this.fireballSprites[fb].nextFrame();
                     g.drawImage(this.blastImage, this.fireTimes[fb], 184, 10);
                     // The fireball starts at x = 64 and moves 15 pixels per tick until it reaches
                     // x = 240 - 96 = 144. That takes 6 ticks: 64, 79, and so on up to 154.
                     if ( this.fireTimes[fb] < 240 - this.tileSize * 3 ) {
                         this.fireTimes[fb] += 15;
                     } else {
                         this.activeFlags[fb] = 2;
                         this.fireballPhase[fb] = 1;
                        this.attackReady = true;
                        // ----- 攻击结算
                        this. resetCounters();
                        // burstRatio ranges over 10 to 13, assuming randomUpTo(n) returns 0 to
                        // n-1, so the damage comes to roughly skillPower times attack times 10/300
                        // to 13/300. Level 16 forces it to 0, so the hit still plays but deals no
                        // damage.
                        int burstRatio = this.randomUpTo(4) + 10;
                        if ( App.instance.world.level == 16 ) {
                           burstRatio = 0;
                        }
                        for ( int b = 0; b < this.enemies.length; b++ ) {
                            if ( this.enemies[b].hp > 0 ) {
                                 this.enemies[b].takeDamage(((this.game.skillPower[2][4] * this.game.attack[2]) * burstRatio) / 300, 1);
                            }
                        }
                    }
                }
                for ( int wl = 0; wl < this.effectSprites.length; wl++ ) {
                    if ( this.fireballPhase[0] == 1 ) {
                         this.effectSprites[wl].setX(this.anchorPoints[wl][0]);
                         this.effectSprites[wl].setY(this.anchorPoints[wl][1]);
                         this.effectSprites[wl].paint(g);
                         this.effectSprites[wl].nextFrame();
                         // Only sprite 0's frame is checked because all three bursts are advanced
                         // together. The check sits inside the loop, so the phase change happens
                         // on the first sprite that matches.
                         if ( this.effectSprites[0].getFrame() == this.effectSprites[0].getFrameCount() - 1 ) {
                             this.fireballPhase[0] = 2;
                             this.hitCount++;
                             // The fireball is recast until three hits have landed, and then the
                             // skill moves to cleanup.
                             if ( this.hitCount < 3 ) {
                                 this.blastPhase = 1;
                            } else {
                                 this.blastPhase = 3;
                            }
                        }
                    }
                }
            }
        } else if (this.blastPhase == 3 && !this.enemies[this.targetIndex].effectActive ) {
            this.heroes[this.playerIndex].setDelay(1000);
            this.attacking2 = false;
            // freeMemory is called before each sprite array is dropped, following the same pattern
            // as the other skills.
            Sprite.freeMemory();
            this.fireballSprites = null;
            Sprite.freeMemory();
            this.effectSprites = null;
            this.activeFlags = null;
            this.fireTimes = null;
            this.blastPhase = 0;
            this.hitCount = 0;
            this.busy = false;
            this.killCount = 2;
        }
    }

    private void drawFireRain(Graphics g) {
        if ( this.effectSprites == null ) {
             this.heroes[this.playerIndex].state = 4;
             this.heroes[this.playerIndex].sprite.setAction(3);
             this.game.mana[2] -= (this.game.skillCost[2][5] + this.game.costModifier[2]);
             this.fireballSprites = new Sprite[1];
             this.activeFlags = new int[1];
             this.fireballPhase = new int[1];
             this.fireballSprites[0] = new Sprite( "/spx/dahuoqiu.sprite", "/spx/dahuoqiu.png");
             this.effectSprites = new Sprite[1];
             this.effectSprites[0] = new Sprite(this.baseSprite);
             this.effectSprites[0].setMode(0);
             this.poisonTimes = new int[3];
            for ( int i = 0; i < this.poisonTimes.length; i++ ) {
                 // Each drop starts 320 pixels above its landing point. Recasts start 30 pixels
                 // lower, so they take one fewer 20-pixel step.
                 this.poisonTimes[i] = this.anchorPoints[i][1] - 320;
            }
             this.holding = true;
        }
        this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
        if ( this.holding ) {
            return;
        }
        if ( this.blastPhase == 0 ) {
            if ( this.activeFlags[0] == 0 ) {
                 for ( int wl = 0; wl < this.poisonTimes.length; wl++ ) {
                     this.fireballSprites[0].setX(this.anchorPoints[wl][0]);
                     this.fireballSprites[0].setY(this.poisonTimes[wl]);
                     this.fireballSprites[0].paint(g);
                    if ( this.poisonTimes[wl] < this.anchorPoints[wl][1] - 10 ) {
                         this.poisonTimes[wl] += 20;
                    } else {
                         this.fireballPhase[0] = 1;
                        // Only the last lane counts a hit and applies damage, so each volley of
                        // three drops deals damage once.
                        if ( wl == this.poisonTimes.length - 1 ) {
                             this.hitCount++;
                            if ( this.hitCount < 3 ) {
                                for ( int m = 0; m < 3; m++ ) {
                                    this.poisonTimes[m] = this.anchorPoints[m][1] - 320 + 30;
                                }
                            } else {
                                 this.activeFlags[0] = 1;
                            }
                            this.attackReady = true;
                            // -------------------------- attack result
                            this. resetCounters();
                            int poisonMul = this.randomUpTo(4) + 10;
                            for ( int mm = 0; mm < this.enemies.length; mm++ ) {
                                if ( this.enemies[mm].hp > 0 ) {
                                     this.enemies[mm].takeDamage((((this.game.skillPower[2][5] * this.game.attack[2]) * poisonMul) / 300), 1);
                                }
                            }
                        }
                    }
                }
                this.fireballSprites[0].nextFrame();
            }
            if ( this.fireballPhase[0] == 1 ) {
                for ( int i2 = 0; i2 < this.poisonTimes.length; i2++ ) {
                    this.effectSprites[0].setX(this.anchorPoints[i2][0]);
                    this.effectSprites[0].setY(this.anchorPoints[i2][1]);
                    this.effectSprites[0].paint(g);
                }
                this.effectSprites[0].nextFrame();
                if ( this.effectSprites[0].getFrame() == this.effectSprites[0].getFrameCount() - 1 ) {
                    this.fireballPhase[0] = 0;
                    // The skill ends only after the explosion that follows the third volley has
                    // finished.
                    if ( 3 == this.hitCount ) {
                        this.blastPhase = 1;
                    }
                }
            }
        } else if ( this.blastPhase == 1 && !this.enemies[this.targetIndex].effectActive ) {
            this.heroes[this.playerIndex].setDelay(1000);
            this.attacking2 = false;
            Sprite.freeMemory();
            this.fireballSprites = null;
            Sprite.freeMemory();
            this.effectSprites = null;
            this.activeFlags = null;
            this.fireballPhase = null;
            this.poisonTimes = null;
            this.blastPhase = 0;
            this.hitCount = 0;
            this.busy = false;
            this.killCount = 2;
        }
    }

    private void drawHealBoost(Graphics g) {
        if ( this.defenseState == 0 ) {
            this.heroes[this.playerIndex].state = 4;
            this.heroes[this.playerIndex].sprite.setAction(3);
            // This skill takes its cost from mana[1] while reading skillCost from row 2. The other
            // skills in this file take theirs from mana[2].
            this.game.mana[1] -= (this.game.skillCost[2][6] + this.game.costModifier[2]);
            try {
                this.bossIcon = Image.createImage("/game2/gongjilitisheng.png");
            } catch (IOException ex) {}
            this.holding = true;
            this.defenseState = 1;
        }
        this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
        if ( this.holding ) {
            return;
        }
        if ( this.defenseState == 1 ) {
            for ( int i = 0; i < this.heroes.length; i++ ) {
                if ( this.game.heroHp[this.heroes[i].type] > 0 ) {
                    this.heroes[i].queueEffect(0, 1);
                }
            }
            // The effect loop ends one frame before heroes[0]'s status animation finishes, which
            // is the frame count minus 2.
            if ( this.heroes[0].statusSprite.getFrame() == this.heroes[0].statusSprite.getFrameCount() - 2 ) {
                this.defenseState = 2;
            }
        }

        if ( this.defenseState == 2 ) {
             for ( int wl = 0; wl < this.heroes.length; wl++ ) {
                 g.drawImage(this.bossIcon, this.heroes[wl].posX, this.heroes[wl].posY - 30 - this.defenseOffset, 17);
             }
            // The icon rises 18 pixels per tick until it reaches 60, then 1 pixel per tick until
            // 90, and then the buff is applied. For example, it goes 0, 18, 36, 54, 72, and then
            // 73 up to 90.
            if ( this.defenseOffset < 60 ) {
                this.defenseOffset += 18;
            } else if ( this.defenseOffset < 90 ) {
                this.defenseOffset++;
            } else {
                this.defenseOffset = 0;
                this.defenseState = 3;
                // Save the current values, then apply the buff
                if ( this.heroes[0].defenseBuffTicks <= 0 ) {
                    this.initialValues = new int[this.game.attack.length];
                    for ( int i = 0; i < this.initialValues.length; i++ ) {
                        this.initialValues[i] = this.game.attack[i];
                    }
                }
                for ( int i2 = 0; i2 < this.heroes.length; i2++ ) {
                    // The +100 is added only to heroes with no buff running, so a recast refreshes
                    // the four-tick duration without stacking the bonus.
                    if ( this.heroes[i2].defenseBuffTicks <= 0 ) {
                        this.game.attack[this.heroes[i2].type] += 100;
                    }
                     this.heroes[i2].defenseBuffTicks = 4;
                }
            }
        }
        if ( this.defenseState == 3 && !this.heroes[0].hitNumbersVisible && !this.heroes[0].critNumbersVisible && !this.heroes[0].effectPending ) {
            this.attacking2 = false;
            this.heroes[this.playerIndex].setDelay(1000);
            this.defenseState = 0;
            this.busy = false;
            this.killCount = 2;
        }
    }

    private void drawFireIce(Graphics g) {
        if ( this.effectSprites == null ) {
            this.heroes[this.playerIndex].state = 4;
            this.heroes[this.playerIndex].sprite.setAction(3);
            this.game.mana[2] -= (this.game.skillCost[2][7] + this.game.costModifier[2]);
            this.fireballSprites = new Sprite[1];
            this.activeFlags = new int[1];
            this.fireTimes = new int[1];
            this.fireballPhase = new int[1];
            this.fireballSprites[0] = new Sprite( "/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
            this.effectSprites = new Sprite[1];
            this.effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
            this.iceSprites = new Sprite[1];
            this.iceSprites[0] = new Sprite("/spx/bingdong.sprite", "/spx/bingdong.png");
            this.holding = true;
        }
        this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
        if ( this.holding ) {
            return;
        }
        if ( this.blastPhase == 0 ) {
             this.blastPhase = 1;
        } else if ( this.blastPhase < 3 ) {
            if ( this.blastPhase < 2 ) {
                 this.heroes[this.playerIndex].sprite.setAction(8);
                 if ( this.heroes[this.playerIndex].sprite.getFrame() == 6 ) {
                     this.activeFlags[0] = 1;
                     this.fireTimes[0] = 64;
                     this.blastPhase++;
                }
            } else if ( this.heroes[this.playerIndex].isAnimationDone() ) {
                this.heroes[this.playerIndex].sprite.setAction(0);
            }
            for ( int fb = 0; fb < this.activeFlags.length; fb++ ) {
                if ( this.activeFlags[fb] == 1 ) {
                     this.fireballSprites[fb].setX(this.fireTimes[fb]);
                     this.fireballSprites[fb].setY(184);
                     this.fireballSprites[fb].paint(g);
                     this.fireballSprites[fb].nextFrame();
                     g.drawImage(this.blastImage, this.fireTimes[fb], 184, 10);
                     if ( this.fireTimes[fb] < 240 - (this.tileSize * 3) ) {
                         this.fireTimes[fb] += 15;
                    } else {
                         this.hitCount++;
                        // Each arrival of the fireball sends blastPhase back to 1 for a new cast,
                        // until five hits have landed. After the fifth, blastPhase stays at 2
                        // until the explosion ends and sets it to 3.
                        if ( this.hitCount < 5 ) {
                             this.blastPhase = 1;
                        }
                         this.activeFlags[fb] = 2;
                         this.fireballPhase[fb] = 1;
                        // bossRound and bossTotal are each 1 or 2. They set how many burn sprites
                        // and how many ice sprites are drawn on the target.
                        this.bossRound = this.randomUpTo(2) + 1;
                        this.bossTotal = this.randomUpTo(2) + 1;
                        this.attackReady = true;
                        this. resetCounters();
                        int burstRatio = this.randomUpTo(4) + 10;
                        if ( App.instance.world.level == 16 ) {
                           burstRatio = 0;
                        }
                        if ( this.enemies[this.targetIndex].hp > 0 ) {
                             // This is a single-target hit with a divisor of 500, against 300 for
                             // the area fireballs. On level 16 the damage is 0.
                             this.enemies[this.targetIndex].takeDamage(((this.game.skillPower[2][7] * this.game.attack[2]) * burstRatio) / 500, 1);
                        }
                    }
                }
                if ( this.fireballPhase[0] == 1 ) {
                    for ( int fi = 0; fi < this.bossRound; fi++ ) {
                        this.effectSprites[0].setX((this.enemies[this.targetIndex].posX - 30) + (fi * 20));
                        this.effectSprites[0].setY(this.enemies[this.targetIndex].posY);
                        this.effectSprites[0].paint(g);
                    }
                    this.effectSprites[0].nextFrame();
                    for ( int ic = 0; ic < this.bossTotal; ic++ ) {
                        this.iceSprites[0].setX(this.enemies[this.targetIndex].posX + 10 + (ic * 20));
                        this.iceSprites[0].setY(this.enemies[this.targetIndex].posY);
                        this.iceSprites[0].paint(g);
                    }
                    this.iceSprites[0].nextFrame();
                    if ( this.effectSprites[0].getFrame() == this.effectSprites[0].getFrameCount() - 1 ) {
                         this.fireballPhase[0] = 2;
                        if ( this.hitCount == 5 ) {
                             this.blastPhase = 3;
                        }
                    }
                }
            }
        } else if ( this.blastPhase == 3 && !this.enemies[this.targetIndex].effectActive ) {
            this.heroes[this.playerIndex].setDelay(1000);
            this.attacking2 = false;
            Sprite.freeMemory();
            this.fireballSprites = null;
            Sprite.freeMemory();
            this.effectSprites = null;
            Sprite.freeMemory();
            this.iceSprites = null;
            this.activeFlags = null;
            this.fireTimes = null;
            this.blastPhase = 0;
            this.hitCount = 0;
            this.busy = false;
            this.killCount = 2;
        }
    }

    private void drawLightning(Graphics g) {
        if ( this.lightningSprite == null ) {
            this.heroes[this.playerIndex].state = 4;
            this.heroes[this.playerIndex].sprite.setAction(3);
            this.game.mana[2] -= (this.game.skillCost[2][8] + this.game.costModifier[2]);
            this.lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
            this.activeFlags = new int[16];
            this.fireTimes = new int[16];
            this.poisonTimes = new int[16];
            this.fireballSprites = new Sprite[16];
            this.fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
            for ( int i = 1; i < this.fireballSprites.length; i++ ) {
                this.fireballSprites[i] = new Sprite(this.fireballSprites[0]);
            }
        }
        // bossHpMax works as the skill's stage counter. 0 means the skill has not started, 1 to 5
        // means it is running, and 6 means it is finishing.
        if ( this.bossHpMax == 0 ) {
            this.holding = true;
            this.bossHpMax = 1;
            this.activeFlags[0] = 1;
        }
        this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
        if ( this.holding ) {
            return;
        }
        if ( this.bossHpMax > 0 && this.bossHpMax < 6 ) {
            // A damage wave lands only when more than 12 ticks have passed since the last one.
            // Each wave adds 1 to bossHpMax, which starts at 1, so exactly five waves land before
            // the cleanup branch at 6.
            if ( !this.boltDone && this.bossCount > 12 ) {
                 this.boltCount = this.randomUpTo(3) + 2;
                 this.boltDone = true;
                 this.bossHpMax++;
                 this.bossCount = 0;
                 this.attackReady = true;
                 this. resetCounters();
                int burstRatio = this.randomUpTo(4) + 10;
                for ( int i2 = 0; i2 < this.enemies.length; i2++ ) {
                    if ( this.enemies[i2].hp > 0 ) {
                         this.enemies[i2].takeDamage((((this.game.skillPower[2][8] * this.game.attack[2]) * burstRatio) / 1000), 1);
                    }
                }
            }
            this.bossCount++;
            for ( int fb = 0; fb < this.activeFlags.length; fb++ ) {
                if ( this.activeFlags[fb] == 1 ) {
                     this.fireballSprites[fb].setAction(0);
                     this.fireballSprites[fb].setX(this.fireTimes[fb]);
                     // poisonTimes here holds a lane index from 0 to 2 into anchorPoints, not a
                     // time. Slot 0 keeps the 0 it got when the array was allocated, so it always
                     // uses lane 0.
                     this.fireballSprites[fb].setY(this.anchorPoints[this.poisonTimes[fb]][1] - 40);
                     this.fireballSprites[fb].paint(g);
                     this.fireballSprites[fb].nextFrame();
                     g.drawImage(this.blastImage, this.fireTimes[fb], this.anchorPoints[this.poisonTimes[fb]][1] - 40, 10);
                     if ( this.fireTimes[fb] < 240 ) {
                         this.fireTimes[fb] += 30;
                         // Each bolt that has passed x = 120 releases the next slot once, in a
                         // random lane from 0 to 2. So at most 16 bolts run, staggered about four
                         // ticks apart at 30 pixels per tick.
                         if ( fb < this.activeFlags.length - 1 && this.fireTimes[fb] > 120 && this.activeFlags[fb + 1] == 0 ) {
                             this.activeFlags[fb + 1] = 1;
                             this.poisonTimes[fb + 1] = this.randomUpTo(3);
                        }
                    } else {
                         this.activeFlags[fb] = 2;
                    }
                }
            }
        } else if ( this.bossHpMax == 6 && !this.boltDone && !this.enemies[0].effectActive ) {
            this.attacking2 = false;
            this.heroes[this.playerIndex].setDelay(1000);
            Sprite.freeMemory();
            this.lightningSprite = null;
            Sprite.freeMemory();
            this.fireballSprites = null;
            this.bossHpMax = 0;
            this.boltCount = 0;
            this.bossCount = 0;
            this.busy = false;
            this.killCount = 2;
        }

        this.drawLabel(g, this.anchorPoints[0][0], this.anchorPoints[0][1] - 30);
    }

    // Resizes the particle array, keeping the existing entries that still fit
    private void resizeParticles(int newLength) {
            if ( this.particles != null ) {
               Meteor[] m = this.particles;
               this.particles = new Meteor[newLength];
               for ( int i = 0; i < this.particles.length; i++ ) {
                    this.particles[i] = new Meteor();
               }
               for ( int i2 = 0; i2 < m.length; i2++ ) {
                    if ( this.particles.length > i2 ) {
                         this.particles[i2] = m[i2];
                    }
               }
          }
    }

    // Six fireballs launched one after another
    private void drawFireballChain(Graphics g) {
        if ( this.bossTowers == null ) {
             this.heroes[this.playerIndex].state = 4;
             this.heroes[this.playerIndex].sprite.setAction(0);
             this.bossTowers = new Sprite[6];
             this.effectSprites = new Sprite[6];
             this.fireballPhase = new int[6];
             this.bossTowers[0] = new Sprite( "/spx/huoqiu.sprite", "/spx/huoqiu.png");
             this.bossTowers[0].setFrame(2);
             this.effectSprites[0] = new Sprite(this.baseSprite);
             this.effectSprites[0].setAction(0);
           for ( int i = 1; i < this.bossTowers.length; i++ ) {
               this.bossTowers[i] = new Sprite(this.bossTowers[0]);
               this.effectSprites[i] = new Sprite(this.effectSprites[0]);
           }
           this.bossHpTable = new int[6];
           this.bossSpeed = new int[6];
           this.bossAtk = new int[6];
           this.bossDef = new int[6];

           this.holding = true;
        }
        this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
        if ( this.holding ) {
            return;
        }
        if ( this.bossAtk[0] == 0 ) {
             this.bossAtk[0] = 1;
        } else {
            // The whole chain runs until the last fireball's explosion reaches phase 2. Only after
            // that does the code fall through to the cleanup below.
            if ( this.fireballPhase[this.fireballPhase.length - 1] < 2 ) {
                 this.heroes[this.playerIndex].sprite.setAction(2);
                 for ( int i = 0; i < this.bossTowers.length; i++ ) {
                     if ( this.bossAtk[i] == 1 ) {
                          this.bossTowers[i].setX(this.bossHpTable[i]);
                          this.bossTowers[i].setY(this.bossSpeed[i]);
                          this.bossTowers[i].paint(g);
                          this.bossTowers[i].nextFrame();
                         if ( this.bossDef[i] < this.bossCost[i] ) {
                              this.bossDef[i]++;
                              // The fireball moves from its start toward x = 240 minus
                              // bossRewards[i] in bossCost[i] equal integer steps. With a start of
                              // 0, a reward of 40 and a cost of 8, each step is 200 / 8 = 25
                              // pixels, and any remainder is dropped.
                              this.bossHpTable[i] += (240 - this.bossRewards[i]) / this.bossCost[i];
                              this.bossSpeed[i] += this.bossSpawnDelay[i] / this.bossCost[i];
                        } else {
                              this.bossAtk[i] = 2;
                              this.fireballPhase[i] = 1;
                             // Above level 25 every living enemy takes a flat hit of one sixth of
                             // skillPower[0][0] plus 0 to 19. At lower levels the target only gets
                             // status 9, which the cleanup resets to 0.
                             if ( App.instance.world.level > 25 ) {
                                 for ( int l = 0; l < this.enemies.length; l++ ) {
                                     this.attackReady = true;
                                     this. resetCounters();
                                     int burstRatio = this.randomUpTo(20);
                                     if ( this.enemies[l].hp > 0 ) {
                                          this.enemies[l].takeDamage(((this.game.skillPower[0][0] / 6) + burstRatio), 1);
                                     }
                                 }
                              } else {
                                  this.enemies[this.targetIndex].status = 9;
                             }
                         }
                     }
                     // The next fireball is released only when this one has taken exactly 8 steps.
                     // If bossCost[i] were below 8, bossDef[i] would never reach 8 and the chain
                     // would stop, so the last fireball would never finish.
                     if ( i < this.bossTowers.length - 1 && this.bossDef[i] == 8 ) {
                          this.bossAtk[i + 1] = 1;
                     }
                 }
                 for ( int i = 0; i < this.fireballPhase.length; i++ ) {
                     if ( this.fireballPhase[i] == 1 ) {
                          this.effectSprites[i].paint(g);
                          this.effectSprites[i].nextFrame();
                          if ( this.effectSprites[i].getFrame() == this.effectSprites[i].getFrameCount() - 1 ) {
                               this.fireballPhase[i] = 2;
                          }
                     }
                 }
                 return;
            }
            this.attacking2 = false;
            this.enemies[this.targetIndex].status = 0;
            this.heroes[this.playerIndex].setDelay(1000);
            Sprite.freeMemory();
            this.bossTowers = null;
            Sprite.freeMemory();
            this.effectSprites = null;
            this.bossHpTable = null;
            this.bossSpeed = null;
            this.bossAtk = null;
            this.bossDef = null;
            this.fireballPhase = null;
            this.busy = false;
            this.killCount = 2;
        }
    }
}
