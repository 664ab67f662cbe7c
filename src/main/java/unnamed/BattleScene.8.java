package unnamed;

import java.util.Random;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;

// Runs the battles.
public final class BattleScene implements Updatable {
    
    private Player game;
    
    private Random random;
    public int playerIndex;
    public int targetIndex;
    private int arrowY;
    private int cursorPos;
    private int textX;
    public int phase = 0;
    private int animFrame;
    private int delayCounter;
    private int respawnTimer;
    private int bounceState;
    private int chosenIndex = -1;
    
    public boolean attackReady;
    private boolean active;
    private boolean alive;
    private boolean defeated;           
    private boolean holding;     
    private boolean busy;

    private int killCount;

    private boolean attacking2;
    private int bossTimer; 
    private boolean stateFlag;
    private int bossIndex;
    
    private int bossRound;
    
    private int difficulty = 1;
     private int heroMaxHp = 50; 
    
    public Unit[] enemies;
    public int damageDealt;
    private boolean drawn;
    public BattleUnit[] heroes;
    
    private int[][] heroAnchors = {
        {tileSize << 1, 320 - tileSize * 3 + 5},
        {tileSize, 320 - tileSize * 5 + tileSize / 2 + 10},
        {tileSize, 320 - tileSize - tileSize / 2}
    };
    private int[][] anchorPoints = {
        {240 - (tileSize << 1), 320 - tileSize * 3 + 5},
        {240 - tileSize, 320 - tileSize * 5 + tileSize / 2 + 10},
        {240 - tileSize, 320 - tileSize - tileSize / 2}
    };
    private int[][] laneOrderB = {
        {0},
        {1, 2},
        {1, 0, 2}
    };
    private int[][] enemySpeed = {
        {1},
        {1, 1, 1, 1, 1, 1, 2, 2},
        {1},
        {1},
        {1},
        {1},
        {1},
        {1},
        {1},
        {1}
    };
    private int[][] enemyAttack = {
        {3},
        {2, 3, 3, 2, 3, 3, 3, 3},
        {1},
        {1},
        {3},
        {3},
        {3},
        {3},
        {3},
        {3}
    };
    private String[] enemyResourcePaths = {
        "/zj/shuyao",
        "/zj/shirenhua",
        "/zj/gongshou",
        "/zj/sishen",
        "/zj/youlingzhanshi",
        "/zj/fengjingling",
        "/zj/huojingling",
        "/zj/niutoujushou",
        "/zj/deke",
        "/zj/teluoke"
    };
    
    private int[] enemyMoveSpeed = {75, 55, 55, 65, 70, 75, 65, 100, 70, 85};
    private int[] enemyMaxHp;
    
    public int battleType = 2;
    public int startStage = 0;
    
    
    private Sprite[] flameSprites;      
    private Sprite lightningSprite;     
    private int boltCount;              
    private int boltPhase;              
    private int[] boltFrames = {2, 3, 4, 3, 5}; 
    private int boltIndex;              
    private boolean boltDone;           
    private int[][] towerOffsets = { 
        {-45, 0},
        {-15, -20},
        {15, -20},
        {45, 0}
    };
    private Sprite[] enemies2;            
    private int[] levelSizes;
    private int[] waveCounts;
    private int[] waveSpawned;               
    private int[] spawnDelay;                
    private Sprite[] windSprites;            
    private Sprite[][] dustSprites;            
    private int[][] dustTimes;            
    private int dustIndex;                 
    private int dustTick;                
    private int[] windX;                 
    private int[] itemIndexOrder;          
    private int windSpeed;                 
    private Sprite[] fireballSprites;        
    private int extraCounter;
    private int[] bossPathX;                
    
    private Sprite chentuSprite;
    private Sprite deathSprite;
    private Sprite okButton;
    private Sprite cancelButton;
    
    private void updateDefeated() {
        // Starts false and becomes true once any required hero is found alive; defeat is set only
        // when none is.
        boolean allAlive = false;
        // Maps 45..46 require heroes 0 and 3 both alive, and maps 90..100 require heroes 0 and 4;
        // elsewhere any living hero in the party is enough.
        if (App.instance.world.mapId > 44 && App.instance.world.mapId < 47) {
            if (game.hp[0] > 0 && game.hp[3] > 0) {
                allAlive = true;
            }
        } else if (App.instance.world.mapId > 89 && App.instance.world.mapId < 101) {
            if (game.hp[0] > 0 && game.hp[4] > 0) {
                allAlive = true;
            }
        } else {
            int i = 0;
            while (true) {
                if (i >= heroes.length) {
                    break;
                }
                if (game.hp[heroes[i].type] > 0) {
                    allAlive = true;
                    break;
                }
                i++;
            }
        }
        if (!allAlive) {
            defeated = true;
        }
    }
    
    // Picks the enemy count (random when -1) and their types, then builds each enemy.
    private void spawnEnemies(int waveIdx) {
        int count = waveIdx;
        if (waveIdx == -1) {
            // Random count comes from the enemyAttack table (an upper bound) and is raised to the
            // enemySpeed value as a floor; for battleType 1 stage 1 the range is 1..3 raised to at
            // least 1.
            count = randomBelow(enemyAttack[battleType][startStage]) + 1;
            if (count < enemySpeed[battleType][startStage]) {
                count = enemySpeed[battleType][startStage];
            }
            // Battle type 7 caps the group at two below hero level 18 and forces at least two from
            // level 18 up.
            if (battleType == 7) {
                if (game.level[0] < 18) {
                    if (count > 2) {
                        count = 2;
                    }
                } else if (count < 2) {
                    count = 2;
                }
            }
        }
        // Hard cap of three, since laneOrderB and anchorPoints only define three lanes; an
        // explicit waveIdx above 3 is clamped here too.
        if (count > 3) {
            count = 3;
        }
    
        // Per type: [0] counts how many of that type are built so far, [1] remembers the index of
        // the first one, whose sprite later ones copy.
        int[][] typeCounters = new int[10][2];
        enemies = new Unit[count];
        enemyMaxHp = new int[count];
        
        int i;
        for (i = 0; i < count; i++) {
            // enemyMaxHp here holds enemy type indices 0..9, not hit points; each picks a random
            // entry from the plan for this battle and stage.
            enemyMaxHp[i] = waveSpawnPlan[battleType][startStage][randomBelow(waveSpawnPlan[battleType][startStage].length)];
        }
        // With three enemies, if the first type differs from both others, the third is forced to
        // match the first, so a trio never has three distinct types and has at most two.
        if (count > 2 && enemyMaxHp[0] != enemyMaxHp[1] && enemyMaxHp[0] != enemyMaxHp[2]) {
            enemyMaxHp[2] = enemyMaxHp[0];
        }
        
        for (i = 0; i < count; i++) {
            switch (enemyMaxHp[i]) {
                case 0: enemies[i] = new SpearUnit(); break;
                case 1: enemies[i] = new ShootState(); break;
                case 2: enemies[i] = new WaitState(); break;
                case 3: enemies[i] = new RunState(); break;
                case 4: enemies[i] = new SwingState(); break;
                case 5: enemies[i] = new MageUnit(); break;
                case 6: enemies[i] = new ArcherUnit(); break;
                case 7: enemies[i] = new MeleeUnit(); break;
                case 8: enemies[i] = new ChargeUnit(); break;
                case 9:
                    enemies[i] = new PathUnit();
                    enemies[i].hitSprite = new Sprite("/spx/dahuoqiu.sprite", "/spx/dahuoqiu.png");
                    break;
            }
            // The first enemy of a type loads the sprite; later ones copy it.
            if (typeCounters[enemyMaxHp[i]][0] == 0) {
                enemies[i].sprite = new Sprite(enemyResourcePaths[enemyMaxHp[i]] + ".sprite", 
                        enemyResourcePaths[enemyMaxHp[i]] + ".png");
                typeCounters[enemyMaxHp[i]][1] = i;
            } else {
                enemies[i].sprite = new Sprite(enemies[typeCounters[enemyMaxHp[i]][1]].sprite);
            }
            enemies[i].deathSprite = new Sprite(deathSprite);
            enemies[i].specialSprite = new Sprite(cancelButton);
            enemies[i].bodySprite = new Sprite(chentuSprite);
            new Sprite(okButton);
            enemies[i].level = enemyCostTableA[enemyMaxHp[i]][battleType][startStage];
            // Health starts equal to level, so level acts as the maximum health.
            enemies[i].health = enemies[i].level;
            enemies[i].damage = enemyCostTableB[enemyMaxHp[i]][battleType][startStage];
            enemies[i].height = enemyMoveSpeed[enemyMaxHp[i]];
            typeCounters[enemyMaxHp[i]][0]++;
            enemies[i].type = enemyMaxHp[i];
            // laneOrderB maps enemy slot to lane by group size: one enemy takes lane 0, two take
            // lanes 1 and 2, three take 1, 0, 2.
            enemies[i].posX = anchorPoints[laneOrderB[count - 1][i]][0];
            enemies[i].posY = anchorPoints[laneOrderB[count - 1][i]][1];
            enemies[i].toggleFacing();
        }
    }
    
    public final int randomBelow(int bound) {
        // Unsigned shift drops the sign bit so the remainder is never negative; result is
        // 0..bound-1, and bound must be positive or this throws ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }
    
    private void drawLightning(Graphics g2, int targetX, int targetY) {
        if (boltDone) {
            int i;
            // Three or four bolts use all four tower offsets with their vertical shifts; two bolts
            // use only the middle two offsets at the target's height.
            if (boltCount > 2) {
                for (i = 0; i < boltCount; i++) {
                    lightningSprite.setX(targetX + towerOffsets[i][0]);
                    lightningSprite.setY(targetY + towerOffsets[i][1]);
                    lightningSprite.paint(g2);
                }
            } else {
                for (i = 0; i < boltCount; i++) {
                    lightningSprite.setX(targetX + towerOffsets[i + 1][0]);
                    lightningSprite.setY(targetY);
                    lightningSprite.paint(g2);
                }
            }
            lightningSprite.nextFrame();
            // One full sprite cycle ends the strike: frame resets to 0 and boltDone clears so the
            // next strike starts fresh.
            if (lightningSprite.getFrame() == lightningSprite.getFrameCount() - 1) {
                lightningSprite.setFrame(0);
                boltDone = false;
            }
        }
    }
    
    private void drawFlameStrike(Graphics g2) {
        int i;
        // enemies2 doubles as the first-frame marker: while null, this tick pays the MP cost, sets
        // the cast pose and loads the effect sprites once.
        if (enemies2 == null) {
            heroes[playerIndex].state = 4; 
            heroes[playerIndex].sprite.setAction(11);
            // MP cost is the skill's base cost plus the hero's level, e.g. 20 + 15 = 35.
            game.mp[0] -= game.skillCost[0][6] + game.level[0];
            lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
            enemies2 = new Sprite[3];
            enemies2[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
            for (i = 1; i < enemies2.length; i++) {
                enemies2[i] = new Sprite(enemies2[0]);
            }
            boltCount = randomBelow(3) + 2;
        }
        drawTransition(g2, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
        // While holding is set, only the transition is drawn and the phase machine waits.
        if (holding) {
            return;
        }
        if (boltPhase == 0) {
            if (heroes[playerIndex].sprite.getAction() == 11 && heroes[playerIndex].isAnimationDone()) {
                holding = true;
                boltPhase = 1;
            }
        } else if (boltPhase == 1) {
            // Phase 1 walks the hero right until within 70 pixels of the target, then stops them
            // for the combo.
            if (heroes[playerIndex].posX < enemies[targetIndex].posX - 70) {
                heroes[playerIndex].onKeyPressed(-4);
            } else {
                boltPhase = 2;
                heroes[playerIndex].velocityX = 0;
            }
        } else if (boltPhase == 2) {
            heroes[playerIndex].sprite.setAction(boltFrames[boltIndex]);
            if (heroes[playerIndex].isAnimationDone()) {
                // Steps through boltFrames as each animation ends; each step rerolls the bolt
                // count, and the last sends key 1000 and moves to the return phase.
                if (boltIndex < boltFrames.length - 1) {
                    boltIndex++;
                    boltCount = randomBelow(3) + 2;
                } else {
                    heroes[playerIndex].onKeyPressed(1000);
                    boltPhase = 3;
                }
            }
            if (heroes[playerIndex].isAtAttackPosition()) {
                // Base roll 10..13, zeroed on map 16; damage is power × attack × roll / 400, e.g.
                // 20 × 40 × 12 / 400 = 24, applied to every living enemy.
                int dmg = randomBelow(4) + 10;
                if (App.instance.world.mapId == 16) {
                    dmg = 0;
                }
                for (i = 0; i < enemies.length; i++) {
                    if (enemies[i].health > 0) {
                        enemies[i].divide(game.skillPower[0][6] * game.attack[0] * dmg / 400, 1);
                    }
                }
                attackReady = true;
                resetCounters();
                boltDone = true;
            }
            for (i = 0; i < enemies2.length; i++) {
                enemies2[i].setX(anchorPoints[i][0]);
                enemies2[i].setY(anchorPoints[i][1]);
                enemies2[i].paint(g2);
                enemies2[i].nextFrame();
            }
        } else if (boltPhase == 3) {
            // The hero only walks back after the last lightning cycle has finished.
            if (!boltDone) {
                if (heroes[playerIndex].posX > heroAnchors[0][0]) {
                    heroes[playerIndex].posX -= 10;
                } else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
                    attacking2 = false;
                    Sprite.collectGarbage();
                    lightningSprite = null;
                    Sprite.collectGarbage();
                    enemies2 = null;
                    boltPhase = 0;
                    boltIndex = 0;
                    boltCount = 0;
                    busy = false;
                    killCount = 2;
                }
            }
        }
        drawLightning(g2, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
    }
    
    private void drawWindStorm(Graphics g2) {
        int i;
        // Here lightningSprite is the first-frame marker, so it must be nulled at the end for the
        // next cast to reinitialise.
        if (lightningSprite == null) {
            heroes[playerIndex].state = 4; 
            heroes[playerIndex].sprite.setAction(11);
            game.mp[0] -= game.skillCost[0][7] + game.level[0];
            lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
            windSprites = new Sprite[3];
            windSprites[0] = new Sprite("/spx/fengbao.sprite", "/spx/fengbao.png");
            for (i = 1; i < windSprites.length; i++) {
                windSprites[i] = new Sprite(windSprites[0]);
            }
            dustSprites = new Sprite[3][20];
            dustTimes = new int[3][20];
            for (i = 0; i < dustSprites.length; i++) {
                for (int j = 0; j < dustSprites[i].length; j++) {
                    dustSprites[i][j] = new Sprite(chentuSprite);
                }
            }
            windX = new int[3];
            for (i = 0; i < windX.length; i++) {
                // Storm columns start staggered off-screen to the left at 0, -60 and -120 and all
                // move right by windSpeed per tick.
                windX[i] = i * -60;
            }
            windSpeed = 10;
            boltCount = randomBelow(3) + 2;
        }
        drawTransition(g2, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
        if (holding) {
            return;
        }
        if (boltPhase == 0) {
            if (heroes[playerIndex].sprite.getAction() == 11 && heroes[playerIndex].isAnimationDone()) {
                holding = true;
                boltPhase = 1;
            }
        } else if (boltPhase == 1) {
            if (heroes[playerIndex].posX < enemies[targetIndex].posX - 70) {
                heroes[playerIndex].onKeyPressed(-4);
            } else {
                boltPhase = 2;
                heroes[playerIndex].velocityX = 0;
            }
        } else if (boltPhase == 2) {
            heroes[playerIndex].sprite.setAction(levelSizes[boltIndex]);
            if (heroes[playerIndex].isAnimationDone()) {
                if (boltIndex < levelSizes.length - 1) {
                    boltIndex++;
                    boltCount = randomBelow(3) + 2;
                } else {
                    heroes[playerIndex].onKeyPressed(1000);
                    boltPhase = 3;
                }
            }
            if (heroes[playerIndex].isAtAttackPosition()) {
                int luck = randomBelow(4) + 10;
                if (App.instance.world.mapId == 16) {
                    luck = 0;
                }
                if (enemies[targetIndex].health > 0) {
                    // Unlike the flame strike, this hits only the chosen target, with the same
                    // /400 damage formula.
                    enemies[targetIndex].divide(game.skillPower[0][7] * game.attack[0] * luck / 400, 1);
                }
                attackReady = true;
                resetCounters();
                boltDone = true;
            }
            for (i = 0; i < windSprites.length; i++) {
                windSprites[i].setX(windX[i]);
                windSprites[i].setY(anchorPoints[0][1]);
                windSprites[i].paint(g2);
                windSprites[i].nextFrame();
                for (int j = 0; j < dustTimes[i].length; j++) {
                    // Dust slots hold an x position while live; 0 means unused and 1111 marks a
                    // finished puff, so both are skipped.
                    if (dustTimes[i][j] > 0 && dustTimes[i][j] < 1000) {
                        dustSprites[i][j].setX(dustTimes[i][j]);
                        dustSprites[i][j].setY(anchorPoints[itemIndexOrder[i]][1]);
                        dustSprites[i][j].paint(g2);
                        dustSprites[i][j].nextFrame();
                        if (dustSprites[i][j].getFrame() == dustSprites[i][j].getFrameCount() - 1) {
                            dustTimes[i][j] = 1111;
                        }
                    }
                }
                windX[i] += windSpeed;
                dustTick++;
                // Every other tick, drop a dust puff at the storm's current position.
                if (dustIndex < dustTimes[i].length - 1 && windX[i] > 10 && dustTick % 2 == 1) {
                    dustTimes[i][dustIndex] = windX[i];
                    // The dust slot index advances only on storm 0, so all three storms write the
                    // same slot in a tick.
                    if (i == 0) {
                        dustIndex++;
                    }
                }
            }
        } else if (boltPhase == 3) {
            if (!boltDone) {
                if (heroes[playerIndex].posX > heroAnchors[0][0]) {
                    heroes[playerIndex].posX -= 10;
                } else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
                    attacking2 = false;
                    Sprite.collectGarbage();
                    lightningSprite = null;
                    boltPhase = 0;
                    Sprite.collectGarbage();
                    windSprites = null;
                    dustSprites = null;
                    dustTimes = null;
                    dustIndex = 0;
                    dustTick = 0;
                    windX = null;
                    windSpeed = 0;
                    boltIndex = 0;
                    boltCount = 0;
                    busy = false;
                    killCount = 2;
                }
            }
        }
        drawLightning(g2, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
    }
    
    private void drawFireballBarrage(Graphics g2) {
        int i;
        if (fireballSprites == null) {
            heroes[playerIndex].state = 4; 
            heroes[playerIndex].sprite.setAction(11);
            game.mp[0] -= game.skillCost[0][8] + game.level[0];
            fireballSprites = new Sprite[10];
            bossPathX = new int[10];
            waveSpawned = new int[10];
            spawnDelay = new int[10];
            fireballSprites[0] = new Sprite("/spx/dahuoqiu.sprite", "/spx/dahuoqiu.png");
            for (i = 1; i < fireballSprites.length; i++) {
                fireballSprites[i] = new Sprite(fireballSprites[0]);
            }
            flameSprites = new Sprite[10];
            flameSprites[0] = new Sprite("/spx/guangxiangzhan.sprite", "/spx/guangxiangzhan.png");
            for (i = 1; i < flameSprites.length; i++) {
                flameSprites[i] = new Sprite(flameSprites[0]);
            }
        }
        drawTransition(g2, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
        if (holding) {
            return;
        }
        if (boltPhase == 0) {
            if (heroes[playerIndex].sprite.getAction() == 11 && heroes[playerIndex].isAnimationDone()) {
                holding = true;
                boltPhase = 1;
            }
        } else if (boltPhase == 1) {
            // The barrage needs no approach, so phase 1 passes straight to phase 2.
            boltPhase = 2;
        } else if (boltPhase == 2) {
            heroes[playerIndex].sprite.setAction(waveCounts[boltIndex]);
            if (heroes[playerIndex].isAnimationDone()) {
                if (boltIndex < waveCounts.length - 1) {
                    boltIndex++;
                } else {
                    heroes[playerIndex].onKeyPressed(1000);
                    boltPhase = 3;
                }
            }
            for (i = 0; i < fireballSprites.length; i++) {
                // Each fireball starts once the previous one has travelled far enough,
                // and picks two different lanes.
                if (i == 0) {
                    if (bossPathX[i] == 0) {
                        waveSpawned[i] = randomBelow(3);
                        spawnDelay[i] = randomBelow(3);
                        // A clash in the two lane picks is resolved by moving to the next lane,
                        // wrapping 2 to 0, so a fireball always covers two different lanes.
                        if (spawnDelay[i] == waveSpawned[i]) {
                            if (spawnDelay[i] == 2) {
                                spawnDelay[i] = 0;
                            } else {
                                spawnDelay[i]++;
                            }
                        }
                    }
                    bossPathX[i] += 20;
                } else if (bossPathX[i - 1] > 120) {
                    if (bossPathX[i] == 0) {
                        waveSpawned[i] = randomBelow(3);
                        spawnDelay[i] = randomBelow(3);
                        if (spawnDelay[i] == waveSpawned[i]) {
                            if (spawnDelay[i] == 2) {
                                spawnDelay[i] = 0;
                            } else {
                                spawnDelay[i]++;
                            }
                        }
                    }
                    bossPathX[i] += 20;
                }
                if (bossPathX[i] > 0 && bossPathX[i] < 260) {
                    fireballSprites[i].setX(bossPathX[i]);
                    fireballSprites[i].setY(anchorPoints[waveSpawned[i]][1] - 40);
                    fireballSprites[i].paint(g2);
                    fireballSprites[i].nextFrame();
                    flameSprites[i].setX(bossPathX[i]);
                    flameSprites[i].setY(anchorPoints[spawnDelay[i]][1] - 40);
                    flameSprites[i].paint(g2);
                    flameSprites[i].nextFrame();
                }
                // Hits land while x is in 201..230, which at 20 pixels per tick occurs on at most
                // two ticks; setting x to 1000 on a hit makes it one hit per fireball and hides
                // it.
                if (bossPathX[i] > 200 && bossPathX[i] <= 230) {
                    for (int j = 0; j < enemies.length; j++) {
                        if (enemies[j].health > 0 && (enemies[j].posY == anchorPoints[spawnDelay[i]][1] || enemies[j].posY == anchorPoints[waveSpawned[i]][1])) {
                            attackReady = true;
                            resetCounters();
                            int luck = randomBelow(4) + 10;
                            if (App.instance.world.mapId == 16) {
                                luck = 0;
                            }
                            if (enemies[j].health > 0) {
                                // Divisor 1500 instead of 400, because each fireball can land
                                // separately on every enemy in its two lanes.
                                enemies[j].divide(game.skillPower[0][8] * game.attack[0] * luck / 1500, 1);
                            }
                            bossPathX[i] = 1000;
                        }
                    }
                }
            }
        } else if (boltPhase == 3 && !boltDone) {
            if (heroes[playerIndex].posX > heroAnchors[0][0]) {
                heroes[playerIndex].posX -= 10;
            } else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
                attacking2 = false;
                boltPhase = 0;
                boltIndex = 0;
                Sprite.collectGarbage();
                fireballSprites = null;
                Sprite.collectGarbage();
                flameSprites = null;
                bossPathX = null;
                waveSpawned = null;
                spawnDelay = null;
                busy = false;
                killCount = 2;
            }
        }
    }
    
}
