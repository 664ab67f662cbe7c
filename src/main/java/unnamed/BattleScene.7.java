package unnamed;

import J2ME.Updatable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen; paint both draws the frame and advances battle state, so it must run once
 * per frame for the timers and phase steps below to progress.
 */
public final class BattleScene implements Updatable {

	private boolean holding;
	private boolean busy;
	private boolean escapeActive;
	private Player game;

	private Random random;
	/**
	 * 战斗界面状态标记
	 */
	public int phase = 0;
	public int damageDealt;
	/**
	 * 己方序号
	 */
	public int playerIndex;
	/**
	 * 敌方序号
	 */
	private int activeIndex;
	private int guestState;
	private boolean paused;
	private int elapsed;
	private boolean drawn;
	private boolean attacking;
	private boolean active;
	private boolean fadeOut;

	public int cameraX;
	public int cameraY;

    private int[][] directionOffsets = {{+2,-2},{+4,0},{+2,+2},{0,+4},{-2,+2},{-4,0},{-2,-2},{0,-4}};

	public int displayedHp;
	private boolean glowing;
	private boolean alive;
	private int bounceDirection;
	private int bounceOffset;

	private int[][] enemyStack;
	/**
	 * 各角色提升的等级数
	 */
	private int[] levelUpGains = new int[3];
	private boolean enemyVisible;
	private boolean firstPressDone;
	private boolean autoPlay;
	private boolean flagM;
	private int autoTimer;
	private boolean defeated;
	private int arrowX;
	private int arrowY;
	
	private int heroIndex = 0;
	public boolean attackReady;
	private Sprite burstEffect;
	private int burstFrame;
	private int delayTicks;
	private int delayLimit;
	private boolean introSpriteActive;
	private boolean suspended;
	private int exitStep;
	private boolean battleMode;
	private String screamText = "\u54c7\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\uff01\uff01\uff01\uff01";
	private Vector effectList;
	/**
	 * 加载计数，每帧加二
	 */
	private int frameDelay;
	/** 己方角色站位 */
	private int[][] heroSlots = {{unitSpacing << 1, 320 - unitSpacing * 3 + 5}, {unitSpacing, 320 - unitSpacing * 5 + unitSpacing / 2 + 10}, {unitSpacing, 320 - unitSpacing - unitSpacing / 2}};
	/** 按人数选用的站位 */
	private int[][] slotLayouts = {{0}, {1, 2}, {0, 1, 2}};
	public int battleType = 2;
	public int battleVariant = 0;
	private int[] indexTable;
	private Image battleBackground;
	private Image arrowImage;
	public Image shadowImage;
	public Image iconImage;
	public Sprite groundEffect;
	private Sprite dustSprite;
	private Sprite deathSprite;
	public Sprite hitEffect;
	private Sprite[] menuSprites;
	private Sprite healEffect;
	private Sprite statusSprite;
	private Image[] plusImages;
	private Image[] nameImages;
	private Image portraitFrame;
	private Image[] menuTextImages;
	public Image[] healImages;
	public Image[] gainImages;
	public Image[] statusImages;
	private Image[] boostImages;
	public Image immuneImage;
	public Image dodgeImage;
	public Image damageImage;
	public Image lossImage;
	public Image drainImage;
	private Image debuffImage;
	public Unit[] enemies;
	public Hero[] heroes;
	public int[] backupValues;
	public int[][] backupTable;
	private boolean isSaveDirty;

	/**
	 * 绘制战斗画面
	 */
	public final void paint(Graphics g) {
		if (this.suspended) {
			return;
		}
		switch (this.phase) {
		case 0:
		{
			// 分步加载资源
			App.instance.world.drawLoading(g, this.frameDelay);
			// Resources load in steps keyed to exact counter values 30, 32, 34 and 36; because the
			// counter moves by 2 from an even start, each step runs exactly once. An odd start or
			// a different increment would skip every load.
			this.frameDelay += 2;
			try {
				// Heroes are built here, before the background and enemies at 32 and the shared
				// images at 34; later steps and the battle phases assume heroes already exists.
				if (this.frameDelay == 30) {
					this.dustSprite = new Sprite("/spx/chentu.sprite", "/spx/chentu.png");
					this.deathSprite = new Sprite("/spx/siwang.sprite", "/spx/siwang.png");
					this.healEffect = new Sprite("/spx/huifuxiaoguo.sprite", "/spx/huifuxiaoguo.png");
					this.statusSprite = new Sprite("/spx/zhuangtai.sprite", "/spx/zhuangtai.png");
					if (App.instance.world.stageId == 45 || App.instance.world.stageId == 46) {
						// On stages 45 and 46 the second party slot is forced to member type 3
						// before the party count is read, so it is part of this battle's roster.
						this.game.partyMembers[1] = 3;
					}
					// Party size is the last member index plus one; it selects a row of
					// slotLayouts, so it must be 1 to 3 or the layout lookup goes out of bounds.
					int count = this.game.getLastMemberIndex() + 1;
					this.heroes = new Hero[count];
					for (int slot = 0; slot < count; slot++) {
						if (this.game.partyMembers[slot] == 0) {
							this.heroes[slot] = new WaerteHero();
							this.heroes[slot].sprite = new Sprite("/zj/waerte.sprite", "/zj/waerte.png");
						} else if (this.game.partyMembers[slot] == 1) {
							this.heroes[slot] = new LilinaHero();
							this.heroes[slot].sprite = new Sprite("/zj/lilina.sprite", "/zj/lilina.png");
						} else if (this.game.partyMembers[slot] == 2) {
							this.heroes[slot] = new LeinadeHero();
							this.heroes[slot].sprite = new Sprite("/zj/leinade.sprite", "/zj/leinade.png");
						} else if (this.game.partyMembers[slot] == 3) {
							this.heroes[slot] = new XilufeisiHero();
							this.heroes[slot].sprite = new Sprite("/zj/xilufeisi.sprite", "/zj/xilufeisi.png");
							// Type 3 joins as a guest on stages 45 to 49 with a fixed level 9 and
							// 40 experience; refreshStats must follow so derived stats match the
							// forced level.
							if (App.instance.world.stageId >= 45 && App.instance.world.stageId < 50) {
								this.heroes[slot].level = 9;
								this.heroes[slot].experience = 40;
								this.heroes[slot].refreshStats();
								this.guestState = 1;
							}
						} else if (this.game.partyMembers[slot] == 4) {
							this.heroes[slot] = new DekeHero();
							this.heroes[slot].sprite = new Sprite("/zj/deke.sprite", "/zj/deke.png");
						}
						// statusSprite, dustSprite and healEffect must already be loaded above,
						// because each hero receives a copy built from them.
						this.heroes[slot].statusSprite = new Sprite(this.statusSprite);
						new Sprite(this.dustSprite);
						this.heroes[slot].healSprite = new Sprite(this.healEffect);
						this.heroes[slot].type = this.game.partyMembers[slot];
						// Position comes from the layout for this party size. For example, with
						// two members slot 0 maps to heroSlots[1] and slot 1 to heroSlots[2].
						this.heroes[slot].posX = this.heroSlots[this.slotLayouts[count - 1][slot]][0];
						this.heroes[slot].posY = this.heroSlots[this.slotLayouts[count - 1][slot]][1];
					}
				} else if (this.frameDelay == 32) {
					this.isSaveDirty = false;
					if (this.battleType != 7 && this.battleType != 4 && this.battleType != 9) {
						if (this.battleType == 0) {
							// Background images are read from one packed file at fixed offsets;
							// the offset chosen depends on battleType.
							this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 51296);
						} else {
							// Every battle type except 0, 4, 7 and 9 also turns on the extra HUD
							// drawn during the battle phases.
							this.isSaveDirty = true;
							this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 0);
						}
					} else {
						this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 25539);
					}
					if (App.instance.world.stageId != 164 && App.instance.world.stageId != 195) {
						if (App.instance.world.stageId != 14 && App.instance.world.stageId != 21) {
							if (App.instance.world.stageId != 107 && App.instance.world.stageId != 114) {
								// Special stages override battleType and battleVariant before
								// spawnEnemies runs, so the spawned formation follows the
								// overridden type.
								this.spawnEnemies(-1);
							} else {
								this.battleType = 3;
								this.battleVariant = 0;
								this.spawnEnemies(1);
							}
						} else {
							this.battleType = 2;
							this.battleVariant = 0;
							this.spawnEnemies(1);
						}
					} else {
						// Stages 164 and 195 write into the shared formation and stat tables; the
						// write lasts beyond this battle.
						this.enemyFormations[2][0][0] = 7;
						this.battleType = 2;
						this.battleVariant = 0;
						if (App.instance.world.stageId == 164) {
							this.spawnEnemies(1);
						} else {
							this.enemyStats[7][2][0] = 550;
							this.spawnEnemies(3);
						}
						this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 25539);
					}
					if (App.instance.world.stageId == 14 || App.instance.world.stageId == 164) {
						// 备份并清空队伍数据
						this.backupValues = new int[this.game.hp.length];
						for (int i = 0; i < this.backupValues.length; i++) {
							this.backupValues[i] = this.game.statusValues[i];
						}
						this.game.statusValues = new int[this.game.hp.length];
						this.backupTable = new int[this.game.hp.length][9];
						for (int i = 0; i < this.backupTable.length; i++) {
							for (int j = 0; j < this.backupTable[i].length; j++) {
								this.backupTable[i][j] = this.game.equipment[i][j];
							}
						}
						this.game.equipment = new int[this.game.hp.length][9];
						if (App.instance.world.stageId == 14) {
							// Stage 14 additionally refills every member's HP to its maximum.
							for (int i = 0; i < this.game.hp.length; i++) {
								this.game.hp[i] = this.game.maxHp[i];
							}
						}
						if (App.instance.world.stageId == 164) {
							// On stage 164 enemy type 7 under battle type 2 is renamed in the
							// shared name table, so the new name also shows anywhere else that
							// entry is read.
							this.game.enemyNames[7][2] = "\u4e0a\u53e4\u5de8\u4eba";
						}
					}
				} else if (this.frameDelay == 34) {
					this.arrowImage = Image.createImage("/game2/jiantou.png");
					this.iconImage = Image.createImage("/game2/tilitiao.png");
					this.shadowImage = Image.createImage("/game2/rentouying.png");
					this.groundEffect = new Sprite("/spx/dimianxiaoguo.sprite", "/spx/dimianxiaoguo.png");
					this.portraitFrame = Image.createImage("/game2/touxiangkuang.png");
					Image.createImage("/game2/tiaoguo.png");
					this.immuneImage = Image.createImage("/game2/wuxiao.png");
					this.dodgeImage = Image.createImage("/game2/shanbi.png");
					this.menuSprites = new Sprite[4];
					this.menuSprites[0] = new Sprite("/spx/zhandoucaidan.sprite", "/spx/zhandoucaidan.png");
					this.hitEffect = new Sprite("/spx/aidaxiaoguo.sprite", "/spx/aidaxiaoguo.png");
					for (int i = 1; i < this.menuSprites.length; i++) {
						this.menuSprites[i] = new Sprite(this.menuSprites[0]);
					}
					this.burstEffect = new Sprite("/spx/baojixiaoguo.sprite", "/spx/baojixiaoguo.png");
				} else if (this.frameDelay == 36) {
					this.nameImages = new Image[3];
					for (int i = 0; i < this.nameImages.length; i++) {
						this.nameImages[i] = Image.createImage("/game2/renming" + i + ".png");
					}
					// 顺序读取，最后一张时结束读取
					this.menuTextImages = new Image[4];
					// Each read takes the next image from the stream; only the last read passes
					// true, which ends reading that file. Calls must stay in this order and count.
					for (int i = 0; i < this.menuTextImages.length - 1; i++) {
						this.menuTextImages[i] = ResourceUtil.loadImageStream("/data/caidanstr.bin", false);
					}
					this.menuTextImages[this.menuTextImages.length - 1] = ResourceUtil.loadImageStream("/data/caidanstr.bin", true);
					this.statusImages = new Image[7];
					for (int i = 0; i < this.statusImages.length - 1; i++) {
						this.statusImages[i] = ResourceUtil.loadImageStream("/data/zhuangtai.bin", false);
					}
					this.statusImages[this.statusImages.length - 1] = ResourceUtil.loadImageStream("/data/zhuangtai.bin", true);
					this.plusImages = new Image[2];
					// jiahao.bin images are read one after another into plusImages, boostImages,
					// healImages and then gainImages; only the final gain image closes the file,
					// so reordering these arrays changes which picture each holds.
					for (int i = 0; i < this.plusImages.length; i++) {
						this.plusImages[i] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					}
					this.boostImages = new Image[4];
					for (int i = 0; i < this.boostImages.length; i++) {
						this.boostImages[i] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					}
					this.healImages = new Image[2];
					for (int i = 0; i < this.healImages.length; i++) {
						this.healImages[i] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					}
					this.gainImages = new Image[2];
					this.gainImages[0] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					this.gainImages[1] = ResourceUtil.loadImageStream("/data/jiahao.bin", true);
					this.lossImage = ResourceUtil.loadImageStream("/data/jian.bin", false);
					this.damageImage = ResourceUtil.loadImageStream("/data/jian.bin", false);
					this.drainImage = ResourceUtil.loadImageStream("/data/jian.bin", false);
					this.debuffImage = ResourceUtil.loadImageStream("/data/jian.bin", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			App.instance.world.drawWorld(g);
			break;
		}
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		{
			g.setColor(8, 36, 56);
			g.fillRect(0, 0, 240, 320);
			// The background is drawn twice, at x 0 and x 120, both offset by the camera.
			g.drawImage(this.battleBackground, 0 - this.cameraX, 80 * 2 - this.cameraY, 6);
			g.drawImage(this.battleBackground, 120 - this.cameraX, 160 - this.cameraY, 6);
			if (this.isSaveDirty) {
				App.instance.world.drawHud(g, 0);
			}

			// 红白闪屏
			if (this.flagM) {
				this.autoTimer++;
				if (this.autoTimer % 2 == 0) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}

				g.fillRect(0, 0, 240, 320);
				if (this.autoTimer >= 10) {
					this.autoTimer = 0;
					this.flagM = false;
					GameFont.margin = 40;
					this.autoPlay = true;
					this.glowing = true;
				}
			}

			// 红白闪屏
			if (this.defeated) {
				this.autoTimer++;
				GameFont.margin = 150;
				if (this.autoTimer % 2 == 0) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}

				g.fillRect(0, 0, 240, 320);
				if (this.autoTimer >= 10) {
					this.autoTimer = 0;
					GameFont.margin = 40;
					this.defeated = false;
					this.battleMode = true;
				}
			}
			// 黑屏
			if (this.holding || this.busy) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}
			this.drawBackLayer(g);

			// 按纵坐标分行绘制，保证前后遮挡
			for (int row = 0; row < 40; ++row) {
				for (int index = 0; index < this.enemies.length; ++index) {
					if (this.enemies[index].posY / 8 == row) {
						Unit unit = this.enemies[index];
						int offsetX = this.cameraX;
						int offsetY = this.cameraY;
						if (unit.state != 8) {
							if (unit.type != 9) {
								g.drawImage(App.instance.resultScreen.shadowImage, unit.posX - offsetX, unit.posY - offsetY, 3);
							}

							unit.sprite.setX(unit.posX - offsetX);
							unit.sprite.setY(unit.posY - offsetY);
							unit.sprite.paint(g);
							unit.sprite.nextFrame();
						}
						// 血量
						if (unit.health > 0) {
							if ((App.instance.world.stageId < 14 || App.instance.world.stageId > 25)
									&& (App.instance.world.stageId < 107 || App.instance.world.stageId > 110)
									&& (App.instance.world.stageId < 114 || App.instance.world.stageId > 116)) {
								// 血条框
								g.drawImage(App.instance.resultScreen.iconImage, unit.sprite.getX() - 28 - offsetX,
										unit.sprite.getY() - unit.height - 7 - 4 - offsetY, 0x14);
							
								// 血条部分减少计算
								if (unit.speed != unit.health) {
									g.setColor(0xF8114C);
									g.fillRect(unit.sprite.getX() - 24 - offsetX, unit.sprite.getY() - unit.height - 8 - offsetY, 50 * (unit.speed - unit.targetX) / unit.level, 4);
									++unit.targetX;
									if (unit.targetX > 30) {
										unit.speed = unit.health;
										unit.targetX = 0;
									}
								}//没有减少的血量部分
								g.setColor(0x9CFF00);
								g.fillRect(unit.sprite.getX() - 24 - offsetX, unit.sprite.getY() - unit.height - 8 - offsetY, unit.health * 50 / unit.level, 4);

								// The three 1-pixel columns round off the right end of the bar
								// only when health is full.
								if (unit.health == unit.level) {
									g.fillRect(unit.sprite.getX() - 24 + 0x32 - offsetX, unit.sprite.getY() - unit.height - 7 - offsetY, 1, 3);
									g.fillRect(unit.sprite.getX() - 24 + 51 - offsetX,
											unit.sprite.getY() - unit.height - 6 - offsetY, 1, 2);
									g.fillRect(unit.sprite.getX() - 24 + 52 - offsetX,
											unit.sprite.getY() - unit.height - 5 - offsetY, 1, 1);
								}
								App.instance.world.drawHealthBar(g, unit.sprite.getX() + 1 - offsetX, unit.sprite.getY() - unit.height - 19 - offsetY, unit.level, 1);
								App.instance.world.drawHealthFill(g, unit.sprite.getX() - 8 - offsetX, unit.sprite.getY() - unit.height - 19 - offsetY, unit.health, 1);
								App.instance.world.drawHealthLabel(g, unit.sprite.getX() - 7 - offsetX, unit.sprite.getY() - unit.height - 19 - offsetY, 0, 2);
							}
							
							if (unit.specialActive) {
								unit.specialSprite.setFrame(unit.animState);
								// The special sprite ignores the camera offset, unlike the unit
								// sprite itself.
								unit.specialSprite.setX(unit.posX);
								unit.specialSprite.setY(unit.posY - unit.height - 30);
								unit.specialSprite.paint(g);
								unit.specialSprite.nextFrame();
							}

							unit.drawArrows(g, unit.posX - offsetX, unit.posY - unit.height / 2 - offsetY);
						}
						unit.drawPopups(g);
						unit.drawProjectiles(g);
						unit.drawDeath(g);

						unit.drawEffects(g);
					}
				}
				// 绘制己方角色
				for (int index = 0; index < this.heroes.length; ++index) {
					if (this.heroes[index].posY / 8 == row) {
						this.heroes[index].paint(g, this.cameraX, this.cameraY);
					}
				}
			}
			if (this.battleType == 5) {
				App.instance.world.drawHudBars(g);
			}
			if (!this.escapeActive) {
				this.drawCommandBar(g);
			}
			if (this.phase == 6) {
				// Leaving takes several frames. Step 0 waits one frame. Step 1 checks the stage:
				// most stages go on to step 2 and return to phase 2 with the intro sprite, while
				// the special stages listed ask the world to transition and go to phase 5.
				if (this.exitStep == 0) {
					this.exitStep = 1;
				} else if (this.exitStep == 1) {
					if (App.instance.world.stageId != 8 && App.instance.world.stageId != 14
							&& App.instance.world.stageId != 21 && App.instance.world.stageId != 107
							&& App.instance.world.stageId != 114 && App.instance.world.stageId != 164
							&& App.instance.world.stageId != 195) {
						if (App.instance.world.stageId == 6) {
							App.instance.world.transitionReady = true;
						}

						this.exitStep = 2;
					} else {
						App.instance.world.transitionReady = true;
						this.phase = 5;
					}
				} else if (this.exitStep == 2) {
					this.phase = 2;
					this.introSpriteActive = true;
					this.exitStep = 0;
				}

				App.instance.world.drawWorld(g);
			} else if (this.phase != 5) {
				this.drawStatusPanel(g);
				this.drawPortraits(g, 0);
				g.setColor(0xFFFFFF);
				// 当前行动者名称
				if (!this.autoPlay && !this.battleMode && !this.flagM && !this.defeated) {
					// damageDealt chooses whose name is shown: 0 is the acting hero and 1 is the
					// acting enemy.
					if (this.damageDealt == 0) {
						g.drawString(this.game.heroNames[this.heroes[this.playerIndex].type], 120, 2, 17);
					} else if (this.damageDealt == 1) {
						g.drawString(this.game.enemyNames[this.enemies[this.activeIndex].type][this.battleType], 120, 2, 17);
					}
				}
			} else {
				this.drawStatusPanel(g);
				this.drawPortraits(g, 1);
				g.setColor(0);
				g.fillRect(0, 0, 240, 60);
				g.fillRect(0, 260, 240, 60);
			}
			//箭头
			if (this.phase == 4) {
				// The arrow bobs between offsets 0 and 4, one pixel per frame.
				g.drawImage(this.arrowImage, this.arrowX, this.arrowY - 70 - this.bounceOffset, 33);
				if (this.bounceDirection == 0) {
					if (this.bounceOffset < 4) {
						this.bounceOffset++;
					} else {
						this.bounceDirection = 1;
					}
				} else if (this.bounceDirection == 1) {
					if (this.bounceOffset > 0) {
						this.bounceOffset--;
					} else {
						this.bounceDirection = 0;
					}
				}
			}
			this.drawSkillEffects(g);
			this.drawHitEffects(g);
			this.drawHealEffects(g);
			// 上下黑边
			if (App.instance.world.stageId > 20 && App.instance.world.stageId < 26 || App.instance.world.stageId > 106 
					&& App.instance.world.stageId < 111 || App.instance.world.stageId > 113 && App.instance.world.stageId < 117) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 60);
				g.fillRect(0, 260, 240, 60);
			}

			App.instance.world.drawOverlay(g);
			this.drawDamageNumbers(g);
			if (this.firstPressDone) {
				g.setColor(76, 41, 54);
				g.fillRect(0, 140, 240, GameFont.fontHeight + 20);
				
				// Only the first member with a pending level gain is announced per frame. The
				// shown level is the current level minus the gain plus one; for example, level 7
				// after 3 gains shows 5. HP and MP are refilled on every frame this runs.
				if (this.levelUpGains[0] > 0) {
					g.setColor(0xFFFFFF);
					g.drawString(this.game.heroNames[0] + "升至" + (this.game.levels[0] - this.levelUpGains[0] + 1) + "级", 120, 150, 0x11);
					this.game.hp[0] = this.game.maxHp[0];
					this.game.mp[0] = this.game.maxMp[0];
				} else if (this.levelUpGains[1] > 0) {
					g.setColor(0xFFFFFF);
					g.drawString(this.game.heroNames[1] + "升至" + (this.game.levels[1] - this.levelUpGains[1] + 1) + "级", 120, 150, 0x11);
					this.game.hp[1] = this.game.maxHp[1];
					this.game.mp[1] = this.game.maxMp[1];
				} else if (this.levelUpGains[2] > 0) {
					g.setColor(0xFFFFFF);
					g.drawString(this.game.heroNames[2] + "升至" + (this.game.levels[2] - this.levelUpGains[2] + 1) + "级", 120, 150, 0x11);
					this.game.hp[2] = this.game.maxHp[2];
					this.game.mp[2] = this.game.maxMp[2];
				}
			}

			this.drawMessages(g);
			App.instance.world.drawPanel(g);
			
			break;
		}
		case 3:
			App.instance.world.drawWorld(g);
			break;
		default:
			break;
		}

		this.drawTransition(g);
		App.instance.world.drawWorldFront(g);
		
		// 暴击效果
		if (this.attackReady) {
			// The burst draws its four corner frames off-screen at -20, 260 and 340 for three
			// frames, then at the screen corners. After 6 frames it stops and resets.
			if (this.burstFrame < 3) {
				
				this.burstEffect.setFrame(0);
				this.burstEffect.setX(-20);
				this.burstEffect.setY(-20);
				this.burstEffect.paint(g);

				this.burstEffect.setFrame(1);
				this.burstEffect.setX(260);
				this.burstEffect.setY(-20);
				this.burstEffect.paint(g);

				this.burstEffect.setFrame(2);
				this.burstEffect.setX(-20);
				this.burstEffect.setY(340);
				this.burstEffect.paint(g);

				this.burstEffect.setFrame(3);
				this.burstEffect.setX(260);
				this.burstEffect.setY(340);
				this.burstEffect.paint(g);

			} else {
				this.burstEffect.setFrame(0);
				this.burstEffect.setX(0);
				this.burstEffect.setY(0);
				this.burstEffect.paint(g);

				this.burstEffect.setFrame(1);
				this.burstEffect.setX(240);
				this.burstEffect.setY(0);
				this.burstEffect.paint(g);

				this.burstEffect.setFrame(2);
				this.burstEffect.setX(0);
				this.burstEffect.setY(320);
				this.burstEffect.paint(g);

				this.burstEffect.setFrame(3);
				this.burstEffect.setX(240);
				this.burstEffect.setY(320);
				this.burstEffect.paint(g);
			}

			++this.burstFrame;
			this.burstEffect.nextFrame();
			if (this.burstFrame == 6) {
				this.attackReady = false;
				this.burstFrame = 0;
			}
		}

		this.drawDialog(g);
		this.drawFade(g);
	}
}
