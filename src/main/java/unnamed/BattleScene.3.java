package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleScene implements J2ME.Updatable {
	private GameData game;
	private Random random;
	public int phase = 0;
	public int menuIndex;
	public int playerIndex;
	private int frameCounter;
	private int menuCursor;
	private int scrollY;
	private int selectTimer;
	private boolean paused;
	private int messageTimer;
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
	private int deltaX;
	private int deltaY;
	private int guardStepDx;
	private int elapsed;
	private int targetStepDx;
	private int targetStepDy;
	private int gridCols;
	private int gridRows;
	private int focusIndex;
	private boolean drawn;
	private int killCount;
	private boolean alive;
	private boolean autoBattle;
	private boolean showMenu;
	private int[][] directionOffsets = new int[][] { { 2, -2 }, { 4, 0 }, { 2, 2 }, { 0, 4 }, { -2, 2 }, { -4, 0 },
			{ -2, -2 }, { 0, -4 } };
	private boolean glowing;
	private int[] backdropBuffer;
	private boolean escaping;
	public int targetIndex;
	private int[] statusTable = new int[28];
	private boolean waiting;
	private boolean menuOpen;
	public boolean attackReady;
	public boolean isGameOver;
	private boolean attacking2;
	private boolean holding;
	private boolean busy;
	private int delayTimer;
	private String screamText = "\u54c7\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\uff01\uff01\uff01\uff01";
	private int[][] heroAnchors = { { unitSize << 1, 320 - unitSize * 3 + 5 },
			{ unitSize, 320 - unitSize * 5 + unitSize / 2 + 10 }, { unitSize, 320 - unitSize - unitSize / 2 } };
	private int[][] anchorPoints = { { 240 - (unitSize << 1), 320 - unitSize * 3 + 5 },
			{ 240 - unitSize, 320 - unitSize * 5 + unitSize / 2 + 10 },
			{ 240 - unitSize, 320 - unitSize - unitSize / 2 } };
	private Sprite[] flameSprites;
	private int[] flameX;
	private int[] flameY;
	private int[] flameTargetX;
	private int[] flameTargetY;
	private int[] flameMidY;
	private int flameSpeed = 5;
	private int[] flameSteps;
	private int[] flameFrames;
	private Sprite lightningSprite;
	private int boltCount;
	private int boltPhase;
	private int[] boltFrames = { 2, 3, 4, 3, 5 };
	private int boltIndex;
	private boolean boltDone;
	private Sprite[] blastSprites;
	private int[] blastState;
	private Sprite[][] gridSprites;
	private int[][] gridOffsets;
	private Sprite[] enemies2;
	private int[] enemyOrder;
	private int[] orderIndices = { 1, 2, 0 };
	private int enemyIndex;
	private Sprite selectedEnemy;
	private int fireX;
	private int escapedCount;
	private int fireIndex;
	private int fireMaxIndex;
	private Sprite[] effectSprites;
	private int[] fireballPhase;
	private Sprite[] bossTowers;
	private int[] bossHpTable;
	private int[] bossSpeed;
	private int[] bossAtk;
	private int[] bossDef;
	private int[] bossCost;
	private int[] bossRewards;
	private int[] bossSpawnDelay;
	public Sprite hitSprite;
	public Enemy[] enemies;
	public BattleUnit[] heroes;

	private void paintAttack(Graphics graphics) {
		drawSpeechBubble(graphics);
		if (isGameOver) {
			return;
		}

		if (drawn) {
			if (killCount == 0) {
				// move into attack position
				if (startX == 0) {
					// startX == 0 marks "not yet set up", so a hero whose posX really is 0 would
					// recompute its path every frame and never get a stable step; the return phase
					// resets startX to 0 for the next attack.
					startX = heroes[playerIndex].posX;
					startY = heroes[playerIndex].posY;
					// Integer division truncates each per-frame step, so after speedLevel steps
					// the unit can fall short of the anchor; the cursorY == speedLevel branch
					// below snaps it exactly. Example: start 30, anchor 96, speedLevel 5 gives a
					// step of 13, reaching 95 before the snap.
					deltaX = (heroAnchors[0][0] - startX) / speedLevel;
					deltaY = (heroAnchors[0][1] - startY) / speedLevel;

					// When a later hero in a party of three or more attacks, hero 0 slides toward
					// that hero's old spot so the two trade places; its own position is saved in
					// bulletSpeed/cooldown for the trip back.
					if (heroes.length > 2 && playerIndex > 0) {
						bulletSpeed = heroes[0].posX;
						cooldown = heroes[0].posY;
						guardStepDx = (startX - bulletSpeed) / speedLevel;
						elapsed = (startY - cooldown) / speedLevel;
					}

					// Only skills with target mode 0 pull the chosen enemy to the front anchor;
					// other modes leave enemies where they stand for the whole attack.
					if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].count] == 0) {
						lastY = enemies[targetIndex].posX;
						mapWidth = enemies[targetIndex].posY;
						targetStepDx = (anchorPoints[0][0] - lastY) / speedLevel;
						targetStepDy = (anchorPoints[0][1] - mapWidth) / speedLevel;

						// Enemy 1 moves into the target's old spot, unless the target is enemy 1
						// itself; its home position is kept in mapHeight/stepCount and the
						// target's in lastY/mapWidth.
						if (enemies.length > 2 && targetIndex != 1) {
							mapHeight = enemies[1].posX;
							stepCount = enemies[1].posY;
							gridCols = (lastY - mapHeight) / speedLevel;
							gridRows = (mapWidth - stepCount) / speedLevel;
						}
					}
				}
				++cursorY;
				heroes[playerIndex].posX += deltaX;
				heroes[playerIndex].posY += deltaY;

				if (heroes.length > 2 && playerIndex > 0) {
					heroes[0].posX += guardStepDx;
					heroes[0].posY += elapsed;
				}

				if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].count] == 0) {
					enemies[targetIndex].posX += targetStepDx;
					enemies[targetIndex].posY += targetStepDy;

					if (enemies.length > 2 && targetIndex != 1) {
						enemies[1].posX += gridCols;
						enemies[1].posY += gridRows;
					}
				}

				// Final step of the approach: every moved unit is placed exactly, covering the
				// rounding loss of the per-frame steps. Hero 0 goes to startX/startY, the
				// attacker's former place.
				if (cursorY == speedLevel) {
					heroes[playerIndex].posX = heroAnchors[0][0];
					heroes[playerIndex].posY = heroAnchors[0][1];

					if (heroes.length > 2 && playerIndex > 0) {
						heroes[0].posX = startX;
						heroes[0].posY = startY;
					}

					if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].count] == 0) {
						enemies[targetIndex].posX = anchorPoints[0][0];
						enemies[targetIndex].posY = anchorPoints[0][1];

						if (enemies.length > 2 && targetIndex != 1) {
							enemies[1].posX = lastY;
							enemies[1].posY = mapWidth;
						}
					}

					// killCount goes 0 approach, 1 skill, 2 return. cursorY counts the frames of
					// each move and must start at 0 for the next one.
					killCount = 1;
					cursorY = 0;
				}
				return;
			} else if (killCount == 1) {
				// play the selected skill
				if (glowing)
					return;

				if (heroes[playerIndex].type == 0) {
					switch (heroes[playerIndex].count) {
					case 0:
						if (flameSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAnimation(11);
							// MP is deducted once, on the first frame, since flameSprites being
							// null is the one-time setup guard; each skill case below uses its own
							// allocation as the same guard.
							game.mp[0] -= game.skillCost[0][0] + game.extraCost[0]; // Deduct MP
							flameSprites = new Sprite[4];
							flameSprites[0] = new Sprite("/spx/guangxiangzhan.sprite", "/spx/guangxiangzhan.png");

							for (int i = 1; i < 4; ++i) {
								flameSprites[i] = new Sprite(flameSprites[0]);
							}

							flameFrames = new int[4];
							flameX = new int[4];

							for (int i = 0; i < 4; ++i) {
								// Every flame starts off screen at x = -100, so each slides in
								// from the left toward its target column.
								flameX[i] = -100;
							}

							flameTargetX = new int[4];
							flameY = new int[4];
							flameTargetY = new int[4];
							// Targets are symmetric about the hero: flames 0 and 1 come from 150
							// above and below and stop 80 away, flames 2 and 3 start and stop 50
							// away, all lifted 30 to the sprite's centre.
							flameTargetX[0] = heroes[playerIndex].posX + 20;
							flameY[0] = heroes[playerIndex].posY - 150 - 30;
							flameTargetY[0] = heroes[playerIndex].posY - 80 - 30;
							flameTargetX[2] = heroes[playerIndex].posX + 20;
							flameY[2] = heroes[playerIndex].posY - 50 - 30;
							flameTargetY[2] = heroes[playerIndex].posY - 50 - 30;
							flameTargetX[3] = heroes[playerIndex].posX + 20;
							flameY[3] = heroes[playerIndex].posY + 50 - 30;
							flameTargetY[3] = heroes[playerIndex].posY + 50 - 30;
							flameTargetX[1] = heroes[playerIndex].posX + 20;
							flameY[1] = heroes[playerIndex].posY + 150 - 30;
							flameTargetY[1] = heroes[playerIndex].posY + 80 - 30;
							flameMidY = new int[4];
							flameMidY[0] = heroes[playerIndex].posY - 35;
							flameMidY[1] = heroes[playerIndex].posY - 35;
							flameMidY[2] = heroes[playerIndex].posY - 35;
							flameMidY[3] = heroes[playerIndex].posY - 35;
							flameSteps = new int[4];
							// holding stops the skill logic until it is cleared elsewhere;
							// drawTransition is still painted each frame meanwhile.
							holding = true;
						}
						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							for (int i = 0; i < 4; ++i) {
								// The first 25 frames of each flame are its entry; flameSteps caps
								// the slide at flameSpeed steps, and y is snapped afterwards so
								// truncated steps cannot leave it short.
								if (flameFrames[i] < 25) {
									++flameFrames[i];
									flameSprites[i].setAnimation(0);
									flameSprites[i].setX(flameX[i]);
									flameSprites[i].setY(flameY[i]);
									flameSprites[i].paint(graphics);
									flameSprites[i].nextFrame();
									if (flameSteps[i] < flameSpeed) {
										++flameSteps[i];
										flameX[i] += (flameTargetX[i] - flameX[i]) / flameSpeed;
										flameY[i] += (flameTargetY[i] - flameY[i]) / flameSpeed;
										if (flameSteps[i] == flameSpeed && flameY[i] != flameTargetY[i]) {
											flameY[i] = flameTargetY[i];
										}
									}
								} else {
									// flameSteps reaches 6 only on the first frame after entry
									// (the entry stops at flameSpeed = 5), so the sprite swap and
									// the hero's cast animation happen once.
									if (flameSteps[i] == 6) {
										flameSprites[i].setAnimation(1);
										heroes[playerIndex].sprite.setAnimation(2);
									}

									if (heroes[playerIndex].sprite.getAnimation() == 2
											&& heroes[playerIndex].isAnimationDone()) {
										heroes[playerIndex].sprite.setAnimation(0);
									}

									flameSprites[i].setX(flameX[i]);
									flameSprites[i].setY(flameY[i]);
									flameSprites[i].paint(graphics);
									flameSprites[i].nextFrame();
									// Flames leave one at a time: flame 0 first, each later one
									// only after the previous has passed x = 340. First it drifts
									// toward flameMidY for flameSpeed more steps, then moves right
									// by 30 per frame.
									if (i == 0 && flameX[i] < 340) {
										if (flameSteps[i] < flameSpeed << 1) {
											++flameSteps[i];
											flameY[i] += (flameMidY[i] - flameTargetY[i]) / 5;
										}

										if (flameSteps[i] >= flameSpeed << 1) {
											if (flameX[i] < 340) {
												flameX[i] += 30;
											}

											// Damage lands while a flame is in the 30-pixel band
											// 190..219; moving 30 per frame, it falls in that band
											// on exactly one frame, hitting once per flame.
											if (flameX[i] >= 190 && flameX[i] < 220) {
												int damage = randomRange(4) + 10;
												// In scene 16 the hit still plays and triggers
												// reactions, but with zero damage.
												if (App.instance.world.sceneId == 16) {
													damage = 0;
												}

												if (enemies[targetIndex].health > 0) {
													enemies[targetIndex].divide(
															game.skillPower[0][0] * game.attack[0] * damage / 400, 1);
												}

												attackReady = true;
												resetCounters();
											}
										}
									} else if (i > 0 && flameX[i - 1] >= 340) {
										if (flameSteps[i] < flameSpeed << 1) {
											++flameSteps[i];
											flameY[i] += (flameMidY[i] - flameTargetY[i]) / 5;
										}

										if (flameSteps[i] >= flameSpeed << 1) {
											if (flameX[i] < 340) {
												flameX[i] += 30;
											}

											if (flameX[i] >= 190 && flameX[i] < 220) {
												int damage = randomRange(4) + 10;
												if (App.instance.world.sceneId == 16) {
													damage = 0;
												}

												if (enemies[targetIndex].health > 0) {
													enemies[targetIndex].divide(
															game.skillPower[0][0] * game.attack[0] * damage / 400, 1);
												}

												attackReady = true;
												resetCounters();
											}
										}
									}
								}
							}

							// Cleanup waits for the last flame to leave and the target to stop
							// being active, so the hit reaction finishes before the return phase
							// starts.
							if (flameX[3] >= 340 && !enemies[targetIndex].active) {
								attacking2 = false;
								heroes[playerIndex].state = 0;
								Sprite.freeMemory();
								flameSprites = null;
								flameX = null;
								flameY = null;
								flameTargetX = null;
								flameTargetY = null;
								flameMidY = null;
								flameSteps = null;
								flameFrames = null;
								busy = false;
								killCount = 2;
							}
						}
						break;
					case 1:
						if (lightningSprite == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAnimation(11);
							game.mp[0] -= game.skillCost[0][1] + game.extraCost[0];
							lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
							// boltCount is drawn at random here and at each step, but nothing in
							// this branch reads it.
							boltCount = randomRange(3) + 2;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							if (boltPhase == 0) {
								if (heroes[playerIndex].sprite.getAnimation() == 11
										&& heroes[playerIndex].isAnimationDone()) {
									holding = true;
									boltPhase = 1;
								}
							} else if (boltPhase == 1) {
								// The hero walks right via onKeyPressed(-4) until 70 pixels short
								// of the target, then stops and plays boltFrames one after
								// another.
								if (heroes[playerIndex].posX < enemies[targetIndex].posX - 70) {
									heroes[playerIndex].onKeyPressed(-4);
								} else {
									boltPhase = 2;
									heroes[playerIndex].velocityX = 0;
								}
							} else if (boltPhase == 2) {
								heroes[playerIndex].sprite.setAnimation(boltFrames[boltIndex]);
								if (heroes[playerIndex].isAnimationDone()) {
									if (boltIndex < boltFrames.length - 1) {
										++boltIndex;
										boltCount = randomRange(3) + 2;
									} else {
										heroes[playerIndex].onKeyPressed(1000);
										boltPhase = 3;
									}
								}

								// boltDone blocks phase 3 in this method, so the return walk below
								// waits until something else clears it.
								if (heroes[playerIndex].isAtAttackPosition()) {
									int damage = randomRange(4) + 10;
									if (App.instance.world.sceneId == 16) {
										damage = 0;
									}

									if (enemies[targetIndex].health > 0) {
										enemies[targetIndex].divide(game.skillPower[0][1] * game.attack[0] * damage / 500,
												1);
									}

									attackReady = true;
									resetCounters();
									boltDone = true;
								}
							} else if (boltPhase == 3 && !boltDone) {
								// The hero walks back 10 pixels per frame to the anchor; cleanup
								// waits for the hero to be idle and the target no longer active.
								if (heroes[playerIndex].posX > heroAnchors[0][0]) {
									heroes[playerIndex].posX -= 10;
								} else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].active) {
									attacking2 = false;
									Sprite.freeMemory();
									lightningSprite = null;
									boltPhase = 0;
									boltIndex = 0;
									boltCount = 0;
									busy = false;
									killCount = 2;
								}
							}

							drawEnemyLabel(graphics, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
						}
						break;
					case 2:
						if (blastSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAnimation(11);
							game.mp[0] -= game.skillCost[0][2] + game.extraCost[0];
							blastSprites = new Sprite[6];
							blastSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");

							for (int i = 1; i < blastSprites.length; ++i) {
								blastSprites[i] = new Sprite(blastSprites[0]);
							}

							blastState = new int[6];
							holding = true;
						}
						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							if (blastState[0] == 0) {
								if (heroes[playerIndex].posX < enemies[targetIndex].posX - 70) {
									heroes[playerIndex].onKeyPressed(-4);
									return;
								}
								blastState[0] = 1;
								heroes[playerIndex].velocityX = 0;
								return;
							}
							if (blastState[0] == 1) {
								heroes[playerIndex].sprite.setAnimation(3);
								if (heroes[playerIndex].sprite.getAnimation() == 3 && heroes[playerIndex].sprite
										.getFrame() == heroes[playerIndex].sprite.getFrameCount() - 8) {
									blastState[0] = 2;
									blastState[2] = 2;
									blastState[4] = 2;
									attackReady = true;
									resetCounters();
									int damage = randomRange(4) + 10;
									if (App.instance.world.sceneId == 16) {
										damage = 0;
									}

									if (enemies[targetIndex].health > 0) {
										enemies[targetIndex].divide(game.skillPower[0][2] * game.attack[0] * damage / 200,
												1);
									}
									return;
								}
								break;
							}
							if (heroes[playerIndex].sprite.getAnimation() == 5) {
								if (heroes[playerIndex].sprite.getFrame() == heroes[playerIndex].sprite.getFrameCount()
										- 6) {
									blastState[1] = 2;
									blastState[3] = 2;
									blastState[5] = 2;
									attackReady = true;
									resetCounters();
									int damage = randomRange(4) + 10;
									if (App.instance.world.sceneId == 16) {
										damage = 0;
									}

									if (enemies[targetIndex].health > 0) {
										enemies[targetIndex].divide(game.skillPower[0][2] * game.attack[0] * damage / 200,
												1);
									}
								}

								if (heroes[playerIndex].isAnimationDone()) {
									heroes[playerIndex].onKeyPressed(1000);
								}
							}

							for (int i = 0; i < blastState.length; ++i) {
								if (blastState[i] == 2) {
									// The six blasts form a 3x2 grid, 45 apart in x and 60 in y,
									// measured from the hero sprite's position each frame so they
									// follow the hero.
									blastSprites[i].setX(heroes[playerIndex].sprite.getX() + 20 + i % 3 * 45);
									blastSprites[i].setY(heroes[playerIndex].sprite.getY() - 30 + i / 3 * 60);
									blastSprites[i].paint(graphics);
									blastSprites[i].nextFrame();
								}
							}

							// When the first volley ends, animation 5 starts the second; when the
							// second ends, all six become 3, and state 3 on blast 5 opens cleanup.
							if (blastState[0] == 2 && blastSprites[0].getFrame() == blastSprites[0].getFrameCount() - 1
									|| blastState[1] == 2
											&& blastSprites[1].getFrame() == blastSprites[1].getFrameCount() - 1) {
								blastState[0] = 3;
								blastState[2] = 3;
								blastState[4] = 3;
								if (blastState[1] == 0) {
									heroes[playerIndex].sprite.setAnimation(5);
								} else {
									blastState[1] = 3;
									blastState[3] = 3;
									blastState[5] = 3;
								}
							}

							if (blastState[5] == 3 && !enemies[targetIndex].active) {
								if (heroes[playerIndex].posX > heroAnchors[0][0]) {
									heroes[playerIndex].posX -= 10;
									return;
								}
								attacking2 = false;
								Sprite.freeMemory();
								blastSprites = null;
								blastState = null;
								busy = false;
								killCount = 2;
							}
						}
						break;
					case 3:
						if (gridSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAnimation(11);
							game.mp[0] -= game.skillCost[0][3] + game.extraCost[0];
							gridOffsets = new int[3][6];
							gridSprites = new Sprite[3][6];
							gridSprites[0][0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");

							for (int row = 0; row < gridSprites.length; ++row) {
								for (int col = 0; col < gridSprites[row].length; ++col) {
									if (row != 0 || col != 0) {
										gridSprites[row][col] = new Sprite(gridSprites[0][0]);
									}
								}
							}

							holding = true;
							// Set to 1 at setup, so the 0 to 1 step below is skipped for this
							// skill.
							gridOffsets[0][0] = 1;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							if (gridOffsets[0][0] == 0) {
								gridOffsets[0][0] = 1;
								return;
							}

							if (gridOffsets[0][0] == 1) {
								heroes[playerIndex].sprite.setAnimation(3);
								if (heroes[playerIndex].sprite.getAnimation() == 3
										&& heroes[playerIndex].sprite.getFrame() == 1) {
									gridOffsets[0][0] = 2;
									gridOffsets[1][0] = 2;
									gridOffsets[2][0] = 2;
									return;
								}
								break;
							}

							if (heroes[playerIndex].isAnimationDone()) {
								heroes[playerIndex].onKeyPressed(1000);
							}

							for (int row = 0; row < gridOffsets.length; ++row) {
								for (int col = 0; col < gridOffsets[row].length; ++col) {
									if (gridOffsets[row][col] == 2) {
										gridSprites[row][col].setX(heroes[playerIndex].sprite.getX() - 20 + col * 35);
										gridSprites[row][col].setY(anchorPoints[row][1]);
										gridSprites[row][col].paint(graphics);
										gridSprites[row][col].nextFrame();
										// Frame 6 of each explosion lights the next cell in its
										// row, so the fire walks 35 pixels per cell along the
										// three anchor rows. The last cell of row 2 deals damage
										// to every enemy.
										if (gridSprites[row][col].getFrame() == 6) {
											attackReady = true;
											resetCounters();
											if (col < gridOffsets[row].length - 1 && gridOffsets[row][col + 1] == 0) {
												gridOffsets[row][col + 1] = 2;
											}

											if (row == 2 && col == gridOffsets[row].length - 1) {
												for (int e = 0; e < enemies.length; ++e) {
													int damage = randomRange(4) + 10;
													if (App.instance.world.sceneId == 16) {
														damage = 0;
													}

													if (enemies[e].health > 0) {
														enemies[e].divide(
																game.skillPower[0][3] * game.attack[0] * damage / 100, 1);
													}
												}
											}
										}

										if (gridSprites[row][col].getFrame() == gridSprites[row][col].getFrameCount()
												- 1) {
											gridOffsets[row][col] = 3;
										}
									}
								}
							}

							// Cleanup waits on enemy 0 being inactive, not the target, since this
							// skill hits all enemies.
							if (gridSprites[2][gridSprites[0].length - 1]
									.getFrame() == gridSprites[2][gridSprites[0].length - 1].getFrameCount() - 1
									&& !enemies[0].active) {
								attacking2 = false;
								Sprite.freeMemory();
								gridSprites[0][0] = null;
								gridSprites = null;
								gridOffsets = null;
								busy = false;
								killCount = 2;
							}
						}
						break;
					case 4:
						if (bossTowers == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAnimation(11);
							game.mp[0] -= game.skillCost[0][4] + game.extraCost[0];
							bossTowers = new Sprite[6];
							effectSprites = new Sprite[6];
							fireballPhase = new int[6];
							enemies2 = new Sprite[1];
							enemyOrder = new int[1];
							enemies2[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							bossTowers[0] = new Sprite("/spx/huoqiu.sprite", "/spx/huoqiu.png");
							bossTowers[0].setTransform(2);
							effectSprites[0] = new Sprite(hitSprite);
							effectSprites[0].setAnimation(0);

							for (int i = 1; i < bossTowers.length; ++i) {
								bossTowers[i] = new Sprite(bossTowers[0]);
								effectSprites[i] = new Sprite(effectSprites[0]);
							}

							bossHpTable = new int[6];
							bossSpeed = new int[6];
							bossAtk = new int[6];
							bossDef = new int[6];
							holding = true;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							if (bossAtk[0] == 0) {
								bossAtk[0] = 1;
								return;
							}

							if (fireballPhase[fireballPhase.length - 1] < 2) {
								for (int i = 0; i < bossTowers.length; ++i) {
									if (bossAtk[i] == 1) {
										bossTowers[i].setX(bossHpTable[i]);
										bossTowers[i].setY(bossSpeed[i]);
										bossTowers[i].paint(graphics);
										bossTowers[i].nextFrame();
										// bossCost, bossRewards and bossSpawnDelay are read here
										// but never set in this method; their lengths and non-zero
										// values must come from elsewhere, or the divisions fail.
										if (bossDef[i] < bossCost[i]) {
											++bossDef[i];
											bossHpTable[i] += (240 - bossRewards[i]) / bossCost[i];
											bossSpeed[i] += bossSpawnDelay[i] / bossCost[i];
										} else {
											bossAtk[i] = 2;
											fireballPhase[i] = 1;

											for (int e = 0; e < enemies.length; ++e) {
												attackReady = true;
												resetCounters();
												int damage = randomRange(4) + 10;
												if (App.instance.world.sceneId == 16) {
													damage = 0;
												}

												if (enemies[e].health > 0) {
													enemies[e].divide(game.skillPower[0][4] * game.attack[0] * damage / 600,
															1);
												}
											}
										}
									}

									// A fireball's eighth travel step launches the next one, so
									// the six come in staggered waves.
									if (i < bossTowers.length - 1 && bossDef[i] == 8) {
										bossAtk[i + 1] = 1;
									}
								}

								for (int i = 0; i < fireballPhase.length; ++i) {
									if (fireballPhase[i] == 1) {
										effectSprites[i].paint(graphics);
										effectSprites[i].nextFrame();
										if (effectSprites[i].getFrame() == effectSprites[i].getFrameCount() - 1) {
											fireballPhase[i] = 2;
										}
									}
								}

								// One explosion sprite visits the enemy anchors in the order
								// orderIndices (1, 2, 0), moving on at the end of each animation.
								if (fireballPhase[0] > 0 && enemyOrder[0] < orderIndices.length) {
									enemies2[0].setX(anchorPoints[orderIndices[enemyOrder[0]]][0]);
									enemies2[0].setY(anchorPoints[orderIndices[enemyOrder[0]]][1]);
									enemies2[0].paint(graphics);
									enemies2[0].nextFrame();
									if (enemies2[0].getFrame() == enemies2[0].getFrameCount() - 1) {
										++enemyOrder[0];
										return;
									}
								}
								break;
							}

							if (!enemies[0].active) {
								attacking2 = false;
								enemies[targetIndex].state = 0;
								heroes[playerIndex].onKeyPressed(1000);
								Sprite.freeMemory();
								bossTowers = null;
								Sprite.freeMemory();
								effectSprites = null;
								bossHpTable = null;
								bossSpeed = null;
								bossAtk = null;
								bossDef = null;
								fireballPhase = null;
								enemyOrder = null;
								Sprite.freeMemory();
								enemies2 = null;
								busy = false;
								killCount = 2;
							}
						}
						break;
					case 5:
						if (selectedEnemy == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAnimation(11);
							game.mp[0] -= game.skillCost[0][5] + game.extraCost[0];
							selectedEnemy = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
							enemyOrder = new int[10];
							enemies2 = new Sprite[10];
							enemies2[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");

							for (int i = 1; i < enemies2.length; ++i) {
								enemies2[i] = new Sprite(enemies2[0]);
							}

							fireX = heroes[playerIndex].posX;
							holding = true;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							if (enemyIndex == 0) {
								heroes[playerIndex].sprite.setAnimation(4);
								enemyIndex = 1;
								return;
							}

							// Stages 1, 3 and 5 wait for a set frame of hero animations 4, 3 and 5
							// to launch a fireball; stages 2 and 4 only switch the animation.
							if (enemyIndex < 6) {
								if (enemyIndex == 1) {
									if (heroes[playerIndex].sprite.getAnimation() == 4
											&& heroes[playerIndex].sprite.getFrame() == 2) {
										escapedCount = 1;
									}
								} else if (enemyIndex == 2) {
									heroes[playerIndex].sprite.setAnimation(3);
									enemyIndex = 3;
								} else if (enemyIndex == 3) {
									if (heroes[playerIndex].sprite.getAnimation() == 3
											&& heroes[playerIndex].sprite.getFrame() == 5) {
										escapedCount = 1;
										fireX = heroes[playerIndex].posX;
									}
								} else if (enemyIndex == 4) {
									heroes[playerIndex].sprite.setAnimation(5);
									enemyIndex = 5;
								} else if (enemyIndex == 5 && heroes[playerIndex].sprite.getAnimation() == 5
										&& heroes[playerIndex].sprite.getFrame() == 6) {
									escapedCount = 1;
									fireX = heroes[playerIndex].posX;
								}

								if (heroes[playerIndex].isAnimationDone()) {
									heroes[playerIndex].sprite.setAnimation(0);
								}

								// escapedCount 1 means the fireball is flying, 2 means it has hit
								// and its explosion trail is still playing.
								if (escapedCount > 0 && escapedCount < 3) {
									for (int i = 0; i < enemyOrder.length; ++i) {
										if (enemyOrder[i] > 0) {
											enemies2[i].setX(enemyOrder[i]);
											enemies2[i].setY(enemies[targetIndex].posY);
											enemies2[i].paint(graphics);
											enemies2[i].nextFrame();
											if (enemies2[i].getFrame() == enemies2[i].getFrameCount() - 1) {
												enemyOrder[i] = 0;
											}

											if (i > fireMaxIndex) {
												fireMaxIndex = i;
											}
										}
									}

									// fireMaxIndex is the furthest trail slot used; when its
									// explosion ends, the trail is reset and the next stage
									// begins.
									if (enemies2[fireMaxIndex].getFrame() == enemies2[fireMaxIndex].getFrameCount() - 1) {
										escapedCount = 0;
										++enemyIndex;
										fireIndex = 0;
										enemyOrder = new int[10];
										fireMaxIndex = 0;

										for (int i = 0; i < enemyOrder.length; ++i) {
											enemies2[i].setFrame(0);
										}
									}

									if (escapedCount == 1) {
										selectedEnemy.setAnimation(2);
										selectedEnemy.setX(fireX);
										selectedEnemy.setY(heroes[playerIndex].posY - 40);
										selectedEnemy.paint(graphics);
										selectedEnemy.nextFrame();
										if (fireX < enemies[targetIndex].posX) {
											fireX += 18;
											// Every other 18-pixel step of flight drops a trail
											// explosion, so enemyOrder holds its x position; 0
											// means a free slot.
											if (fireIndex % 2 == 0) {
												enemyOrder[fireIndex] = fireX;
											}

											++fireIndex;
											return;
										}

										fireX = -100;
										attackReady = true;
										resetCounters();
										int damage = randomRange(4) + 10;
										if (App.instance.world.sceneId == 16) {
											damage = 0;
										}

										if (enemies[targetIndex].health > 0) {
											enemies[targetIndex].divide(game.skillPower[0][5] * game.attack[0] * damage / 300,
													1);
										}

										escapedCount = 2;
										return;
									}
								}
								break;
							}

							if (!enemies[0].active) {
								attacking2 = false;
								enemies[targetIndex].state = 0;
								heroes[playerIndex].onKeyPressed(1000);
								Sprite.freeMemory();
								selectedEnemy = null;
								Sprite.freeMemory();
								enemies2 = null;
								enemyIndex = 0;
								fireX = 0;
								busy = false;
								killCount = 2;
							}
						}
						break;
					case 6:
						drawCometStrike(graphics);
						break;
					case 7:
						drawSpikeWall(graphics);
						break;
					case 8:
						drawShockwave(graphics);
						return;
					default:
						return;
					}
				} else if (heroes[playerIndex].type == 1) {
					switch (heroes[playerIndex].count) {
					case 0:
						fireBallAttack(graphics);
						break;
					case 1:
						iceAttack(graphics);
						break;
					case 2:
						healAllUnits(graphics);
						break;
					case 3:
						windStormAttack(graphics);
						break;
					case 4:
						raiseDefense(graphics);
						break;
					case 5:
						snowStormAttack(graphics);
						break;
					case 6:
						frostFireball(graphics);
						break;
					case 7:
						thunderStrike(graphics);
						break;
					case 8:
						windStorm(graphics);
						return;
					default:
						return;
					}
				} else if (heroes[playerIndex].type == 2) {
					switch (heroes[playerIndex].count) {
					case 0:
						rockFall(graphics);
						break;
					case 1:
						earthquake(graphics);
						break;
					case 2:
						fireBlast(graphics);
						break;
					case 3:
						fireRain(graphics);
						break;
					case 4:
						drawFireBurst(graphics);
						break;
					case 5:
						drawFireRain(graphics);
						break;
					case 6:
						drawHealBoost(graphics);
						break;
					case 7:
						drawFireIce(graphics);
						break;
					case 8:
						drawLightning(graphics);
						return;
					default:
						return;
					}
				} else if (heroes[playerIndex].type == 3) {
					drawFireballChain(graphics);
				}

				return;
			} else if (killCount == 2) {
				// move back to the starting position
				++cursorY;
				// Reverses the approach with the same truncated steps, then snaps to the saved
				// positions, so rounding error never builds up.
				heroes[playerIndex].posX -= deltaX;
				heroes[playerIndex].posY -= deltaY;

				if (heroes.length > 2 && playerIndex > 0) {
					heroes[0].posX -= guardStepDx;
					heroes[0].posY -= elapsed;
				}

				if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].count] == 0) {
					enemies[targetIndex].posX -= targetStepDx;
					enemies[targetIndex].posY -= targetStepDy;
					if (enemies.length > 2 && targetIndex != 1) {
						enemies[1].posX -= gridCols;
						enemies[1].posY -= gridRows;
					}
				}

				if (cursorY == speedLevel) {
					heroes[playerIndex].posX = startX;
					heroes[playerIndex].posY = startY;

					if (heroes.length > 2 && playerIndex > 0) {
						heroes[0].posX = bulletSpeed;
						heroes[0].posY = cooldown;
					}

					if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].count] == 0) {
						enemies[targetIndex].posX = lastY;
						enemies[targetIndex].posY = mapWidth;

						if (enemies.length > 2 && targetIndex != 1) {
							enemies[1].posX = mapHeight;
							enemies[1].posY = stepCount;
						}
					}
					// Clearing startX to 0 re-arms the approach setup for the next attacker; drawn
					// = false stops this method until drawn is set again.
					killCount = 0;
					cursorY = 0;
					startX = 0;
					startY = 0;
					bulletSpeed = 0;
					cooldown = 0;
					deltaX = 0;
					deltaY = 0;
					focusIndex = 0;
					drawn = false;
					heroes[playerIndex].updateSkill();
					heroes[playerIndex].updateTimers();
					resetAttackState();
					checkVictory();
					advanceToNextUnit();
				}
			}
		}
	}

}
