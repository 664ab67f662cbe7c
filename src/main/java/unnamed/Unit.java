/*
 * Holds one battle combatant's position, stats, state code and pooled visual effects, plus the
 * shared actions that subclass update methods call. Key input sets velocity and state, and
 * moveStep turns velocity into pixel steps. attack applies damage and queues a hit burst and a
 * floating number. Each draw method both paints its pool and advances it one frame. Shots and
 * projectiles share shotX, shotY and shotCount, and both draw passes end in checkHits against the
 * hero at the scene's target index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Battle unit holding position, combat stats, a state code and pooled effect, hit burst and shot
 * slots.
 */
public class Unit {
    /**
     * Its current sequence and frame time the subclass attacks and isLastFrame.
     */
    public Sprite sprite;
    private Sprite shotSprite;
    /**
     * Mirrored together with sprite in toggleFacing.
     */
    public Sprite dustCloud;
    /**
     * One sprite paints every projectile in turn, so all of them share its frame counter.
     */
    public Sprite fireballSprite;
    public int posX;
    public int posY;
    public int damage;
    public int health;
    public int maxHealth;
    public int previousHealth;
    public int drainTicks;
    /**
     * Signed pixels per moveStep call; the sign gives the direction along x.
     */
    public int velocity;
    public int type;
    /**
     * Key input sets 0, 3 and 4; attack sets 5 on any hit and 8 once health reaches 0; subclasses
     * return to 0 at the end of sequences.
     */
    public int state;
    private int tick;
    private int originalFacing;
    /**
     * Equals originalFacing while the sprites are unmirrored; toggleFacing flips between the two
     * values.
     */
    private int currentFacing;
    public int specialMove;
    public int height;
    public int statusChance;
    /**
     * The player Hero whose hitChances table decides whether a hit on this unit is doubled.
     */
    private Hero stats;
    public boolean effectActive;
    private boolean hitFlag;
    /**
     * Every spawnEffect call sets this and clears hitFlag, and drawEffects checks it first to pick
     * the marker image.
     */
    private boolean fireFlag;
    private int[] effectX;
    /**
     * These four arrays form a ring of 10 floating numbers, created on the first spawnEffect call;
     * effectIndex is the next slot to write.
     */
    private int[] effectY;
    private int[] effectValue;
    private int[] effectTimer;
    private int effectIndex;
    private boolean hitBurstsActive;
    private Sprite[] hitBursts;
    /**
     * Four hit-burst slots in the same layout: 1 means playing, and the offsets are relative to
     * the point passed to drawHitBursts.
     */
    private int[] burstAlive;
    private int[] burstX;
    private int[] burstY;
    private int hitBurstIndex;
    /**
     * Stays 0 until the death animation has played once, then 1, which stops drawDeath.
     */
    private int deathPhase;
    public Sprite deathSprite;
    public Sprite specialSprite;
    public boolean specialActive;
    public int animState;
    public int animCounter;
    public int[] statusTurns;
    private int[] shotX;
    /**
     * Shared by addShot and launchProjectile; shotCount is the number of slots in use, and the
     * newest shot sits at shotCount - 1.
     */
    private int[] shotY;
    private int shotCount;
    private boolean shotsActive;
    private int projectileType;
    public boolean projectilesActive;

    /**
     * statusTurns starts with seven entries of 3; shot arrays hold up to 10 slots.
     */
    public Unit() {
        this.damage = 45;
        this.state = 0;
        this.tick = 0;
        this.originalFacing = 1;
        this.currentFacing = this.originalFacing;
        this.height = 60;
        this.statusChance = 15;
        this.statusTurns = new int[]{3, 3, 3, 3, 3, 3, 3};
        this.shotX = new int[10];
        this.shotY = new int[10];
        // Requires App.instance.world.player to exist when the unit is built.
        this.stats = App.instance.world.player;
    }

    /**
     * -5 or 53 stops movement and starts the attack state 3. -4 or 54 sets velocity 6 (increasing
     * x), and -3 or 52 sets -6. -2, 56, -1 and 50 are accepted but change nothing. 1000 stops and
     * idles in state 0, and 1001 enters state 4.
     */
    public final void onKeyPressed(int key) {
        switch (key) {
            case -5:
            case 53:
                this.velocity = 0;
                this.state = 3;
                break;
            case -4:
            case 54:
                this.velocity = 6;
                break;
            case -3:
            case 52:
                this.velocity = -6;
                break;
            case -2:
            case 56:
                break;
            case -1:
            case 50:
                break;
            case 1000:
                this.velocity = 0;
                this.state = 0;
                break;
            case 1001:
                this.state = 4;
        }

    }

    /**
     * Steps posX one pixel at a time, |velocity| times, in the direction of the sign: velocity -6
     * lowers posX by 6, and 0 leaves it unchanged.
     */
    public final void moveStep() {
        int steps = Math.abs(this.velocity);

        while(steps != 0) {
            if (this.velocity < 0 && steps > 0) {
                --this.posX;
            } else if (this.velocity > 0 && steps > 0) {
                ++this.posX;
            }

            if (steps > 0) {
                --steps;
            }
        }

    }

    public void update() {
    }

    /**
     * Applies incoming damage to this unit and spawns a hit burst and a number popup.
     */
    public final void attack(int damage, int isCritical) {
        this.hitBurstsActive = true;
        int i;
        // The four hit burst sprites are created on first hit and reused afterwards.
        if (this.hitBursts == null) {
            this.burstAlive = new int[4];
            this.burstX = new int[4];
            this.burstY = new int[4];
            this.hitBursts = new Sprite[4];

            for(i = 0; i < this.hitBursts.length; ++i) {
                this.hitBursts[i] = new Sprite(App.instance.battleScene.hitBurstSprite);
            }
        }

        // Rotates through the four hit burst slots; a slot still playing is left untouched.
        if (this.hitBurstIndex < 3) {
            ++this.hitBurstIndex;
        } else {
            this.hitBurstIndex = 0;
        }

        if (this.burstAlive[this.hitBurstIndex] == 0) {
            this.burstAlive[this.hitBurstIndex] = 1;
            // The random offset places the burst around the point given to drawHitBursts.
            this.burstX[this.hitBurstIndex] = App.instance.battleScene.randomBelow(40) - 20;
            this.burstY[this.hitBurstIndex] = App.instance.battleScene.randomBelow(40) - 20;
        }

        // Any hit enters state 5, the hit-reaction state in subclasses; the death check below
        // overrides it with 8.
        this.state = 5;
        i = App.instance.battleScene.randomBelow(100);
        // The roll is compared with the hero's chance indexed by the acting hero's type;
        // success doubles the damage.
        if (i < this.stats.hitChances[App.instance.battleScene.heroes[App.instance.battleScene.playerIndex].type]) {
            // A doubled hit of 46 removes 92 health and shows 92. It also sets the scene's
            // attackReady flag and shakes the screen.
            this.health -= damage << 1;
            this.spawnEffect(damage << 1, 1, 0);
            App.instance.battleScene.attackReady = true;
            App.instance.battleScene.startShake();
        } else {
            this.health -= damage;
            this.spawnEffect(damage, isCritical, 0);
        }

        // Health at or below zero moves to state 8, the state drawDeath waits for.
        if (this.health <= 0) {
            this.state = 8;
            App.instance.battleScene.startShake();
        }

    }

    /**
     * True while the main sprite shows the final frame of its current sequence; subclasses use
     * this to end a sequence.
     */
    public final boolean isLastFrame() {
        return this.sprite.getFrame() == this.sprite.getFrameCount() - 1;
    }

    public final void drawEffects(Graphics g) {
        int alive;
        if (this.effectActive) {
            for(alive = 0; alive < this.effectTimer.length; ++alive) {
                if (this.effectTimer[alive] > 0) {
                    // Because every spawnEffect call sets fireFlag, positive values get the
                    // plusImagesD marker, and zero and negative values get none.
                    if (this.fireFlag) {
                        if (this.effectValue[alive] > 0) {
                            g.drawImage(App.instance.battleScene.plusImagesD[0], this.effectX[alive] - 10, this.effectY[alive] - 14, 20);
                        }
                    } else if (this.hitFlag) {
                        g.drawImage(App.instance.battleScene.plusImagesC[0], this.effectX[alive] - 10, this.effectY[alive] - 14, 20);
                    }

                    // A positive value draws the number, zero draws the no-effect image, and negative
                    // values draw no number.
                    if (this.effectValue[alive] > 0) {
                        App.instance.world.drawNumber(g, this.effectX[alive], this.effectY[alive] - 20, this.effectValue[alive]);
                    } else if (this.effectValue[alive] == 0) {
                        g.drawImage(App.instance.battleScene.noEffectImage, this.effectX[alive], this.effectY[alive] - 20, 20);
                    }

                    // Timers 1 and 2 lift the number 10 pixels per frame, timers 3 to 19 lift it 1
                    // pixel, and at 20 the slot frees. A number is drawn 20 times and climbs 20 +
                    // 17 = 37 pixels.
                    if (this.effectTimer[alive] < 3) {
                        this.effectY[alive] -= 10;
                        ++this.effectTimer[alive];
                    } else if (this.effectTimer[alive] < 20) {
                        --this.effectY[alive];
                        ++this.effectTimer[alive];
                    } else {
                        this.effectTimer[alive] = 0;
                    }
                }
            }

            // effectActive clears only when every timer is 0, after which calls skip all work
            // until spawnEffect runs again.
            alive = 0;

            for(int i = 0; i < this.effectTimer.length; ++i) {
                if (this.effectTimer[i] > 0) {
                    alive = 1;
                }
            }

            if (alive == 0) {
                this.effectActive = false;
            }
        }

    }

    /**
     * Writes one floating number into the next of 10 ring slots, overwriting the oldest once all
     * are used. The number starts 60 pixels above posY and 15 or more pixels left of posX, with a
     * random extra offset. The lazy allocation here comes before drawEffects reads the arrays,
     * since drawEffects only touches them while effectActive is set.
     */
    private void spawnEffect(int value, int isCritical, int unused) {
        this.effectActive = true;
        this.fireFlag = true;
        this.hitFlag = false;
        if (this.effectTimer == null) {
            this.effectTimer = new int[10];
            this.effectX = new int[10];
            this.effectY = new int[10];
            this.effectValue = new int[10];
        }

        // Timer 1 starts the rise animation in drawEffects.
        this.effectTimer[this.effectIndex] = 1;
        this.effectX[this.effectIndex] = this.posX - 15 - App.instance.battleScene.randomBelow(20);
        this.effectY[this.effectIndex] = this.posY - 60;
        this.effectValue[this.effectIndex] = value;
        if (this.effectIndex < 9) {
            ++this.effectIndex;
        } else {
            this.effectIndex = 0;
        }

    }

    /**
     * Draws each live burst at its offset from the base point minus the camera; bursts retire on
     * their last frame.
     */
    public final void drawHitBursts(Graphics g, int baseX, int baseY) {
        if (this.hitBurstsActive) {
            int alive;
            for(alive = 0; alive < 4; ++alive) {
                if (this.burstAlive[alive] == 1) {
                    this.hitBursts[alive].setX(baseX + this.burstX[alive] - App.instance.battleScene.cameraX);
                    this.hitBursts[alive].setY(baseY + this.burstY[alive] - App.instance.battleScene.cameraY);
                    this.hitBursts[alive].paint(g);
                    this.hitBursts[alive].nextFrame();
                    // Each burst plays its animation once: on its last frame the slot frees and
                    // rewinds to frame 0 for the next hit.
                    if (this.hitBursts[alive].getFrame() == this.hitBursts[alive].getFrameCount() - 1) {
                        this.burstAlive[alive] = 0;
                        this.hitBursts[alive].setFrame(0);
                    }
                }
            }

            alive = 0;

            for(int i = 0; i < 4; ++i) {
                if (this.burstAlive[i] == 1) {
                    alive = 1;
                }
            }

            if (alive == 0) {
                this.burstAlive = new int[4];
                this.hitBurstsActive = false;
            }
        }

    }

    /**
     * Only in state 8, plays the death animation at the camera-adjusted position until its last
     * frame. deathPhase then becomes 1 and the sprite is no longer drawn.
     */
    public final void drawDeath(Graphics g) {
        if (this.deathPhase == 0 && this.state == 8) {
            this.deathSprite.setX(this.posX - App.instance.battleScene.cameraX);
            this.deathSprite.setY(this.posY - App.instance.battleScene.cameraY);
            this.deathSprite.paint(g);
            this.deathSprite.nextFrame();
            if (this.deathSprite.getFrame() == this.deathSprite.getFrameCount() - 1) {
                this.deathPhase = 1;
                this.deathSprite.setFrame(0);
            }
        }

    }

    /**
     * While specialActive and animCounter is above 0, each call counts animCounter down. In
     * animState 0 it also hits this unit for 5 percent of maxHealth through attack, so a maxHealth
     * of 400 gives 20 before any doubling. Case 0 falls through to the countdown, and at zero the
     * special ends and animState resets.
     */
    public final void tick() {
        if (this.specialActive && this.animCounter > 0) {
            switch (this.animState) {
                case 0:
                    this.attack(this.maxHealth * 5 / 100, 0);
                default:
                    --this.animCounter;
                    if (this.animCounter == 0) {
                        this.animState = 0;
                        this.specialActive = false;
                    }

            }
        }
    }

    /**
     * Alternates between mirroring every sequence and the dust cloud (transform 2) and drawing
     * them unmirrored (transform 0), ending on sequence 0.
     */
    public final void toggleFacing() {
        int i;
        if (this.currentFacing == this.originalFacing) {
            this.currentFacing = 0;

            for(i = 0; i < this.sprite.getActionCount(); ++i) {
                this.sprite.setAction(i);
                this.sprite.setTransform(2);
            }

            this.sprite.setAction(0);
            this.dustCloud.setTransform(2);
        } else {
            this.currentFacing = this.originalFacing;

            for(i = 0; i < this.sprite.getActionCount(); ++i) {
                this.sprite.setAction(i);
                this.sprite.setTransform(0);
            }

            this.sprite.setAction(0);
            this.dustCloud.setTransform(0);
        }

    }

    /**
     * shotCount cycles 1..9 so the last array slot is never used; a full buffer restarts at slot
     * 0.
     */
    public final void addShot(int type) {
        // projectileType is set to 0, so drawShots paints starImage for units whose type is not 3.
        this.projectileType = 0;
        if (this.shotCount < this.shotX.length - 1) {
            ++this.shotCount;
        } else {
            this.shotCount = 1;
        }

        this.shotX[this.shotCount - 1] = this.posX - 20;
        if (this.type == 3) {
            this.shotY[this.shotCount - 1] = this.posY - 20;
        } else if (this.type == 5) {
            this.shotY[this.shotCount - 1] = this.posY - 55;
        } else {
            this.shotY[this.shotCount - 1] = this.posY - 35;
        }

        this.shotsActive = true;
        // Type 3 shots are painted with their own Sprite, built from the main one on first use and
        // reused after that.
        if (this.type == 3 && this.shotSprite == null) {
            this.shotSprite = new Sprite(this.sprite);
        }

    }

    /**
     * Shots scroll left 15 pixels a frame and stop once the newest one is off the left or right
     * edge.
     */
    public final void drawShots(Graphics g) {
        if (this.shotsActive) {
            for(int i = 0; i < this.shotCount; ++i) {
                if (this.type == 3) {
                    this.shotSprite.setAction(3);
                    this.shotSprite.setX(this.shotX[i]);
                    this.shotSprite.setY(this.shotY[i]);
                    this.shotSprite.paint(g);
                    this.shotSprite.nextFrame();
                } else if (this.projectileType == 0) {
                    g.drawImage(App.instance.battleScene.starImage, this.shotX[i], this.shotY[i], 24);
                } else if (this.projectileType == 1) {
                    g.drawImage(App.instance.battleScene.frameImage, this.shotX[i], this.shotY[i], 24);
                }

                // Shots stop moving once they reach -20 or less.
                if (this.shotX[i] > -20) {
                    this.shotX[i] -= 15;
                }
            }

            // Only the newest shot decides when the batch ends, and resetting shotCount drops
            // every shot at once.
            if (this.shotX[this.shotCount - 1] <= -20 || this.shotX[this.shotCount - 1] >= 260) {
                this.shotsActive = false;
                this.shotCount = 0;
            }

            // Hit checks run on every pass while shots are active, after this frame's movement.
            this.checkHits();
        }

    }

    /**
     * Type 0 adds a shot 100 pixels above the unit to the same ring that addShot uses. Any other
     * type only changes projectileType, which alters how drawProjectiles moves all current shots.
     */
    public final void launchProjectile(int type) {
        this.projectileType = type;
        if (this.projectileType == 0) {
            if (this.shotCount < this.shotX.length - 1) {
                ++this.shotCount;
            } else {
                this.shotCount = 1;
            }

            this.shotX[this.shotCount - 1] = this.posX;
            this.shotY[this.shotCount - 1] = this.posY - 100;
            this.projectilesActive = true;
        }

    }

    /**
     * Each frame, with projectileType 1, every shot moves 10 left and 10 down until it reaches the
     * unit's mid-height, posY - height / 2, where it is clamped. With posY 200 and height 60,
     * shots settle at y 170; with type 0 they stay in place.
     */
    public final void drawProjectiles(Graphics g) {
        if (this.projectilesActive) {
            for(int i = 0; i < this.shotCount; ++i) {
                this.fireballSprite.setX(this.shotX[i]);
                this.fireballSprite.setY(this.shotY[i]);
                this.fireballSprite.paint(g);
                this.fireballSprite.nextFrame();
                if (this.projectileType == 1) {
                    if (this.shotX[i] > -20) {
                        this.shotX[i] -= 10;
                    }

                    if (this.shotY[i] < this.posY - this.height / 2) {
                        this.shotY[i] += 10;
                        if (this.shotY[i] > this.posY - this.height / 2) {
                            this.shotY[i] = this.posY - this.height / 2;
                        }
                    }
                }
            }

            // As in drawShots, the newest shot leaving the range 0 to 260 ends the whole batch.
            if (this.shotX[this.shotCount - 1] <= -20 || this.shotX[this.shotCount - 1] >= 260) {
                this.projectilesActive = false;
                this.shotCount = 0;
            }

            this.checkHits();
        }

    }

    /**
     * A shot that passes left of the active unit hits it once; moving it to y -1000 stops a
     * second hit.
     */
    private void checkHits() {
        for(int i = 0; i < this.shotCount; ++i) {
            if (this.shotY[i] > 0 && this.shotX[i] < App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].posX) {
                this.shotY[i] = -1000;
                // A type 5 unit in state 4 deals a flat fifth of its damage (45 gives 9), with 5
                // as the third argument, and skips the status rolls.
                if (this.type == 5 && this.state == 4) {
                    App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(this.damage / 5, 0, 5);
                } else {
                    // The normal rolled hit; then the unit type picks a status, each applied on a
                    // roll below statusChance: type 2 gives 3, type 3 gives 2, and type 5 gives 4.
                    App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(this.damage + (this.damage * App.instance.battleScene.randomBelow(5) + 2) / 100, 0, 1);
                    if (this.type == 2 && App.instance.battleScene.randomBelow(100) < this.statusChance) {
                        App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].applyStatus(3);
                    }

                    if (this.type == 3 && App.instance.battleScene.randomBelow(100) < this.statusChance) {
                        App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].applyStatus(2);
                    }

                    if (this.type == 5 && App.instance.battleScene.randomBelow(100) < this.statusChance) {
                        App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].applyStatus(4);
                    }

                    // For type 9, the first hit turns off projectile drawing and the hit checks
                    // that come with it.
                    if (this.type == 9) {
                        this.projectilesActive = false;
                    }
                }
            }
        }

    }
}
