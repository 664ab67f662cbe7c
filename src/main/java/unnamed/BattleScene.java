package unnamed;

import J2ME.Updatable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Updatable {
	private Random random;
	public int phase = 0;
	public int damageDealt;
	public int playerIndex;
	private int activeIndex;
	private int delayCounter;
	private int moveCount;
	private int animTick;
	private boolean paused;
	private int baseY;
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
	private boolean attacking;
	private int attackTimer;
	private boolean active;
	private boolean fadeOut;
	public int cameraX;
	public int cameraY;
	private int idleFrames = 2;
	private int burstCount;
	private int burstIndex;
	private static int frameIndex;
	/**
	 * Eight x,y steps, each of length 4 or about 2.8, ordered clockwise in screen coordinates
	 * starting from up-right; an index into this table must stay in the range 0 to 7.
	 */
	private int[][] directionOffsets = { { 2, -2 }, { 4, 0 }, { 2, 2 }, { 0, 4 }, { -2, 2 }, { -4, 0 }, { -2, -2 },
			{ 0, -4 } };
	public int displayedHp;
	private boolean glowing;
	private int[] backdropBuffer;
	private int fillColor = 0xffffff;
	private int fadeStep;
	private int fadeTimer;
	private int dragOffset;
	private boolean alive;
	public int targetIndex;
	public int targetIndex2;
	private int bounceDirection;
	private int bounceOffset;
	private int healGain;
	private int goldGain;
	private int[][] enemyStack;
	/**
	 * Ten entries, one per row of the enemy cost tables; inner rows of one or two numbers vary in
	 * count from entry to entry, so code walking an entry must use that entry's own length.
	 */
	private int[][][] waveDefinitions = {
			{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 19, 2 } },
			{ { 0 }, { 4 }, { 0 }, { 0 }, { 12, 24 } },
			{ { 0 }, { 0, 19 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2, 5 } },
			{ { 0 }, { 0 }, { 0 }, { 0 }, { 5, 25 }, { 0 }, { 28, 26 } },
			{ { 0 }, { 0 }, { 0 }, { 0 }, { 1, 8 }, { 2, 8 } },
			{ { 11, 19 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 6, 20 } },
			{ { 3, 30 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2 } },
			{ { 13, 10 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1, 6 }, { 0 }, { 0 }, { 0 }, { 29, 6 } },
			{ { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 13, 27 }, { 1, 5 } },
			{ { 0 } } };
	/**
	 * Sized for 28 entries; every index into it must stay below 28.
	 */
	private int[] cooldowns = new int[28];
	private int attackGain = 0;
	private int aliveCount;
	private int[] levelUpGains = new int[3];
	private boolean enemyVisible;
	private boolean firstPressDone;
	private boolean autoPlay;
	private int rewardGold;
	private boolean toggleFlag;
	private int autoTimer;
	private boolean defeated;
	private int arrowX;
	private int arrowY;
	private int heroIndex = 0;
	public boolean attackReady;
	private Sprite burstEffect;
	private int burstFrame;
	public boolean isGameOver;
	private int hintIndex;
	private int bubbleWidth;
	private int bubbleHeight;
	private String message;
	private int levelHeight;
	private Image flyImage;
	private int[] flyX = new int[6];
	private int[] flyY = new int[6];
	private int[] flySpeed = new int[6];
	private boolean attacking2;
	private FireworksEffect heroSprite;
	private boolean holding;
	private int respawnTimer;
	private boolean busy;
	private Image[] numberImages;
	private int[] laneX = { 0, 80, 160 };
	private int[] laneY = { 0, 0, 0 };
	private int bounceState;
	private int heroMaxHp = 50;
	private boolean escapeActive;
	private int chosenIndex = -1;
	private int comboCount;
	private boolean isSkillReady;
	private int cursorPos;
	private int maxCombo = 8;
	private int animFrame;
	int idleX = 0;
	int commandIndex;
	/**
	 * Four x,y offsets ordered up, right, down, left in screen coordinates, 35 pixels vertically
	 * and 40 pixels horizontally.
	 */
	private int[][] menuOffsets = { { 0, -35 }, { 40, 0 }, { 0, 35 }, { -40, 0 } };
	int bonusCounter;
	private boolean introSpriteActive;
	private boolean actionDone;
	private boolean destroyed;
	private int exitStep;
	private int bossTimer;
	private boolean battleMode;
	private int bossIndex;
	private Sprite bossSprite;
	private int difficulty = 1;
	/**
	 * Within the first story string, each '~' marks a separator between text segments.
	 */
	private String[] storyTexts = { "这是哪里？？？？？？？~我这是在哪？？？？？？？~责任！！荣誉！！这一切都担负在我的肩上…………~难道会就此结束？？？？？", "三个月前……" };
	private String hitText = "哇啊啊啊啊啊啊啊啊啊！！！！";
	private int textX;
	private int textIndex;
	private int[] cooldowns2;
	private Vector effectList;
	private int projectileCount;
	private int frameDelay;
	/**
	 * heroAnchors, heroStartPositions and anchorPoints are computed from this value in
	 * field-initializer order, so it must stay declared above them or they would read it as 0.
	 */
	private int tileSize = 32;
	/**
	 * Each row is an x,y anchor built from the 32-pixel tile size against a 320-pixel-high screen;
	 * row 0 works out to (64, 229), row 1 to (32, 186) and row 2 to (32, 272).
	 */
	private int[][] heroAnchors = {
			{ tileSize << 1, 320 - tileSize * 3 + 5 },
			{ tileSize, 320 - tileSize * 5 + tileSize / 2 + 10 },
			{ tileSize, 320 - tileSize - tileSize / 2 } };
	/**
	 * Row n lists n + 1 lane indices, so a party of n + 1 units reads row n; every entry must stay
	 * a valid index into the three-entry anchor and lane arrays.
	 */
	private int[][] laneOrder = {
			{ 0 },
			{ 1, 2 },
			{ 0, 1, 2 } };
	/**
	 * Start positions center on x = 120, half of the 240-pixel width; row 0 is (120, 256), and
	 * rows 1 and 2 sit 48 pixels either side at (72, 224) and (168, 224).
	 */
	private int[][] heroStartPositions = {
			{ 120, 320 - (tileSize << 1) },
			{ 120 - tileSize - 16, 320 - tileSize * 3 },
			{ 120 + tileSize + 16, 320 - tileSize * 3 } };
	/**
	 * Mirrors heroAnchors across a 240-pixel-wide screen: every x is 240 minus the matching
	 * heroAnchors x and every y is the same, so row 0 works out to (176, 229).
	 */
	private int[][] anchorPoints = {
			{ 240 - (tileSize << 1), 320 - tileSize * 3 + 5 },
			{ 240 - tileSize, 320 - tileSize * 5 + tileSize / 2 + 10 },
			{ 240 - tileSize, 320 - tileSize - tileSize / 2 } };
	/**
	 * Same shape as laneOrder, except that the three-unit row places index 1 first.
	 */
	private int[][] laneOrderB = {
			{ 0 },
			{ 1, 2 },
			{ 1, 0, 2 } };
	public int battleType = 2;
	public int startStage = 0;
	private String[] enemyResourcePaths = { "/zj/shuyao", "/zj/shirenhua", "/zj/gongshou", "/zj/sishen",
			"/zj/youlingzhanshi", "/zj/fengjingling", "/zj/huojingling", "/zj/niutoujushou", "/zj/deke",
			"/zj/teluoke" };
	/**
	 * These tables are indexed in parallel by enemy kind, matching the ten resource paths above:
	 * enemyCoinReward, enemySpeed, enemyAttack and waveSpawnPlan each have ten rows.
	 */
	private int[][] enemyCoinReward = {
			{ 50 },
			{ 5, 5, 5, 10, 15, 15, 10, 10 },
			{ 50 },
			{ 50 },
			{ 25 },
			{ 30 },
			{ 35 },
			{ 20 },
			new int[0],
			{ 40 } };
	private int[][] enemySpeed = {
			{ 1 },
			{ 1, 1, 1, 1, 1, 1, 2, 2 },
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 },
			{ 1 } };
	private int[][] enemyAttack = {
			{ 3 },
			{ 2, 3, 3, 2, 3, 3, 3, 3 },
			{ 1 },
			{ 1 },
			{ 3 },
			{ 3 },
			{ 3 },
			{ 3 },
			{ 3 },
			{ 3 } };
	/**
	 * Row 1 has eight groups, matching the eight-entry rows of the tables above, while most rows
	 * have a single group.
	 */
	private int[][][] waveSpawnPlan = {
			{ { 5, 6, 7 } },
			{ { 0 },
					{ 0, 1 },
					{ 0, 1 },
					{ 0 },
					{ 0, 1 },
					{ 0, 1 },
					{ 0, 1, 2 },
					{ 0, 1, 2 } },
			{ { 9 } },
			{ { 8 } },
			{ { 1, 4, 3 } },
			{ { 0, 4, 7 } },
			{ { 2, 3, 8 } },
			{ { 8 } },
			{ { 0 } },
			{ { 5, 6 } } };
	/**
	 * The five cost tables share one shape: ten rows of ten entries. An empty entry has no value,
	 * so read an entry only after checking its length.
	 */
	private int[][][] enemyCostTableA = {
			{ new int[0], { 125, 125, 125, 290, 325, 325, 290, 290 }, new int[0], new int[0], new int[0], { 1350 },
					new int[0], new int[0], new int[0], new int[0] },
			{ new int[0], {0, 140, 140, 0, 350, 350, 300, 300}, new int[0], new int[0], { 1150 }, new int[0],
					new int[0], new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 0, 0, 0, 0, 0, 170, 170 }, new int[0], new int[0], new int[0], new int[0], { 1800 },
					new int[0], new int[0], new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 960 }, new int[0], { 1900 }, new int[0], new int[0],
					new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 1050 }, { 1550 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 2700 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 2200 } },
			{ { 3200 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 2400 } },
			{ { 3500 }, new int[0], { 5000 }, new int[0], new int[0], { 1500 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 0 }, new int[0], { 99999 }, { 99999 }, new int[0], new int[0], { 1950 }, { 750 }, new int[0],
					new int[0] },
			{ { 99999 }, { 0 }, { 99999 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					new int[0] } };
	private int[][][] enemyCostTableB = {
			{ new int[0], { 40, 40, 40, 65, 120, 120, 65, 65 }, new int[0], new int[0], new int[0], { 205 }, new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], {0, 43, 43, 0, 110, 110, 60, 60}, new int[0], new int[0], {160}, new int[0], new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 0, 0, 0, 0, 0, 80, 80 }, new int[0], new int[0], new int[0], new int[0], { 220 },
					new int[0], new int[0], new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], {180}, new int[0], { 225 }, new int[0], new int[0],
					new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], {175}, { 195 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 700 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 270 } },
			{ { 730 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 280 } },
			{ {780}, { 0 }, {300}, new int[0], new int[0], { 230 }, new int[0], new int[0], new int[0], new int[0] },
			{ { 0 }, new int[0], {150}, {150}, new int[0], new int[0], { 195 }, {110}, new int[0],
					new int[0] },
			{ {1200}, { 0 }, {1200}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					new int[0] } };
	private int[][][] enemyCostTableC = {
			{ new int[0], { 2, 2, 2, 3, 4, 4, 3, 3 }, new int[0], new int[0], new int[0], { 24 }, new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 3, 3, 0, 3, 3, 3, 3 }, new int[0], new int[0], { 15 }, new int[0], new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 0, 0, 0, 0, 0, 2, 2 }, new int[0], new int[0], new int[0], new int[0], { 32 },
					new int[0], new int[0], new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 18 }, new int[0], { 34 }, new int[0], new int[0],
					new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 16 }, { 26 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 100 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 40 } },
			{ { 120 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 38 } },
			{ { 140 }, { 0 }, { 200 }, new int[0], new int[0], { 28 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 0 }, { 0 }, { 100 }, { 100 }, new int[0], new int[0], { 35 }, { 12 }, new int[0],
					new int[0] },
			{ { 500 }, { 0 }, { 500 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					new int[0] } };
	private int[][][] enemyCostTableD = {
			{ new int[0], { 15, 15, 15, 20, 25, 25, 20, 20 }, new int[0], new int[0], new int[0], { 140 }, new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 20, 20, 0, 25, 25, 20, 20 }, new int[0], new int[0], { 120 }, new int[0], new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 0, 0, 0, 0, 0, 20, 20 }, new int[0], new int[0], new int[0], new int[0], { 200 },
					new int[0], new int[0], new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 130 }, new int[0], { 180 }, new int[0], new int[0],
					new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 125 }, { 155 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 300 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 230 } },
			{ { 350 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 250 } },
			{ { 420 }, { 0 }, { 800 }, new int[0], new int[0], { 160 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 0 }, new int[0], { 100 }, { 100 }, new int[0], new int[0], { 190 }, { 70 }, new int[0],
					new int[0] },
			{ { 2000 }, { 0 }, { 2000 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					new int[0] } };
	private int[][][] enemyCostTableE = {
			{ new int[0], { 25, 25, 25, 40, 50, 50, 40, 40 }, new int[0], new int[0], new int[0], { 350 }, new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 30, 30, 0, 45, 45, 45, 45 }, new int[0], new int[0], { 260 }, new int[0], new int[0],
					new int[0], new int[0], new int[0] },
			{ new int[0], { 0, 0, 0, 0, 0, 0, 40, 40 }, new int[0], new int[0], new int[0], new int[0], { 420 },
					new int[0], new int[0], new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 320 }, new int[0], { 455 }, new int[0], new int[0],
					new int[0] },
			{ new int[0], new int[0], new int[0], new int[0], { 290 }, { 380 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 300 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 510 } },
			{ { 420 }, { 0 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					{ 520 } },
			{ { 540 }, { 0 }, { 2000 }, new int[0], new int[0], { 400 }, new int[0], new int[0], new int[0],
					new int[0] },
			{ { 0 }, { 0 }, { 1000 }, { 1000 }, new int[0], new int[0], { 470 }, { 200 }, new int[0],
					new int[0] },
			{ { 5000 }, { 0 }, { 5000 }, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
					new int[0] } };
	/**
	 * Ten values, one per enemy kind, in the same order as enemyResourcePaths.
	 */
	private int[] enemyMoveSpeed = { 75, 55, 55, 65, 70, 75, 65, 100, 70, 85 };
	private int[] enemyMaxHp;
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
	/**
	 * Frame sequence for a bolt; frame 3 appears twice, so the sequence rises and falls before
	 * ending on 5.
	 */
	private int[] boltFrames = { 2, 3, 4, 3, 5 };
	private int boltIndex;
	private boolean boltDone;
	/**
	 * Four x,y offsets, symmetric about x = 0, with the two inner points raised 20 pixels.
	 */
	private int[][] towerOffsets = { { -45, 0 }, { -15, -20 }, { 15, -20 }, { 45, 0 } };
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
	private int[] levelSizes;
	private int[] waveCounts;
	private int[] waveSpawned;
	private int[] spawnDelay;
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
	private Sprite[][] dustSprites;
	private int[][] dustTimes;
	private int dustIndex;
	private int dustTick;
	private int[] windX;
	private int[] itemIndexOrder;
	private int windSpeed;
	private int itemScroll;
	private Image defenseImage;
	private int iceState;
	private RainDrop[] popups;
	private Sprite[] popupTexts;
	private int popupTimer;
	private int[] rockX;
	private int rockLaunched;
	private int quakePhase;
	private int defenseOffset;
	private Sprite[] fireballSprites;
	private int blastPhase;
	private int[] fireballPhase;
	private int[] activeFlags;
	private int[] fireTimes;
	private int blastSlot;
	private int iceDamage;
	private int[] poisonTimes;
	private int hitCount;
	private Image bossIcon;
	private int bossRound;
	private int bossTotal;
	private String[] actionNames = { "漫天星火", "电闪雷鸣", "火焰冰刺", "毒魔酸雨" };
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
	private int chestTimer;
	private int chestValue;
	private Meteor[] particles;
	private int missionTarget;
	private int missionDone;
	private int iceTimer;
	private int chargeStage;
	private int[] chargeDelays;
	private int chargeIndex;
	private Image battleBackground;
	private Image arrowImage;
	public Image headShadowImage;
	public Image backgroundImage;
	public Sprite baseSprite;
	private Sprite chentuSprite;
	private Sprite deathSprite;
	public Sprite loveEffect;
	private Sprite[] menuSprites;

	private Sprite okButton;

	private Sprite cancelButton;
	private Image[] backdropImages;
	private Image[] heroImages;
	private Image bulletImage;
	private Image[] menuImages;
	public Image[] plusImagesC;
	public Image[] plusImagesD;
	public Image[] enemyImages;
	private Image[] bossImages;
	public Image noEffectImage;
	public Image dodgeImage;
	public Image frameImage;
	public Image crownImage;
	public Image starImage;
	private Image blastImage;
	public Monster[] enemies;
	public BattleUnit[] heroes;
	public int[] initialValues;
	public int[][] initialLevels;
	public int[] savedItems;
	private boolean initialsSaved;
	private boolean isSaveDirty;

	private Player game;

	public BattleScene() {
		super();
		// This local array is never read after it is assigned.
		int[] weights = { 4, 3, 5 };
		levelSizes = new int[] { 2, 3, 4, 5 };
		waveCounts = new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		// enemyBurn and bossCost receive identical six-value contents, but each gets its own
		// array, so changing one does not change the other.
		enemyBurn = new int[] { 18, 14, 18, 18, 14, 18 };
		itemIndexOrder = new int[] { 1, 0, 2 };
		rockX = new int[] { 100, 120, 140 };
		bossCost = new int[] { 18, 14, 18, 18, 14, 18 };
		bossRewards = new int[] { 64, 32, 64, 64, 96, 64 };
		bossSpawnDelay = new int[] { 256, 256, 288, 224, 256, 256 };
		missionTarget = 10;
		missionDone = 1;
		chargeDelays = new int[] { 10, 10, 30, 25, 25, 25, 20, 25, 20, 10, 10, 10 };
		random = new Random();
		frameDelay = 0;
		// The constructor reads App.instance.world.player directly, so App.instance and its world
		// must already exist before a BattleScene is created.
		game = App.instance.world.player;
	}

}
