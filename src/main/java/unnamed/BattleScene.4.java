package unnamed;

import java.util.Random;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;

public final class BattleScene implements Updatable {
	private Hero l2d;
	private Random rnd;
	public int phase = 0;
	public int playerIndex;
	public int bgY;
	private int activeIndex;
	private boolean glowing;
	private int cursorY;
	private int speedLevel = 5;
	private int startX;
	private int startY;
	private int bulletSpeed;
	private int cooldown;
	private int lastY;
	private int mapWidth;
	private int mapHeight;
	private int stepCount;
	private int bulletX;
	private int bgHeight;
	private int guardStepDx;
	private int elapsed;
	private int targetStepDx;
	private int targetStepDy;
	private int gridCols;
	private int gridRows;
	private boolean enemyVisible;
	private int killCount;
	private boolean firstPressDone;
	private int attackTimer;
	private boolean attacking2;
	private boolean fadeOut;
	public int cameraX;
	public int cameraY;
	private int idleFrames = 2;
	private int burstCount;
	private int burstIndex;
	private static int frameIndex;
	private int[][] pathPoints = {{2, -2}, {4, 0}, {2, 2}, {0, 4}, {-2, 2}, {-4, 0}, {-2, -2}, {0, -4}};
	private boolean holding;
	private boolean waiting;
	public int targetIndex;
	public int targetIndex2;
	private int[] cursorState = new int[28];
	private boolean locked;
	private boolean showHint;
	public boolean attackReady;
	public boolean isGameOver;
	private int bubbleHeight;
	private boolean busy;
	private boolean paused;
	private boolean castingSkill;
	private int cursorPos;
	int bonusCounter;
	private boolean battleMode;
	private int unitSize = 32;
	private int heroAnchors[][] = {{unitSize << 1, 320 - unitSize * 3 + 5},
			{unitSize, 320 - unitSize * 5 + unitSize / 2 + 10}, {unitSize, 320 - unitSize - unitSize / 2}};
	private int anchorPoints[][] = {{240 - (unitSize << 1), 320 - unitSize * 3 + 5},
			{240 - unitSize, 320 - unitSize * 5 + unitSize / 2 + 10}, {240 - unitSize, 320 - unitSize - unitSize / 2}};
	private int[] slotOrder;
	private Sprite lightningSprite;
	private int boltCount;
	private boolean boltDone;
	private Sprite[] enemies2;
	private int[] enemyOrder;
	private int enemyIndex;
	private int fireX;
	private int escapedCount;
	private int fireIndex;
	private int fireMaxIndex;
	private Sprite[] effectSprites;
	private Sprite[] iceSprites;
	private Sprite[] fireballSprites;
	private int blastPhase;
	private int[] flameSteps;
	private int[] shadowColor;
	private int[] cfg;
	private int hitCount;
	private Sprite[] bossTowers;
	private int[] bossHpTable;
	private int[] bossSpeed;
	private int[] bossAtk;
	private int[] bossDef;
	private int[] bossCost;
	private int[] bossRewards;
	private int[] bossSpawnDelay;
	private int bossCount;
	private int bossLimit;
	private int[] bossPathX;
	private int[] bossPathY;
	private int chestCount;
	private int chestOpened;
	private int skillStep;
	private int chestValue;
	private Meteor[] pcs;
	private int pcnum;
	private int pcg;
	private int iceTimer;
	private int chargeStage;
	private int[] chargeDelays;
	private int chargeIndex;
	public Sprite baseSprite;
	public Unit enemies[];
	public BattleUnit[] heroes;

	/**
	 * Drives one enemy skill turn while fadeOut is set. The game-over check comes after the speech
	 * bubble is drawn, so the bubble still shows.
	 */
	private void updateBattle(Graphics g) {
		drawSpeechBubble(g);
		if (isGameOver) {
			return;
		}
		if (fadeOut) {
			// killCount: 0 moves both sides into place, 1 plays the skill, 2 moves them back
			if (killCount == 0) {
				if (startX == 0) {
					if (enemies[activeIndex].type != 9) {
						// This retries until it draws a hero whose hp is above zero, so it never
						// ends if every hero is down. When stageId is 116 it forces slot 1 every
						// time, so that hero must be alive too.
						do {
							targetIndex2 = randomInt(heroes.length);
							if (App.instance.world.stageId == 116) {
								targetIndex2 = 1;
							}
						} while (l2d.hp[heroes[targetIndex2].type] <= 0);
					} else {
						targetIndex2 = 0;
					}
					startX = enemies[activeIndex].posX;
					startY = enemies[activeIndex].posY;
					// The per-frame step is the distance divided by speedLevel with integer
					// division, so it can fall short; line 177 snaps the unit onto the anchor once
					// cursorY reaches speedLevel. For example, a 47-pixel gap at speedLevel 5
					// moves 9 per frame, reaching 45, and the snap adds the last 2.
					bulletX = (anchorPoints[0][0] - startX) / speedLevel;
					bgHeight = (anchorPoints[0][1] - startY) / speedLevel;
					if (enemies.length > 2) {
						if (activeIndex != 1) {
							// A third enemy standing in slot 1 is pushed toward the attacker's
							// start point, so the attacker and slot 1 trade places. The original
							// spot is saved in bulletSpeed/cooldown and restored at line 969.
							bulletSpeed = enemies[1].posX;
							cooldown = enemies[1].posY;
							guardStepDx = (startX - bulletSpeed) / speedLevel;
							elapsed = (startY - cooldown) / speedLevel;
						}
					}
					lastY = heroes[targetIndex2].posX;
					mapWidth = heroes[targetIndex2].posY;
					targetStepDx = (heroAnchors[0][0] - lastY) / speedLevel;
					targetStepDy = (heroAnchors[0][1] - mapWidth) / speedLevel;
					if (heroes.length > 2) {
						if (targetIndex2 != 0) {
							// When the target is not hero 0, hero 0 slides into the target's old
							// spot and the target takes anchor 0. mapHeight/stepCount keep hero
							// 0's position for the return at line 977.
							mapHeight = heroes[0].posX;
							stepCount = heroes[0].posY;
							gridCols = (lastY - mapHeight) / speedLevel;
							gridRows = (mapWidth - stepCount) / speedLevel;
						}
					}
				}
				cursorY++;
				enemies[activeIndex].posX += bulletX;
				enemies[activeIndex].posY += bgHeight;
				if (enemies.length > 2) {
					if (activeIndex != 1) {
						enemies[1].posX += guardStepDx;
						enemies[1].posY += elapsed;
					}
				}
				heroes[targetIndex2].posX += targetStepDx;
				heroes[targetIndex2].posY += targetStepDy;
				if (heroes.length > 2) {
					if (targetIndex2 != 0) {
						heroes[0].posX += gridCols;
						heroes[0].posY += gridRows;
					}
				}
				if (cursorY == speedLevel) {
					enemies[activeIndex].posX = anchorPoints[0][0];
					enemies[activeIndex].posY = anchorPoints[0][1];
					if (enemies.length > 2) {
						if (activeIndex != 1) {
							// Slot 1 is snapped to the attacker's saved start rather than stepped
							// there, which hides the rounding left by guardStepDx.
							enemies[1].posX = startX;
							enemies[1].posY = startY;
						}
					}
					heroes[targetIndex2].posX = heroAnchors[0][0];
					heroes[targetIndex2].posY = heroAnchors[0][1];
					if (heroes.length > 2) {
						if (targetIndex2 != 0) {
							heroes[0].posX = lastY;
							heroes[0].posY = mapWidth;
						}
					}
					killCount = 1;
					cursorY = 0;
				}
			} else if (killCount == 1) {
				if (!holding) {
					if (enemies[activeIndex].type == 2) {
						if (effectSprites == null) {
							enemies[activeIndex].state = 4;
							enemies[activeIndex].sprite.setAction(0);
							fireballSprites = new Sprite[1];
							shadowColor = new int[1];
							cfg = new int[1];
							flameSteps = new int[1];
							fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
							fireballSprites[0].setTransform(2);
							effectSprites = new Sprite[3];
							effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							for (int i = 1; i < effectSprites.length; i++) {
								effectSprites[i] = new Sprite(effectSprites[0]);
							}
							paused = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 30);
						// Every skill branch pauses on its first frame while drawTransition runs.
						// paused is cleared elsewhere, and until then nothing below executes.
						if (paused) {
							return;
						}
						if (blastPhase == 0) {
							blastPhase = 1;
						} else {
							// blastPhase 3 is final. The skill only ends after hero 0 stops
							// showing hit and crit numbers, so damage text finishes before the
							// units return.
							if (blastPhase >= 3) {
								if (blastPhase == 3 && !heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
									enemies[activeIndex].toFixed(1000);
									busy = false;
									Sprite.releaseCache();
									fireballSprites = null;
									Sprite.releaseCache();
									effectSprites = null;
									shadowColor = null;
									cfg = null;
									blastPhase = 0;
									hitCount = 0;
									castingSkill = false;
									killCount = 2;
								}
								return;
							}
							if (blastPhase < 2) {
								enemies[activeIndex].sprite.setAction(2);
								// The fireball launches on frame 15 of action 2 and starts at
								// x=176. It moves 15 per frame until x is at most unitSize*3 (96);
								// at 15 px per frame that takes 6 frames, ending at x=86.
								if (enemies[activeIndex].sprite.getFrame() == 15) {
									shadowColor[0] = 1;
									cfg[0] = 176;
									blastPhase++;
								}
							} else if (enemies[activeIndex].isLastFrame()) {
								enemies[activeIndex].sprite.setAction(0);
							}
							for (int i = 0; i < shadowColor.length; i++) {
								if (shadowColor[i] == 1) {
									fireballSprites[i].toFixed(cfg[i]);
									fireballSprites[i].toInt(192);
									fireballSprites[i].paint(g);
									fireballSprites[i].nextFrame();
									if (cfg[i] > unitSize * 3) {
										cfg[i] -= 15;
									} else {
										shadowColor[i] = 2;
										flameSteps[i] = 1;
										attackReady = true;
										resetCounters();
										// The damage per hero is damage/3 plus 10..13, spread
										// across three blasts (hitCount runs up to 3). For
										// example, damage 90 gives 30+bonus on each hit.
										int bonus = randomInt(4) + 10;
										for (int j = 0; j < heroes.length; j++) {
											if (l2d.hp[heroes[j].type] > 0) {
												heroes[j].attack(enemies[activeIndex].damage / 3 + bonus, 1, 3);
											}
										}
									}
								}
								// Only flameSteps[0] is checked, so all three explosion copies
								// play together and the loop is driven by copy 0's last frame.
								for (int k = 0; k < effectSprites.length; k++) {
									if (flameSteps[0] == 1) {
										effectSprites[k].toFixed(heroAnchors[k][0]);
										effectSprites[k].toInt(heroAnchors[k][1]);
										effectSprites[k].paint(g);
										effectSprites[k].nextFrame();
										// Each finished explosion counts one hit. The first two
										// hits restart the cycle at blastPhase 1 with a new
										// fireball, and the third ends the skill.
										if (effectSprites[0].getFrame() == effectSprites[0].getFrameCount() - 1) {
											flameSteps[0] = 2;
											hitCount++;
											if (hitCount < 3) {
												blastPhase = 1;
											} else {
												blastPhase = 3;
											}
										}
									}
								}
							}
						}
					} else if (enemies[activeIndex].type == 5) {
						if (skillStep == 0) {
							enemies[activeIndex].state = 4;
							skillStep = 1;
							paused = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
						if (paused) {
							return;
						}
						if (skillStep >= 11) {
							if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								enemies[activeIndex].toFixed(1000);
								skillStep = 0;
								castingSkill = false;
								killCount = 2;
							}
							return;
						}
						enemies[activeIndex].sprite.setAction(7);
						// Each time action 7 shows frame 6 the step count rises by one. The skill
						// ends when skillStep reaches 11, which is after 10 such frames.
						if (enemies[activeIndex].sprite.getFrame() == 6) {
							enemies[activeIndex].toInt(0);
							skillStep++;
						}
						if (skillStep == 11 && enemies[activeIndex].isLastFrame()) {
							enemies[activeIndex].sprite.setAction(0);
						}
					} else if (enemies[activeIndex].type == 6) {
						if (fireballSprites == null) {
							enemies[activeIndex].state = 4;
							bossPathX = new int[10];
							fireballSprites = new Sprite[10];
							fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
							fireballSprites[0].setTransform(2);
							for (int k = 0; k < fireballSprites.length; k++) {
								fireballSprites[k] = new Sprite(fireballSprites[0]);
							}
							bossPathY = new int[10];
							effectSprites = new Sprite[3];
							effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							for (int l = 1; l < effectSprites.length; l++) {
								effectSprites[l] = new Sprite(effectSprites[0]);
							}
							paused = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
						if (paused) {
							return;
						}
						if (skillStep == 0) {
							skillStep = 1;
							// Fireballs spawn off the right edge at x in 240..289 and move left 10
							// px per frame. Each deals damage once while x is in [40,50). At 10 px
							// steps exactly one frame falls in that band.
							bossPathX[0] = 240 + randomInt(50);
							bossPathY[0] = 1;
							// chestCount picks how many heroes (1..3) get an explosion, and
							// chestOpened picks the first anchor index. 1+random(3), 2+random(2)
							// and a fixed 0 keep chestOpened+chestCount within the three
							// heroAnchors.
							chestCount = randomInt(3) + 1;
							if (chestCount == 1) {
								chestOpened = randomInt(3);
							} else if (chestCount == 2) {
								chestOpened = randomInt(2);
							} else {
								chestOpened = 0;
							}
						} else if (skillStep == 1) {
							for (int i1 = 0; i1 < fireballSprites.length; i1++) {
								if (bossPathX[i1] > 0) {
									fireballSprites[i1].toFixed(bossPathX[i1]);
									fireballSprites[i1].toInt(heroAnchors[i1 % 3][1] - 40);
									fireballSprites[i1].paint(g);
									fireballSprites[i1].nextFrame();
									bossPathX[i1] -= 10;
									if (bossPathX[i1] < 50 && bossPathX[i1] >= 40) {
										attackReady = true;
										resetCounters();
										int j1 = randomInt(20);
										for (int k1 = 0; k1 < heroes.length; k1++) {
											if (l2d.hp[heroes[k1].type] > 0) {
												heroes[k1].attack(enemies[activeIndex].damage / 10 + j1, 1, 10);
											}
										}
									}
									// -10 marks a fireball as finished. The skill waits for the
									// last fireball (index 9) to reach it, so all ten must be
									// launched in turn.
									if (bossPathX[i1] <= 0) {
										bossPathX[i1] = -10;
									}
									if (i1 < fireballSprites.length - 1) {
										// The next fireball is launched when this one passes x in
										// [180,190). With 10 px steps this fires exactly once per
										// fireball.
										if (bossPathX[i1] < 190 && bossPathX[i1] >= 180) {
											bossPathX[i1 + 1] = 240 + randomInt(50);
										}
									}
								}
								for (int l1 = 0; l1 < chestCount; l1++) {
									if (bossPathY[i1] == 1) {
										effectSprites[l1].toFixed(heroAnchors[l1 + chestOpened][0]);
										effectSprites[l1].toInt(heroAnchors[l1 + chestOpened][1]);
										effectSprites[l1].paint(g);
										effectSprites[l1].nextFrame();
										if (i1 < fireballSprites.length - 1) {
											// When explosion copy 0 finishes, the explosion token
											// moves from slot i to i+1 and new targets are drawn.
											// The last slot never hands on and just keeps
											// replaying.
											if (effectSprites[0].getFrame() == effectSprites[0].getFrameCount() - 1) {
												bossPathY[i1 + 1] = 1;
												bossPathY[i1] = 2;
												chestCount = randomInt(3) + 1;
												if (chestCount == 1) {
													chestOpened = randomInt(3);
												} else if (chestCount == 2) {
													chestOpened = randomInt(2);
												} else {
													chestOpened = 0;
												}
											}
										}
									}
								}
							}
							if (bossPathX[fireballSprites.length - 1] == -10) {
								skillStep = 2;
							}
						} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
							busy = false;
							enemies[activeIndex].toFixed(1000);
							fireballSprites = null;
							Sprite.releaseCache();
							effectSprites = null;
							bossPathY = null;
							chestCount = 0;
							chestOpened = 0;
							skillStep = 0;
							castingSkill = false;
							killCount = 2;
						}
					} else if (enemies[activeIndex].type == 7) {
						if (chargeStage == 0) {
							enemies[activeIndex].state = 4;
							enemies[activeIndex].sprite.setAction(0);
							paused = true;
							chargeStage = 1;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
						if (paused) {
							return;
						}
						if (chargeStage != 1) {
							if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								enemies[activeIndex].toFixed(1000);
								chargeStage = 0;
								chargeIndex = 0;
								castingSkill = false;
								killCount = 2;
							}
							return;
						}
						if (enemies[activeIndex].sprite.getAction() != 1
								&& enemies[activeIndex].sprite.getAction() != 2
								&& enemies[activeIndex].sprite.getAction() != 3) {
							enemies[activeIndex].sprite.setAction(1);
						}
						if (enemies[activeIndex].sprite.getAction() == 1
								&& enemies[activeIndex].sprite.getFrame() > 5
								|| enemies[activeIndex].sprite.getAction() == 2) {
							enemies[activeIndex].velocity = -15;
						}
						if (enemies[activeIndex].sprite.getAction() == 3) {
							// During action 3 the velocity is read from chargeDelays, one entry
							// per frame. The array needs at least as many entries as action 3 has
							// frames.
							enemies[activeIndex].velocity = -chargeDelays[chargeIndex];
							chargeIndex++;
						}
						if (!enemies[activeIndex].isLastFrame()) {
							return;
						}
						if (enemies[activeIndex].sprite.getAction() == 1) {
							enemies[activeIndex].sprite.setAction(2);
							attackReady = true;
							resetCounters();
							int i2 = randomInt(20);
							if (l2d.hp[heroes[targetIndex2].type] > 0) {
								heroes[targetIndex2].attack(enemies[activeIndex].damage + i2, 1, 1);
							}
						} else if (enemies[activeIndex].sprite.getAction() == 2) {
							enemies[activeIndex].sprite.setAction(3);
							// After the hit the enemy is moved to x=400 before its action-3
							// animation plays.
							enemies[activeIndex].posX = 400;
						} else if (enemies[activeIndex].sprite.getAction() == 3) {
							chargeStage = 2;
							enemies[activeIndex].velocity = 0;
							enemies[activeIndex].sprite.setAction(0);
						}
					} else if (enemies[activeIndex].type == 8) {
						if (enemies2 == null) {
							enemies[activeIndex].state = 4;
							enemies[activeIndex].sprite.setAction(0);
							enemyOrder = new int[10];
							enemies2 = new Sprite[10];
							enemies2[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							for (int i = 1; i < enemies2.length; i++) {
								enemies2[i] = new Sprite(enemies2[0]);
							}
							fireX = enemies[activeIndex].posX;
							paused = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 30);
						if (paused) {
							return;
						}
						if (enemyIndex == 0) {
							enemies[activeIndex].sprite.setAction(1);
							enemyIndex = 1;
						} else if (enemyIndex != 1) {
							if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								// Cleanup moves enemies[targetIndex] rather than
								// enemies[activeIndex], unlike the other skill branches.
								enemies[targetIndex].toFixed(1000);
								Sprite.releaseCache();
								enemies2 = null;
								enemyOrder = null;
								enemyIndex = 0;
								fireX = 0;
								fireIndex = 0;
								castingSkill = false;
								killCount = 2;
							}
							return;
						} else {
							// escapedCount is 1 while the flame trail advances, 2 after the hit,
							// and 0 once the last spawned flame finishes its animation.
							if (enemyIndex == 1
									&& enemies[activeIndex].sprite.getAction() == 1
									&& enemies[activeIndex].sprite.getFrame() == 5) {
								escapedCount = 1;
							}
							if (enemies[activeIndex].isLastFrame()) {
								enemies[activeIndex].sprite.setAction(0);
							}
							if (escapedCount <= 0) {
								return;
							}
							for (int i = 0; i < enemyOrder.length; i++) {
								if (enemyOrder[i] > 0) {
									enemies2[i].toFixed(enemyOrder[i]);
									enemies2[i].toInt(heroes[targetIndex2].posY);
									enemies2[i].paint(g);
									enemies2[i].nextFrame();
									if (enemies2[i].getFrame() == enemies2[i].getFrameCount() - 1) {
										enemyOrder[i] = 0;
									}
									if (i > fireMaxIndex) {
										fireMaxIndex = i;
									}
								}
							}
							if (enemies2[fireMaxIndex].getFrame() == enemies2[fireMaxIndex].getFrameCount() - 1) {
								escapedCount = 0;
								enemyIndex++;
							}
							if (escapedCount != 1) {
								return;
							}
							// The flame moves 18 px left per frame toward the target. Only every
							// other step leaves a flame, stored at index fireIndex in enemyOrder,
							// so the ten slots cover about 20 steps (about 360 px).
							if (fireX > heroes[targetIndex2].posX) {
								fireX -= 18;
								if (fireIndex % 2 == 0) {
									enemyOrder[fireIndex] = fireX;
								}
								fireIndex++;
							} else {
								fireX = -100;
								attackReady = true;
								resetCounters();
								// On stageId 116 the hit is 9999 and skips the hp check that the
								// other branch uses.
								if (App.instance.world.stageId == 116) {
									heroes[targetIndex2].attack(9999, 1, 1);
								} else {
									int i3 = randomInt(20);
									if (l2d.hp[heroes[targetIndex2].type] > 0) {
										heroes[targetIndex2].attack(
												enemies[activeIndex].damage + i3, 1,
												1);
									}
								}
								escapedCount = 2;
							}
						}
					} else if (enemies[activeIndex].type == 9) {
						switch (enemies[activeIndex].defense) {
						case 0: // '\0'
							if (bossTowers == null) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								bossTowers = new Sprite[6];
								effectSprites = new Sprite[6];
								flameSteps = new int[6];
								bossTowers[0] = new Sprite("/spx/huoqiu.sprite", "/spx/huoqiu.png");
								bossTowers[0].setTransform(0);
								effectSprites[0] = new Sprite(baseSprite);
								effectSprites[0].setAction(0);
								for (int k2 = 1; k2 < bossTowers.length; k2++) {
									bossTowers[k2] = new Sprite(bossTowers[0]);
									effectSprites[k2] = new Sprite(effectSprites[0]);
								}

								bossHpTable = new int[6];
								for (int j3 = 0; j3 < bossHpTable.length; j3++) {
									bossHpTable[j3] = 240;
								}

								bossSpeed = new int[6];
								bossAtk = new int[6];
								bossDef = new int[6];
								paused = true;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (paused) {
								return;
							}
							if (bossAtk[0] == 0) {
								bossAtk[0] = 1;
							} else if (flameSteps[flameSteps.length - 1] < 2) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								for (int k3 = 0; k3 < bossTowers.length; k3++) {
									if (bossAtk[k3] == 1) {
										bossTowers[k3].toFixed(bossHpTable[k3]);
										bossTowers[k3].toInt(bossSpeed[k3]);
										bossTowers[k3].paint(g);
										bossTowers[k3].nextFrame();
										// Each tower moves from x=240 to bossRewards[k] in
										// bossCost[k] integer steps, so the truncated step can
										// leave it short of the target. bossCost entries must be
										// non-zero.
										if (bossDef[k3] < bossCost[k3]) {
											bossDef[k3]++;
											bossHpTable[k3] -= (240 - bossRewards[k3]) / bossCost[k3];
											bossSpeed[k3] += bossSpawnDelay[k3] / bossCost[k3];
										} else {
											bossAtk[k3] = 2;
											flameSteps[k3] = 1;
											attackReady = true;
											resetCounters();
											// On stageId 20 the last tower hits every hero for
											// 9999 without the hp check. The end of this skill on
											// that stage also switches into battleMode and phase
											// 1.
											if (App.instance.world.stageId != 20
													|| k3 != bossTowers.length - 1) {
												int l3 = randomInt(20);
												for (int l4 = 0; l4 < heroes.length; l4++) {
													if (l2d.hp[heroes[l4].type] > 0) {
														heroes[l4].attack(enemies[activeIndex].damage / 6 + l3, 1, 6);
													}
												}

											} else {
												for (int i4 = 0; i4 < heroes.length; i4++) {
													heroes[i4].attack(9999, 1, 1);
												}

											}
										}
									}
									// Tower k+1 starts once tower k has taken 8 steps, so a
									// bossCost below 8 stops the chain and the skill never
									// finishes.
									if (k3 < bossTowers.length - 1 && bossDef[k3] == 8) {
										bossAtk[k3 + 1] = 1;
									}
								}

								for (int i4 = 0; i4 < flameSteps.length; i4++) {
									if (flameSteps[i4] == 1) {
										effectSprites[i4].paint(g);
										effectSprites[i4].nextFrame();
										if (effectSprites[i4].getFrame() == effectSprites[i4].getFrameCount() - 1) {
											flameSteps[i4] = 2;
										}
									}
								}

							} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								if (App.instance.world.stageId == 20) {
									battleMode = true;
									phase = 1;
									bonusCounter = 0;
								}
								enemies[activeIndex].toFixed(1000);
								Sprite.releaseCache();
								bossTowers = null;
								Sprite.releaseCache();
								effectSprites = null;
								bossHpTable = null;
								bossSpeed = null;
								bossAtk = null;
								bossDef = null;
								flameSteps = null;
								castingSkill = false;
								killCount = 2;
							}
							break;

						case 1: // '\001'
							if (lightningSprite == null) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
								paused = true;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (paused) {
								return;
							}
							if (bossLimit == 0) {
								bossLimit = 1;
							} else if (bossLimit < 5) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								// A bolt fires about every 13 frames. bossLimit starts at 1 and
								// the branch runs while it is below 5, so four bolts land at
								// damage/4 each. boltDone is cleared elsewhere before the next
								// bolt can fire.
								if (!boltDone && bossCount > 12) {
									boltCount = randomInt(3) + 2;
									boltDone = true;
									bossLimit++;
									bossCount = 0;
									attackReady = true;
									resetCounters();
									int j4 = randomInt(20);
									for (int i5 = 0; i5 < heroes.length; i5++) {
										if (l2d.hp[heroes[i5].type] > 0) {
											heroes[i5].attack(enemies[activeIndex].damage / 4 + j4, 1, 4);
										}
									}

								}
								bossCount++;
							} else if (!boltDone && !heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								enemies[activeIndex].toFixed(1000);
								Sprite.releaseCache();
								lightningSprite = null;
								bossLimit = 0;
								bossCount = 0;
								boltCount = 0;
								for (int j5 = 0; j5 < heroes.length; j5++) {
									// The random skill roll indexes l2d.hp by slot number rather
									// than by heroes[j].type, unlike the damage checks.
									if (l2d.hp[j5] > 0 && randomInt(100) < 10) {
										heroes[j5].startSkill(4);
									}
								}

								castingSkill = false;
								killCount = 2;
							}
							drawBanner(g, 64, 216);
							break;

						case 2: // '\002'
							if (fireballSprites == null) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								for (int k5 = 0; k5 < enemies[activeIndex].hitSprite.getActionCount(); k5++) {
									enemies[activeIndex].hitSprite.setAction(k5);
									enemies[activeIndex].hitSprite.setTransform(2);
								}

								bossPathX = new int[10];
								fireballSprites = new Sprite[10];
								for (int k5 = 0; k5 < fireballSprites.length; k5++) {
									fireballSprites[k5] = new Sprite(enemies[activeIndex].hitSprite);
								}

								bossPathY = new int[10];
								iceSprites = new Sprite[3];
								iceSprites[0] = new Sprite("/spx/bingdong.sprite", "/spx/bingdong.png");
								for (int l5 = 1; l5 < iceSprites.length; l5++) {
									iceSprites[l5] = new Sprite(iceSprites[0]);
								}

								paused = true;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (paused) {
								return;
							}
							if (skillStep == 0) {
								skillStep = 1;
								bossPathX[0] = 240 + randomInt(50);
								bossPathY[0] = 1;
								chestCount = randomInt(3) + 1;
								if (chestCount == 1) {
									chestOpened = randomInt(3);
								} else if (chestCount == 2) {
									chestOpened = randomInt(2);
								} else {
									chestOpened = 0;
								}
							} else if (skillStep == 1) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								for (int k = 0; k < fireballSprites.length; k++) {
									if (bossPathX[k] > 0) {
										fireballSprites[k].toFixed(bossPathX[k]);
										fireballSprites[k].toInt(heroAnchors[k % 3][1] - 40);
										fireballSprites[k].paint(g);
										fireballSprites[k].nextFrame();
										bossPathX[k] -= 10;
										if (bossPathX[k] < 50 && bossPathX[k] >= 40) {
											attackReady = true;
											resetCounters();
											int i6 = randomInt(20);
											for (int j6 = 0; j6 < heroes.length; j6++) {
												if (App.instance.world.stageId != 24
														|| k != fireballSprites.length - 1) {
													if (l2d.hp[heroes[j6].type] > 0) {
														heroes[j6].attack(enemies[activeIndex].damage / 10 + i6, 1, 10);
													}

												} else if (l2d.hp[heroes[j6].type] > 0) {
													heroes[j6].attack(9999, 1, 10);
												}
											}

										}
										if (bossPathX[k] <= 0) {
											bossPathX[k] = -10;
										}
										if (k < fireballSprites.length - 1 && bossPathX[k] < 190
												&& bossPathX[k] >= 180) {
											bossPathX[k + 1] = 240 + randomInt(50);
										}
									}
									for (int j6 = 0; j6 < chestCount; j6++) {
										if (bossPathY[k] == 1) {
											iceSprites[j6].toFixed(heroAnchors[j6 + chestOpened][0]);
											iceSprites[j6].toInt(heroAnchors[j6 + chestOpened][1]);
											iceSprites[j6].paint(g);
											iceSprites[j6].nextFrame();
											if (k < fireballSprites.length - 1 && iceSprites[0].getFrame() == iceSprites[0].getFrameCount() - 1) {
												bossPathY[k + 1] = 1;
												bossPathY[k] = 2;
												chestCount = randomInt(3) + 1;
												if (chestCount == 1) {
													chestOpened = randomInt(3);
												} else if (chestCount == 2) {
													chestOpened = randomInt(2);
												} else {
													chestOpened = 0;
												}
											}
										}
									}

								}

								if (bossPathX[fireballSprites.length - 1] != -10) {
									return;
								}
								skillStep = 2;
							} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								enemies[activeIndex].toFixed(1000);
								fireballSprites = null;
								Sprite.releaseCache();
								iceSprites = null;
								bossPathY = null;
								chestCount = 0;
								chestOpened = 0;
								skillStep = 0;
								for (int k6 = 0; k6 < heroes.length; k6++) {
									if (l2d.hp[k6] > 0 && randomInt(100) < 20) {
										heroes[k6].startSkill(6);
									}
								}

								castingSkill = false;
								killCount = 2;
							}
							break;

						case 3: // '\003'
							if (chestValue == 0) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								paused = true;
								chestValue = 1;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (paused) {
								return;
							}
							if (chestValue == 1 && iceTimer < 70) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								if (pcs == null) {
									pcs = new Meteor[pcnum];
									for (int i7 = 0; i7 < pcs.length; i7++) {
										pcs[i7] = new Meteor();
									}

								}
								if (pcs != null) {
									for (int i7 = 0; i7 < pcs.length; i7++) {
										if (pcs[i7] != null) {
											pcs[i7].paint(g);
										}
									}

									pcg++;
									// Particles grow by 10 every other frame up to 100, and
									// resizeParticles is run every frame. pcnum must already be
									// positive when pcs is first built.
									if (pcnum < 100 && pcg % 2 == 0) {
										pcg = 1;
										pcnum += 10;
									}
									resizeParticles(pcnum);
									if (pcs != null) {
										for (int i7 = 0; i7 < pcs.length; i7++) {
											if (pcs[i7] != null) {
												pcs[i7].update();
											}
										}

									}
								}
								iceTimer++;
								// Every 7th frame hits all heroes, and the frame stops there. The
								// storm lasts 70 frames, so 10 hits in all.
								if (iceTimer % 7 == 0) {
									attackReady = true;
									resetCounters();
									int l6 = randomInt(20);
									for (int j7 = 0; j7 < heroes.length; j7++) {
										if (l2d.hp[heroes[j7].type] > 0) {
											heroes[j7].attack(enemies[activeIndex].damage / 10 + l6, 1, 10);
										}
									}

									return;
								}
							} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								busy = false;
								enemies[activeIndex].toFixed(1000);
								pcs = null;
								chestValue = 0;
								// pcnum and pcg are reset to their starting values so the next
								// storm grows from 10 particles again.
								pcnum = 10;
								pcg = 1;
								iceTimer = 0;
								for (int i7 = 0; i7 < heroes.length; i7++) {
									if (l2d.hp[i7] > 0) {
										heroes[i7].startSkill(0);
									}
								}

								castingSkill = false;
								killCount = 2;
							}
							break;

						default:
							break;
						}
					}
					return;
				}
			} else if (killCount == 2) {
				// On stageId 24 the turn ends here without moving the units back and without any
				// turn advance.
				if (App.instance.world.stageId == 24) {
					App.instance.world.stageEnded = true;
					phase = 5;
					fadeOut = false;
					return;
				}
				cursorY++;
				// The return trip subtracts the same truncated steps used on the way in, and line
				// 965 snaps back to the saved start, so rounding error never accumulates across
				// turns.
				enemies[activeIndex].posX -= bulletX;
				enemies[activeIndex].posY -= bgHeight;
				if (enemies.length > 2) {
					if (activeIndex != 1) {
						enemies[1].posX -= guardStepDx;
						enemies[1].posY -= elapsed;
					}
				}
				heroes[targetIndex2].posX -= targetStepDx;
				heroes[targetIndex2].posY -= targetStepDy;
				if (heroes.length > 2) {
					if (targetIndex2 != 0) {
						heroes[0].posX -= gridCols;
						heroes[0].posY -= gridRows;
					}
				}
				if (cursorY == speedLevel) {
					enemies[activeIndex].posX = startX;
					enemies[activeIndex].posY = startY;
					if (enemies.length > 2) {
						if (activeIndex != 1) {
							enemies[1].posX = bulletSpeed;
							enemies[1].posY = cooldown;
						}
					}
					heroes[targetIndex2].posX = lastY;
					heroes[targetIndex2].posY = mapWidth;
					if (heroes.length > 2) {
						if (targetIndex2 != 0) {
							heroes[0].posX = mapHeight;
							heroes[0].posY = stepCount;
						}
					}
					killCount = 0;
					cursorY = 0;
					// startX doubles as the "approach not yet set up" flag checked at line 123, so
					// it must be cleared here or the next skill would reuse stale targets and
					// steps.
					startX = 0;
					startY = 0;
					bulletSpeed = 0;
					cooldown = 0;
					bulletX = 0;
					bgHeight = 0;
					attackTimer = 0;
					fadeOut = false;
					// The order matters: the enemy ticks, enemies are reset, victory is checked,
					// and only then does the turn pass on, so a win is found before the next unit
					// acts.
					enemies[activeIndex].tick();
					resetEnemies();
					checkVictory();
					advanceToNextUnit();
				}
			}
		}
	}

	/**
	 * This is called right before each damage burst so the shake and flash counters start from
	 * their initial values each time.
	 */
	public final void resetCounters() {
		frameIndex = 6;
		idleFrames = 2;
		cameraX = 0;
		cameraY = 0;
		burstCount = 0;
		burstIndex = 0;
	}

}
