package unnamed;

import java.io.IOException;
import java.util.Random;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle scene: hero skill effects (fire ball, ice, heal, wind storm,
// defense raise and snow storm).
public final class BattleScene implements Updatable {
		
	private Player game;
	private Random random;

	public int sceneState = 0;
	public int cursorY;

	/** The index of the hero whose turn it is. */
	public int playerIndex;

	private int moveCount;
	private int animTick;
	private boolean attacking;
	private int startX;
	private int cursorPos;
	private int elapsed;
	private int retreatRound;
	private boolean drawn;
	private int killCount;
	private boolean paused;
	private boolean alive;
	public int cameraX;
	public int cameraY;

	/** Step offsets for the eight directions. */
	private int[][] directionOffsets = {{2, -2}, {4, 0}, {2, 2}, {0, 4}, {-2, 2}, {-4, 0}, {-2, -2}, {0, -4}};

	private boolean selecting;
	private boolean confirmed;

	/** The index of the enemy hit by the fire balls. */
	public int targetIndex;

	private int[] cooldowns = new int[28];

	public boolean attackReady;
	private boolean attacking2;
	private boolean holding;
	private boolean busy;
	private int waveNumber;

	private String hitText = "\u54c7\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\uff01\uff01\uff01\uff01";

	/** The coordinates of the three target rows. */
	private int anchorPoints[][] = {{240 - (tileSize << 1), (320 - (tileSize * 3) + 5)},
		{240 - tileSize, (320 - (tileSize * 5) + tileSize / 2 + 10)}, 
		{240 - tileSize, (320 - tileSize - tileSize / 2)}};

	/** The sprite copied for the fire ball explosions. */
	public Sprite baseSprite;
	private Sprite chentuSprite;

	/** The enemy units. */
	public Unit[] enemies;

	/** The hero units. */
	public BattleUnit[] heroes;

	/** Defense values saved before the defense raise. */
	public int[] savedItems;

	private Sprite[][] dustSprites;
	private int[][] dustTimes;
	private int dustIndex;
	private int dustTick;

	private Image defenseImage;
	private int defenseOffset;

	
	/**
	 * Runs once per frame. A null fireBallSprites marks the first frame: SP is deducted and all
	 * buffers are built, and clearing them at the end rearms the skill for its next use.
	 */
	private void fireBallAttack(Graphics graphics) {
		//first frame
		if (fireBallSprites == null) {
			
			heroes[playerIndex].state = 4;
			heroes[playerIndex].sprite.setAction(11); //set party FireBall sprite

			//deduct SP
			game.sp[1] -= 
				(game.skillCosts[1][0] + game.extraCosts[1]);
			
			//sprites
	        fireBallSprites = new Sprite[6];
			effectSprites = new Sprite[6];
			
	        fireBallSprites[0] = new Sprite("/spx/huoqiu.sprite",
	        		"/spx/huoqiu.png");
	        fireBallSprites[0].setTransform(2);
	        
	        effectSprites[0] = new Sprite(baseSprite); //fireball explosion
	        effectSprites[0].setFrame(0);
	        
	        for (int i = 1; i < 6; i++) {
	        	fireBallSprites[i] = new Sprite(fireBallSprites[0]);
	        	effectSprites[i] = new Sprite(effectSprites[0]);
	        	effectSprites[i].setAction(0);
	        }
	        
	        //images
	        try {
				this.shadowImage = Image.createImage("/game2/touying.png");
			} catch (Exception e) {}
			
			//coordinate arrays
	        this.projX = new int[6];
			this.projY = new int[6];
	        this.deltaX2 = new int[6];
			this.deltaY2 = new int[6];
	        this.targetX = new int[6];
			this.targetY = new int[6];
			this.enemySlow = new int[6];
			
			//y increments
			projY[0] = -20;
			projY[1] = 0;
			projY[2] = 20;
			projY[3] = -20;
			projY[4] = 0;
			projY[5] = 20;
			
			//direction modifiers
			deltaX2[0] = anchorPoints[0][0] + 20;
			deltaY2[0] = anchorPoints[0][1] - 20 - projY[0];
			deltaX2[1] = anchorPoints[0][0] - 10;
			deltaY2[1] = anchorPoints[0][1] - projY[1];
			deltaX2[2] = anchorPoints[0][0] + 20;
			deltaY2[2] = anchorPoints[0][1] + 20 - projY[2];
			deltaX2[3] = anchorPoints[0][0] + 20;
			deltaY2[3] = anchorPoints[0][1] - 20 - projY[0];
			deltaX2[4] = anchorPoints[0][0] - 10;
			deltaY2[4] = anchorPoints[0][1] - projY[1];
			deltaX2[5] = anchorPoints[0][0] + 20;
			deltaY2[5] = anchorPoints[0][1] + 20 - projY[2];
						
			//fireball targets
			targetX[0] = anchorPoints[0][0] + 20;
			targetY[0] = anchorPoints[0][1] - 20;
			targetX[1] = anchorPoints[0][0] - 10;
			targetY[1] = anchorPoints[0][1];
			targetX[2] = anchorPoints[0][0] + 20;
			targetY[2] = anchorPoints[0][1] + 20;
			targetX[3] = anchorPoints[0][0] + 20;
			targetY[3] = anchorPoints[0][1] - 20;
			targetX[4] = anchorPoints[0][0] - 10;
			targetY[4] = anchorPoints[0][1];
			targetX[5] = anchorPoints[0][0] + 20;
			targetY[5] = anchorPoints[0][1] + 20;

		}
		
	    // bossHpMax works as a phase flag here: 0 while the wind-up pose plays, 1 once action 2
	    // has finished and the cast is held. It is reset to 0 only when the whole effect ends.
	    if (bossHpMax == 0) {
			
			if (heroes[playerIndex].sprite.getAction() != 1 &&
					heroes[playerIndex].sprite.getAction() != 2) {
				//set party FireBall gesture
				heroes[playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[playerIndex].isAnimationDone() == true) {
				if (heroes[playerIndex].sprite.getAction() == 1) {
					//set Fireball pre
					heroes[playerIndex].sprite.setAction(2);
				} else if (heroes[playerIndex].sprite.getAction() == 2) {
					holding = true;
					bossHpMax = 1;
				} //end if
			} //end if
		}//end if

		this.drawTransition(graphics, heroes[playerIndex].posX,
				heroes[playerIndex].posY - 30);
		// While holding is set, only the transition is drawn and nothing advances; the flag is
		// cleared elsewhere.
		if (holding) {
			return;
		}
		
		if (heroes[playerIndex].sprite.getAction() == 2 &&
				heroes[playerIndex].isAnimationDone() == true) {
			heroes[playerIndex].sprite.setAction(3); //set last sprite FireBall gesture
		}

		//end Fireball gesture
		if (heroes[playerIndex].isAnimationDone() == true &&
				heroes[playerIndex].sprite.getAction() == 3) {
			heroes[playerIndex].sprite.setAction(4);
		}

		if(heroes[playerIndex].sprite.getAction() > 2) { //draw Fireball gesture

			// Six balls fly one after another. Ball 0 starts at once, and each later ball starts
			// only after the previous one's counter passes 7.
			for (int i = 0; i < 6; i++) {

				//start timer
				if (i > 0) {
					if (enemySlow[i - 1] > 7 && enemySlow[i] < enemyBurn[i]) {
						enemySlow[i]++;
						//set final coords
						if (enemySlow[i] == enemyBurn[i]) {
							projX[i] = targetX[i];
							projY[i] = targetY[i];
						} else {
							projX[i] += deltaX2[i] / enemyBurn[i];
							projY[i] += deltaY2[i] / enemyBurn[i];
						} //end if
					} //end if
				} else {
						if (enemySlow[i] < enemyBurn[i]) {
							enemySlow[i]++;

							if (enemySlow[i] == enemyBurn[i]) {
								projX[i] = targetX[i];
								projY[i] = targetY[i];
							} else {
								projX[i] += deltaX2[i] / enemyBurn[i];
								projY[i] += deltaY2[i] / enemyBurn[i];
							}
						} //end if
				} //end if

				//paint the fire ball in flight, or its explosion once it has landed
				if (enemySlow[i] > 0 && enemySlow[i] < enemyBurn[i]) {
					//while you're a moving FireBall, ie, in flight
					fireBallSprites[i].setX(projX[i]);
	            	fireBallSprites[i].setY(projY[i]);
	            	fireBallSprites[i].paint(graphics);
	            	fireBallSprites[i].nextFrame();
	            	graphics.drawImage(this.shadowImage, projX[i] - cameraX,
	            			targetY[i] - cameraY, 3);

	            } else if (enemySlow[i] > 0 &&
	            		effectSprites[i].getFrame() < effectSprites[i].getFrameCount() - 1) {

	            	//if you've hit the enemy
	                if (effectSprites[i].getFrame() == 0) {

	                	attackReady = true;
	                	
	                	resetCounters();
	                	
	                	//base strength plus variance
	                	int attack = randomInt(4) + 10;
	                	if (App.instance.world.mode == 16) {
	                		attack = 0;
	                	}
					    
	                	if (enemies[this.targetIndex].health > 0) {
		                	// With power 30, strength 20 and attack 12 the hit is 30*20*12/600 =
		                	// 12. The product is taken before dividing so small powers still
		                	// count.
		                	enemies[targetIndex].divide((game.skillPowers[1][0] * game.strengths[1]
		 						* attack) / 600, 1);
	                	}
	                } //end if
	                
					effectSprites[i].setX(projX[i]);
					effectSprites[i].setY(projY[i]);
	            	effectSprites[i].paint(graphics);
					effectSprites[i].nextFrame();
	                
	            } //end if
			} //end for
		} //end if		

		//if cycle completed
		if (effectSprites[5].getFrame() == effectSprites[5].getFrameCount() - 1 &&
				!enemies[targetIndex].effectActive) {
			
			//if complete hide and delete FireBall
			bossHpMax = 0;
			attacking2 = false;
			heroes[playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			fireBallSprites = null;
			Sprite.clearCache();
			effectSprites = null;
			this.shadowImage = null;
			this.projX = null;
			this.projY = null;
			this.deltaX2 = null;
			this.deltaY2 = null;
			this.targetX = null;
			this.targetY = null;
			this.enemySlow = null;
			busy = false;
			// killCount = 2 is set by every skill on completion.
			this.killCount = 2;
		}

	}

	/**
	 * Implements the ice attack by playing the associated attack gesture.
	 * 
	 * @param graphics the graphics context on which to render the target.
	 */
	private void iceAttack(Graphics graphics) {
		
		//first frame
		if (this.iceSprites == null) {
			
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.sp[1] -= (game.skillCosts[1][1] +
					game.extraCosts[1]);
			
			this.iceSprites = new Sprite[3];
			this.iceSprites[0] = new Sprite("/spx/bingdong.sprite",
			        		"/spx/bingdong.png");
			for (int i = 1; i < this.iceSprites.length; i++) {
				this.iceSprites[i] = new Sprite(this.iceSprites[0]);
			}
			
			this.heroExp = new int[3];
			this.heroAtk = new int[3];
			this.heroLevels = new int[3];
			for (int i = 0; i < this.heroExp.length; i++) {
				// heroExp and heroAtk hold the x and y of row i. heroLevels holds each row's
				// stage: 0 waiting, 1 playing, 2 finished.
				this.heroExp[i] = this.anchorPoints[i][0];
				this.heroAtk[i] = this.anchorPoints[i][1];
			}
		} //end if
		
		if (bossHpMax == 0) {
			
			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set party gesture
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone() == true) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					holding = true;
					bossHpMax = 1;
				} //end if
			} //end if
		}//end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (holding) {
			return;
		}
		
		if (heroes[this.playerIndex].sprite.getAction() == 2 &&
				heroes[this.playerIndex].isAnimationDone() == true) {
			heroes[this.playerIndex].sprite.setAction(3); //set last sprite gesture
			
			// All three rows start together once the gesture reaches action 3.
			for (int i = 0; i < this.heroLevels.length; i++) {
				this.heroLevels[i] = 1;
			}
		}

		//end gesture
		if (heroes[this.playerIndex].isAnimationDone() == true &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
		}
		
		if(heroes[this.playerIndex].sprite.getAction() > 2) { //draw ice

			for (int i = 0; i < this.heroLevels.length; i++) {
				
		        if (this.heroLevels[i] == 1) {

		        	this.iceSprites[i].setX(this.heroExp[i]);
		        	this.iceSprites[i].setY(this.heroAtk[i]);
		        	this.iceSprites[i].paint(graphics);
		        	this.iceSprites[i].nextFrame();
		        
					// The hit lands three frames before the sprite ends, and only once per play,
					// since the frame index passes that value once.
					if (this.iceSprites[i].getFrame() ==
							this.iceSprites[i].getFrameCount() - 3) {

						for (int j = 0; j < this.enemies.length; j++) {
							
				        	//if you've hit the enemy
				        	if (this.enemies[j].health > 0 &&
				        			this.enemies[j].posY == this.heroAtk[i]) {

				        		attackReady = true;
				        		resetCounters();
						    
				        		//base strength plus variance
				        		int attack = randomInt(4) + 10;
				        		if (App.instance.world.mode == 16) {
				        			attack = 0;
				        		}
	
				        		// The divisor here is 100 rather than the fire ball's 600, so one
				        		// ice hit is six times a single fire-ball hit at equal power.
				        		enemies[j].divide((game.skillPowers[1][1] * game.strengths[1]
				        		    * attack) / 100, 1);
	
				        		break;

				        	} //end if
						} //end for
					} //end if
		            
		            //if cycle completed
		            if (this.iceSprites[i].getFrame() ==
		            	this.iceSprites[i].getFrameCount() - 1) {
		            	this.heroLevels[i] = 2;
		            }
		        } //end if
			} //end for
		} //end if
		
		
		// Only the last row is checked for completion. All rows start on the same frame, so they
		// finish together.
		if (this.heroLevels[this.heroLevels.length - 1] == 2 &&
				!enemies[0].effectActive) {
			
			//if complete hide and delete the ice
			bossHpMax = 0;
			attacking2 = false;
			heroes[playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.iceSprites = null;
			this.heroLevels = null;
			this.heroExp = null;
			busy = false;
			this.killCount = 2;
		}
		
	}

	private Sprite[] fireBallSprites;
	
	private Sprite[] effectSprites;
	
	private Image shadowImage;
	
	private int[] projX;
	private int[] projY;
	private int[] deltaX2;
	private int[] deltaY2;
	private int[] targetX;
	private int[] targetY;
	private int[] enemySlow;
	private int[] enemyBurn;
	private int bossHpMax;
	
	private Sprite[] iceSprites;
	private int[] heroLevels;
	private int[] heroExp;
	private int[] heroAtk;
	
	private int defenseState;
	
	private Sprite[] windSprites;
	private int[] windX;
	private int windSpeed;
	private int[] itemIndexOrder;
	private int itemScroll;
	
	private int iceState;
	private int iceTimer;

	private RainDrop[] popups;
	
	private int missionTarget;
	private int missionDone;

	
	/**
	 * Implements the heal function by playing the associated animation.
	 * 
	 * @param graphics the graphics context on which to render the target.
	 */
	private void healAllUnits(Graphics graphics) {
			
		//first frame, first states, first function
		if (this.defenseState == 0) {
			
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);
			
			//deduct SP
			game.sp[1] -= (game.skillCosts[1][2] +
				game.extraCosts[1]);
			
			this.defenseState = 1;
		}

		//first states
		if (this.defenseState == 1) {
			
			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set heal pre
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone() == true) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set heal finish
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.defenseState = 2;
				} //end if
			} //end if
		} //end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		
		if (heroes[this.playerIndex].sprite.getAction() == 2 &&
				heroes[this.playerIndex].isAnimationDone() == true) {
			heroes[this.playerIndex].sprite.setAction(3); //set heal last sprite
		}

		//end heal gesture
		if (heroes[this.playerIndex].isAnimationDone() == true &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
			this.defenseState = 3;
		}

		if (this.defenseState == 3) {

			//for each party member seen in battle
			for (int i = 0; i < heroes.length; i++) {
				
				//if the member is alive
				if (game.hitPoints[heroes[i].type] > 0) {
					
					//add healing effect
					heroes[i].queueEffect(game.maxHitPoints[heroes[i].type] * 30 / 100, 0);
				}
			}

			if (this.heroes[0].statusSprite.getFrame() == 
					this.heroes[0].statusSprite.getFrameCount() - 2) {
				this.defenseState = 4; 
			}
		}
		
		if (this.defenseState == 4) {
			
			//for each party member
			for (int i = 0; i < heroes.length; i++) {
				
				//if the member is alive
				if (game.hitPoints[heroes[i].type] > 0) {
					
					//healing amount is 30% of HPmax
					heroes[i].restoreHealth(game.maxHitPoints[heroes [i].type] * 30 / 100);
				}
			}
			
			this.defenseState = 5;
		}

		//if hero finishes healing
		if (this.defenseState == 5 &&
				heroes[0].hitNumbersVisible == false &&
				heroes[0].critNumbersVisible == false &&
				heroes[0].effectPending == false) {

			this.attacking2 = false;
			heroes[this.playerIndex].onKeyPressed(1000);			
			this.defenseState = 0;

			this.busy = false;
			
			//return to hand pose frame
			this.killCount = 2;

		}

	}

	/**
	 * Implements the wind storm attack by playing the associated universal 
	 * attack gesture and the storm and dust sprites.
	 * 
	 * @param graphics the graphics context on which to render the target.
	 */
	private void windStormAttack(Graphics graphics) {
		
		//first frame
		if (this.windSprites == null) {
			
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.sp[1] -= (game.skillCosts[1][3] +
					game.extraCosts[1]);
			
			this.windSprites = new Sprite[3];
			this.windSprites[0] = new Sprite("/spx/fengbao.sprite",
			        		"/spx/fengbao.png");
			for (int i = 1; i < this.windSprites.length; i++) {
				this.windSprites[i] = new Sprite(this.windSprites[0]);
			}

			this.dustSprites = new Sprite[3][20];
			this.dustTimes = new int[3][20];
			for (int i = 0; i < this.dustSprites.length; i++) {
				for (int j = 0; j < this.dustSprites[i].length; j++) {
					this.dustSprites[i][j] = new Sprite(this.chentuSprite);
				}
			}
			
			this.windX = new int[3];
			// The storms start at x 0 and move 10 per frame, so the end test windX > 290 is
			// reached after 30 frames.
			this.windSpeed = 10;
		}
		
		if (this.itemScroll == 0) {
			
			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set Move Pre
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone() == true) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set Move Lift
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.itemScroll = 1;
				} //end if
			} //end if
		}//end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		
		if (heroes[this.playerIndex].sprite.getAction() == 2 &&
				heroes[this.playerIndex].isAnimationDone() == true) {
			heroes[this.playerIndex].sprite.setAction(3); //set last sprite gesture
		}

		//end gesture
		if (heroes[this.playerIndex].isAnimationDone() == true &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
		}
		
		if(heroes[this.playerIndex].sprite.getAction() > 2) { //draw storms

			for (int i = 0; i < this.windSprites.length; i++) {

				this.windSprites[i].setX(this.windX[i]);
				// itemIndexOrder maps storm i to the row it travels along.
				this.windSprites[i].setY(
						this.anchorPoints[this.itemIndexOrder[i]][1]);
				
				this.windSprites[i].paint(graphics);
				this.windSprites[i].nextFrame();
				
				//dust trail of this storm
				for (int j = 0; j < this.dustTimes[i].length; j++) {
					
					// dustTimes holds a dust puff's x. 0 means not started, and 1111 means
					// finished; any value of 1000 or more is skipped.
					if (this.dustTimes[i][j] > 0 &&
							this.dustTimes[i][j] < 1000) {
						
						this.dustSprites[i][j].setX(this.dustTimes[i][j]);
						this.dustSprites[i][j].setY(
								this.anchorPoints[this.itemIndexOrder[i]][1]);

						this.dustSprites[i][j].paint(graphics);
						this.dustSprites[i][j].nextFrame();
						
						//if complete, remove
						if (this.dustSprites[i][j].getFrame() == 
								this.dustSprites[i][j].getFrameCount() - 1) {
							this.dustTimes[i][j] = 1111;
						} //end if
					} //end if
				} //end for

				this.windX[i] += this.windSpeed;
				this.dustTick++;
	            
				//start appearance of dust effect for attack
				if (this.dustIndex < this.dustTimes[i].length - 1 &&
						this.windX[i] > 10 && this.dustTick % 2 == 1) {
	            	
					this.dustTimes[i][this.dustIndex] = this.windX[i];
	            
					if (i == 0) {
						this.dustIndex ++;
					}
				} //end if
			} //end for
		} //end if
		
		//effects damage with wind hit
		for (int i = 0; i < enemies.length; i++) {
			
        	//if the wind has hit the enemy
			if (this.windX[0] >= enemies[i].posX &&
					this.windX[0] < enemies[i].posX + 10 && 
					enemies[i].health > 0) {

				attackReady = true;
				resetCounters();
		    
				//base strength plus variance
				int attack = randomInt(4) + 10;
				if (App.instance.world.mode == 16) {
					attack = 0;
				}

				if (enemies[i].health > 0) {
					enemies[i].divide((game.skillPowers[1][3] * game.strengths[1]
						* attack) / 100, 1);
				}

        	} //end if
		} //end for
			
		//if cycle completed
		if (this.windX[this.windSprites.length - 1] > 290 &&
				!this.enemies[0].effectActive) {
			
			//if complete hide and delete the storms
			this.attacking2 = false;
			heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
	    	this.windSprites = null;

	    	this.dustSprites = null;
	    	this.dustTimes = null;
	    	this.dustIndex = 0;
	    	this.dustTick = 0;
	    	
	    	// itemScroll is this skill's phase flag and must be reset to 0, or the next cast skips
	    	// its wind-up.
	    	this.itemScroll = 0;
	    	
	    	this.windX = null;
	    	this.windSpeed = 0;

			this.busy = false;
			this.killCount = 2;
		}

	}
	
	/**
	 * Implements the defence raise by playing the associated universal 
	 * attack gesture and magic sprites.
	 * 
	 * @param graphics the graphics context on which to render the target.
	 */
	private void raiseDefense(Graphics graphics) {

		//first frame, first states, first function
		if (this.defenseState == 0) {
			
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);
			
			//deduct SP
			game.sp[1] -= (game.skillCosts[1][4] +
				game.extraCosts[1]);
			
			try {
				this.defenseImage =
					Image.createImage("/game2/fangyutisheng.png");
			} catch (IOException e) {
			}
			
			this.defenseState = 1;
		}

		//first states
		if (this.defenseState == 1) {
			
			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set Move Pre
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone() == true) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set Move Lift
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.defenseState = 2;
				} //end if
			} //end if
		} //end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		
		if (heroes[this.playerIndex].sprite.getAction() == 2 &&
				heroes[this.playerIndex].isAnimationDone() == true) {
			heroes[this.playerIndex].sprite.setAction(3); //set last sprite
		}

		//end gesture
		if (heroes[this.playerIndex].isAnimationDone() == true &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
			this.defenseState = 3;
		}
		
		if (this.defenseState == 3) {

			for (int i = 0; i < heroes.length; i ++) {
				if (game.hitPoints[heroes[i].type] > 0) {
					heroes[i].queueEffect(0, 1);
				}
			}
			
			if (this.heroes[0].statusSprite.getFrame() == 
					this.heroes[0].statusSprite.getFrameCount() - 2) {
				this.defenseState = 4;
			}
		}

		if (this.defenseState == 4) {

			//draw the magic shield
			for (int i = 0; i < heroes.length; i ++) {
				graphics.drawImage(this.defenseImage, heroes[i].posX,
						heroes[i].posY - 30 - this.defenseOffset,
						Graphics.HCENTER | Graphics.TOP);
			}
			
			// The shield rises quickly and then hovers: offsets 0, 18, 36, 54 and 72, then +1 per
			// frame up to 90, about 18 frames in all before the buff is applied.
			if (this.defenseOffset < 60) {
				this.defenseOffset += 18;
			} else if (this.defenseOffset < 90) {
				this.defenseOffset++;
			} else {
				
				this.defenseOffset = 0;
				
				this.defenseState = 5;
				
				// Defenses are saved only while hero 0 has no active buff, so recasting during a
				// buff keeps the unbuffed values.
				if (this.heroes[0].buffTicks <= 0) {
						this.savedItems = new int[game.defenses.length];
					for (int i = 0; i < savedItems.length; i++) {
						this.savedItems[i] = game.defenses[i];
					}
				}
				
				for (int i = 0; i < heroes.length; i++) {
						// The +60 is added only to heroes without an active buff, so the bonus
						// never stacks. Recasting just resets the duration to 4.
						if (heroes[i].buffTicks <= 0) {
							game.defenses[heroes[i].type] += 60;
						}
						
						heroes[i].buffTicks = 4;
				}

			}
		} //end if
		
		//if cycle completed
		if (this.defenseState == 5 &&
				heroes[0].hitNumbersVisible == false &&
				heroes[0].critNumbersVisible == false &&
				heroes[0].effectPending == false) {

			this.attacking2 = false;
			heroes[this.playerIndex].onKeyPressed(1000);			
			this.defenseState = 0;

			this.busy = false;
			
			//return to hand pose frame
			this.killCount = 2;
		}

	}

	/**
	 * Implements the snow storm attack by playing the associated gesture and 
	 * sprites.
	 * 
	 * @param graphics the graphics context on which to render the target.
	 */
	private void snowStormAttack(Graphics graphics) {

		//first frame, first states, first function
		if (this.iceState == 0) {
			
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.sp[1] -= (game.skillCosts[1][5] +
					game.extraCosts[1]);
			
			this.iceSprites = new Sprite[1];
			this.heroAtk = new int[1];
			this.iceSprites[0] = new Sprite("/spx/bingdong.sprite",
			        		"/spx/bingdong.png");
			
			// holding is set already on the first frame, so the wind-up waits for it to be cleared
			// like the other skills.
			this.holding = true;
			
			this.iceState = 1;
		}

		//first preparation pose
		if (this.iceState == 1) {
			
			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set first sprite
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone() == true) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set last preparation sprite
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					//begin active operation
					this.iceState = 2;
				} //end if
			} //end if
		}//end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		
		// The storm lasts 70 ticks. Damage every 7th tick gives 10 hits per living enemy.
		if (this.iceState == 2 && this.iceTimer < 70) {

			if (heroes[this.playerIndex].sprite.getAction() == 2 &&
					heroes[this.playerIndex].isAnimationDone() == true) {
				heroes[this.playerIndex].sprite.setAction(3); //set last pose
			}

			//end motion pose
			if (heroes[this.playerIndex].isAnimationDone() == true &&
					heroes[this.playerIndex].sprite.getAction() == 3) {
				heroes[this.playerIndex].sprite.setAction(4);
			}
			
			//falling snow
			Graphics g = graphics;
			BattleScene bl = this;
			
			if (bl.popups == null) {
				bl.popups = new RainDrop[bl.missionTarget];
		    	for (int i = 0; i < bl.popups.length; i++) {
		    		bl.popups[i] = new RainDrop();
		    	}
			}

			if (bl.popups != null) {
		    	for (int i = 0; i < bl.popups.length; i++) {
		    		if (bl.popups[i] != null) {
		    			bl.popups[i].draw(g);
		    		} //end if
		    	} //end for

				bl.missionDone++;
				
				//ramp up the number of drops every other frame, up to 100
				if (bl.missionTarget < 100 &&
			    		(bl.missionDone % 2 == 0)) {
			    
					bl.missionDone = 1;
					bl.missionTarget += 10;
				} //end if

				//resize the drop array, keeping the existing drops
			    int nextID = bl.missionTarget;

				if (bl.popups != null) {

					Object temp = null;
					RainDrop[] resize = bl.popups;
					// The drop array is rebuilt every frame at the current count. Existing drops
					// are copied back so they keep their positions, and only the new slots get
					// fresh drops.
					bl.popups = new RainDrop[nextID];
					
			    	for (int i = 0; i < bl.popups.length; i++) {
			    		bl.popups[i] = new RainDrop();						
			    	}

			    	for (int i = 0; i < resize.length; i++) {
						if (bl.popups.length > i) {
							bl.popups[i] = resize[i];
						}
			    	}
				}	
				
				//update
				if (bl.popups != null) {
			    	for (int i = 0; i < bl.popups.length; i++) {
			    		if (bl.popups[i] != null) {
			    			bl.popups[i].update();
			    		}
			    	}
				}
			} //end if

		    //every seventh tick, damage the opposing party
			this.iceTimer++;
		    if (this.iceTimer % 7 == 0) {

		    	for (int i = 0; i < this.enemies.length; i++) {
	        		
		    		if (this.enemies[i].health > 0) {
		        		
		    			attackReady = true;
		    			resetCounters();
		        	    
		        	    //base strength plus variance
		        	    int attack = randomInt(4) + 10;
		        	    if (App.instance.world.mode == 16) {
		        	    	attack = 0;
		        	    }

		        	    if (this.enemies[i].health > 0) {
		        	    	// The divisor is 900 because this hits every enemy 10 times: power 30,
		        	    	// strength 20 and attack 12 give 30*20*12/900 = 8 per tick.
		        	    	this.enemies[i].divide((
		        	    		this.game.skillPowers[1][5] * this.game.strengths[1]
		        	    		* attack) / 900, 1);
		        	    }
	        		}
	            }
		    }
		    
		    //draw the icicle on its current row
		    this.iceSprites[0].setX(this.anchorPoints[this.heroAtk[0]][0]);
	        this.iceSprites[0].setY(this.anchorPoints[this.heroAtk[0]][1]);
	        this.iceSprites[0].paint(graphics);
	        this.iceSprites[0].nextFrame();
	        
	        //if complete, pick a new random row for the icicle
	        if (this.iceSprites[0].getFrame() == this.iceSprites[0].getFrameCount() - 1) {
	        	// A new row is picked only when the icicle's animation ends, so each fall
	        	// completes on one row.
	        	this.heroAtk[0] = randomInt(3);
	        }
	        
			//if cycle completed, deallocate sprites, resources, etc.
		} else if (!this.enemies[0].effectActive) {
				
			this.attacking2 = false;
			heroes[this.playerIndex].onKeyPressed(1000);
			this.popups = null;
			Sprite.clearCache();			
		    this.iceSprites = null;
		    this.heroAtk = null;

		    this.iceState = 0;
		    
		    // The drop count goes back to 10 so the next cast builds up from the same start.
		    this.missionTarget = 10;
		    this.missionDone = 1;
		    this.iceTimer = 0;
		    
			this.busy = false;
			
			//return to hand pose frame
			this.killCount = 2;
		}

	}

}
