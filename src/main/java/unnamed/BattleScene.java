/*
 * Runs one turn-based battle between the party and up to three enemies, driven once per frame by
 * update and paint and by key events. keyPressed turns key codes into command-menu moves, list
 * picks and target choices, and sets flags such as heroAttacking or heroSkillPending; update moves
 * plain attacks, turns the menu, applies heals, shakes the camera and runs the fades that grant
 * victory rewards; paint loads resources in steps during phase 0, draws the field row by row, and
 * runs hero skills through paintAttack and enemy skills through updateBattle. Finished actions
 * call advanceToNextUnit, which passes the turn between heroes and enemies and, by stage number,
 * opens the menu, starts an automatic attack, picks an enemy special move or starts scripted
 * dialogue. The skill methods share many sprite and coordinate fields. Each uses its own null
 * array or zero step value to mark its first frame, and each returns early while holding is set so
 * that drawTransition can play its fireworks.
 */
package unnamed;

import J2ME.Updatable;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen; paint both draws the frame and advances battle state, so it must run once
 * per frame for the timers and phase steps below to progress.
 * <p>
 * Battle screen state and the per-frame drawing of each hero skill. Each draw method runs once per
 * frame: it loads its sprites on the first frame and deducts the skill's mana there, steps its
 * animation, and on the last frame frees everything and sets skillStage to 2.
 */
public final class BattleScene implements Updatable {
	/**
	 * The battle's rolls all come from this generator through randomBelow, which is the only place
	 * it is read: target picks, enemy counts, damage variance and lane choices.
	 */
	private Random random;
	/**
	 * Values the code uses: 0 while paint loads resources, 3 while the curtain scrolls to 320, 6
	 * for the exit steps after that, 5 while world dialogue runs, 2 for the command menu, 4 for
	 * target selection, and 1 while an action plays out.
	 */
	public int phase = 0;
	/**
	 * 0 means the heroes act and playerIndex names the actor; 1 means the enemies act and
	 * activeIndex names the actor. advanceToNextUnit flips it, and scripted stage setups in update
	 * force it to 0.
	 */
	public int turnSide;
	/**
	 * An index into heroes, not a hero type; game arrays such as hp and mp are read through
	 * heroes[playerIndex].type.
	 */
	public int playerIndex;
	/**
	 * The enemy whose turn it is; it goes back to 0 when the turn returns to the heroes.
	 */
	private int activeIndex;
	/**
	 * Used two ways. On stage 115 it counts finished hero rounds, and the enemy side opens
	 * dialogue when it reaches 2. After victory, drawRewardRows uses it as the upward scroll of
	 * the reward list, capped at 130.
	 */
	private int delayCounter;
	/**
	 * Incremented each time the hero side of a round ends; enoughRoundsPassed compares it for
	 * stages 16 and 19.
	 */
	private int roundCount;
	private int animTick;
	/**
	 * Drives the plain hero attack in update: slide to the target, strike, slide back.
	 */
	private boolean heroAttacking;
	/**
	 * Shared by the hero and enemy plain attacks: 0 slides toward the target, 1 waits and strikes,
	 * 2 slides back home.
	 */
	private int attackStage;
	/**
	 * Counts the frames of the current slide from 1 up to moveFrames, and is reset to 0 whenever a
	 * slide ends.
	 */
	private int moveFrame;
	/**
	 * Each approach and return slide takes this many frames. The per-frame step is the distance
	 * divided by it, so a 94-pixel gap moves 18 pixels a frame and the last frame snaps onto the
	 * exact spot.
	 */
	private int moveFrames = 5;
	/**
	 * The mover's home for the return slide. A startX of 0 also means the approach has not been
	 * set up yet, so each finished action sets it back to 0.
	 */
	private int startX;
	private int startY;
	/**
	 * Home and per-frame step of the unit on the mover's own side that trades places with it: hero
	 * 0 for hero skills, enemy 1 for enemy skills.
	 */
	private int guardHomeX;
	private int guardHomeY;
	/**
	 * Home and per-frame step of the unit a skill targets; it slides to its side's front anchor
	 * and back again.
	 */
	private int targetHomeX;
	private int targetHomeY;
	/**
	 * Home and step of the target side's front unit (enemy 1 or hero 0), which slides into the
	 * target's old spot.
	 */
	private int targetGuardHomeX;
	private int targetGuardHomeY;
	/**
	 * Per-frame step of the mover; the return slide subtracts the same values.
	 */
	private int deltaX;
	private int deltaY;
	private int guardStepDx;
	private int guardStepDy;
	private int targetStepDx;
	private int targetStepDy;
	private int targetGuardStepDx;
	private int targetGuardStepDy;
	/**
	 * Counts the five frames a hero waits at the target before striking; enemyStrikeWait does the
	 * same for enemies.
	 */
	private int heroStrikeWait;
	/**
	 * While set, paintAttack runs the chosen hero skill through approach, effect and return; the
	 * last return frame clears it.
	 */
	private boolean heroSkillPending;
	/**
	 * Shared by paintAttack and updateBattle: 0 approach, 1 effect, 2 return. Each skill method
	 * sets it to 2 once its effect is finished.
	 */
	private int skillStage;
	/**
	 * Drives the enemy plain attack in update, mirroring heroAttacking.
	 */
	private boolean enemyAttacking;
	private int enemyStrikeWait;
	/**
	 * Keeps a type 9 enemy's strike from being started again on each wait frame; it is cleared
	 * when the strike ends.
	 */
	private boolean chargeStarted;
	/**
	 * While set, updateBattle runs the acting enemy's special move; advanceToNextUnit sets it
	 * together with the move's announcement.
	 */
	private boolean enemySkillPending;
	/**
	 * Shake offsets. Unit, shadow, fireball shadow and background draws subtract them.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Multiplies each entry of directionOffsets. startShake sets 2, so the camera moves by up to 8
	 * pixels.
	 */
	private int shakeScale = 2;
	private int shakeStep;
	private int shakeRounds;
	/**
	 * Static, so the value is shared by every BattleScene instance; update runs the shake only
	 * while it is above 0.
	 */
	private static int shakeFrames;
	/**
	 * Walked one entry per frame. With shakeScale 2 the camera jumps to (4,-4), (8,0), (4,4),
	 * (0,8), (-4,4), (-8,0), (-4,-4) and (0,-8).
	 */
	private int[][] directionOffsets = { { 2, -2 }, { 4, 0 }, { 2, 2 }, { 0, 4 }, { -2, 2 }, { -4, 0 }, { -2, -2 },
			{ 0, -4 } };
	/**
	 * When 2, update waits until no hero shows hit numbers, crit numbers or a pending effect, and
	 * only then ends the acting hero's turn. The pending-heal loop sets it.
	 */
	public int effectWaitState;
	/**
	 * The white fade that follows the victory flash. While it is set, hero skills pause and
	 * drawWhiteFade covers the screen.
	 */
	private boolean glowing;
	/**
	 * One 240-pixel row of ARGB color. The fades draw this same row on each of the 320 screen
	 * lines instead of holding a full-screen buffer.
	 */
	private int[] fadeRow;
	/**
	 * The ARGB value written into fadeRow; each fade step changes mainly its alpha byte.
	 */
	private int fillColor = 0xffffff;
	/**
	 * fadeStep climbs by 2 from 0 and stops at 31. fadeTimer then counts the hold, and once it is
	 * non-zero the next pass fades back out.
	 */
	private int fadeStep;
	private int fadeTimer;
	/**
	 * 0 fades toward white (the victory glow) and 1 toward black.
	 */
	private int fadeColorMode;
	/**
	 * The black fade used by scripted exits and story pages. drawTextPage paints it and acts once
	 * it is fully opaque.
	 */
	private boolean blackFade;
	/**
	 * The enemy picked for the hero's action; heroTargetIndex is the hero picked by the acting
	 * enemy.
	 */
	public int targetIndex;
	public int heroTargetIndex;
	/**
	 * Make the target arrow bob between 0 and 4 pixels above the chosen unit.
	 */
	private int bounceDirection;
	private int bounceOffset;
	private int goldEarned;
	private int pointsEarned;
	/**
	 * Each row is {value, count}. Item rows hold an item id and a count; the last three rows hold
	 * gold, experience and points in column 0.
	 */
	private int[][] rewardRows;
	/**
	 * Read as [enemy type][battleType]. It gives the item ids from which one is picked at random
	 * when that enemy type drops.
	 */
	private int[][][] enemyDropItems = {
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
	 * Drop count per enemy type; the reward step makes one row for each type whose count is above
	 * 0.
	 */
	private int[] dropCounts = new int[28];
	/**
	 * Total experience from all enemies, after doubling, before it is shared among the heroes.
	 */
	private int expEarned = 0;
	/**
	 * How many heroes have a type below 3; it is the divisor for the experience share.
	 */
	private int expSharerCount;
	/**
	 * Levels gained per hero type 0 to 2. Confirms in keyPressed use them up one at a time, and
	 * paint shows a banner for the first positive entry.
	 */
	private int[] levelUpGains = new int[3];
	/**
	 * Makes victory confirms step through the level-up banners instead of leaving at once.
	 */
	private boolean leveledUp;
	/**
	 * Set by the first confirm after victory; paint shows level-up banners only once it is set.
	 */
	private boolean firstPressDone;
	/**
	 * Set when the victory flash ends. The white fade then grants the rewards, and keys leave the
	 * battle.
	 */
	private boolean battleWon;
	private int rewardGold;
	/**
	 * victoryFlash and defeated each run a 10-frame red and white flash in paint, counted by
	 * flashTimer.
	 */
	private boolean victoryFlash;
	private int flashTimer;
	private boolean defeated;
	private int arrowX;
	private int arrowY;
	/**
	 * The hero cursor for skills with target mode 2; drawHeal reads it as the heal target.
	 */
	private int heroIndex = 0;
	/**
	 * Starts the 6-frame corner burst drawn at the end of paint; every hit sets it again.
	 */
	public boolean attackReady;
	private Sprite burstEffect;
	private int burstFrame;
	/**
	 * Pauses turn logic in update and blocks keys until drawSpeechBubble has grown, held and
	 * shrunk the bubble.
	 */
	public boolean speechBubbleShown;
	private int bubbleStep;
	private int bubbleWidth;
	private int bubbleHeight;
	/**
	 * The bubble text; its measured width sets how far the bubble grows.
	 */
	private String message;
	private int bubbleHoldFrames;
	private Image flyImage;
	/**
	 * Six speed streaks drawn while busy is set.
	 */
	private int[] flyX = new int[6];
	private int[] flyY = new int[6];
	private int[] flySpeed = new int[6];
	/**
	 * Set when a skill's cast transition ends and cleared when the skill finishes.
	 */
	private boolean castRunning;
	/**
	 * Created on first use and reused by each skill's cast transition.
	 */
	private FireworksEffect castFireworks;
	/**
	 * A skill's first frame sets this. drawTransition plays fireworks while it is set and clears
	 * it after 35 frames, and each skill returns early until then.
	 */
	private boolean holding;
	/**
	 * Counts fireworks frames up to 35.
	 */
	private int transitionFrames;
	/**
	 * Turned on when the transition ends. paint then blacks the screen and draws speed streaks
	 * until the skill clears it.
	 */
	private boolean busy;
	/**
	 * Loaded on the first drawPartyPanels call.
	 */
	private Image[] portraitImages;
	/**
	 * Each hero panel is 80 pixels wide, so three fit side by side across the 240-pixel screen.
	 */
	private int[] portraitX = { 0, 80, 160 };
	/**
	 * How far each hero's panel is raised; the acting hero's panel bobs between 10 and 15.
	 */
	private int[] panelLift = { 0, 0, 0 };
	private int bounceState;
	/**
	 * Starts at 50, with the panels below the screen, and moves 5 pixels a frame toward 0 or back
	 * toward 50.
	 */
	private int panelSlide = 50;
	/**
	 * Runs drawEscapeResult. escapeRoll 0 means the escape works, 1 means it fails, and -1 means
	 * no roll has been made yet.
	 */
	private boolean escapeActive;
	private int escapeRoll = -1;
	private int escapeFrames;
	/**
	 * Turn the four-item command ring by one slot over rotateStepCount frames.
	 */
	private boolean menuRotating;
	private int rotateFrame;
	private int rotateStepCount = 8;
	private int rotateDirection;
	/**
	 * Picks the list the world draws: 4 for skills, 3 for items.
	 */
	int subMenuKind = 0;
	/**
	 * The selected command, which drawActionMenu shows in the top slot.
	 */
	int commandIndex;
	/**
	 * Slot positions around the menu centre: top, right, bottom, left. The rotation moves them and
	 * then writes these same values back.
	 */
	private int[][] menuOffsets = { { 0, -35 }, { 40, 0 }, { 0, 35 }, { -40, 0 } };
	/**
	 * 1 means a list is open and arrows move its cursor; 0 means the command ring is showing.
	 */
	int subMenuOpen;
	/**
	 * Plays the menu's opening animation (action 8) and blocks input until it reaches its last
	 * frame.
	 */
	private boolean introSpriteActive;
	private boolean actionDone;
	/**
	 * Set by resetBattle; keyPressed, update and paint return at once after that.
	 */
	private boolean destroyed;
	/**
	 * Paces phase 6 across three painted frames.
	 */
	private int exitStep;
	/**
	 * Counts painted frames via drawBackdrop; the intro uses it to pace typing and sprite changes.
	 */
	private int sceneFrames;
	/**
	 * Set after the defeat flash. It takes over keys and drives the red fade, load prompt, story
	 * or save slots in drawIntroSequence.
	 */
	private boolean battleMode;
	/**
	 * Step of the battleMode and story sequence: 0 red fade-in, 1 hold, 2 load prompt or story
	 * typing, 3 save slots or the second story text.
	 */
	private int bossIndex;
	private Sprite storySprite;
	/**
	 * On page 1 the story sprite is shown and storyTexts is typed out. Below 1, a finished page
	 * moves to the next entry instead of fading out.
	 */
	private int storyPage = 1;
	private String[] storyTexts = { "这是哪里？？？？？？？~我这是在哪？？？？？？？~责任！！荣誉！！这一切都担负在我的肩上…………~难道会就此结束？？？？？", "三个月前……" };
	private String hitText = "哇啊啊啊啊啊啊啊啊啊！！！！";
	/**
	 * How many characters of hitText are drawn so far.
	 */
	private int hitTextShown;
	private int typingFrames;
	/**
	 * For each wrapped story line, how many characters have been revealed.
	 */
	private int[] shownChars;
	private Vector storyLines;
	private int storyIndex;
	/**
	 * Grows by 2 on each loading frame. Resources load at 30, 32, 34 and 36, and update leaves
	 * phase 0 at 100.
	 */
	private int loadTicks;
	/**
	 * The unit for most layout positions below.
	 */
	private int tileSize = 32;
	/**
	 * With tileSize 32 these are (64,229), (32,186) and (32,272). Anchor 0 is the front spot that
	 * skill approaches move a hero to.
	 */
	private int[][] heroAnchors = {
			{ tileSize << 1, 320 - tileSize * 3 + 5 },
			{ tileSize, 320 - tileSize * 5 + tileSize / 2 + 10 },
			{ tileSize, 320 - tileSize - tileSize / 2 } };
	/**
	 * Row count-1 maps hero slot to anchor: one hero uses anchor 0, two use anchors 1 and 2, three
	 * use 0, 1 and 2.
	 */
	private int[][] laneOrder = {
			{ 0 },
			{ 1, 2 },
			{ 0, 1, 2 } };
	/**
	 * (120,256), (72,224) and (168,224). drawWhiteFade moves the heroes here during the victory
	 * fade.
	 */
	private int[][] heroStartPositions = {
			{ 120, 320 - (tileSize << 1) },
			{ 120 - tileSize - 16, 320 - tileSize * 3 },
			{ 120 + tileSize + 16, 320 - tileSize * 3 } };
	/**
	 * Mirror heroAnchors across the screen: (176,229), (208,186) and (208,272). Anchor 0 is the
	 * enemy front spot.
	 */
	private int[][] anchorPoints = {
			{ 240 - (tileSize << 1), 320 - tileSize * 3 + 5 },
			{ 240 - tileSize, 320 - tileSize * 5 + tileSize / 2 + 10 },
			{ 240 - tileSize, 320 - tileSize - tileSize / 2 } };
	/**
	 * With three enemies, enemy 1 stands on front anchor 0 and enemies 0 and 2 stand on anchors 1
	 * and 2. That is why enemy 1 is the unit that trades places during skill approaches.
	 */
	private int[][] laneOrderB = {
			{ 0 },
			{ 1, 2 },
			{ 1, 0, 2 } };
	/**
	 * Second index into the enemy tables; it also picks the backdrop. startStage is the third
	 * index.
	 */
	public int battleType = 2;
	public int startStage = 0;
	/**
	 * Per enemy type 0 to 9, the base path to which ".sprite" and ".png" are appended.
	 */
	private String[] enemyResourcePaths = { "/zj/shuyao", "/zj/shirenhua", "/zj/gongshou", "/zj/sishen",
			"/zj/youlingzhanshi", "/zj/fengjingling", "/zj/huojingling", "/zj/niutoujushou", "/zj/deke",
			"/zj/teluoke" };
	/**
	 * These tables are indexed in parallel by enemy kind, matching the ten resource paths above:
	 * stageLevelTable, minEnemyCount, maxEnemyCount and waveSpawnPlan each have ten rows.
	 */
	private int[][] stageLevelTable = {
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
	/**
	 * spawnEnemies reads minEnemyCount and maxEnemyCount as [battleType][startStage].
	 */
	private int[][] minEnemyCount = {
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
	private int[][] maxEnemyCount = {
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
	 * waveSpawnPlan[battleType][startStage] lists the enemy types from which each spawned enemy is
	 * drawn at random.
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
	 * Read as [enemy type][battleType][startStage]. An empty array means the type has no entry for
	 * that battleType, so the plan for that battle must not name it.
	 */
	private int[][][] enemyHpTable = {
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
	/**
	 * Same indexing. An enemy's damage is the base for its plain attack and its special moves in
	 * updateBattle.
	 */
	private int[][][] enemyDamageTable = {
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
	/**
	 * Points per enemy, same indexing, added in the victory step.
	 */
	private int[][][] enemyPointsTable = {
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
	/**
	 * Experience per enemy, same indexing, summed before the share.
	 */
	private int[][][] enemyExpTable = {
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
	/**
	 * Gold per enemy, same indexing.
	 */
	private int[][][] enemyGoldTable = {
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
	 * Per enemy type, how far above the sprite the health bar and the status sprite are drawn.
	 */
	private int[] enemyHeights = { 75, 55, 55, 65, 70, 75, 65, 100, 70, 85 };
	/**
	 * The type chosen for each spawned enemy.
	 */
	private int[] enemyTypes;
	/**
	 * The flame arrays serve hero 0's first skill; drawFireballBarrage also reuses flameSprites
	 * for its flames.
	 */
	private Sprite[] flameSprites;
	private int[] flameX;
	private int[] flameY;
	private int[] flameTargetX;
	private int[] flameTargetY;
	private int[] flameMidY;
	/**
	 * Number of entry steps each flame takes to reach its target.
	 */
	private int flameSpeed = 5;
	private int[] flameSteps;
	private int[] flameFrames;
	private Sprite lightningSprite;
	private int boltCount;
	private int boltPhase;
	/**
	 * Hero action numbers played one after another by the lightning skills.
	 */
	private int[] boltFrames = { 2, 3, 4, 3, 5 };
	private int boltIndex;
	private boolean boltDone;
	/**
	 * Offsets from the strike point for up to four bolts, so drawLightning needs boltCount to be
	 * at most 4.
	 */
	private int[][] boltOffsets = { { -45, 0 }, { -15, -20 }, { 15, -20 }, { 45, 0 } };
	private Sprite[] blastSprites;
	private int[] blastState;
	private Sprite[][] gridSprites;
	private int[][] gridStates;
	private Sprite[] explosionSprites;
	private int[] enemyOrder;
	/**
	 * Anchor order for the chain skill's explosion: 1, then 2, then 0.
	 */
	private int[] orderIndices = { 1, 2, 0 };
	private int fireStage;
	private Sprite bigFireball;
	private int fireX;
	private int bigFireballState;
	private int fireIndex;
	private int fireMaxIndex;
	/**
	 * stormActions and barrageActions list hero action numbers played in turn by drawWindStorm and
	 * drawFireballBarrage.
	 */
	private int[] stormActions;
	private int[] barrageActions;
	private int[] fireballLanes;
	private int[] flameLanes;
	private Sprite[] fireBallSprites;
	private Sprite[] effectSprites;
	private Image shadowImage;
	private int[] projX;
	private int[] projY;
	private int[] projTravelX;
	private int[] projTravelY;
	private int[] targetX;
	private int[] targetY;
	private int[] fireballStep;
	private int[] fireballStepCount;
	private int castStep;
	private Sprite[] iceSprites;
	private int[] iceStates;
	private int[] iceX;
	private int[] heroAtk;
	private int defenseState;
	private Sprite[] windSprites;
	private Sprite[][] dustSprites;
	private int[][] dustTimes;
	private int dustIndex;
	private int dustTick;
	private int[] windX;
	private int[] stormLanes;
	private int windSpeed;
	private int stormStep;
	private Image defenseImage;
	private int iceState;
	private RainDrop[] snowDrops;
	private Sprite[] barrierSprites;
	private int barrierPhase;
	private int[] barrierX;
	private int barriersShown;
	private int healPhase;
	private int defenseOffset;
	private Sprite[] fireballSprites;
	private int blastPhase;
	private int[] fireballPhase;
	private int[] activeFlags;
	private int[] fireballX;
	private int explosionLane;
	private int barragePhase;
	private int[] poisonTimes;
	private int hitCount;
	private Image attackBoostImage;
	private int burnCount;
	private int iceCount;
	/**
	 * The type 9 enemy's four move names, indexed by specialMove.
	 */
	private String[] actionNames = { "漫天星火", "电闪雷鸣", "火焰冰刺", "毒魔酸雨" };
	private Sprite[] chainSprites;
	private int[] chainX;
	private int[] chainY;
	private int[] chainStates;
	private int[] chainSteps;
	private int[] chainStepCount;
	private int[] chainEndX;
	private int[] chainEndY;
	private int strikeTimer;
	private int boltStep;
	private int[] volleyX;
	private int[] volleyBlastState;
	private int explosionCount;
	private int explosionStart;
	private int enemySkillStep;
	private int bossStormStep;
	/**
	 * The boss storm's particles; particleCount starts at 10 and grows to 100.
	 */
	private Meteor[] particles;
	private int particleCount;
	private int particleTick;
	private int iceTimer;
	private int chargeStage;
	/**
	 * Per-frame velocities for the type 7 charge; chargeIndex moves through them one entry per
	 * frame of action 3.
	 */
	private int[] chargeDelays;
	private int chargeIndex;
	/**
	 * Drawn twice side by side on each frame.
	 */
	private Image battleBackground;
	private Image arrowImage;
	public Image headShadowImage;
	public Image backgroundImage;
	public Sprite baseSprite;
	private Sprite chentuSprite;
	private Sprite deathSprite;
	public Sprite hitBurstSprite;
	private Sprite[] menuSprites;

	private Sprite healEffectSprite;

	private Sprite statusEffectSprite;
	private Image[] backdropImages;
	private Image[] heroImages;
	private Image portraitFrameImage;
	private Image[] menuImages;
	public Image[] plusImagesC;
	public Image[] plusImagesD;
	public Image[] enemyImages;
	private Image[] rewardLabelImages;
	public Image noEffectImage;
	public Image dodgeImage;
	public Image frameImage;
	public Image crownImage;
	public Image starImage;
	private Image blastImage;
	/**
	 * Up to three units, built by spawnEnemies.
	 */
	public Unit[] enemies;
	/**
	 * Built during loading, one entry per party slot up to the last member.
	 */
	public BattleUnit[] heroes;
	/**
	 * A copy of game.attack. Loading fills it on stages 14 and 164 before zeroing attack, and
	 * drawAttackBoost fills it before raising attack.
	 */
	public int[] initialValues;
	/**
	 * The 9 equipment entries per hero saved on stages 14 and 164.
	 */
	public int[][] initialLevels;
	/**
	 * A copy of game.defense made by raiseDefense before its bonus is added.
	 */
	public int[] savedItems;
	/**
	 * Makes the stage 166 restore happen only once.
	 */
	private boolean initialsSaved;
	/**
	 * Draws the world ground layer; loading sets it only for battleTypes other than 0, 4, 7 and 9.
	 */
	private boolean showHud;

	/**
	 * The player record, taken at construction. It holds the hp, mp, levels, skills and inventory
	 * that the world also uses.
	 */
	private Hero game;

	public BattleScene() {
		super();
		// stormActions plays hero actions 2 to 5 in turn; barrageActions plays action 2 nine
		// times.
		stormActions = new int[] { 2, 3, 4, 5 };
		barrageActions = new int[] { 2, 2, 2, 2, 2, 2, 2, 2, 2 };
		// fireballStepCount and chainStepCount receive identical six-value contents, but each gets its own
		// array, so changing one does not change the other.
		fireballStepCount = new int[] { 18, 14, 18, 18, 14, 18 };
		// Storm 0 travels along enemy row 1, storm 1 along row 0 and storm 2 along row 2.
		stormLanes = new int[] { 1, 0, 2 };
		// x positions of the three barrier sprites, 20 pixels apart.
		barrierX = new int[] { 100, 120, 140 };
		chainStepCount = new int[] { 18, 14, 18, 18, 14, 18 };
		// End offsets of the six chain fireballs; divided by chainStepCount they give each
		// fireball's per-step move.
		chainEndX = new int[] { 64, 32, 64, 64, 96, 64 };
		chainEndY = new int[] { 256, 256, 288, 224, 256, 256 };
		// 10 and 1 are the values the storm skills reset to when they finish.
		particleCount = 10;
		particleTick = 1;
		// Twelve velocities, so the type 7 charge's action 3 can read at most twelve frames of
		// them.
		chargeDelays = new int[] { 10, 10, 30, 25, 25, 25, 20, 25, 20, 10, 10, 10 };
		random = new Random();
		loadTicks = 0;
		// App.instance.world.player must already exist when a BattleScene is constructed.
		game = App.instance.world.player;
	}

	/**
	 * Input dispatcher for the battle. The guards run in order: destroyed, then blocking states,
	 * then running animations (blackFade, skill, intro), which only forward keys in phase 5, then
	 * battle mode, then an open message, then auto play, and finally the phase switch. Each paired
	 * key code below is handled identically.
	 */
	public final void keyPressed(int keyCode) {
		// After resetBattle the scene is finished, so no key reaches it.
		if (destroyed) {
			return;
		}
		// In battle mode, stage 20 ignores keys completely; its scripted sequence plays without
		// input.
		if (speechBubbleShown || heroAttacking || escapeActive || (battleMode && App.instance.world.stage == 20)) {
			return;
		}
		// Keys get through only in phase 5, where the world's dialogue needs them.
		if (blackFade || glowing || menuRotating || introSpriteActive) {
			if (phase == 5) {
				App.instance.world.handleKey(keyCode);
			}
			return;
		}

		if (battleMode) {

			// In battle mode the world gets the keys while dialogue runs or while the stage is
			// below 0; otherwise only the load prompt and the save slots respond.
			if (phase == 5 || App.instance.world.stage < 0) {
				App.instance.world.handleKey(keyCode);
				return;
			}

			switch (keyCode) {
				// Up and down step between save slots only at bossIndex 3.
				case 50:
				case -1:
					// bossIndex acts as a small sub-state. Confirming at 2 moves to 3, and only at
					// 3 do scrolling and the check for a saved slot apply.
					if (bossIndex == 3) {
						App.instance.world.previousSlot();
					}
					break;
				case 56:
				case -2:
					if (bossIndex == 3) {
						App.instance.world.nextSlot();
					}
					break;
				case 53:
				case -5:
				case -6:
					// At bossIndex 2, confirm moves on to the slot list. At 3 it loads only if App
					// reports item selectedSlot + 2 as purchased, then resets the battle and goes
					// to screen 7.
					if (bossIndex == 2) {
						bossIndex = 3;
						App.instance.world.setState(0);
					} else if (bossIndex == 3 && App.instance.isItemPurchased(App.instance.world.selectedSlot + 2)) {
						App.instance.world.closeMenu();
						App.instance.world.continueRequested = true;
						resetBattle();
						App.instance.switchScreen(7);
					}
					break;
				// The -7 soft key leaves battle mode for screen 3.
				case -7:
					resetBattle();
					App.instance.switchScreen(3);
					break;
			}
			return;
		}

		// An open message takes every key; only confirm closes it.
		if (App.instance.world.messageShown) {
			switch (keyCode) {
				case 53:
				case -5:
				case -6:
					App.instance.world.messageShown = false;
					break;
			}
			return;
		}

		// After victory, keys are ignored until the white fade has ended.
		if (battleWon && !blackFade) {
			if (leveledUp) {
				switch (keyCode) {
					default:
						break;
					case 53:
					case -5:
					case -6:
						// The first confirm only turns the banner on; paint then shows the first
						// hero type with a positive gain.
						if (!firstPressDone) {
							firstPressDone = true;
							return;
						}
						// Each later confirm uses one level of the lowest type that has any,
						// refills that hero, and leaves when all are used. With gains {0,2,1}
						// three confirms follow: [1] goes to 1 then 0, then [2] goes to 0 and the
						// battle ends.
						if (levelUpGains[0] > 0) {
							--levelUpGains[0];
							game.hp[0] = game.maxHp[0];
							game.mp[0] = game.maxMp[0];
							if ((levelUpGains[0] == 0) && (levelUpGains[1] == 0) && (levelUpGains[2] == 0)) {
								resetBattle();
								App.instance.switchScreen(7);
								App.instance.world.playMapMusic();
								return;
							}
						} else if (levelUpGains[1] > 0) {
							levelUpGains[0] = -1;
							--levelUpGains[1];
							game.hp[1] = game.maxHp[1];
							game.mp[1] = game.maxMp[1];
							if ((levelUpGains[1] == 0) && (levelUpGains[2] == 0)) {
								resetBattle();
								App.instance.switchScreen(7);
								App.instance.world.playMapMusic();
								return;
							}
						} else if (levelUpGains[2] > 0) {
							levelUpGains[0] = -1;
							levelUpGains[1] = -1;
							--levelUpGains[2];
							game.hp[2] = game.maxHp[2];
							game.mp[2] = game.maxMp[2];
							if (levelUpGains[2] == 0) {
								resetBattle();
								App.instance.switchScreen(7);
								App.instance.world.playMapMusic();
							}
						}
						break;
				}
				return;
			}
			// With no level-up, any key leaves for screen 7 and restarts the map music.
			resetBattle();
			App.instance.switchScreen(7);
			App.instance.world.playMapMusic();
			return;
		}

		switch (phase) {
			// An action is playing, so keys do nothing.
			case 1:
				return;

			case 2:
				switch (keyCode) {
					case 54:
					case -4:
						// subMenuOpen 0 means the top-level command row is showing. In that state
						// the arrows only start the skill animation, with rotateDirection choosing the
						// direction, and this is suppressed on stage 9. Once a sub-menu is open,
						// the arrows move its cursor instead.
						if (subMenuOpen == 0) {
							if (App.instance.world.stage != 9) {
								menuRotating = true;
								rotateDirection = 0;
							}
						} else {
							App.instance.world.selectNext();
						}
						return;
					case 52:
					case -3:
						if (subMenuOpen == 0) {
							if (App.instance.world.stage != 9) {
								menuRotating = true;
								rotateDirection = 1;
							}
						} else {
							App.instance.world.selectPrevious();
						}
						return;
					case 56:
					case -2:
						if (subMenuOpen == 0) {
							if (App.instance.world.stage != 9) {
								menuRotating = true;
								rotateDirection = 0;
							}
						} else {
							App.instance.world.selectDown();
						}
						return;
					case 50:
					case -1:
						if (subMenuOpen == 0) {
							if (App.instance.world.stage == 9) {
								return;
							}
							menuRotating = true;
							rotateDirection = 1;
						} else {
							App.instance.world.selectUp();
						}
						return;
					case 53:
					case -5:
					case -6:
						// commandIndex: 0 attack, 1 skill, 2 escape, 3 item
						if (commandIndex == 0) {
							// The -4 then -3 pair puts the arrow on the nearest living enemy. With
							// all alive and targetIndex 0, -4 moves to 1 and -3 back to 0; if
							// enemy 0 is dead, -3 finds nothing before 1 and the arrow stays on 1.
							phase = 4;
							selectEnemy(-4);
							selectEnemy(-3);
							return;
						}
						if (commandIndex == 1) {
							// The skill command opens list kind 4.
							subMenuKind = 4;
						} else if (commandIndex == 2) {
							// Escape is refused on these stage ranges with message 39. Otherwise
							// escapeRoll gets 0 or 1 at random, and that decides the outcome
							// later.
							if (((App.instance.world.stage > 13) && (App.instance.world.stage < 21)) || ((App.instance.world.stage > 114) && (App.instance.world.stage < 118)) || ((App.instance.world.stage > 163) && (App.instance.world.stage < 167)) || (App.instance.world.stage > 192)) {
								App.instance.world.messageShown = true;
								App.instance.world.messageId = 39;
								return;
							} else {
								escapeActive = true;
								escapeRoll = randomBelow(2);
								return;
							}
						} else if (commandIndex == 3) {
							// An empty inventory shows message 22.
							if (game.inventory.size() < 1) {
								App.instance.world.messageShown = true;
								App.instance.world.messageId = 22;
								return;
							} else {
								// Status index 6 on the acting hero blocks item use with message
								// 10.
								if (game.statuses[heroes[playerIndex].type][6] > 0) {
									App.instance.world.messageShown = true;
									App.instance.world.messageId = 10;
									return;
								}
								subMenuKind = 3;
							}
						}
						// The first confirm opens the list. Once the world's list reports phase 1,
						// a second confirm uses the selected entry.
						if (subMenuOpen == 0) {
							subMenuOpen = 1;
							App.instance.world.openAmount = 10;
							App.instance.world.resetListTop();
							App.instance.world.setState(0);
							for (int i = 0; i < heroes.length; i++) {
								// Every hero starts the new list with chosenSkill 0.
								heroes[i].chosenSkill = 0;
							}
							App.instance.world.selectedIndex = 0;
						} else if (App.instance.world.getPhase() == 1) {
							App.instance.world.useSelectedEntry();
							if (subMenuKind == 4) {
								game.recalculate();
								// Refusals are checked in this order: a downed hero (message 23),
								// status index 3 (message 9), a skill of level 0 (no message),
								// then too little mana (message 0).
								if (game.hp[heroes[playerIndex].type] < 1) {
									App.instance.world.messageShown = true;
									App.instance.world.messageId = 23;
									return;
								}
								if (game.statuses[heroes[playerIndex].type][3] > 0) {
									App.instance.world.messageShown = true;
									App.instance.world.messageId = 9;
									return;
								}
								heroes[playerIndex].chosenSkill = App.instance.world.selectedIndex;
								if (!(game.skillLevels[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] > 0)) {
									return;
								}
								// The cost is the skill cost plus the hero's current level: a cost
								// of 12 at level 8 needs 20 mp. Each skill method deducts the same
								// sum on its first frame.
								if (game.mp[heroes[playerIndex].type] < (game.skillCost[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] + game.level[heroes[playerIndex].type])) {
									App.instance.world.messageShown = true;
									App.instance.world.messageId = 0;
									return;
								}
								// Target mode 0 picks an enemy with the arrow and 2 picks a hero;
								// any other mode casts at once after the speech bubble.
								if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 0) {
									phase = 4;
									selectEnemy(-4);
									selectEnemy(-3);
								} else if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 2) {
									phase = 4;
									heroIndex = 0;
									selectHero(-4);
									selectHero(-3);
								} else {
									speechBubbleShown = true;
									message = game.actionLabels[heroes[playerIndex].type][heroes[playerIndex].chosenSkill];
									heroSkillPending = true;
									phase = 1;
									subMenuOpen = 0;
									commandIndex = 0;
									subMenuKind = 0;
									actionDone = false;
									if (App.instance.world.stage == 9) {
										App.instance.world.stage = 10;
									}

									// On stage 166, the attack values and equipment saved during
									// loading are written back once, before the first skill cast
									// there.
									if (!initialsSaved && (App.instance.world.stage == 166)) {
										initialsSaved = true;
										for (int i = 0; i < game.hp.length; ++i) {
											game.attack[i] = initialValues[i];
										}
										for (int i = 0; i < game.hp.length; ++i) {
											for (int i2 = 0; i2 < game.equipment[i].length; ++i2) {
												game.equipment[i][i2] = initialLevels[i][i2];
											}
										}
									}
								}
							}
						}
						return;
					case -7:
						// The soft key opens the menu only when openAmount is 100 or more and the
						// stage is not 9. If a panel is already open, the key closes all of them.
						if (App.instance.world.openAmount >= 100 && App.instance.world.stage != 9) {
							if ((!App.instance.world.upgradeOpen) && (!App.instance.world.shopOpen) && (!App.instance.world.helpOpen)) {
								App.instance.world.setState(2);
							} else {
								App.instance.world.shopOpen = false;
								App.instance.world.upgradeOpen = false;
								App.instance.world.helpOpen = false;
							}
						}
						return;
					// Key code 1000 clears the world's pending command.
					case 1000:
						App.instance.world.pendingCommand = -1;
						return;
					// Keys 51 and 49 turn the item list's pages, but only while the item command
					// is selected.
					case 51:
						if (commandIndex == 3) {
							App.instance.world.previousPage();
						}
						return;
					case 49:
						if (commandIndex == 3) {
							App.instance.world.nextPage();
						}
						return;
				}
				return;
			// In target selection, left and up both step back and right and down both step
			// forward; mode 2 skills move the hero cursor instead of the enemy arrow.
			case 4:
				switch (keyCode) {
					default:
						return;
					case 52:
					case -3:
						if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 2) {
							selectHero(-3);
							return;
						}
						selectEnemy(-3);
						return;
					case 50:
					case -1:
						if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 2) {
							selectHero(-3);
							return;
						}
						selectEnemy(-3);
						return;
					case 54:
					case -4:
						if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 2) {
							selectHero(-4);
							return;
						}
						selectEnemy(-4);
						return;
					case 56:
					case -2:
						if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 2) {
							selectHero(-4);
							return;
						}
						selectEnemy(-4);
						return;
					case 53:
					case -5:
					case -6:
						// Attack starts the plain attack; any other command runs the chosen skill
						// after its name shows in the bubble.
						if (commandIndex == 0) {
							heroAttacking = true;
						} else {
							heroSkillPending = true;
							speechBubbleShown = true;
							message = game.actionLabels[heroes[playerIndex].type][heroes[playerIndex].chosenSkill];

							if (!initialsSaved && (App.instance.world.stage == 166)) {
								initialsSaved = true;
								for (int i = 0; i < game.hp.length; ++i) {
									game.attack[i] = initialValues[i];
								}
								for (int i = 0; i < game.hp.length; ++i) {
									for (int i2 = 0; i2 < game.equipment[i].length; ++i2) {
										game.equipment[i][i2] = initialLevels[i][i2];
									}
								}
							}
						}
						// Either way the menu is reset and phase 1 plays the action; stage 9 moves
						// on to 10 as a tutorial step.
						phase = 1;
						subMenuOpen = 0;
						subMenuKind = 0;
						commandIndex = 0;
						actionDone = false;
						if (App.instance.world.stage == 9) {
							App.instance.world.stage = 10;
						}
						return;
					// The soft key goes back from target selection to the command menu.
					case -7:
						phase = 2;
						return;
				}
			case 5:
				// Phase 5 is world dialogue, which gets the keys directly.
				App.instance.world.handleKey(keyCode);
				return;
		}
	}

	// Battle scene. The per-frame update drives the intro, command and action phases,
	// moves the attacking hero and enemy units, applies pending heals and the victory
	// rewards, and advances the screen shake and the screen fade.
	public final void update() {
		if (destroyed) {
			return;
		}
		// Set by the pending-heal loop below. The turn ends here instead of in a skill once every
		// heal number has finished showing.
		if (effectWaitState == 2) {
			// This local busy hides the field of the same name; it only records that some hero
			// display is still running.
			int busy = 0;
			for (int i1 = 0; i1 < heroes.length; i1++) {
				if (heroes[i1].hitNumbersVisible || heroes[i1].critNumbersVisible || heroes[i1].effectPending) {
					busy = 1;
					break;
				}
			}
			if (busy == 0) {
				// The acting hero's statuses and timers tick once the displays are gone, and then
				// the turn passes.
				heroes[playerIndex].updateStatus();
				heroes[playerIndex].updateTimers();
				advanceToNextUnit();
				effectWaitState = 0;
			}
		}
		// While the speech bubble shows, the phase logic pauses; the shake and the fade below
		// still run.
		if (!speechBubbleShown) {
			switch (this.phase) {
				case 0:
					// Phase 0 scrolls the curtain while paint loads. loadTicks reaches 100 after
					// 50 loading frames.
					App.instance.world.scroll(-20);
					if (loadTicks >= 100) {
						// Stages 14, 21 and 107 use music 6; every other stage uses music 7.
						if (App.instance.world.stage != 14 && App.instance.world.stage != 21
								&& App.instance.world.stage != 107) {
							App.instance.music.play(7);
						} else {
							App.instance.music.play(6);
						}
						if (App.instance.soundEnabled) {
							App.instance.music.resume();
						}
						App.instance.world.pendingText = null;
						this.phase = 3;
					}
					break;
				case 1:
				case 2:
					{
						// world.update runs first so open lists and messages keep advancing during
						// the menu and during actions.
						App.instance.world.update();
						// rotate the command menu one slot clockwise or back
						if (this.phase == 2) {
							if (menuRotating) {
								// In integer division -40/8 is -5 and 35/8 is 4, so after 8 frames
								// the slots have moved 40 and 32 pixels. The last frame writes the
								// exact slot values back and moves commandIndex forward by one,
								// wrapping from 3 to 0.
								if (rotateDirection == 0) {
									if (rotateFrame < rotateStepCount) {
										rotateFrame++;
										menuOffsets[0][0] += -40 / rotateStepCount;
										menuOffsets[0][1] += 35 / rotateStepCount;
										menuOffsets[1][0] += -40 / rotateStepCount;
										menuOffsets[1][1] += -35 / rotateStepCount;
										menuOffsets[2][0] += 40 / rotateStepCount;
										menuOffsets[2][1] += -35 / rotateStepCount;
										menuOffsets[3][0] += 40 / rotateStepCount;
										menuOffsets[3][1] += 35 / rotateStepCount;
										if (rotateFrame == rotateStepCount) {
											menuOffsets[0][0] = 0;
											menuOffsets[0][1] = -35;
											menuOffsets[1][0] = 40;
											menuOffsets[1][1] = 0;
											menuOffsets[2][0] = 0;
											menuOffsets[2][1] = 35;
											menuOffsets[3][0] = -40;
											menuOffsets[3][1] = 0;
											menuRotating = false;
											rotateFrame = 0;
											if (commandIndex < menuOffsets.length - 1) {
												commandIndex = commandIndex + 1;
											} else {
												commandIndex = 0;
											}
										}
									}
								} else if (rotateDirection == 1 && rotateFrame < rotateStepCount) {
									rotateFrame++;
									menuOffsets[0][0] += 40 / rotateStepCount;
									menuOffsets[0][1] += 35 / rotateStepCount;
									menuOffsets[1][0] += -40 / rotateStepCount;
									menuOffsets[1][1] += 35 / rotateStepCount;
									menuOffsets[2][0] += -40 / rotateStepCount;
									menuOffsets[2][1] += -35 / rotateStepCount;
									menuOffsets[3][0] += 40 / rotateStepCount;
									menuOffsets[3][1] += -35 / rotateStepCount;
									if (rotateFrame == rotateStepCount) {
										menuOffsets[0][0] = 0;
										menuOffsets[0][1] = -35;
										menuOffsets[1][0] = 40;
										menuOffsets[1][1] = 0;
										menuOffsets[2][0] = 0;
										menuOffsets[2][1] = 35;
										menuOffsets[3][0] = -40;
										menuOffsets[3][1] = 0;
										menuRotating = false;
										rotateFrame = 0;
										if (commandIndex > 0) {
											commandIndex = commandIndex - 1;
										} else {
											commandIndex = menuOffsets.length - 1;
										}
									}
								}
							}
						}
						// Every enemy and hero steps its own animation on each frame of phases 1
						// and 2.
						for (int i = 0; i < enemies.length; i++) {
							enemies[i].update();
						}
						for (int i = 0; i < heroes.length; i++) {
							heroes[i].onUpdate();
						}
						// hero attack: move to the target enemy, strike, move back
						if (heroAttacking) {
							if (attackStage == 0) {
								// Worked approach: a hero at x 64 attacking an enemy at 208 aims
								// for 158, so deltaX is (158 - 64) / 5 = 18. Five frames reach 154
								// and the snap below sets 158.
								if (startX == 0) {
									startX = heroes[playerIndex].posX;
									startY = heroes[playerIndex].posY;
									// A type 2 hero always stops at x 100 instead of 50 pixels in
									// front of its target.
									if (heroes[playerIndex].type == 2) {
										deltaX = (100 - startX) / moveFrames;
									} else {
										deltaX = (enemies[targetIndex].posX - 50 - startX) / moveFrames;
									}
									deltaY = (enemies[targetIndex].posY - startY) / moveFrames;
								}
								moveFrame++;
								heroes[playerIndex].posX += deltaX;
								heroes[playerIndex].posY += deltaY;
								// The snap removes the remainder lost to integer steps.
								if (moveFrame == moveFrames) {
									if (heroes[playerIndex].type == 2) {
										heroes[playerIndex].posX = 100;
									} else {
										heroes[playerIndex].posX = enemies[targetIndex].posX - 50;
									}
									heroes[playerIndex].posY = enemies[targetIndex].posY;
									attackStage = 1;
									moveFrame = 0;
								}
							} else if (attackStage == 1) {
								// The hero waits five frames at the target before the strike
								// starts.
								if (heroStrikeWait < 5) {
									heroStrikeWait++;
								} else {
									heroes[playerIndex].onKeyPressed(-5);
									// The frame check keeps a freshly started action, still on
									// frame 0, from counting as finished. onKeyPressed(-5) is issued
									// on every frame of this stage.
									if (heroes[playerIndex].sprite.getFrame() != 0 && heroes[playerIndex].isAnimationDone()) {
										heroes[playerIndex].onKeyPressed(1000);
										attackStage = 2;
									}
								}
							} else if (attackStage == 2) {
								// The return subtracts the same steps and then snaps to the saved
								// start.
								moveFrame++;
								heroes[playerIndex].posX -= deltaX;
								heroes[playerIndex].posY -= deltaY;
								if (moveFrame == moveFrames) {
									heroes[playerIndex].posX = startX;
									heroes[playerIndex].posY = startY;
									attackStage = 0;
									moveFrame = 0;
									startX = 0;
									startY = 0;
									deltaX = 0;
									deltaY = 0;
									// Clearing these prepares the shared fields for the next
									// mover, since startX 0 is what starts a new approach.
									heroStrikeWait = 0;
									heroAttacking = false;
									heroes[playerIndex].updateStatus();
									heroes[playerIndex].updateTimers();
									// checkVictory runs first, so a finishing blow starts the
									// victory flash and advanceToNextUnit then returns early.
									checkVictory();
									advanceToNextUnit();
								}
							}
						}
						// enemy attack: pick a living hero, move to it, strike, move back
						if (enemyAttacking) {
							if (attackStage == 0) {
								if (startX == 0) {
									// The target is redrawn until the hero it picks has hp above
									// 0. In chapter 116 the pick is always hero 1, alive or not.
									do {
										heroTargetIndex = randomBelow(heroes.length);
										if (App.instance.world.stage == 116) {
											heroTargetIndex = 1;
										}
									} while (App.instance.world.stage != 116 && game.hp[heroes[heroTargetIndex].type] <= 0);
									startX = enemies[activeIndex].posX;
									startY = enemies[activeIndex].posY;
									// Enemy types 2, 3, 5 and 7 stop at x 140. Type 9 keeps deltaX
									// at its cleared value of 0 and moves only vertically. The
									// rest stop 50 pixels right of the hero.
									if (enemies[activeIndex].type != 2 && enemies[activeIndex].type != 3
											&& enemies[activeIndex].type != 5 && enemies[activeIndex].type != 7) {
										if (enemies[activeIndex].type != 9) {
											deltaX = (heroes[heroTargetIndex].posX + 50 - startX) / moveFrames;
										}
									} else {
										deltaX = (140 - startX) / moveFrames;
									}
									deltaY = (heroes[heroTargetIndex].posY - startY) / moveFrames;
								}
								moveFrame++;
								enemies[activeIndex].posX += deltaX;
								enemies[activeIndex].posY += deltaY;
								if (moveFrame == moveFrames) {
									if (enemies[activeIndex].type != 2 && enemies[activeIndex].type != 3
											&& enemies[activeIndex].type != 5 && enemies[activeIndex].type != 7) {
										if (enemies[activeIndex].type != 9) {
											enemies[activeIndex].posX = heroes[heroTargetIndex].posX + 50;
										}
									} else {
										enemies[activeIndex].posX = 140;
									}
									enemies[activeIndex].posY = heroes[heroTargetIndex].posY;
									attackStage = 1;
									moveFrame = 0;
								}
							} else if (attackStage == 1) {
								if (enemyStrikeWait < 5) {
									enemyStrikeWait++;
								} else {
									// A type 9 strike is started only once and set to action 3;
									// the other types receive key -5 on every frame of this stage.
									if (enemies[activeIndex].type == 9) {
										if (!chargeStarted) {
											enemies[activeIndex].onKeyPressed(-5);
											enemies[activeIndex].sprite.setAction(3);
											chargeStarted = true;
										}
									} else {
										enemies[activeIndex].onKeyPressed(-5);
									}
									// Other types finish on their last frame after frame 0. Type 9
									// finishes once its animation has wrapped to frame 0 and none
									// of its projectiles is still flying.
									if (enemies[activeIndex].sprite.getFrame() != 0 && enemies[activeIndex].isLastFrame()
											&& enemies[activeIndex].type != 9) {
										enemies[activeIndex].onKeyPressed(1000);
										attackStage = 2;
									} else if (enemies[activeIndex].type == 9 && enemies[activeIndex].sprite.getFrame() == 0
											&& !enemies[activeIndex].projectilesActive) {
										enemies[activeIndex].onKeyPressed(1000);
										attackStage = 2;
										chargeStarted = false;
									}
								}
							} else if (attackStage == 2) {
								moveFrame++;
								enemies[activeIndex].posX -= deltaX;
								enemies[activeIndex].posY -= deltaY;
								if (moveFrame == moveFrames) {
									enemies[activeIndex].posX = startX;
									enemies[activeIndex].posY = startY;
									attackStage = 0;
									moveFrame = 0;
									startX = 0;
									startY = 0;
									deltaX = 0;
									deltaY = 0;
									enemyStrikeWait = 0;
									enemyAttacking = false;
									// The enemy's tick runs once at the end of its action, then
									// victory and defeat are checked before the turn passes.
									enemies[activeIndex].tick();
									checkVictory();
									updateDefeated();
									advanceToNextUnit();
								}
							}
						}
						for (int i = 0; i < enemies.length; i++) {
							// Any enemy without health is put in state 8; paint then skips its
							// sprite but still finishes its effects.
							if (enemies[i].state != 8 && enemies[i].health <= 0) {
								enemies[i].state = 8;
							}
						}
						// Defeat is not checked while a hero skill is running; paintAttack checks
						// it when the skill's return slide ends.
						if (!heroSkillPending) {
							updateDefeated();
						}
						App.instance.world.scroll(-20);
						// apply pending heals to the matching heroes
						for (int i = 0; i < game.pendingHeal.length; i++) {
							if (game.pendingHeal[i] > 0) {
								for (int i1 = 0; i1 < heroes.length; i1++) {
									if (heroes[i1].type == i) {
										heroes[i1].queueEffect(game.pendingHeal[i], 0);
										heroes[i1].restoreHealth(game.pendingHeal[i]);
										game.pendingHeal[i] = 0;
										effectWaitState = 2;
										break;
									}
								}
							}
						}
						break;
					}
				case 3:
					// 20 pixels a frame, so a curtain starting at 0 reaches 320 and phase 6 after
					// 16 frames.
					if (App.instance.world.scrollY < 320) {
						App.instance.world.scroll(20);
					}
					if (App.instance.world.scrollY >= 320) {
						this.phase = 6;
					}
					break;
				case 5:
					// In phase 5 the world plays dialogue while the units keep animating.
					App.instance.world.update();
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].update();
					}
					for (int i = 0; i < heroes.length; i++) {
						heroes[i].onUpdate();
					}
					// the dialogue is over: start the chapter's battle setup
					if (!App.instance.world.talking) {
						this.phase = 1;
						// Stage 9 is the tutorial: it opens the skill list directly with tutorial
						// step 10.
						if (App.instance.world.stage == 9) {
							this.phase = 2;
							commandIndex = 1;
							subMenuKind = 4;
							subMenuOpen = 1;
							App.instance.world.tutorialStep = 10;
							App.instance.world.showTutorial(0);
							break;
						}
						// Stages 15, 17, 20 and 22 start the turn scan from a fixed slot. With
						// three heroes, playerIndex 2 leaves nobody to scan, so the enemies act
						// next.
						if (App.instance.world.stage == 15) {
							playerIndex = 2;
							advanceToNextUnit();
							break;
						}
						if (App.instance.world.stage == 17) {
							playerIndex = 1;
							advanceToNextUnit();
							break;
						}
						// Stage 18 forces skill 2 for the current hero without a bubble.
						if (App.instance.world.stage == 18) {
							heroSkillPending = true;
							heroes[playerIndex].chosenSkill = 2;
							break;
						}
						// Stage 19 opens the command menu with its intro animation on the hero
						// side.
						if (App.instance.world.stage == 19) {
							turnSide = 0;
							this.phase = 2;
							introSpriteActive = true;
							break;
						}
						if (App.instance.world.stage == 20) {
							playerIndex = 2;
							advanceToNextUnit();
							break;
						}
						if (App.instance.world.stage == 22) {
							playerIndex = 1;
							advanceToNextUnit();
							break;
						}
						// Stage 23 announces texts[3][0] and runs the pending hero skill.
						if (App.instance.world.stage == 23) {
							speechBubbleShown = true;
							message = game.texts[3][0];
							heroSkillPending = true;
							turnSide = 0;
							break;
						}
						if (App.instance.world.stage == 24) {
							turnSide = 0;
							playerIndex = 1;
							advanceToNextUnit();
							break;
						}
						// Stage 25 starts a black fade with bossIndex 3, so drawTextPage ends the
						// battle once the fade is opaque.
						if (App.instance.world.stage == 25) {
							this.blackFade = true;
							fadeColorMode = 1;
							fadeRow = null;
							fillColor = 0;
							bossIndex = 3;
							break;
						}
						// Stages 108, 109 and 116 skip the menu and scan on from hero 1; stage 117
						// leaves the battle; the others open the command menu.
						if (App.instance.world.stage != 108 && App.instance.world.stage != 109
								&& App.instance.world.stage != 116) {
							if (App.instance.world.stage == 117) {
								resetBattle();
								App.instance.switchScreen(7);
								App.instance.world.playMapMusic();
								break;
							}
							this.phase = 2;
							introSpriteActive = true;
							break;
						}
						turnSide = 0;
						playerIndex = 1;
						advanceToNextUnit();
					}
					break;
				case 6:
					App.instance.world.scroll(-20);
					break;
				default:
					break;
			}
		}
		// screen shake
		if (shakeFrames > 0) {
			if (shakeScale > 0) {
				cameraX = directionOffsets[shakeStep][0] * shakeScale;
				cameraY = directionOffsets[shakeStep][1] * shakeScale;
				shakeStep++;
				if (shakeStep > directionOffsets.length - 1) {
					// With shakeRounds 0, one cycle of 8 frames ends the shake. The last offset
					// (0,-8) leaves cameraX at 0, and shakeFrames reaching 0 clears cameraY.
					if (shakeRounds == 0) {
						shakeFrames = 0;
						shakeStep = 0;
					} else {
						shakeRounds--;
						shakeStep = 0;
					}
				}
			} else {
				shakeFrames--;
				if (cameraY >= 0) {
					cameraY = -2;
				} else {
					cameraY = 2;
				}
			}
			if (shakeFrames == 0) {
				cameraY = 0;
			}
		}
		// screen fade; when it ends after a victory the rewards are granted
		fade: {
			// With no fade running, the fade state is cleared, except while defeated or in battle
			// mode, where drawIntroSequence uses the same fields.
			if (!glowing && !blackFade) {
				if (!defeated && !battleMode) {
					fadeRow = null;
					fadeStep = 0;
					fadeTimer = 0;
				}
			} else if (fadeStep < 31) {
				if (fadeTimer == 0) {
					// Mode 0 subtracts -0x10000000, which adds 16 to the alpha byte per step; at
					// fadeStep 30 the color is forced to opaque white (-1).
					if (fadeColorMode == 0) {
						fillColor -= -268435456;
						if (fadeStep == 30) {
							fillColor = -1;
						}
					} else if (fadeColorMode == 1) {
						// Mode 1 adds 0x0F000000 per step; at fadeStep 30 it is forced to opaque
						// black (0xFF000000).
						fillColor += 251658240;
						if (fadeStep == 30) {
							fillColor = -16777216;
						}
					}
				} else {
					// Fading out subtracts 0x0F000000 per step. Because fadeStep is checked before
					// it adds 2, the end comes on the 16th frame, at fadeStep 30.
					fillColor -= 251658240;
					if (fadeStep == 30) {
						glowing = false;
						blackFade = false;
						fadeStep = 0;
						fadeTimer = 0;
						fadeRow = null;
						// The rewards are granted exactly once, on the frame the victory fade-out
						// ends.
						if (battleWon) {
							App.instance.music.play(3);
							if (App.instance.soundEnabled) {
								App.instance.music.resume();
							}
							for (int i = 0; i < heroes.length; i++) {
								// Heroes are set to state 8, and any fallen hero is kept at 1 hp
								// after the win.
								heroes[i].state = 8;
								if (game.hp[heroes[i].type] < 1) {
									game.hp[heroes[i].type] = 1;
								}
							}
							for (int i = 0; i < enemies.length; i++) {
								if (randomBelow(100) < 0) {
									dropCounts[enemies[i].type]++;
								}
								// Every enemy is reported to the world with the battleType,
								// whatever the rewards.
								App.instance.world.recordKill(-2, battleType, enemies[i].type, false);
								// If hero 0 is 3 or more levels above this battle's level entry,
								// gold and experience are set to 1 instead of added. With a table
								// value of 50, a level 53 hero ends the battle with 1 of each.
								if (game.level[0] < stageLevelTable[battleType][startStage] + 3) {
									goldEarned += enemyGoldTable[enemies[i].type][battleType][startStage];
									expEarned += enemyExpTable[enemies[i].type][battleType][startStage];
								} else {
									goldEarned = 1;
									expEarned = 1;
								}
								// Points are added in both cases.
								pointsEarned += enemyPointsTable[enemies[i].type][battleType][startStage];
							}
							// Each doubling flag shifts its total left by one.
							if (game.doublePoints) {
								pointsEarned <<= 1;
							}
							if (game.doubleExp) {
								expEarned <<= 1;
							}
							if (game.doubleGold) {
								goldEarned <<= 1;
							}
							// Counts the enemy types that dropped anything.
							int dropKinds = 0;
							for (int i1 = 0; i1 < dropCounts.length; i1++) {
								if (dropCounts[i1] > 0) {
									dropKinds++;
								}
							}
							// reward rows: one per dropped item, then gold, exp and points
							if (dropKinds > 0) {
								int row = 0;
								// The array holds dropKinds + 3 rows, so gold, experience and
								// points always fill the last three rows; drawRewardRows labels
								// them by position.
								rewardRows = new int[dropKinds + 3][2];
								for (int i2 = 0; i2 < dropCounts.length; i2++) {
									if (dropCounts[i2] > 0) {
										// One item id is picked at random from that type's list
										// for this battleType; the whole count goes to that item.
										int pick = randomBelow(enemyDropItems[i2][battleType].length);
										rewardRows[row][0] = enemyDropItems[i2][battleType][pick];
										rewardRows[row][1] = dropCounts[i2];
										game.addItem(enemyDropItems[i2][battleType][pick], dropCounts[i2]);
										row++;
									}
								}
								rewardRows[row][0] = goldEarned;
								game.gold += goldEarned;
								row++;
								rewardRows[row][0] = expEarned;
								row++;
								rewardRows[row][0] = pointsEarned;
								game.points += pointsEarned;
							} else {
								rewardRows = new int[3][2];
								rewardRows[0][0] = goldEarned;
								rewardRows[1][0] = expEarned;
								rewardRows[2][0] = pointsEarned;
								game.gold += goldEarned;
								game.points += pointsEarned;
							}
							// Only heroes of type 0 to 2 share experience.
							for (int i1 = 0; i1 < heroes.length; i1++) {
								if (heroes[i1].type < 3) {
									expSharerCount++;
								}
							}
							// share the experience and level the heroes up
							for (int i1 = 0; i1 < heroes.length; i1++) {
								if (heroes[i1].type < 3) {
									if (game.level[heroes[i1].type] < 100) {
										// If the total is smaller than the sharer count, each hero
										// gets the whole amount so the share is not 0. With 2 exp
										// and 3 sharers each gets 2; with 300 each gets 100.
										if (expEarned < expSharerCount) {
											game.exp[heroes[i1].type] += expEarned;
										} else {
											game.exp[heroes[i1].type] += expEarned / expSharerCount;
										}
									}
									// One award can give several levels. Each level subtracts the
									// requirement and sets the next to (level / 5 + 1) * 50, so
									// levels 5 to 9 need 100 and level 10 needs 150.
									while (game.level[heroes[i1].type] < 100
											&& game.exp[heroes[i1].type] >= game.expToNext[heroes[i1].type]) {
										game.exp[heroes[i1].type] -= game.expToNext[heroes[i1].type];
										game.level[heroes[i1].type]++;
										game.expToNext[heroes[i1].type] = (game.level[heroes[i1].type] / 5 + 1) * 50;
										// Each of the three types grows its own maximum hp,
										// maximum mp, attack and defense by fixed amounts.
										if (heroes[i1].type == 0) {
											game.maxHp[heroes[i1].type] += 20;
											game.maxMp[heroes[i1].type] += 5;
											game.raiseAttack(0, 3);
											game.raiseDefense(0, 2);
										} else if (heroes[i1].type == 1) {
											game.maxHp[heroes[i1].type] += 10;
											game.maxMp[heroes[i1].type] += 15;
											game.raiseAttack(1, 1);
											game.raiseDefense(1, 2);
										} else if (heroes[i1].type == 2) {
											game.maxHp[heroes[i1].type] += 15;
											game.maxMp[heroes[i1].type] += 10;
											game.raiseAttack(2, 2);
											game.raiseDefense(2, 3);
										}
										// One banner per level is queued for keyPressed and paint.
										levelUpGains[heroes[i1].type]++;
										leveledUp = true;
									}
								}
							}
						}
						// Stage 25 leaves the battle right after its fade ends.
						if (App.instance.world.stage == 25 && phase == 1) {
							resetBattle();
							App.instance.switchScreen(7);
							App.instance.world.playMapMusic();
							break fade;
						}
					}
				}
				fadeStep += 2;
				if (fadeStep > 31) {
					fadeStep = 31;
				}
				// fadeRow is allocated on the first fade frame and filled from the next frame on.
				if (fadeRow == null) {
					fadeRow = new int[240];
				} else {
					for (int i = 0; i < 240; i++) {
						fadeRow[i] = fillColor;
					}
				}
			} else if (fadeStep == 31) {
				// The opaque hold lasts 15 frames (fadeTimer 0 to 30 by 2). Resetting fadeStep
				// with fadeTimer still non-zero then starts the fade-out.
				if (fadeTimer < 30) {
					fadeTimer += 2;
				} else {
					fadeStep = 0;
				}
			}
		}
		// On stage 25, phase 1 keeps starting the black exit fade whenever none is running.
		if (App.instance.world.stage == 25 && this.phase == 1 && !this.blackFade) {
			this.blackFade = true;
			fadeColorMode = 1;
			fillColor = 0;
			bossIndex = 3;
		}
	}

	/**
	 * 绘制战斗画面
	 */
	public final void paint(Graphics g) {
		if (this.destroyed) {
			return;
		}
		switch (this.phase) {
		case 0:
		{
			// 分步加载资源
			App.instance.world.drawLoading(g, this.loadTicks);
			// loadTicks grows by 2 a frame, so each of 30, 32, 34 and 36 is hit exactly once and
			// the loading is spread over four frames.
			this.loadTicks += 2;
			try {
				if (this.loadTicks == 30) {
					this.chentuSprite = new Sprite("/spx/chentu.sprite", "/spx/chentu.png");
					this.deathSprite = new Sprite("/spx/siwang.sprite", "/spx/siwang.png");
					this.healEffectSprite = new Sprite("/spx/huifuxiaoguo.sprite", "/spx/huifuxiaoguo.png");
					this.statusEffectSprite = new Sprite("/spx/zhuangtai.sprite", "/spx/zhuangtai.png");
					// On stages 45 and 46, party slot 1 is forced to type 3; resetBattle empties
					// that slot afterward.
					if (App.instance.world.stage == 45 || App.instance.world.stage == 46) {
						this.game.partyMembers[1] = 3;
					}
					// One battle unit per party slot, up to the last filled one.
					int count = this.game.getLastMemberIndex() + 1;
					this.heroes = new BattleUnit[count];
					for (int slot = 0; slot < count; slot++) {
						// The party member value picks both the unit class and its sprite; each
						// slot needs a value from 0 to 4.
						if (this.game.partyMembers[slot] == 0) {
							this.heroes[slot] = new SceneController();
							this.heroes[slot].sprite = new Sprite("/zj/waerte.sprite", "/zj/waerte.png");
						} else if (this.game.partyMembers[slot] == 1) {
							this.heroes[slot] = new TutorialTask();
							this.heroes[slot].sprite = new Sprite("/zj/lilina.sprite", "/zj/lilina.png");
						} else if (this.game.partyMembers[slot] == 2) {
							this.heroes[slot] = new EventScriptC();
							this.heroes[slot].sprite = new Sprite("/zj/leinade.sprite", "/zj/leinade.png");
						} else if (this.game.partyMembers[slot] == 3) {
							this.heroes[slot] = new EventScriptB();
							this.heroes[slot].sprite = new Sprite("/zj/xilufeisi.sprite", "/zj/xilufeisi.png");
							// Type 3 joins as a guest on stages 45 to 49 with a fixed level 9 and
							// 40 experience; recalculate must follow so derived stats match the
							// forced level.
							if (App.instance.world.stage >= 45 && App.instance.world.stage < 50) {
								this.game.level[3] = 9;
								this.game.exp[3] = 40;
								this.game.recalculate();
								this.animTick = 1;
							}
						} else if (this.game.partyMembers[slot] == 4) {
							this.heroes[slot] = new EventScriptA();
							this.heroes[slot].sprite = new Sprite("/zj/deke.sprite", "/zj/deke.png");
						}
						// The status and heal effect sprites must already be loaded above,
						// because each hero receives a copy built from them.
						this.heroes[slot].statusIcons = new Sprite(this.statusEffectSprite);
						this.heroes[slot].healSprite = new Sprite(this.healEffectSprite);
						this.heroes[slot].type = this.game.partyMembers[slot];
						// The battle's end restores each hero's dodge chance from this save.
						this.game.savedDodgeChance[this.heroes[slot].type] = this.game.dodgeChance[this.heroes[slot].type];
						// Each hero's position comes from laneOrder for the party size.
						this.heroes[slot].posX = this.heroAnchors[this.laneOrder[count - 1][slot]][0];
						this.heroes[slot].posY = this.heroAnchors[this.laneOrder[count - 1][slot]][1];
					}
				} else if (this.loadTicks == 32) {
					this.showHud = false;
					// battleTypes 4, 7 and 9 use one backdrop, 0 uses another without the ground
					// layer, and every other battleType uses a third with the ground layer. Each
					// is read from the same data file at a different offset.
					if (this.battleType != 7 && this.battleType != 4 && this.battleType != 9) {
						if (this.battleType == 0) {
							this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 51296);
						} else {
							this.showHud = true;
							this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 0);
						}
					} else {
						this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 25539);
					}
					// Most stages spawn a random wave. Stages 14 and 21 spawn one enemy from
					// battleType 2, stages 107 and 114 one from battleType 3, and stages 164 and
					// 195 a fixed set.
					if (App.instance.world.stage != 164 && App.instance.world.stage != 195) {
						if (App.instance.world.stage != 14 && App.instance.world.stage != 21) {
							if (App.instance.world.stage != 107 && App.instance.world.stage != 114) {
								this.spawnEnemies(-1);
							} else {
								this.battleType = 3;
								this.startStage = 0;
								this.spawnEnemies(1);
							}
						} else {
							this.battleType = 2;
							this.startStage = 0;
							this.spawnEnemies(1);
						}
					} else {
						// Stages 164 and 195 rewrite their wave plan entry to type 7. These writes
						// change only this scene's copy of the tables.
						this.waveSpawnPlan[2][0][0] = 7;
						this.battleType = 2;
						this.startStage = 0;
						if (App.instance.world.stage == 164) {
							this.spawnEnemies(1);
						} else {
							// Stage 195 also raises type 7's damage for battleType 2 to 550 before
							// spawning three enemies.
							this.enemyDamageTable[7][2][0] = 550;
							this.spawnEnemies(3);
						}
						this.battleBackground = ResourceUtil.loadImageAtOffset("/data/zhandou.bin", 25539);
					}
					if (App.instance.world.stage == 14 || App.instance.world.stage == 164) {
						// 备份并清空队伍数据
						this.initialValues = new int[this.game.hp.length];
						for (int i = 0; i < this.initialValues.length; i++) {
							this.initialValues[i] = this.game.attack[i];
						}
						// Attack becomes a zeroed array and equipment zeroed 9-slot arrays for
						// this battle; keyPressed restores both on stage 166.
						this.game.attack = new int[this.game.hp.length];
						this.initialLevels = new int[this.game.hp.length][9];
						for (int i = 0; i < this.initialLevels.length; i++) {
							for (int j = 0; j < this.initialLevels[i].length; j++) {
								this.initialLevels[i][j] = this.game.equipment[i][j];
							}
						}
						this.game.equipment = new int[this.game.hp.length][9];
						if (App.instance.world.stage == 14) {
							for (int i = 0; i < this.game.hp.length; i++) {
								this.game.hp[i] = this.game.maxHp[i];
							}
						}
						if (App.instance.world.stage == 164) {
							// Stage 164 renames enemy type 7 for battleType 2; resetBattle sets
							// the name back.
							this.game.enemyNames[7][2] = "\u4e0a\u53e4\u5de8\u4eba";
						}
					}
				} else if (this.loadTicks == 34) {
					// The third loading frame fetches the shared HUD images and the effect
					// sprites.
					this.arrowImage = Image.createImage("/game2/jiantou.png");
					this.backgroundImage = Image.createImage("/game2/tilitiao.png");
					this.headShadowImage = Image.createImage("/game2/rentouying.png");
					this.baseSprite = new Sprite("/spx/dimianxiaoguo.sprite", "/spx/dimianxiaoguo.png");
					this.portraitFrameImage = Image.createImage("/game2/touxiangkuang.png");
					Image.createImage("/game2/tiaoguo.png");
					this.noEffectImage = Image.createImage("/game2/wuxiao.png");
					this.dodgeImage = Image.createImage("/game2/shanbi.png");
					this.menuSprites = new Sprite[4];
					this.menuSprites[0] = new Sprite("/spx/zhandoucaidan.sprite", "/spx/zhandoucaidan.png");
					this.hitBurstSprite = new Sprite("/spx/aidaxiaoguo.sprite", "/spx/aidaxiaoguo.png");
					// All four menu sprites are copies of the one loaded sprite.
					for (int i = 1; i < this.menuSprites.length; i++) {
						this.menuSprites[i] = new Sprite(this.menuSprites[0]);
					}
					this.burstEffect = new Sprite("/spx/baojixiaoguo.sprite", "/spx/baojixiaoguo.png");
				} else if (this.loadTicks == 36) {
					// One name image per hero type 0 to 2.
					this.heroImages = new Image[3];
					for (int i = 0; i < this.heroImages.length; i++) {
						this.heroImages[i] = Image.createImage("/game2/renming" + i + ".png");
					}
					// 顺序读取，最后一张时结束读取
					this.menuImages = new Image[4];
					for (int i = 0; i < this.menuImages.length - 1; i++) {
						// Images are read one after another from each data file, so the order of
						// reads decides which image each field gets; only the last read of a file
						// passes true.
						this.menuImages[i] = ResourceUtil.loadImageStream("/data/caidanstr.bin", false);
					}
					this.menuImages[this.menuImages.length - 1] = ResourceUtil.loadImageStream("/data/caidanstr.bin", true);
					this.enemyImages = new Image[7];
					for (int i = 0; i < this.enemyImages.length - 1; i++) {
						this.enemyImages[i] = ResourceUtil.loadImageStream("/data/zhuangtai.bin", false);
					}
					this.enemyImages[this.enemyImages.length - 1] = ResourceUtil.loadImageStream("/data/zhuangtai.bin", true);
					this.backdropImages = new Image[2];
					for (int i = 0; i < this.backdropImages.length; i++) {
						// jiahao.bin is read ten times in a row, for backdrops, reward labels and
						// both plus-image pairs.
						this.backdropImages[i] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					}
					this.rewardLabelImages = new Image[4];
					for (int i = 0; i < this.rewardLabelImages.length; i++) {
						this.rewardLabelImages[i] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					}
					this.plusImagesC = new Image[2];
					for (int i = 0; i < this.plusImagesC.length; i++) {
						this.plusImagesC[i] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					}
					this.plusImagesD = new Image[2];
					this.plusImagesD[0] = ResourceUtil.loadImageStream("/data/jiahao.bin", false);
					this.plusImagesD[1] = ResourceUtil.loadImageStream("/data/jiahao.bin", true);
					// jian.bin gives four images in this order.
					this.crownImage = ResourceUtil.loadImageStream("/data/jian.bin", false);
					this.frameImage = ResourceUtil.loadImageStream("/data/jian.bin", false);
					this.starImage = ResourceUtil.loadImageStream("/data/jian.bin", false);
					this.blastImage = ResourceUtil.loadImageStream("/data/jian.bin", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The curtain is drawn over the loading screen.
			App.instance.world.drawBattleCurtain(g);
			break;
		}
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		{
			// A solid fill first, then two copies of the backdrop, left-anchored at x 0 and x 120
			// and vertically centred on y 160, both shifted by the shake offsets.
			g.setColor(8, 36, 56);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(this.battleBackground, 0 - this.cameraX, 160 - this.cameraY, 6);
			g.drawImage(this.battleBackground, 120 - this.cameraX, 160 - this.cameraY, 6);
			if (this.showHud) {
				App.instance.world.drawGround(g, 0);
			}

			// 红白闪屏
			if (this.victoryFlash) {
				// flashTimer counts 10 frames of alternating red and white. At the end, battleWon
				// and glowing start the white fade, during which update grants the rewards.
				this.flashTimer++;
				if (this.flashTimer % 2 == 0) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}

				g.fillRect(0, 0, 240, 320);
				if (this.flashTimer >= 10) {
					this.flashTimer = 0;
					this.victoryFlash = false;
					GameFont.frameMillis = 40;
					this.battleWon = true;
					this.glowing = true;
				}
			}

			// 红白闪屏
			if (this.defeated) {
				// The defeat flash also slows the frame time to 150 ms, then turns on battleMode
				// after 10 frames.
				this.flashTimer++;
				GameFont.frameMillis = 150;
				if (this.flashTimer % 2 == 0) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xFFFFFF);
				}

				g.fillRect(0, 0, 240, 320);
				if (this.flashTimer >= 10) {
					this.flashTimer = 0;
					GameFont.frameMillis = 40;
					this.defeated = false;
					this.battleMode = true;
				}
			}
			// 黑屏
			if (this.holding || this.busy) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}
			this.drawFlyingStreaks(g);

			// 按纵坐标分行绘制，保证前后遮挡
			for (int row = 0; row < 40; ++row) {
				// Rows are 8 pixels tall, so 40 rows span y 0 to 319. Within a row enemies are
				// drawn before heroes, and a unit whose posY is outside 0 to 319 is not drawn.
				for (int index = 0; index < this.enemies.length; ++index) {
					if (this.enemies[index].posY / 8 == row) {
						Unit unit = this.enemies[index];
						int offsetX = this.cameraX;
						int offsetY = this.cameraY;
						// A dead enemy (state 8) hides its sprite and shadow.
						if (unit.state != 8) {
							if (unit.type != 9) {
								// Every type except 9 gets a ground shadow.
								g.drawImage(App.instance.battleScene.headShadowImage, unit.posX - offsetX, unit.posY - offsetY, 3);
							}

							unit.sprite.setX(unit.posX - offsetX);
							unit.sprite.setY(unit.posY - offsetY);
							unit.sprite.paint(g);
							unit.sprite.nextFrame();
						}
						// 血量
						if (unit.health > 0) {
							// Health bars are hidden on the scripted stage ranges 14 to 25, 107 to
							// 110 and 114 to 116.
							if ((App.instance.world.stage < 14 || App.instance.world.stage > 25)
									&& (App.instance.world.stage < 107 || App.instance.world.stage > 110)
									&& (App.instance.world.stage < 114 || App.instance.world.stage > 116)) {
								// 血条框
								g.drawImage(App.instance.battleScene.backgroundImage, unit.sprite.getX() - 28 - offsetX,
										unit.sprite.getY() - unit.height - 7 - 4 - offsetY, 0x14);

								// 血条部分减少计算
								if (unit.previousHealth != unit.health) {
									// The lost part drains one health point per frame for up to 30
									// frames, then snaps. With max 300, previous 300 and health
									// 240, it starts 50 wide, is 45 wide after 30 frames, then
									// snaps to the 40-pixel green bar.
									g.setColor(0xF8114C);
									g.fillRect(unit.sprite.getX() - 24 - offsetX, unit.sprite.getY() - unit.height - 8 - offsetY, 50 * (unit.previousHealth - unit.drainTicks) / unit.maxHealth, 4);
									++unit.drainTicks;
									if (unit.drainTicks > 30) {
										unit.previousHealth = unit.health;
										unit.drainTicks = 0;
									}
								}//没有减少的血量部分
								g.setColor(0x9CFF00);
								g.fillRect(unit.sprite.getX() - 24 - offsetX, unit.sprite.getY() - unit.height - 8 - offsetY, unit.health * 50 / unit.maxHealth, 4);

								// At full health three one-pixel columns add a small pointed tip
								// to the bar's right end.
								if (unit.health == unit.maxHealth) {
									g.fillRect(unit.sprite.getX() - 24 + 50 - offsetX, unit.sprite.getY() - unit.height - 7 - offsetY, 1, 3);
									g.fillRect(unit.sprite.getX() - 24 + 51 - offsetX,
											unit.sprite.getY() - unit.height - 6 - offsetY, 1, 2);
									g.fillRect(unit.sprite.getX() - 24 + 52 - offsetX,
											unit.sprite.getY() - unit.height - 5 - offsetY, 1, 1);
								}
								// Maximum health, current health and the separator are drawn above
								// the bar.
								App.instance.world.drawDigits(g, unit.sprite.getX() + 1 - offsetX, unit.sprite.getY() - unit.height - 19 - offsetY, unit.maxHealth, 1);
								App.instance.world.drawValue(g, unit.sprite.getX() - 8 - offsetX, unit.sprite.getY() - unit.height - 19 - offsetY, unit.health, 1);
								App.instance.world.drawDigitsSign(g, unit.sprite.getX() - 7 - offsetX, unit.sprite.getY() - unit.height - 19 - offsetY, 0, 2);
							}

							// A status sprite plays above a living enemy whose special flag is
							// set; it ignores the camera offset.
							if (unit.specialActive) {
								unit.specialSprite.setAction(unit.animState);
								unit.specialSprite.setX(unit.posX);
								unit.specialSprite.setY(unit.posY - unit.height - 30);
								unit.specialSprite.paint(g);
								unit.specialSprite.nextFrame();
							}

							unit.drawHitBursts(g, unit.posX - offsetX, unit.posY - unit.height / 2 - offsetY);
						}
						// Shots, projectiles, the death animation and effects are drawn even for
						// dead units, so they can finish after the sprite is hidden.
						unit.drawShots(g);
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
			// battleType 5 also draws the world's HUD bars.
			if (this.battleType == 5) {
				App.instance.world.drawHudBars(g);
			}
			// The command menu is hidden while an escape plays out.
			if (!this.escapeActive) {
				this.drawActionMenu(g);
			}
			if (this.phase == 6) {
				// The first frame of phase 6 only advances exitStep.
				if (this.exitStep == 0) {
					this.exitStep = 1;
				} else if (this.exitStep == 1) {
					if (App.instance.world.stage != 8 && App.instance.world.stage != 14
							&& App.instance.world.stage != 21 && App.instance.world.stage != 107
							&& App.instance.world.stage != 114 && App.instance.world.stage != 164
							&& App.instance.world.stage != 195) {
						if (App.instance.world.stage == 6) {
							App.instance.world.dialoguePending = true;
						}

						this.exitStep = 2;
					} else {
						App.instance.world.dialoguePending = true;
						this.phase = 5;
					}
				} else if (this.exitStep == 2) {
					this.phase = 2;
					this.introSpriteActive = true;
					this.exitStep = 0;
				}

				App.instance.world.drawBattleCurtain(g);
			} else if (this.phase != 5) {
				this.drawBackdrop(g);
				this.drawPartyPanels(g, 0);
				g.setColor(0xFFFFFF);
				// 当前行动者名称
				if (!this.battleWon && !this.battleMode && !this.victoryFlash && !this.defeated) {
					// turnSide chooses whose name is shown: 0 is the acting hero and 1 is the
					// acting enemy.
					if (this.turnSide == 0) {
						g.drawString(this.game.heroNames[this.heroes[this.playerIndex].type], 120, 2, 17);
					} else if (this.turnSide == 1) {
						g.drawString(this.game.enemyNames[this.enemies[this.activeIndex].type][this.battleType], 120, 2, 17);
					}
				}
			} else {
				// In dialogue the panels slide out and black bars cover the top and bottom 60
				// pixels.
				this.drawBackdrop(g);
				this.drawPartyPanels(g, 1);
				g.setColor(0);
				g.fillRect(0, 0, 240, 60);
				g.fillRect(0, 260, 240, 60);
			}
			//箭头
			if (this.phase == 4) {
				// The arrow sits 70 pixels above the chosen unit and bobs up 4 pixels and back.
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
			// Hero skills, enemy skills and the escape result are drawn in this order. paintAttack
			// and updateBattle both call drawSpeechBubble, so an open bubble's counters advance on
			// both calls in the same frame.
			this.paintAttack(g);
			this.updateBattle(g);
			this.drawEscapeResult(g);
			// 上下黑边
			if (App.instance.world.stage > 20 && App.instance.world.stage < 26 || App.instance.world.stage > 106
					&& App.instance.world.stage < 111 || App.instance.world.stage > 113 && App.instance.world.stage < 117) {
				// Letterbox bars on stages 21 to 25, 107 to 110 and 114 to 116.
				g.setColor(0);
				g.fillRect(0, 0, 240, 60);
				g.fillRect(0, 260, 240, 60);
			}

			// World overlays and the reward list go above the field.
			App.instance.world.drawOverlay(g);
			this.drawRewardRows(g);
			if (this.firstPressDone) {
				// The banner shows the level reached at this step: level minus remaining gains
				// plus 1, so a hero now at 12 who gained 2 shows 11 first and then 12.
				g.setColor(76, 41, 54);
				g.fillRect(0, 140, 240, GameFont.fontHeight + 20);

				if (this.levelUpGains[0] > 0) {
					g.setColor(0xFFFFFF);
					g.drawString(this.game.heroNames[0] + "升至" + (this.game.level[0] - this.levelUpGains[0] + 1) + "级", 120, 150, 0x11);
					// The hero's hp and mp are refilled on every frame the banner shows, as well
					// as on each confirm in keyPressed.
					this.game.hp[0] = this.game.maxHp[0];
					this.game.mp[0] = this.game.maxMp[0];
				} else if (this.levelUpGains[1] > 0) {
					g.setColor(0xFFFFFF);
					g.drawString(this.game.heroNames[1] + "升至" + (this.game.level[1] - this.levelUpGains[1] + 1) + "级", 120, 150, 0x11);
					this.game.hp[1] = this.game.maxHp[1];
					this.game.mp[1] = this.game.maxMp[1];
				} else if (this.levelUpGains[2] > 0) {
					g.setColor(0xFFFFFF);
					g.drawString(this.game.heroNames[2] + "升至" + (this.game.level[2] - this.levelUpGains[2] + 1) + "级", 120, 150, 0x11);
					this.game.hp[2] = this.game.maxHp[2];
					this.game.mp[2] = this.game.maxMp[2];
				}
			}

			App.instance.world.drawMessage(g);

			break;
		}
		case 3:
			App.instance.world.drawBattleCurtain(g);
			break;
		default:
			break;
		}

		// The intro sequence and the dialogue draw on top in every phase.
		this.drawIntroSequence(g);
		App.instance.world.drawDialogue(g);

		// 暴击效果
		if (this.attackReady) {
			// Frames 0 to 2 place the four corner pieces 20 pixels outside the screen, and frames
			// 3 to 5 place them exactly on the corners.
			if (this.burstFrame < 3) {

				this.burstEffect.setAction(0);
				this.burstEffect.setX(-20);
				this.burstEffect.setY(-20);
				this.burstEffect.paint(g);

				this.burstEffect.setAction(1);
				this.burstEffect.setX(260);
				this.burstEffect.setY(-20);
				this.burstEffect.paint(g);

				this.burstEffect.setAction(2);
				this.burstEffect.setX(-20);
				this.burstEffect.setY(340);
				this.burstEffect.paint(g);

				this.burstEffect.setAction(3);
				this.burstEffect.setX(260);
				this.burstEffect.setY(340);
				this.burstEffect.paint(g);

			} else {
				this.burstEffect.setAction(0);
				this.burstEffect.setX(0);
				this.burstEffect.setY(0);
				this.burstEffect.paint(g);

				this.burstEffect.setAction(1);
				this.burstEffect.setX(240);
				this.burstEffect.setY(0);
				this.burstEffect.paint(g);

				this.burstEffect.setAction(2);
				this.burstEffect.setX(0);
				this.burstEffect.setY(320);
				this.burstEffect.paint(g);

				this.burstEffect.setAction(3);
				this.burstEffect.setX(240);
				this.burstEffect.setY(320);
				this.burstEffect.paint(g);
			}

			++this.burstFrame;
			this.burstEffect.nextFrame();
			// The burst lasts 6 frames.
			if (this.burstFrame == 6) {
				this.attackReady = false;
				this.burstFrame = 0;
			}
		}

		// The text page and the white fade are drawn last so they cover everything.
		this.drawTextPage(g);
		this.drawWhiteFade(g);
	}

	/**
	 * Moves the turn to the next acting unit. With turnSide 0 it walks the heroes, then hands
	 * over to the enemies; with turnSide 1 it walks the enemies, then hands back to the heroes.
	 * It returns early while a message is shown, in phase 5, or when the battle is won, lost, in
	 * auto play or in battle mode.
	 */
	private void advanceToNextUnit() {
		// The turn does not move while a message is open or dialogue runs.
		if (App.instance.world.messageShown) {
			return;
		}
		if (phase == 5) {
			return;
		}

		// Each turn change clears every hero's dodging flag.
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].dodging = false;
		}

		// Once the battle has ended in any way, no further turn is handed out.
		if (victoryFlash) {
			return;
		}
		if (defeated) {
			return;
		}
		if (battleWon) {
			return;
		}
		if (battleMode) {
			return;
		}
		if (turnSide == 0) {
			// Scans forward only up to heroes.length - 1 - rotateFrame, so the last rotateFrame heroes
			// never get a turn here. Heroes whose current HP is 0 or less are skipped. Example: 4
			// heroes and rotateFrame 1 means playerIndex can reach 2 at most.
			while (playerIndex < heroes.length - 1 - rotateFrame) {
				playerIndex++;
				if (game.hp[heroes[playerIndex].type] > 0) {
					// Stage 17 always stops for dialogue here; stage 166 stops once enemy 0 is at
					// half health or below.
					if ((App.instance.world.stage == 17) || (App.instance.world.stage == 166 && enemies[0].health <= enemies[0].maxHealth / 2)) {
						App.instance.world.dialoguePending = true;
						phase = 5;
						return;
					}
					// On stage 150 a type 2 hero attacks the first living enemy on its own.
					if (App.instance.world.stage == 150 && heroes[playerIndex].type == 2) {
						for (int i2 = 0; i2 < enemies.length; i2++) {
							if (enemies[i2].health > 0) {
								targetIndex = i2;
								break;
							}
						}
						heroAttacking = true;
						return;
					}
					// A hero of type 0 to 2 with status indexes 1 and 5 both at 0 gets the command
					// menu.
					if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][1] == 0 && game.statuses[heroes[playerIndex].type][5] == 0) {
						introSpriteActive = true;
						phase = 2;
						targetIndex = 0;
						return;
					}
					// Status index 5 equal to 1 skips that hero by scanning on.
					if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][5] == 1) {
						advanceToNextUnit();
						return;
					}
					// Any other hero, such as type 3 or up or one with status 1 set, attacks the
					// first living enemy automatically.
					for (int i2 = 0; i2 < enemies.length; i2++) {
						if (enemies[i2].health > 0) {
							targetIndex = i2;
							break;
						}
					}
					heroAttacking = true;
					return;
				}
			}
			// On stage 115, delayCounter counts finished hero rounds.
			if (App.instance.world.stage == 115) {
				++delayCounter;
			}
			// The hero side is done, so the enemies take over, starting from the first living one.
			++roundCount;
			playerIndex = 0;
			turnSide = 1;
			// Needs at least one living enemy at or after activeIndex; checkVictory has already
			// caught the case where none is left.
			while (enemies[activeIndex].health <= 0) {
				activeIndex++;
			}
			// Scripted stages force a fixed enemy action. The specialMove value picks which entry of
			// actionNames is shown, so actionNames needs at least 3 entries here.
			if (App.instance.world.stage == 24) {
				enemySkillPending = true;
				enemies[activeIndex].specialMove = 2;
				speechBubbleShown = true;
				message = actionNames[2];
				return;
			}
			// Stages 15 and 20 force the first special move, stage 22 the second, and stage 24 the
			// third.
			if ((App.instance.world.stage == 15) || (App.instance.world.stage == 20)) {
				enemySkillPending = true;
				enemies[activeIndex].specialMove = 0;
				speechBubbleShown = true;
				message = actionNames[0];
				return;
			}
			if (App.instance.world.stage == 22) {
				enemySkillPending = true;
				enemies[activeIndex].specialMove = 1;
				speechBubbleShown = true;
				message = actionNames[1];
				return;
			}
			// Stages 18 and 23 stop for dialogue when the enemies' turn begins.
			if ((App.instance.world.stage == 18) || (App.instance.world.stage == 23)) {
				App.instance.world.dialoguePending = true;
				phase = 5;
				return;
			}
			// Each enemy type has one chance-based special move. randomBelow(100) < 30 fires about
			// 30% of the time. When nothing fires, the enemy does a normal attack (attacking).
			if (enemies[activeIndex].type == 9 && randomBelow(100) < 30) {
				enemySkillPending = true;
				enemies[activeIndex].specialMove = randomBelow(4);
				speechBubbleShown = true;
				message = actionNames[enemies[activeIndex].specialMove];
				return;
			}
			if (enemies[activeIndex].type == 7 && randomBelow(100) < 40) {
				enemySkillPending = true;
				speechBubbleShown = true;
				message = "冲撞";
				return;
			}
			if (enemies[activeIndex].type == 5 && randomBelow(100) < 30) {
				enemySkillPending = true;
				speechBubbleShown = true;
				message = "多重箭";
				return;
			}
			if (enemies[activeIndex].type == 6 && randomBelow(100) < 30) {
				enemySkillPending = true;
				speechBubbleShown = true;
				message = "熔岩大地";
				return;
			}
			if (enemies[activeIndex].type == 2 && randomBelow(100) < 25) {
				enemySkillPending = true;
				speechBubbleShown = true;
				message = "爆破箭";
				return;
			}
			if (enemies[activeIndex].type == 8 && randomBelow(100) < 40) {
				enemySkillPending = true;
				speechBubbleShown = true;
				message = "断魂斩";
				return;
			}
			// With no special move, the enemy makes a plain attack.
			enemyAttacking = true;
			return;
		}
		// This is the enemy side. It advances to the next enemy with health above 0. Unlike the
		// hero-side branch, the type 9 move here sets only specialMove and does not set
		// speechBubbleShown or a message.
		if (turnSide == 1) {
			// The scan finds the next living enemy. The move rolls are the same as on the
			// hero-side handover, except that type 9 shows no bubble here.
			while (activeIndex < enemies.length - 1) {
				activeIndex++;
				if (enemies[activeIndex].health > 0) {
					if (enemies[activeIndex].type == 9 && randomBelow(100) < 30) {
						enemySkillPending = true;
						enemies[activeIndex].specialMove = randomBelow(4);
						return;
					}
					if (enemies[activeIndex].type == 7 && randomBelow(100) < 40) {
						enemySkillPending = true;
						speechBubbleShown = true;
						message = "冲撞";
						return;
					}
					if (enemies[activeIndex].type == 2 && randomBelow(100) < 25) {
						enemySkillPending = true;
						speechBubbleShown = true;
						message = "爆破箭";
						return;
					}
					if (enemies[activeIndex].type == 5 && randomBelow(100) < 30) {
						enemySkillPending = true;
						speechBubbleShown = true;
						message = "多重箭";
						return;
					}
					if (enemies[activeIndex].type == 6 && randomBelow(100) < 30) {
						enemySkillPending = true;
						speechBubbleShown = true;
						message = "熔岩大地";
						return;
					}
					if (enemies[activeIndex].type == 8 && randomBelow(100) < 40) {
						enemySkillPending = true;
						speechBubbleShown = true;
						message = "断魂斩";
						return;
					}
					enemyAttacking = true;
					return;
				}
			}
			// Stage 109 ends the battle after one enemy round.
			if (App.instance.world.stage == 109) {
				resetBattle();
				App.instance.switchScreen(7);
				App.instance.world.playMapMusic();
				return;
			}
			// These stages stop for dialogue after the enemy round; stage 115 does so once
			// delayCounter reaches 2.
			if (App.instance.world.stage == 22 || App.instance.world.stage == 108 || ((App.instance.world.stage == 115) && delayCounter == 2) || (App.instance.world.stage == 116) || (App.instance.world.stage == 165)) {
				App.instance.world.dialoguePending = true;
				phase = 5;
				return;
			}
			// Back to the heroes, from the first one whose hp is above 0.
			activeIndex = 0;
			turnSide = 0;
			targetIndex = 0;
			while (game.hp[heroes[playerIndex].type] <= 0) {
				playerIndex++;
			}
			// Stage 15 stops for dialogue at the start of each hero round.
			if (App.instance.world.stage == 15) {
				App.instance.world.dialoguePending = true;
				phase = 5;
				return;
			}
			// enoughRoundsPassed gates stages 16 and 19 on how many hero rounds have passed. Stage 16
			// needs roundCount of 2 or more, and stage 19 needs 4 or more.
			if (App.instance.world.stage == 16 && enoughRoundsPassed(0)) {
				App.instance.world.dialoguePending = true;
				phase = 5;
				return;
			}
			if (App.instance.world.stage == 19 && enoughRoundsPassed(1)) {
				App.instance.world.dialoguePending = true;
				phase = 5;
				return;
			}
			// The same choice as in the scan above: menu, skip or automatic attack.
			if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][1] == 0 && game.statuses[heroes[playerIndex].type][5] == 0) {
				introSpriteActive = true;
				phase = 2;
				return;
			}
			if (heroes[playerIndex].type < 3 && game.statuses[heroes[playerIndex].type][5] == 1) {
				advanceToNextUnit();
				return;
			}
			// The automatic attack targets the first living enemy.
			for (int i2 = 0; i2 < enemies.length; i2++) {
				if (enemies[i2].health > 0) {
					targetIndex = i2;
					break;
				}
			}
			heroAttacking = true;
			return;
		}
	}

	/**
	 * Returns true only for threshold 0 with roundCount of 2 or more, or threshold 1 with roundCount
	 * of 4 or more. Any other threshold always gives false.
	 */
	private boolean enoughRoundsPassed(int threshold) {
		if (threshold == 0 && roundCount >= 2) {
			return true;
		}
		if (threshold == 1 && roundCount >= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the victory flash when no enemy has health left; paint then sets battleWon after 10
	 * frames.
	 */
	private void checkVictory() {
		boolean enemyLeft = false;
		for (int j = 0; j < enemies.length; j++) {
			if (enemies[j].health > 0) {
				enemyLeft = true;
				break;
			}
		}

		if (!enemyLeft && !battleWon) {

			victoryFlash = true;
			// The flash frames are slowed to 150 ms; paint sets the time back to 40 when the flash
			// ends.
			GameFont.frameMillis = 150;
		}
	}

	// moves the target cursor to the previous (-3) or next (-4) enemy still alive
	private void selectEnemy(int key) {
		// -3 scans toward lower indexes for a living enemy; if none is found, targetIndex keeps
		// its value.
		if (key == -3) {
			for (int i = targetIndex; i > 0; ) {
				i--;

				if (enemies[i].health > 0) {
					targetIndex = i;

					break;
				}
			}
			// The arrow always moves to the current target, even when the scan found no other
			// living enemy.
			arrowX = enemies[targetIndex].posX;
			arrowY = enemies[targetIndex].posY;
		}

		// -4 scans toward higher indexes up to the last enemy.
		if (key == -4) {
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

	/**
	 * Moves the hero cursor by one slot but steps back off a type 2 hero. With types {0,1,2} and
	 * the cursor on 1, -4 lands on 2 and returns to 1.
	 */
	private void selectHero(int key) {
		if (key == -3) {
			if (heroIndex > 0) {
				heroIndex--;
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

	// clears battle state and cached sprites before returning to the map
	private void resetBattle() {
		// After this the scene is marked destroyed and ignores further calls; the caller then
		// switches screens.
		App.instance.world.openAmount = 10;
		destroyed = true;
		Sprite.clearCache();
		for (int j = 0; j < heroes.length; j++) {
			// Every buff, defense buff, debuff and shield timer is set to 1 before updateTimers
			// runs once for the hero.
			heroes[j].buffTicks = 1;
			heroes[j].defenseBuffTicks = 1;
			heroes[j].debuffTicks = 1;
			heroes[j].shieldTicks = 1;
			heroes[j].updateTimers();
			// All status entries of every party hero type are cleared.
			for (int i = 0; i < game.statuses[heroes[j].type].length; i++) {
				game.statuses[heroes[j].type][i] = 0;
			}
		}
		for (int i = 0; i < heroes.length; i++) {
			Sprite.clearCache();
		}
		for (int i = 0; i < enemies.length; i++) {
			Sprite.clearCache();
		}
		// After battles at stage 45 or 46, party slot 1 is emptied.
		if ((App.instance.world.stage == 45) || (App.instance.world.stage == 46)) {
			game.partyMembers[1] = -1;
		}
		// Restores the name that loading replaced on stage 164.
		game.enemyNames[7][2] = "蛮牛怪";
	}

	/**
	 * Sets defeated when the required heroes are down; the red flash and battleMode follow in
	 * paint.
	 */
	private void updateDefeated() {
		boolean partyAlive = false;
		// Stages 45 and 46 need both hero types 0 and 3 alive; losing either one counts as a
		// defeat.
		if (App.instance.world.stage > 44 && App.instance.world.stage < 47) {
			if (game.hp[0] > 0 && game.hp[3] > 0) {
				partyAlive = true;
			}
		} else if (App.instance.world.stage > 89 && App.instance.world.stage < 101) {
			if (game.hp[0] > 0 && game.hp[4] > 0) {
				partyAlive = true;
			}
		} else {
			int i = 0;
			while (true) {
				if (i >= heroes.length) {
					break;
				}
				if (game.hp[heroes[i].type] > 0) {
					partyAlive = true;
					break;
				}
				i++;
			}
		}
		// In battle mode the defeat state is already running, so it is not set again.
		if (!partyAlive && !battleMode) {
			defeated = true;
		}
	}

	// Picks the enemy count (random when -1) and their types, then builds each enemy.
	private void spawnEnemies(int requestedCount) {
		int count = requestedCount;
		if (requestedCount == -1) {
			// Random count comes from the maxEnemyCount table (an upper bound) and is raised to the
			// minEnemyCount value as a floor; for battleType 1 stage 1 the range is 1..3 raised to at
			// least 1.
			count = randomBelow(maxEnemyCount[battleType][startStage]) + 1;
			if (count < minEnemyCount[battleType][startStage]) {
				count = minEnemyCount[battleType][startStage];
			}
			// For battleType 7 a hero 0 below level 18 faces at most 2 enemies, and at level 18 or
			// more at least 2.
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
		// explicit requestedCount above 3 is clamped here too.
		if (count > 3) {
			count = 3;
		}

		// For each enemy type, [0] counts how many spawned and [1] holds the index of the first,
		// whose sprite later ones copy.
		int[][] typeCounters = new int[10][2];
		enemies = new Unit[count];
		enemyTypes = new int[count];

		int i;
		for (i = 0; i < count; i++) {
			// enemyTypes here holds enemy type indices 0..9, not hit points; each picks a random
			// entry from the plan for this battle and stage.
			enemyTypes[i] = waveSpawnPlan[battleType][startStage][randomBelow(waveSpawnPlan[battleType][startStage].length)];
		}
		// With three enemies, if enemy 0 differs from both others, enemy 2 takes enemy 0's type:
		// {5,6,7} becomes {5,6,5}.
		if (count > 2 && enemyTypes[0] != enemyTypes[1] && enemyTypes[0] != enemyTypes[2]) {
			enemyTypes[2] = enemyTypes[0];
		}

		for (i = 0; i < count; i++) {
			// The enemy type picks the unit class; each type 0 to 9 has its own subclass.
			switch (enemyTypes[i]) {
				case 0: enemies[i] = new SpearUnit(); break;
				case 1: enemies[i] = new ShootState(); break;
				case 2: enemies[i] = new WaitState(); break;
				case 3: enemies[i] = new RunState(); break;
				case 4: enemies[i] = new SwingState(); break;
				case 5: enemies[i] = new MageUnit(); break;
				case 6: enemies[i] = new ArcherUnit(); break;
				case 7: enemies[i] = new MeleeUnit(); break;
				case 8: enemies[i] = new SkillState(); break;
				case 9:
					// Type 9 also gets its big fireball sprite, which its special move 2 copies.
					enemies[i] = new PathUnit();
					enemies[i].fireballSprite = new Sprite("/spx/dahuoqiu.sprite", "/spx/dahuoqiu.png");
					break;
			}
			// The first enemy of a type loads the sprite; later ones copy it.
			if (typeCounters[enemyTypes[i]][0] == 0) {
				enemies[i].sprite = new Sprite(enemyResourcePaths[enemyTypes[i]] + ".sprite",
						enemyResourcePaths[enemyTypes[i]] + ".png");
				typeCounters[enemyTypes[i]][1] = i;
			} else {
				enemies[i].sprite = new Sprite(enemies[typeCounters[enemyTypes[i]][1]].sprite);
			}
			// Death, status and dust sprites are copies of the shared ones loaded earlier.
			enemies[i].deathSprite = new Sprite(deathSprite);
			enemies[i].specialSprite = new Sprite(statusEffectSprite);
			enemies[i].dustCloud = new Sprite(chentuSprite);
			// Health and damage come from the tables for this type, battleType and startStage.
			enemies[i].maxHealth = enemyHpTable[enemyTypes[i]][battleType][startStage];
			enemies[i].health = enemies[i].maxHealth;
			enemies[i].damage = enemyDamageTable[enemyTypes[i]][battleType][startStage];
			enemies[i].height = enemyHeights[enemyTypes[i]];
			typeCounters[enemyTypes[i]][0]++;
			enemies[i].type = enemyTypes[i];
			// Positions come from laneOrderB for the enemy count.
			enemies[i].posX = anchorPoints[laneOrderB[count - 1][i]][0];
			enemies[i].posY = anchorPoints[laneOrderB[count - 1][i]][1];
			// Each enemy is flipped to face the party.
			enemies[i].toggleFacing();
		}
	}

	/**
	 * The unsigned shift keeps the value between 0 and 2^31 - 1, so the result is from 0 to bound
	 * - 1. bound must be positive: randomBelow(3) gives 0, 1 or 2, and 0 throws an
	 * ArithmeticException.
	 */
	public final int randomBelow(int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Restarts one 8-frame shake cycle from its first offset.
	 */
	public final void startShake() {
		shakeFrames = 6;
		shakeScale = 2;
		cameraX = 0;
		cameraY = 0;
		shakeStep = 0;
		shakeRounds = 0;
	}

	/**
	 * Draws the HUD backdrops offset by panelSlide, so they slide with the hero panels.
	 */
	private void drawBackdrop(Graphics g) {

		// The lower layer hangs from the bottom edge and moves down as panelSlide grows.
		g.drawImage(backdropImages[0], 0, 320 + panelSlide, (Graphics.BOTTOM | Graphics.LEFT));
		// The upper backdrop layer is left out at stage values 21 to 25, 107 to 110 and 114 to
		// 116.
		if (!((App.instance.world.stage >= 21) && (App.instance.world.stage <= 25))) {
			if (!((App.instance.world.stage >= 107) && (App.instance.world.stage <= 110))) {
				if (!((App.instance.world.stage >= 114) && (App.instance.world.stage <= 116))) {
					g.drawImage(backdropImages[1], 0, -panelSlide, (Graphics.TOP | Graphics.LEFT));
				}
			}
		}
		// sceneFrames counts frames; the intro uses it to pace the typed text and the sprite
		// changes.
		sceneFrames++;
	}

	/**
	 * Speed streaks while a skill is busy; the image is loaded on first use.
	 */
	private void drawFlyingStreaks(Graphics g) {
		if (busy) {
			if (flyImage == null) {
				try {
					flyImage = Image.createImage("/game2/suduxian.png");
				} catch (Exception ex) {
				}
			}

			// flySpeed[0] being 0 marks the streaks as not yet seeded. When busy ends, only
			// that entry is cleared, which causes a full reseed the next time.
			if (flySpeed[0] == 0) {
				for (int i = 0; i < flySpeed.length; i++) {
					// Streak speeds are 10 to 97 pixels a frame, starting 240 to 289 pixels
					// across.
					flySpeed[i] = 10 + randomBelow(88);
					flyX[i] = 240 + randomBelow(50);

					// Rows are 30 pixels apart starting at y 60, each with up to 9 pixels of
					// jitter.
					flyY[i] = cameraY + (i + 2) * 30 + randomBelow(10);
				}
			}
		}

		if (busy) {
			for (int i = 0; i < flySpeed.length; i++) {
				if (flySpeed[i] > 0) {
					g.drawImage(flyImage, flyX[i], flyY[i] - cameraY, (Graphics.TOP | Graphics.LEFT));
					flyX[i] -= flySpeed[i];

					// A streak is rewound once it is 103 pixels past the left edge.
					if (flyX[i] < -103) {
						flyX[i] = 240 + randomBelow(50);
					}
				}
			}
		} else {
			flySpeed[0] = 0;
		}
	}

	/**
	 * Draws the hero panels with portrait, name, hp and mp bars, and moves panelSlide toward the
	 * state asked for.
	 */
	private void drawPartyPanels(Graphics g, int state) {
		// Outside the heroes' turn, or once the battle has ended, every panel drops to its resting
		// place.
		if ((turnSide != 0) || battleWon || battleMode || victoryFlash || defeated) {
			for (int j = 0; j < heroes.length; j++) {
				panelLift[j] = 0;
			}
		} else {
			// the active hero's panel bobs up and down, the others sink back
			if (bounceState == 0) {
				for (int j = 0; j < heroes.length; j++) {
					if (j == playerIndex) {
						if (panelLift[playerIndex] < 15) {
							panelLift[playerIndex]++;
						} else {
							bounceState = 1;
						}
					}
				}
			} else {
				if (bounceState == 1) {
					for (int j = 0; j < heroes.length; j++) {
						if (j == playerIndex) {
							if (panelLift[playerIndex] > 10) {
								panelLift[playerIndex]--;
							} else {
								bounceState = 0;
							}
						}
					}
				}
			}

			// Panels of heroes not acting sink 1 pixel a frame.
			for (int j = 0; j < heroes.length; j++) {
				if ((j != playerIndex) && (panelLift[j] > 0)) {
					panelLift[j]--;
				}
			}
		}

		try {
			if (portraitImages == null) {
				portraitImages = new Image[3];
				portraitImages[0] = Image.createImage("/game2/touxiang0.png");
				portraitImages[1] = Image.createImage("/game2/touxiang1.png");
				portraitImages[2] = Image.createImage("/game2/touxiang2.png");
			}

			for (int j = 0; j < heroes.length; j++) {
				if (heroes[j].type < 3) {

					// panelSlide is used here as a vertical slide offset: at 50 the panels are 50
					// pixels below the screen, and at 0 they are fully in view.
					g.drawImage(portraitFrameImage, portraitX[j], 320 + panelSlide - panelLift[j], (Graphics.BOTTOM | Graphics.LEFT));

					g.drawImage(portraitImages[heroes[j].type], portraitX[j] + 6, 312 + panelSlide - panelLift[j], (Graphics.BOTTOM | Graphics.LEFT));

					g.drawImage(heroImages[heroes[j].type], portraitX[j] + 39, 279 + panelSlide - panelLift[j], (Graphics.TOP | Graphics.LEFT));

					g.setColor(16768512);
					// Bars are 38 pixels at full value, scaled by hp over max hp: 150 of 300 gives
					// 19. Three 2-pixel stripes in different colors form each bar.
					g.fillRect(portraitX[j] + 34, 296 + panelSlide - panelLift[j], (game.hp[heroes[j].type] * 38) / game.maxHp[heroes[j].type], 2);
					g.setColor(16757760);
					g.fillRect(portraitX[j] + 34, 298 + panelSlide - panelLift[j], (game.hp[heroes[j].type] * 38) / game.maxHp[heroes[j].type], 2);
					g.setColor(16740864);
					g.fillRect(portraitX[j] + 34, 300 + panelSlide - panelLift[j], (game.hp[heroes[j].type] * 38) / game.maxHp[heroes[j].type], 2);
					App.instance.world.drawDigitsSign(g, portraitX[j] + 50, 299 + panelSlide - panelLift[j], 0, 2);
					App.instance.world.drawDigits(g, portraitX[j] + 57, 299 + panelSlide - panelLift[j], game.maxHp[heroes[j].type], 1);
					App.instance.world.drawValue(g, portraitX[j] + 50, 299 + panelSlide - panelLift[j], game.hp[heroes[j].type], 1);

					g.setColor(12976383);
					g.fillRect(portraitX[j] + 38, 306 + panelSlide - panelLift[j], (game.mp[heroes[j].type] * 38) / game.maxMp[heroes[j].type], 2);
					g.setColor(10490581);
					g.fillRect(portraitX[j] + 38, 308 + panelSlide - panelLift[j], (game.mp[heroes[j].type] * 38) / game.maxMp[heroes[j].type], 2);
					g.setColor(6427308);
					g.fillRect(portraitX[j] + 38, 310 + panelSlide - panelLift[j], (game.mp[heroes[j].type] * 38) / game.maxMp[heroes[j].type], 2);
					App.instance.world.drawDigitsSign(g, portraitX[j] + 54, 309 + panelSlide - panelLift[j], 0, 2);
					App.instance.world.drawDigits(g, portraitX[j] + 61, 309 + panelSlide - panelLift[j], game.maxMp[heroes[j].type], 1);
					App.instance.world.drawValue(g, portraitX[j] + 54, 309 + panelSlide - panelLift[j], game.mp[heroes[j].type], 1);

					// The status icon sits 54 pixels above the panel's bottom.
					heroes[j].paintStatusIcon(g, portraitX[j] + 14, 320 + panelSlide - panelLift[j] - 54);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// State 0 slides the panels in by 5 pixels a frame, so 10 frames take them from 50 to 0.
		if (state == 0) {
			if (panelSlide > 0) {
				panelSlide -= 5;
			}
		} else if (panelSlide < 50) {
			panelSlide += 5;
		}
	}

	/**
	 * Draws the command ring, or the open list, during phase 2.
	 */
	private void drawActionMenu(Graphics g) {
		if (phase == 2) {
			App.instance.world.drawGrid(g);
			// The skill list is told which hero slot it belongs to.
			if (commandIndex == 1) {
				App.instance.world.listHeroSlot = playerIndex;
			}

			// The opening animation runs on menuSprites[0] until its last frame, then the ring
			// appears.
			if (introSpriteActive) {
				menuSprites[0].setAction(8);
				menuSprites[0].setX(120);
				menuSprites[0].setY(160);
				menuSprites[0].paint(g);
				menuSprites[0].nextFrame();
				if (menuSprites[0].getFrame() == menuSprites[0].getFrameCount() - 1) {
					introSpriteActive = false;
				}
			} else {
				if (subMenuOpen == 0) {
					// the selected command sits on top, the others rotate around the centre
					for (int k = 0; k < menuOffsets.length; k++) {
						if (k == commandIndex) {
							menuSprites[k].setAction(k);
							menuSprites[k].setX(120 + menuOffsets[0][0]);
							menuSprites[k].setY(160 + menuOffsets[0][1]);
						} else {
							menuSprites[k].setAction(k + 4);
							// Each other command sits at its distance from the selection, modulo
							// 4. With commandIndex 2, command 0 goes to the bottom slot, 1 to the
							// left and 3 to the right.
							if (k - commandIndex < 0) {
								menuSprites[k].setX(120 + menuOffsets[k - commandIndex + 4][0]);
								menuSprites[k].setY(160 + menuOffsets[k - commandIndex + 4][1]);
							} else {
								menuSprites[k].setX(120 + menuOffsets[k - commandIndex][0]);
								menuSprites[k].setY(160 + menuOffsets[k - commandIndex][1]);
							}
						}
						menuSprites[k].paint(g);
						menuSprites[k].nextFrame();
					}
					// The selected command's label image is drawn at the ring's centre.
					g.drawImage(menuImages[commandIndex], 120, 160, (Graphics.VCENTER | Graphics.HCENTER));
				} else {
					if (subMenuOpen == 1) {
						App.instance.world.drawGrid(g);
						App.instance.world.drawListEntries(g, subMenuKind, true);

						App.instance.world.flameX = true;

						// The list text is drawn only once the world's openAmount has reached 100.
						if (App.instance.world.openAmount >= 100) {
							App.instance.world.drawText(g, (commandIndex == 1 ? -1 : 0), 1, true, subMenuKind);
						}

						// World phase 3 closes the list and returns to the ring.
						if (App.instance.world.getPhase() == 3) {
							subMenuKind = 0;
							subMenuOpen = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Plays the escape once escapeActive is set and then either leaves the battle or passes the
	 * turn.
	 */
	private void drawEscapeResult(Graphics g) {
		if (escapeActive) {
			// A roll is made here if keyPressed did not make one.
			if (escapeRoll < 0) {
				escapeRoll = randomBelow(2);
			}

			// On success every hero slides left 6 pixels a frame; after 21 frames (126 pixels) the
			// battle is reset and the map resumes.
			if (escapeRoll == 0) {
				escapeFrames++;

				for (int i = 0; i < heroes.length; i++) {
					heroes[i].posX -= 6;
				}
				if (escapeFrames > 20) {
					escapeActive = false;
					escapeFrames = 0;
					escapeRoll = -1;
					resetBattle();
					App.instance.switchScreen(7);
					App.instance.world.playMapMusic();
				}
			} else {
				// On failure the text is drawn four times in black around the white copy to give
				// it an outline.
				g.setColor(0);
				g.drawString("逃跑失败！", 119, 100, (Graphics.BOTTOM | Graphics.HCENTER));
				g.drawString("逃跑失败！", 121, 100, (Graphics.BOTTOM | Graphics.HCENTER));
				g.drawString("逃跑失败！", 120, 99, (Graphics.BOTTOM | Graphics.HCENTER));
				g.drawString("逃跑失败！", 120, 101, (Graphics.BOTTOM | Graphics.HCENTER));
				g.setColor(16777215);
				g.drawString("逃跑失败！", 120, 100, (Graphics.BOTTOM | Graphics.HCENTER));

				escapeFrames++;

				if (escapeFrames > 20) {
					escapeActive = false;
					escapeFrames = 0;
					escapeRoll = -1;
					phase = 1;
					subMenuOpen = 0;
					subMenuKind = 0;
					commandIndex = 0;
					actionDone = false;
					// Setting playerIndex to heroes.length leaves nobody for the hero scan, so
					// advanceToNextUnit hands the turn to the enemies.
					playerIndex = heroes.length;
					advanceToNextUnit();
				}
			}
		}
	}

	/**
	 * Lists the victory rewards once the glow has ended, scrolling them up from y 160 by
	 * delayCounter.
	 */
	private void drawRewardRows(Graphics g) {
		if ((!glowing) && battleWon) {
			if (rewardRows != null) {
				for (int i = 0; i < rewardRows.length; i++) {
					if (i == rewardRows.length - 1) {
						// The last three stack rows use rewardLabelImages[3], [2] and [1] counting back
						// from the end, and every earlier row uses rewardLabelImages[0]; a stack of one
						// row therefore only ever shows rewardLabelImages[3].
						g.drawImage(rewardLabelImages[3], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
						App.instance.world.drawDigits(g, 122, 164 + i * GameFont.fontHeight - delayCounter, rewardRows[i][0], 1);
					} else if (i == rewardRows.length - 2) {
						g.drawImage(rewardLabelImages[2], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
						App.instance.world.drawDigits(g, 122, 164 + i * GameFont.fontHeight - delayCounter, rewardRows[i][0], 1);
					} else if (i == rewardRows.length - 3) {
						g.drawImage(rewardLabelImages[1], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
						App.instance.world.drawDigits(g, 122, 164 + i * GameFont.fontHeight - delayCounter, rewardRows[i][0], 1);
					} else {
						g.drawImage(rewardLabelImages[0], 120, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.RIGHT));
						// Only the earlier rows draw a second value: digitImages is indexed by
						// rewardRows[i][0] + 1, so that entry must be at least -1, and the count
						// in rewardRows[i][1] is drawn to the right of that image.
						g.drawImage(App.instance.world.digitImages[rewardRows[i][0] + 1], 122, 160 + i * GameFont.fontHeight - delayCounter, (Graphics.TOP | Graphics.LEFT));
						App.instance.world.drawDigits(g, 124 + App.instance.world.digitImages[rewardRows[i][0] + 1].getWidth(), 164 + i * GameFont.fontHeight - delayCounter, rewardRows[i][1], 1);
					}
				}

				// the list scrolls upward until it reaches its final offset
				if (delayCounter < 130) {
					delayCounter++;
				}
			}
		}
	}

	/**
	 * Grows, holds and shrinks a centred box for message, using bubbleStep 0, 1 and 2.
	 */
	private void drawSpeechBubble(Graphics g) {
		if (speechBubbleShown) {
			g.setColor(76, 41, 54);
			// The box is drawn as two halves that grow outward from x 120.
			g.fillRect((120 - bubbleWidth), (100 + (GameFont.fontHeight + 10) / 2 - bubbleHeight), bubbleWidth, (bubbleHeight << 1));
			g.fillRect(120, (100 + (GameFont.fontHeight + 10) / 2 - bubbleHeight), bubbleWidth, (bubbleHeight << 1));

			if (bubbleStep == 0) {
				// Height grows 2 a frame to (fontHeight + 10) / 2. With a fontHeight of 14 that is
				// 12, reached in six frames.
				if (bubbleHeight < (GameFont.fontHeight + 10) / 2) {
					bubbleHeight += 2;
					if (bubbleHeight > (GameFont.fontHeight + 10) / 2) {
						bubbleHeight = (GameFont.fontHeight + 10) / 2;
					}
				}

				// Width grows 10 a frame until it passes half the message width plus 5; the hold
				// starts once the height is also complete.
				if (bubbleWidth < (GameFont.font.stringWidth(message) / 2 + 5)) {
					bubbleWidth += 10;
				} else {
					if (bubbleHeight == (GameFont.fontHeight + 10) / 2) {
						bubbleStep = 1;
					}
				}
			} else {
				if (bubbleStep == 1) {
					g.setColor(255, 255, 255);
					g.drawString(message, 120, (105), (Graphics.TOP | Graphics.HCENTER));

					// The message stays on screen for 40 frames, counted in bubbleHoldFrames, before
					// the bubble starts to shrink.
					if (bubbleHoldFrames < 40) {
						bubbleHoldFrames++;
					} else {
						bubbleStep = 2;
					}
				} else {
					if (bubbleStep == 2) {
						if (bubbleHeight > 0) {
							bubbleHeight -= 2;
							if (bubbleHeight < 0) {
								bubbleHeight = 0;
							}
						}

						if (bubbleWidth > 0) {
							// The width can go below zero, since it drops in steps of 10; anything
							// at or below zero counts as closed. Once the height is also 0,
							// everything is reset and speechBubbleShown is cleared.
							bubbleWidth -= 10;
						} else {
							if (bubbleHeight == 0) {
								speechBubbleShown = false;
								bubbleStep = 0;
								bubbleHoldFrames = 0;
								bubbleWidth = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Plays the cast fireworks at (x, y) while holding is set, then releases the skill by clearing
	 * holding.
	 */
	private void drawTransition(Graphics g, int x, int y) {
		if (holding) {
			if (castFireworks == null) {
				castFireworks = new FireworksEffect(0, 0, 240, 320);
			}
			castFireworks.setOrigin(x, y);
			// Eight particle ticks per frame make the burst spread quickly.
			for (int i2 = 0; i2 < 8; i2++) {
				castFireworks.tick();
			}

			transitionFrames++;

			castFireworks.paint(g);

			// After 35 frames the cast goes live: holding is cleared, castRunning and busy are
			// set, and the particles are cleared for the next cast.
			if (transitionFrames == 35) {
				transitionFrames = 0;
				holding = false;
				castRunning = true;
				busy = true;
				castFireworks.clearParticles();
			}
		}
	}

	/**
	 * Draws the white victory fade over the whole screen while glowing is set.
	 */
	private void drawWhiteFade(Graphics g) {
		if (glowing) {
			if (fadeRow == null) {
				fadeRow = new int[240];
			}

			if (fadeRow != null) {
				// The one-row buffer is drawn on each of the 320 lines with alpha.
				for (int i = 0; i < 320; i++) {
					g.drawRGB(fadeRow, 0, 240, 0, i, 240, 1, true);
				}
			}
			// The hero positions are only reset once the overlay is fully faded in (fadeStep 31) and
			// fadeTimer has wrapped back to 0.
			if ((fadeStep == 31) && (fadeTimer == 0) && battleWon) {
				for (int i = 0; i < heroes.length; i++) {
					heroes[i].posX = heroStartPositions[i][0];
					heroes[i].posY = heroStartPositions[i][1];
				}
			}
		}
	}

	/**
	 * Draws the black fade, and when it is fully opaque either moves the story on or leaves the
	 * battle.
	 */
	private void drawTextPage(Graphics g) {
		if (blackFade) {

			if (fadeRow == null) {
				fadeRow = new int[240];
			}

			for (int i = 0; i < 320; i++) {
				g.drawRGB(fadeRow, 0, 240, 0, i, 240, 1, true);
			}

			// Fully opaque means fadeStep 31 with the hold not yet counting.
			if ((fadeStep == 31) && (fadeTimer == 0)) {
				// Step 2 moves to step 3 and loads the next story text; the cached sprites are
				// cleared and storySprite is nulled so nothing holds the sprite that was just
				// dropped.
				if (bossIndex == 2) {
					bossIndex = 3;
					storyIndex++;
					storyLines = ResourceUtil.wrapText(storyTexts[storyIndex], GameFont.font, 180, "~");
					shownChars = new int[storyLines.size()];
					Sprite.clearCache();
					storySprite = null;

					return;
				} else if (bossIndex == 3) {
					resetBattle();
					App.instance.switchScreen(7);
					App.instance.world.playMapMusic();
				}
			}
		}
	}

	/**
	 * The battleMode sequence after a defeat: red fade, hold, load prompt or story, then save
	 * slots or the second story text.
	 */
	private void drawIntroSequence(Graphics g) {
		// It waits until the victory glow, which uses the same fade fields, is not running.
		if (battleMode && !glowing) {
			if (bossIndex == 0) {
				if (fadeRow == null) {
					fadeRow = new int[240];
					// This starts at 0xFF0000 with alpha 0. Each step adds 0x10000000, which
					// raises only the alpha byte, and at fadeStep 30 the value is forced to fully
					// opaque red.
					fillColor = 0xff0000;
				}

				// fade in a red overlay
				if (fadeStep < 31) {
					if (fadeTimer == 0) {
						fillColor += 0x10000000;
						if (fadeStep == 30) {
							fillColor = 0xffff0000;
						}
					}

					// fadeStep climbs by 2 and is clamped at 31, so the overlay takes 16 frames (0, 2,
					// …, 30, then 31) to finish fading in.
					fadeStep += 2;
					if (fadeStep > 31) {

						fadeStep = 31;
					}
				}

				for (int i = 0; i < 240; i++) {
					fadeRow[i] = fillColor;
				}

				// drawRGB paints the single 240-pixel row from fadeRow once for each of the
				// 320 screen rows, filling the whole screen with the colour. processAlpha is true,
				// so the alpha byte of the colour applies.
				for (int i = 0; i < 320; i++) {
					g.drawRGB(fadeRow, 0, 240, 0, i, 240, 1, true);
				}

				// The red fade is done once fadeStep is 31 and the hold has not started.
				if (fadeStep == 31 && fadeTimer == 0) {
					bossIndex = 1;
				}
			} else if (bossIndex == 1) {
				// The hold keeps painting the red overlay while fadeTimer counts to 60.
				for (int i = 0; i < 240; i++) {
					fadeRow[i] = fillColor;
				}

				for (int i = 0; i < 320; i++) {
					g.drawRGB(fadeRow, 0, 240, 0, i, 240, 1, true);
				}
				// Stage 20 also opens a purchase screen when App reports a level left, and types
				// out hitText.
				if (App.instance.world.stage == 20) {
					App.instance.selectedIndex = 3;

					System.out.println("coooooooooooooo");
					if (App.instance.hasLevelLeft()) {
						SmsPurchaseScreen screen2 = new SmsPurchaseScreen();
						App.instance.canvas.setScreen(screen2);
					}
					g.setColor(16777215);
					// hitTextShown grows by one every third sceneFrames tick and stops one short of the
					// string length, so the last character of hitText is never shown.
					g.drawString(hitText.substring(0, hitTextShown), 20, 160, (Graphics.TOP | Graphics.LEFT));

					if (sceneFrames % 3 == 0) {
						if (hitTextShown < hitText.length() - 1) {

							hitTextShown++;
						}
					}
				}

				if (fadeTimer < 60) {
					fadeTimer++;

					// For the first 30 frames the red byte drops by 8 each frame, from 0xFF to
					// 0x0F, darkening the overlay.
					if (fadeTimer < 31) {
						fillColor -= 0x80000;
					}
				} else {
					// This is reached once fadeTimer reaches 60. fadeStep and fadeTimer are reset and
					// the buffer is dropped so the next stage allocates a fresh one, then the
					// scene moves to step 2 and switches the music.
					fadeStep = 0;
					fadeTimer = 0;
					fadeRow = null;
					bossIndex = 2;
					App.instance.music.play(1);

					if (App.instance.musicPlaying) {
						App.instance.music.resume();
					}
				}
			} else if (bossIndex == 2) {

				// At any stage value other than 20, step 2 only draws the load prompt and
				// returns; the story text, storySprite and the later steps run only at stage 20.
				if (App.instance.world.stage != 20) {

					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xffffff);
					g.drawString("是否读取已保存的记录？", 120, 160, (Graphics.BOTTOM | Graphics.HCENTER));

					g.drawString("是", 0, 320, (Graphics.BOTTOM | Graphics.LEFT));
					g.drawString("否", 240, 320, (Graphics.BOTTOM | Graphics.RIGHT));

					return;
				}
				// The sprite and the wrapped text are built together the first time through, so
				// shownChars always has one reveal counter for each wrapped line.
				if (storySprite == null) {
					storySprite = new Sprite("/zj/tb0.sprite", "/zj/tb0.png");
					storyLines = ResourceUtil.wrapText(storyTexts[storyIndex], GameFont.font, 180, "~");
					shownChars = new int[storyLines.size()];
				}

				// The story screen is drawn on black.
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);

				if (storyPage < 2) {
					if (storyPage == 1) {
						// Every 15 frames the story sprite switches to one of the even actions 0,
						// 2, 4 or 6.
						if (sceneFrames % 15 == 0) {
							storySprite.setAction(randomBelow(4) << 1);
						}

						storySprite.setX(120);
						storySprite.setY(220);
						storySprite.paint(g);
						storySprite.nextFrame();
					}

					// types the story text line by line
					for (int i = 0; i < storyLines.size(); i++) {
						if (storyPage == 1) {
							g.drawString(((String) storyLines.elementAt(i)).substring(0, shownChars[i]), 30, 40 + i * GameFont.fontHeight, (Graphics.BOTTOM | Graphics.LEFT));
						}

						// typingFrames goes up once per frame, at line 0, and each line shows one
						// more character every third frame. A line only starts to appear once the
						// line above it is fully shown.
						if (i < storyLines.size()) {
							if (i == 0) {
								typingFrames++;
							}
							if (typingFrames % 3 == 0) {
								if (i == 0) {
									if (shownChars[i] < ((String) storyLines.elementAt(i)).length()) {
										shownChars[i]++;
										typingFrames = 0;
									} else {
										// When the last line is fully shown and more than 70
										// frames have passed, the text either moves on to the next
										// story entry (only while storyPage is below 1) or sets
										// alive so that drawTextPage takes over.
										if ((storyLines.size() == 1) && (typingFrames > 70)) {
											typingFrames = 0;
											if (storyPage < 1) {
												// storyIndex is raised before storyTexts is indexed, so
												// storyTexts must hold an entry past the current
												// one.
												storyIndex++;
												storyLines = ResourceUtil.wrapText(storyTexts[storyIndex], GameFont.font, 180, "~");
												shownChars = new int[storyLines.size()];
												storyPage++;
											} else {
												blackFade = true;

												fadeColorMode = 1;
											}
										}
									}
								} else if (shownChars[i - 1] >= ((String) storyLines.elementAt(i - 1)).length()) {
									if (shownChars[i] < ((String) storyLines.elementAt(i)).length()) {
										shownChars[i]++;
										typingFrames = 0;
									} else if ((i == storyLines.size() - 1) && (typingFrames > 70)) {
										typingFrames = 0;
										if (storyPage < 1) {
											storyIndex++;
											storyLines = ResourceUtil.wrapText(storyTexts[storyIndex], GameFont.font, 180, "~");
											shownChars = new int[storyLines.size()];
											storyPage++;
										} else {
											blackFade = true;

											fadeColorMode = 1;
										}
									}
								}
							}
						}
					}
					return;
				}
			} else if (bossIndex == 3) {

				// bossIndex 3 clears the screen before it draws.
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				if (App.instance.world.stage == 20) {
					g.setColor(0xffffff);

					// On stage 20 the second story text is typed out at x 80. Here typingFrames
					// rises once per line each frame, so more lines make it count faster.
					for (int i = 0; i < storyLines.size(); i++) {
						g.drawString(((String) storyLines.elementAt(i)).substring(0, shownChars[i]), 80, 160 + i * GameFont.fontHeight, (Graphics.BOTTOM | Graphics.LEFT));

						if (i < storyLines.size()) {
							typingFrames++;
							if (typingFrames % 3 == 0) {
								if (shownChars[i] < ((String) storyLines.elementAt(i)).length()) {
									shownChars[i]++;
									typingFrames = 0;
								} else {
									// Once the line is complete and more than 60 frames have
									// passed, the black fade starts, and drawTextPage then ends
									// the battle.
									if (typingFrames > 60) {
										typingFrames = 0;
										blackFade = true;

										fadeColorMode = 1;
										fadeRow = null;

										fillColor = 0;
									}
								}
							}
						}
					}

					return;
				}

				// On other stages bossIndex 3 shows the save slots with their text.
				App.instance.world.drawSaveSlots(g);
				App.instance.world.drawText(g, 0, 1, false, 0);
			}
		}
	}

	/**
	 * Runs the acting hero's skill: approach, the chosen effect, then the return slide, once the
	 * speech bubble has closed.
	 */
	private void paintAttack(Graphics graphics) {
		drawSpeechBubble(graphics);
		if (speechBubbleShown) {
			return;
		}

		// The three steps run in the order set by skillStage; each frame handles only one of them.
		if (heroSkillPending) {
			if (skillStage == 0) {
				// move into attack position
				if (startX == 0) {
					startX = heroes[playerIndex].posX;
					startY = heroes[playerIndex].posY;
					// Integer division truncates each per-frame step, so after moveFrames steps
					// the unit can fall short of the anchor; the moveFrame == moveFrames branch
					// below snaps it exactly. Example: start 30, anchor 96, moveFrames 5 gives a
					// step of 13, reaching 95 before the snap.
					deltaX = (heroAnchors[0][0] - startX) / moveFrames;
					deltaY = (heroAnchors[0][1] - startY) / moveFrames;

					// When a later hero in a party of three or more attacks, hero 0 slides toward
					// that hero's old spot so the two trade places; its own position is saved in
					// guardHomeX/guardHomeY for the trip back.
					if (heroes.length > 2 && playerIndex > 0) {
						guardHomeX = heroes[0].posX;
						guardHomeY = heroes[0].posY;
						guardStepDx = (startX - guardHomeX) / moveFrames;
						guardStepDy = (startY - guardHomeY) / moveFrames;
					}

					// Only target mode 0 moves an enemy to the front anchor; other modes leave the
					// enemies where they are.
					if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 0) {
						targetHomeX = enemies[targetIndex].posX;
						targetHomeY = enemies[targetIndex].posY;
						targetStepDx = (anchorPoints[0][0] - targetHomeX) / moveFrames;
						targetStepDy = (anchorPoints[0][1] - targetHomeY) / moveFrames;

						// Enemy 1 moves into the target's old spot, unless the target is enemy 1
						// itself; its home position is kept in targetGuardHomeX/targetGuardHomeY and the
						// target's in targetHomeX/targetHomeY.
						if (enemies.length > 2 && targetIndex != 1) {
							targetGuardHomeX = enemies[1].posX;
							targetGuardHomeY = enemies[1].posY;
							targetGuardStepDx = (targetHomeX - targetGuardHomeX) / moveFrames;
							targetGuardStepDy = (targetHomeY - targetGuardHomeY) / moveFrames;
						}
					}
				}
				// On each approach frame the hero, its partner and the enemy target move by their
				// own steps.
				++moveFrame;
				heroes[playerIndex].posX += deltaX;
				heroes[playerIndex].posY += deltaY;

				if (heroes.length > 2 && playerIndex > 0) {
					heroes[0].posX += guardStepDx;
					heroes[0].posY += guardStepDy;
				}

				if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 0) {
					enemies[targetIndex].posX += targetStepDx;
					enemies[targetIndex].posY += targetStepDy;

					if (enemies.length > 2 && targetIndex != 1) {
						enemies[1].posX += targetGuardStepDx;
						enemies[1].posY += targetGuardStepDy;
					}
				}

				// The last frame snaps each mover onto its exact spot, and hero 0 takes the
				// attacker's old place.
				if (moveFrame == moveFrames) {
					heroes[playerIndex].posX = heroAnchors[0][0];
					heroes[playerIndex].posY = heroAnchors[0][1];

					if (heroes.length > 2 && playerIndex > 0) {
						heroes[0].posX = startX;
						heroes[0].posY = startY;
					}

					if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 0) {
						enemies[targetIndex].posX = anchorPoints[0][0];
						enemies[targetIndex].posY = anchorPoints[0][1];

						if (enemies.length > 2 && targetIndex != 1) {
							enemies[1].posX = targetHomeX;
							enemies[1].posY = targetHomeY;
						}
					}

					// skillStage goes 0 approach, 1 skill, 2 return. moveFrame counts the frames of
					// each move and must start at 0 for the next one.
					skillStage = 1;
					moveFrame = 0;
				}
				return;
			} else if (skillStage == 1) {
				// play the selected skill
				if (glowing)
					return;

				// The hero type and chosenSkill pick the effect; heroes of type 3 always use
				// drawFireballChain.
				if (heroes[playerIndex].type == 0) {
					switch (heroes[playerIndex].chosenSkill) {
					case 0:
						// flameSprites being null marks the first frame: the cast pose is set,
						// mana is paid and the four flames are laid out.
						if (flameSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAction(11);
							game.mp[0] -= game.skillCost[0][0] + game.level[0]; // Deduct MP
							flameSprites = new Sprite[4];
							flameSprites[0] = new Sprite("/spx/guangxiangzhan.sprite", "/spx/guangxiangzhan.png");

							for (int i = 1; i < 4; ++i) {
								flameSprites[i] = new Sprite(flameSprites[0]);
							}

							flameFrames = new int[4];
							// Every flame starts off screen at x -100.
							flameX = new int[4];

							for (int i = 0; i < 4; ++i) {
								flameX[i] = -100;
							}

							flameTargetX = new int[4];
							flameY = new int[4];
							flameTargetY = new int[4];
							// Flames 0 and 1 slide in from 180 pixels above and 120 below, while
							// flames 2 and 3 keep their y; all end 20 pixels right of the hero.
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
							// Every flame later converges on the hero's y - 35. The differences
							// 75, 45, -55 and -85 all divide evenly by 5, so each lands exactly.
							flameMidY = new int[4];
							flameMidY[0] = heroes[playerIndex].posY - 35;
							flameMidY[1] = heroes[playerIndex].posY - 35;
							flameMidY[2] = heroes[playerIndex].posY - 35;
							flameMidY[3] = heroes[playerIndex].posY - 35;
							flameSteps = new int[4];
							// holding starts the cast transition on the following frames.
							holding = true;
						}
						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							for (int i = 0; i < 4; ++i) {
								// The first 25 frames of each flame are its entry; flameSteps caps
								// the slide at flameSpeed steps, each a share of the distance left
								// over the steps left, so the last one lands on the target.
								if (flameFrames[i] < 25) {
									++flameFrames[i];
									flameSprites[i].setAction(0);
									flameSprites[i].setX(flameX[i]);
									flameSprites[i].setY(flameY[i]);
									flameSprites[i].paint(graphics);
									flameSprites[i].nextFrame();
									if (flameSteps[i] < flameSpeed) {
										++flameSteps[i];
										flameX[i] += (flameTargetX[i] - flameX[i]) / (flameSpeed - flameSteps[i] + 1);
										flameY[i] += (flameTargetY[i] - flameY[i]) / (flameSpeed - flameSteps[i] + 1);
									}
								} else {
									// Flame i stops at step 5 while it waits, and action 1 starts
									// on the frame its step count reads 6.
									if (flameSteps[i] == 6) {
										flameSprites[i].setAction(1);
										heroes[playerIndex].sprite.setAction(2);
									}

									// The hero returns to its idle action once the cast action 2
									// ends.
									if (heroes[playerIndex].sprite.getAction() == 2
											&& heroes[playerIndex].isAnimationDone()) {
										heroes[playerIndex].sprite.setAction(0);
									}

									flameSprites[i].setX(flameX[i]);
									flameSprites[i].setY(flameY[i]);
									flameSprites[i].paint(graphics);
									flameSprites[i].nextFrame();
									// Flame 0 leaves first; each later flame leaves when the one
									// before it is past x 340. After 5 more steps toward the
									// middle y, a flame moves 30 pixels a frame.
									if (i == 0 && flameX[i] < 340) {
										if (flameSteps[i] < flameSpeed << 1) {
											++flameSteps[i];
											flameY[i] += (flameMidY[i] - flameTargetY[i]) / 5;
										}

										if (flameSteps[i] >= flameSpeed << 1) {
											if (flameX[i] < 340) {
												flameX[i] += 30;
											}

											// From x 84 the path runs 114, 144, 174, 204, so each
											// flame lands in the [190, 220) window on exactly one
											// frame. Damage is power times attack times a 10 to 13
											// roll over 400: 20, 50 and 12 give 30.
											if (flameX[i] >= 190 && flameX[i] < 220) {
												int roll = randomBelow(4) + 10;
												if (App.instance.world.stage == 16) {
													roll = 0;
												}

												if (enemies[targetIndex].health > 0) {
													enemies[targetIndex].attack(
															game.skillPower[0][0] * game.attack[0] * roll / 400, 1);
												}

												attackReady = true;
												startShake();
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
												int roll = randomBelow(4) + 10;
												if (App.instance.world.stage == 16) {
													roll = 0;
												}

												if (enemies[targetIndex].health > 0) {
													enemies[targetIndex].attack(
															game.skillPower[0][0] * game.attack[0] * roll / 400, 1);
												}

												attackReady = true;
												startShake();
											}
										}
									}
								}
							}

							// The skill ends when flame 3 is past 340 and the target's hit effect
							// has finished.
							if (flameX[3] >= 340 && !enemies[targetIndex].effectActive) {
								castRunning = false;
								heroes[playerIndex].state = 0;
								Sprite.clearCache();
								flameSprites = null;
								flameX = null;
								flameY = null;
								flameTargetX = null;
								flameTargetY = null;
								flameMidY = null;
								flameSteps = null;
								flameFrames = null;
								busy = false;
								skillStage = 2;
							}
						}
						break;
					case 1:
						// The first frame pays the mana and rolls 2 to 4 bolts.
						if (lightningSprite == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAction(11);
							game.mp[0] -= game.skillCost[0][1] + game.level[0];
							lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
							boltCount = randomBelow(3) + 2;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							// When the cast pose ends, holding is set again, so a second fireworks
							// transition plays before the walk.
							if (boltPhase == 0) {
								if (heroes[playerIndex].sprite.getAction() == 11
										&& heroes[playerIndex].isAnimationDone()) {
									holding = true;
									boltPhase = 1;
								}
							} else if (boltPhase == 1) {
								// The hero walks right until it is 70 pixels short of the target.
								if (heroes[playerIndex].posX < enemies[targetIndex].posX - 70) {
									heroes[playerIndex].onKeyPressed(-4);
								} else {
									boltPhase = 2;
									heroes[playerIndex].velocityX = 0;
								}
							} else if (boltPhase == 2) {
								// The hero plays boltFrames in order, rolling a new bolt count for
								// each; after the last it receives key 1000 and phase 3 starts.
								heroes[playerIndex].sprite.setAction(boltFrames[boltIndex]);
								if (heroes[playerIndex].isAnimationDone()) {
									if (boltIndex < boltFrames.length - 1) {
										++boltIndex;
										boltCount = randomBelow(3) + 2;
									} else {
										heroes[playerIndex].onKeyPressed(1000);
										boltPhase = 3;
									}
								}

								// Each frame the hero reports being at the attack position deals
								// power times attack times roll over 500 and fires the lightning.
								if (heroes[playerIndex].isAtAttackPosition()) {
									int roll = randomBelow(4) + 10;
									if (App.instance.world.stage == 16) {
										roll = 0;
									}

									if (enemies[targetIndex].health > 0) {
										enemies[targetIndex].attack(game.skillPower[0][1] * game.attack[0] * roll / 500,
												1);
									}

									attackReady = true;
									startShake();
									boltDone = true;
								}
							} else if (boltPhase == 3 && !boltDone) {
								if (heroes[playerIndex].posX > heroAnchors[0][0]) {
									heroes[playerIndex].posX -= 10;
								} else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
									castRunning = false;
									Sprite.clearCache();
									lightningSprite = null;
									boltPhase = 0;
									boltIndex = 0;
									boltCount = 0;
									busy = false;
									skillStage = 2;
								}
							}

							// drawLightning does nothing until boltDone is set.
							drawLightning(graphics, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
						}
						break;
					case 2:
						// Six blast sprites form a 3-by-2 grid in front of the hero.
						if (blastSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAction(11);
							game.mp[0] -= game.skillCost[0][2] + game.level[0];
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
							// The hero first walks to 70 pixels short of the target.
							if (blastState[0] == 0) {
								if (heroes[playerIndex].posX < enemies[targetIndex].posX - 70) {
									heroes[playerIndex].onKeyPressed(-4);
									return;
								}
								blastState[0] = 1;
								heroes[playerIndex].velocityX = 0;
								return;
							}
							// On action 3 at frame count - 8, slots 0, 2 and 4 explode and the
							// target takes power times attack times roll over 200.
							if (blastState[0] == 1) {
								heroes[playerIndex].sprite.setAction(3);
								if (heroes[playerIndex].sprite.getAction() == 3 && heroes[playerIndex].sprite
										.getFrame() == heroes[playerIndex].sprite.getFrameCount() - 8) {
									blastState[0] = 2;
									blastState[2] = 2;
									blastState[4] = 2;
									attackReady = true;
									startShake();
									int roll = randomBelow(4) + 10;
									if (App.instance.world.stage == 16) {
										roll = 0;
									}

									if (enemies[targetIndex].health > 0) {
										enemies[targetIndex].attack(game.skillPower[0][2] * game.attack[0] * roll / 200,
												1);
									}
									return;
								}
								break;
							}
							// When the first volley ends the hero switches to action 5; at frame
							// count - 6, slots 1, 3 and 5 explode for a second hit.
							if (heroes[playerIndex].sprite.getAction() == 5) {
								if (heroes[playerIndex].sprite.getFrame() == heroes[playerIndex].sprite.getFrameCount()
										- 6) {
									blastState[1] = 2;
									blastState[3] = 2;
									blastState[5] = 2;
									attackReady = true;
									startShake();
									int roll = randomBelow(4) + 10;
									if (App.instance.world.stage == 16) {
										roll = 0;
									}

									if (enemies[targetIndex].health > 0) {
										enemies[targetIndex].attack(game.skillPower[0][2] * game.attack[0] * roll / 200,
												1);
									}
								}

								if (heroes[playerIndex].isAnimationDone()) {
									heroes[playerIndex].onKeyPressed(1000);
								}
							}

							for (int i = 0; i < blastState.length; ++i) {
								if (blastState[i] == 2) {
									// Slots are 45 pixels apart across and 60 apart down. Slots 0,
									// 2 and 4 sit at (20,-30), (110,-30) and (65,30) from the
									// sprite; slots 1, 3 and 5 fill the rest.
									blastSprites[i].setX(heroes[playerIndex].sprite.getX() + 20 + i % 3 * 45);
									blastSprites[i].setY(heroes[playerIndex].sprite.getY() - 30 + i / 3 * 60);
									blastSprites[i].paint(graphics);
									blastSprites[i].nextFrame();
								}
							}

							// When either volley's last frame shows, that volley is retired; after
							// the first one, action 5 starts the second.
							if (blastState[0] == 2 && blastSprites[0].getFrame() == blastSprites[0].getFrameCount() - 1
									|| blastState[1] == 2
											&& blastSprites[1].getFrame() == blastSprites[1].getFrameCount() - 1) {
								blastState[0] = 3;
								blastState[2] = 3;
								blastState[4] = 3;
								if (blastState[1] == 0) {
									heroes[playerIndex].sprite.setAction(5);
								} else {
									blastState[1] = 3;
									blastState[3] = 3;
									blastState[5] = 3;
								}
							}

							// Once the second volley ends and the target's effect is done, the
							// hero walks back and the sprites are freed.
							if (blastState[5] == 3 && !enemies[targetIndex].effectActive) {
								if (heroes[playerIndex].posX > heroAnchors[0][0]) {
									heroes[playerIndex].posX -= 10;
									return;
								}
								castRunning = false;
								Sprite.clearCache();
								blastSprites = null;
								blastState = null;
								busy = false;
								skillStage = 2;
							}
						}
						break;
					case 3:
						// Eighteen blasts cover the three enemy rows, with six columns on each
						// row.
						if (gridSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAction(11);
							game.mp[0] -= game.skillCost[0][3] + game.level[0];
							gridStates = new int[3][6];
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
							// Cell (0,0) is pre-armed at 1 so the first live frame goes straight
							// to the cast.
							gridStates[0][0] = 1;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							if (gridStates[0][0] == 0) {
								gridStates[0][0] = 1;
								return;
							}

							// At frame 1 of action 3, column 0 of all three rows starts together.
							if (gridStates[0][0] == 1) {
								heroes[playerIndex].sprite.setAction(3);
								if (heroes[playerIndex].sprite.getAction() == 3
										&& heroes[playerIndex].sprite.getFrame() == 1) {
									gridStates[0][0] = 2;
									gridStates[1][0] = 2;
									gridStates[2][0] = 2;
									return;
								}
								break;
							}

							if (heroes[playerIndex].isAnimationDone()) {
								heroes[playerIndex].onKeyPressed(1000);
							}

							for (int row = 0; row < gridStates.length; ++row) {
								for (int col = 0; col < gridStates[row].length; ++col) {
									if (gridStates[row][col] == 2) {
										// Columns are 35 pixels apart, starting 20 pixels left of
										// the hero sprite.
										gridSprites[row][col].setX(heroes[playerIndex].sprite.getX() - 20 + col * 35);
										gridSprites[row][col].setY(anchorPoints[row][1]);
										gridSprites[row][col].paint(graphics);
										gridSprites[row][col].nextFrame();
										// At frame 6 each blast starts the next column in its row
										// and shakes the screen.
										if (gridSprites[row][col].getFrame() == 6) {
											attackReady = true;
											startShake();
											if (col < gridStates[row].length - 1 && gridStates[row][col + 1] == 0) {
												gridStates[row][col + 1] = 2;
											}

											// When row 2's last column reaches frame 6, every
											// living enemy takes power times attack times roll
											// over 100, once.
											if (row == 2 && col == gridStates[row].length - 1) {
												for (int e = 0; e < enemies.length; ++e) {
													int roll = randomBelow(4) + 10;
													if (App.instance.world.stage == 16) {
														roll = 0;
													}

													if (enemies[e].health > 0) {
														enemies[e].attack(
																game.skillPower[0][3] * game.attack[0] * roll / 100, 1);
													}
												}
											}
										}

										if (gridSprites[row][col].getFrame() == gridSprites[row][col].getFrameCount()
												- 1) {
											gridStates[row][col] = 3;
										}
									}
								}
							}

							// The skill ends when the last blast of row 2 is on its last frame and
							// enemy 0's effect is finished.
							if (gridSprites[2][gridSprites[0].length - 1]
									.getFrame() == gridSprites[2][gridSprites[0].length - 1].getFrameCount() - 1
									&& !enemies[0].effectActive) {
								castRunning = false;
								Sprite.clearCache();
								gridSprites[0][0] = null;
								gridSprites = null;
								gridStates = null;
								busy = false;
								skillStage = 2;
							}
						}
						break;
					case 4:
						// Six fireballs and six ground effects, plus a single explosion that
						// visits the enemy anchors in orderIndices order.
						if (chainSprites == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAction(11);
							game.mp[0] -= game.skillCost[0][4] + game.level[0];
							chainSprites = new Sprite[6];
							effectSprites = new Sprite[6];
							fireballPhase = new int[6];
							explosionSprites = new Sprite[1];
							enemyOrder = new int[1];
							explosionSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							chainSprites[0] = new Sprite("/spx/huoqiu.sprite", "/spx/huoqiu.png");
							// The fireball sprite is mirrored so that it flies to the right.
							chainSprites[0].setTransform(2);
							effectSprites[0] = new Sprite(baseSprite);
							effectSprites[0].setAction(0);

							for (int i = 1; i < chainSprites.length; ++i) {
								chainSprites[i] = new Sprite(chainSprites[0]);
								effectSprites[i] = new Sprite(effectSprites[0]);
							}

							chainX = new int[6];
							chainY = new int[6];
							chainStates = new int[6];
							chainSteps = new int[6];
							holding = true;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							// The first live frame releases fireball 0; later ones are released by
							// the eighth step of the one before.
							if (chainStates[0] == 0) {
								chainStates[0] = 1;
								return;
							}

							// The skill runs until fireball 5's ground effect reaches its last
							// frame.
							if (fireballPhase[fireballPhase.length - 1] < 2) {
								for (int i = 0; i < chainSprites.length; ++i) {
									if (chainStates[i] == 1) {
										chainSprites[i].setX(chainX[i]);
										chainSprites[i].setY(chainY[i]);
										chainSprites[i].paint(graphics);
										chainSprites[i].nextFrame();
										// chainStepCount, chainEndX and chainEndY are read here
										// but never set in this method; their lengths and non-zero
										// values must come from elsewhere, or the divisions fail.
										if (chainSteps[i] < chainStepCount[i]) {
											++chainSteps[i];
											// chainEndX[0] 64 and chainStepCount[0] 18 give steps
											// of 176 / 18 = 9 pixels, so fireball 0 ends at x 162;
											// chainEndY[0] 256 gives 14 per step, ending at y 252.
											chainX[i] += (240 - chainEndX[i]) / chainStepCount[i];
											chainY[i] += chainEndY[i] / chainStepCount[i];
										} else {
											chainStates[i] = 2;
											fireballPhase[i] = 1;

											// When a fireball lands, every living enemy takes
											// power times attack times roll over 600.
											for (int e = 0; e < enemies.length; ++e) {
												attackReady = true;
												startShake();
												int roll = randomBelow(4) + 10;
												if (App.instance.world.stage == 16) {
													roll = 0;
												}

												if (enemies[e].health > 0) {
													enemies[e].attack(game.skillPower[0][4] * game.attack[0] * roll / 600,
															1);
												}
											}
										}
									}

									if (i < chainSprites.length - 1 && chainSteps[i] == 8) {
										chainStates[i + 1] = 1;
									}
								}

								// Each landed fireball plays its ground effect once.
								for (int i = 0; i < fireballPhase.length; ++i) {
									if (fireballPhase[i] == 1) {
										effectSprites[i].paint(graphics);
										effectSprites[i].nextFrame();
										if (effectSprites[i].getFrame() == effectSprites[i].getFrameCount() - 1) {
											fireballPhase[i] = 2;
										}
									}
								}

								// After fireball 0 lands, one explosion plays at anchors 1, 2 and
								// 0 in turn, and this frame returns when it moves to the next.
								if (fireballPhase[0] > 0 && enemyOrder[0] < orderIndices.length) {
									explosionSprites[0].setX(anchorPoints[orderIndices[enemyOrder[0]]][0]);
									explosionSprites[0].setY(anchorPoints[orderIndices[enemyOrder[0]]][1]);
									explosionSprites[0].paint(graphics);
									explosionSprites[0].nextFrame();
									if (explosionSprites[0].getFrame() == explosionSprites[0].getFrameCount() - 1) {
										++enemyOrder[0];
										return;
									}
								}
								break;
							}

							// Cleanup waits only for enemy 0's effect.
							if (!enemies[0].effectActive) {
								castRunning = false;
								enemies[targetIndex].state = 0;
								heroes[playerIndex].onKeyPressed(1000);
								Sprite.clearCache();
								chainSprites = null;
								Sprite.clearCache();
								effectSprites = null;
								chainX = null;
								chainY = null;
								chainStates = null;
								chainSteps = null;
								fireballPhase = null;
								enemyOrder = null;
								Sprite.clearCache();
								explosionSprites = null;
								busy = false;
								skillStage = 2;
							}
						}
						break;
					case 5:
						// One big fireball is thrown three times, with a trail of up to ten
						// explosions.
						if (bigFireball == null) {
							heroes[playerIndex].state = 4;
							heroes[playerIndex].sprite.setAction(11);
							game.mp[0] -= game.skillCost[0][5] + game.level[0];
							bigFireball = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
							enemyOrder = new int[10];
							explosionSprites = new Sprite[10];
							explosionSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");

							for (int i = 1; i < explosionSprites.length; ++i) {
								explosionSprites[i] = new Sprite(explosionSprites[0]);
							}

							// The first throw starts at the hero's x; the second and third reset
							// fireX at launch.
							fireX = heroes[playerIndex].posX;
							holding = true;
						}

						drawTransition(graphics, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
						if (!holding) {
							// fireStage 1, 3 and 5 wait for launch frames; 2 and 4 set the next
							// throwing action; 6 ends the skill.
							if (fireStage == 0) {
								heroes[playerIndex].sprite.setAction(4);
								fireStage = 1;
								return;
							}

							// Launch frames are action 4 frame 2, action 3 frame 5 and action 5
							// frame 6.
							if (fireStage < 6) {
								if (fireStage == 1) {
									if (heroes[playerIndex].sprite.getAction() == 4
											&& heroes[playerIndex].sprite.getFrame() == 2) {
										bigFireballState = 1;
									}
								} else if (fireStage == 2) {
									heroes[playerIndex].sprite.setAction(3);
									fireStage = 3;
								} else if (fireStage == 3) {
									if (heroes[playerIndex].sprite.getAction() == 3
											&& heroes[playerIndex].sprite.getFrame() == 5) {
										bigFireballState = 1;
										fireX = heroes[playerIndex].posX;
									}
								} else if (fireStage == 4) {
									heroes[playerIndex].sprite.setAction(5);
									fireStage = 5;
								} else if (fireStage == 5 && heroes[playerIndex].sprite.getAction() == 5
										&& heroes[playerIndex].sprite.getFrame() == 6) {
									bigFireballState = 1;
									fireX = heroes[playerIndex].posX;
								}

								// After each throwing action the hero goes back to idle.
								if (heroes[playerIndex].isAnimationDone()) {
									heroes[playerIndex].sprite.setAction(0);
								}

								// bigFireballState 1 means the fireball is flying, 2 means it has hit
								// and its explosion trail is still playing.
								if (bigFireballState > 0 && bigFireballState < 3) {
									// Each trail explosion plays once at its recorded x on the
									// target's row; fireMaxIndex tracks the highest slot used.
									for (int i = 0; i < enemyOrder.length; ++i) {
										if (enemyOrder[i] > 0) {
											explosionSprites[i].setX(enemyOrder[i]);
											explosionSprites[i].setY(enemies[targetIndex].posY);
											explosionSprites[i].paint(graphics);
											explosionSprites[i].nextFrame();
											if (explosionSprites[i].getFrame() == explosionSprites[i].getFrameCount() - 1) {
												enemyOrder[i] = 0;
											}

											if (i > fireMaxIndex) {
												fireMaxIndex = i;
											}
										}
									}

									// A throw is over when the highest trail slot finishes; the
									// trail is then cleared for the next throw.
									if (explosionSprites[fireMaxIndex].getFrame() == explosionSprites[fireMaxIndex].getFrameCount() - 1) {
										bigFireballState = 0;
										++fireStage;
										fireIndex = 0;
										enemyOrder = new int[10];
										fireMaxIndex = 0;

										for (int i = 0; i < enemyOrder.length; ++i) {
											explosionSprites[i].setFrame(0);
										}
									}

									if (bigFireballState == 1) {
										bigFireball.setAction(2);
										bigFireball.setX(fireX);
										bigFireball.setY(heroes[playerIndex].posY - 40);
										bigFireball.paint(graphics);
										bigFireball.nextFrame();
										// The fireball moves 18 pixels a frame and records its x
										// in every other slot. From 64 to an enemy at 176 it
										// passes 82, 100, ... 190, leaving trail explosions at 82,
										// 118, 154 and 190.
										if (fireX < enemies[targetIndex].posX) {
											fireX += 18;
											if (fireIndex % 2 == 0) {
												enemyOrder[fireIndex] = fireX;
											}

											++fireIndex;
											return;
										}

										// On arrival it is hidden at -100 and the target takes
										// power times attack times roll over 300.
										fireX = -100;
										attackReady = true;
										startShake();
										int roll = randomBelow(4) + 10;
										if (App.instance.world.stage == 16) {
											roll = 0;
										}

										if (enemies[targetIndex].health > 0) {
											enemies[targetIndex].attack(game.skillPower[0][5] * game.attack[0] * roll / 300,
													1);
										}

										bigFireballState = 2;
										return;
									}
								}
								break;
							}

							// Cleanup waits for enemy 0's hit effect.
							if (!enemies[0].effectActive) {
								castRunning = false;
								enemies[targetIndex].state = 0;
								heroes[playerIndex].onKeyPressed(1000);
								Sprite.clearCache();
								bigFireball = null;
								Sprite.clearCache();
								explosionSprites = null;
								fireStage = 0;
								fireX = 0;
								busy = false;
								skillStage = 2;
							}
						}
						break;
					case 6:
						drawFlameStrike(graphics);
						break;
					case 7:
						drawWindStorm(graphics);
						break;
					case 8:
						drawFireballBarrage(graphics);
						return;
					default:
						return;
					}
				} else if (heroes[playerIndex].type == 1) {
					switch (heroes[playerIndex].chosenSkill) {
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
						drawStorm(graphics);
						return;
					default:
						return;
					}
				} else if (heroes[playerIndex].type == 2) {
					switch (heroes[playerIndex].chosenSkill) {
					case 0:
						drawBarrier(graphics);
						break;
					case 1:
						drawHeal(graphics);
						break;
					case 2:
						drawMeteor(graphics);
						break;
					case 3:
						drawFireBarrage(graphics);
						break;
					case 4:
						drawFireBurst(graphics);
						break;
					case 5:
						drawFireRain(graphics);
						break;
					case 6:
						drawAttackBoost(graphics);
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
			} else if (skillStage == 2) {
				// move back to the starting position
				++moveFrame;
				// The return slide subtracts the same steps for each mover that was used on the
				// approach.
				heroes[playerIndex].posX -= deltaX;
				heroes[playerIndex].posY -= deltaY;

				if (heroes.length > 2 && playerIndex > 0) {
					heroes[0].posX -= guardStepDx;
					heroes[0].posY -= guardStepDy;
				}

				if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 0) {
					enemies[targetIndex].posX -= targetStepDx;
					enemies[targetIndex].posY -= targetStepDy;
					if (enemies.length > 2 && targetIndex != 1) {
						enemies[1].posX -= targetGuardStepDx;
						enemies[1].posY -= targetGuardStepDy;
					}
				}

				// The last frame snaps everyone to their saved homes.
				if (moveFrame == moveFrames) {
					heroes[playerIndex].posX = startX;
					heroes[playerIndex].posY = startY;

					if (heroes.length > 2 && playerIndex > 0) {
						heroes[0].posX = guardHomeX;
						heroes[0].posY = guardHomeY;
					}

					if (game.skillTargetMode[heroes[playerIndex].type][heroes[playerIndex].chosenSkill] == 0) {
						enemies[targetIndex].posX = targetHomeX;
						enemies[targetIndex].posY = targetHomeY;

						if (enemies.length > 2 && targetIndex != 1) {
							enemies[1].posX = targetGuardHomeX;
							enemies[1].posY = targetGuardHomeY;
						}
					}
					// Clearing startX to 0 re-arms the approach setup for the next attacker; heroSkillPending
					// = false stops this method until heroSkillPending is set again.
					skillStage = 0;
					moveFrame = 0;
					startX = 0;
					startY = 0;
					guardHomeX = 0;
					guardHomeY = 0;
					deltaX = 0;
					deltaY = 0;
					heroStrikeWait = 0;
					heroSkillPending = false;
					// The acting hero's statuses and timers tick, then defeat and victory are
					// checked before the turn passes.
					heroes[playerIndex].updateStatus();
					heroes[playerIndex].updateTimers();
					updateDefeated();
					checkVictory();
					advanceToNextUnit();
				}
			}
		}
	}

	/**
	 * Hero 0's lightning storm: the same walk and action chain as skill 1, but it hits every enemy
	 * and shows an explosion on each enemy anchor.
	 */
	private void drawFlameStrike(Graphics g) {
		int i;
		// explosionSprites doubles as the first-frame marker: while null, this tick pays the MP cost, sets
		// the cast pose and loads the effect sprites once.
		if (explosionSprites == null) {
			heroes[playerIndex].state = 4;
			heroes[playerIndex].sprite.setAction(11);
			game.mp[0] -= game.skillCost[0][6] + game.level[0];
			lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
			explosionSprites = new Sprite[3];
			explosionSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
			for (i = 1; i < explosionSprites.length; i++) {
				explosionSprites[i] = new Sprite(explosionSprites[0]);
			}
			boltCount = randomBelow(3) + 2;
		}
		drawTransition(g, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
		if (holding) {
			return;
		}
		// When the cast pose ends, a second transition plays before the walk.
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
			heroes[playerIndex].sprite.setAction(boltFrames[boltIndex]);
			if (heroes[playerIndex].isAnimationDone()) {
				if (boltIndex < boltFrames.length - 1) {
					boltIndex++;
					boltCount = randomBelow(3) + 2;
				} else {
					heroes[playerIndex].onKeyPressed(1000);
					boltPhase = 3;
				}
			}
			// Each frame at the attack position hits every living enemy for power times attack
			// times roll over 400.
			if (heroes[playerIndex].isAtAttackPosition()) {
				int roll = randomBelow(4) + 10;
				if (App.instance.world.stage == 16) {
					roll = 0;
				}
				for (i = 0; i < enemies.length; i++) {
					if (enemies[i].health > 0) {
						enemies[i].attack(game.skillPower[0][6] * game.attack[0] * roll / 400, 1);
					}
				}
				attackReady = true;
				startShake();
				boltDone = true;
			}
			// During the action chain the three explosions stay on the enemy anchors.
			for (i = 0; i < explosionSprites.length; i++) {
				explosionSprites[i].setX(anchorPoints[i][0]);
				explosionSprites[i].setY(anchorPoints[i][1]);
				explosionSprites[i].paint(g);
				explosionSprites[i].nextFrame();
			}
		} else if (boltPhase == 3) {
			// After the lightning has finished, the hero walks back and the sprites are freed.
			if (!boltDone) {
				if (heroes[playerIndex].posX > heroAnchors[0][0]) {
					heroes[playerIndex].posX -= 10;
				} else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
					castRunning = false;
					Sprite.clearCache();
					lightningSprite = null;
					Sprite.clearCache();
					explosionSprites = null;
					boltPhase = 0;
					boltIndex = 0;
					boltCount = 0;
					busy = false;
					skillStage = 2;
				}
			}
		}
		// The lightning is drawn at the target, 40 pixels above its position.
		drawLightning(g, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
	}

	/**
	 * Hero 0's storm skill: a walk, then three storms and dust trails cross the field while the
	 * hero plays stormActions.
	 */
	private void drawWindStorm(Graphics g) {
		int i;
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
				// The storms start at x 0, -60 and -120, so they enter 6 frames apart at 10 pixels
				// a frame.
				windX[i] = i * -60;
			}
			windSpeed = 10;
			boltCount = randomBelow(3) + 2;
		}
		drawTransition(g, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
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
			// The hero plays stormActions in order; after the last it receives key 1000.
			heroes[playerIndex].sprite.setAction(stormActions[boltIndex]);
			if (heroes[playerIndex].isAnimationDone()) {
				if (boltIndex < stormActions.length - 1) {
					boltIndex++;
					boltCount = randomBelow(3) + 2;
				} else {
					heroes[playerIndex].onKeyPressed(1000);
					boltPhase = 3;
				}
			}
			// Damage lands only on the target, on frames when the hero is at its attack position.
			if (heroes[playerIndex].isAtAttackPosition()) {
				int luck = randomBelow(4) + 10;
				if (App.instance.world.stage == 16) {
					luck = 0;
				}
				if (enemies[targetIndex].health > 0) {
					enemies[targetIndex].attack(game.skillPower[0][7] * game.attack[0] * luck / 400, 1);
				}
				attackReady = true;
				startShake();
				boltDone = true;
			}
			for (i = 0; i < windSprites.length; i++) {
				windSprites[i].setX(windX[i]);
				// All three storms travel at the y of enemy anchor 0, while their dust uses each
				// storm's own row.
				windSprites[i].setY(anchorPoints[0][1]);
				windSprites[i].paint(g);
				windSprites[i].nextFrame();
				for (int j = 0; j < dustTimes[i].length; j++) {
					if (dustTimes[i][j] > 0 && dustTimes[i][j] < 1000) {
						dustSprites[i][j].setX(dustTimes[i][j]);
						dustSprites[i][j].setY(anchorPoints[stormLanes[i]][1]);
						dustSprites[i][j].paint(g);
						dustSprites[i][j].nextFrame();
						if (dustSprites[i][j].getFrame() == dustSprites[i][j].getFrameCount() - 1) {
							dustTimes[i][j] = 1111;
						}
					}
				}
				windX[i] += windSpeed;
				// dustTick rises once per storm, three times a frame. On the first frame storms 0
				// and 2 drop dust, on the next only storm 1, and so on.
				dustTick++;
				// Every other tick, drop a dust puff at the storm's current position.
				if (dustIndex < dustTimes[i].length - 1 && windX[i] > 10 && dustTick % 2 == 1) {
					dustTimes[i][dustIndex] = windX[i];
					if (i == 0) {
						dustIndex++;
					}
				}
			}
		} else if (boltPhase == 3) {
			// After the lightning has finished, the hero walks back and everything is freed.
			if (!boltDone) {
				if (heroes[playerIndex].posX > heroAnchors[0][0]) {
					heroes[playerIndex].posX -= 10;
				} else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
					castRunning = false;
					Sprite.clearCache();
					lightningSprite = null;
					boltPhase = 0;
					Sprite.clearCache();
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
					skillStage = 2;
				}
			}
		}
		drawLightning(g, enemies[targetIndex].posX, enemies[targetIndex].posY - 40);
	}

	/**
	 * Hero 0's barrage: ten pairs of fireball and flame, each pair covering two different enemy
	 * rows.
	 */
	private void drawFireballBarrage(Graphics g) {
		int i;
		if (fireballSprites == null) {
			heroes[playerIndex].state = 4;
			heroes[playerIndex].sprite.setAction(11);
			game.mp[0] -= game.skillCost[0][8] + game.level[0];
			fireballSprites = new Sprite[10];
			volleyX = new int[10];
			fireballLanes = new int[10];
			// The lane arrays hold enemy anchor indexes 0 to 2 for each pair.
			flameLanes = new int[10];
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
		drawTransition(g, heroes[playerIndex].posX, heroes[playerIndex].posY - 30);
		if (holding) {
			return;
		}
		// The cast pose ending starts a second transition; there is no walk.
		if (boltPhase == 0) {
			if (heroes[playerIndex].sprite.getAction() == 11 && heroes[playerIndex].isAnimationDone()) {
				holding = true;
				boltPhase = 1;
			}
		} else if (boltPhase == 1) {
			boltPhase = 2;
		} else if (boltPhase == 2) {
			// The hero repeats barrageActions, nine times action 2, for the length of the barrage.
			heroes[playerIndex].sprite.setAction(barrageActions[boltIndex]);
			if (heroes[playerIndex].isAnimationDone()) {
				if (boltIndex < barrageActions.length - 1) {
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
					if (volleyX[i] == 0) {
						fireballLanes[i] = randomBelow(3);
						flameLanes[i] = randomBelow(3);
						// If the two lanes match, the flame moves to the next lane, wrapping from
						// 2 to 0.
						if (flameLanes[i] == fireballLanes[i]) {
							if (flameLanes[i] == 2) {
								flameLanes[i] = 0;
							} else {
								flameLanes[i]++;
							}
						}
					}
					volleyX[i] += 20;
				} else if (volleyX[i - 1] > 120) {
					if (volleyX[i] == 0) {
						fireballLanes[i] = randomBelow(3);
						flameLanes[i] = randomBelow(3);
						if (flameLanes[i] == fireballLanes[i]) {
							if (flameLanes[i] == 2) {
								flameLanes[i] = 0;
							} else {
								flameLanes[i]++;
							}
						}
					}
					volleyX[i] += 20;
				}
				// Pairs are drawn between x 0 and 260, 40 pixels above their rows.
				if (volleyX[i] > 0 && volleyX[i] < 260) {
					fireballSprites[i].setX(volleyX[i]);
					fireballSprites[i].setY(anchorPoints[fireballLanes[i]][1] - 40);
					fireballSprites[i].paint(g);
					fireballSprites[i].nextFrame();
					flameSprites[i].setX(volleyX[i]);
					flameSprites[i].setY(anchorPoints[flameLanes[i]][1] - 40);
					flameSprites[i].paint(g);
					flameSprites[i].nextFrame();
				}
				// Moving 20 pixels a frame, a pair is in the (200, 230] window only at x 220.
				// Every living enemy standing on either lane's row then takes power times attack
				// times roll over 1500.
				if (volleyX[i] > 200 && volleyX[i] <= 230) {
					for (int j = 0; j < enemies.length; j++) {
						if (enemies[j].health > 0 && (enemies[j].posY == anchorPoints[flameLanes[i]][1] || enemies[j].posY == anchorPoints[fireballLanes[i]][1])) {
							attackReady = true;
							startShake();
							int luck = randomBelow(4) + 10;
							if (App.instance.world.stage == 16) {
								luck = 0;
							}
							if (enemies[j].health > 0) {
								enemies[j].attack(game.skillPower[0][8] * game.attack[0] * luck / 1500, 1);
							}
							// 1000 moves the pair out of drawing and out of the window; later
							// pairs still start, because 1000 is past 120.
							volleyX[i] = 1000;
						}
					}
				}
			}
		} else if (boltPhase == 3 && !boltDone) {
			if (heroes[playerIndex].posX > heroAnchors[0][0]) {
				heroes[playerIndex].posX -= 10;
			} else if (heroes[playerIndex].state == 0 && !enemies[targetIndex].effectActive) {
				castRunning = false;
				boltPhase = 0;
				boltIndex = 0;
				Sprite.clearCache();
				fireballSprites = null;
				Sprite.clearCache();
				flameSprites = null;
				volleyX = null;
				fireballLanes = null;
				flameLanes = null;
				busy = false;
				skillStage = 2;
			}
		}
	}

	// Battle scene: hero skill effects (fire ball, ice, heal, wind storm,
	// defense raise and snow storm).
	private void fireBallAttack(Graphics graphics) {
		//first frame
		if (fireBallSprites == null) {

			// Hero 1's fireball skill sends six fireballs from the top left to points around enemy
			// anchor 0.
			heroes[playerIndex].state = 4;
			heroes[playerIndex].sprite.setAction(11); //set party FireBall sprite

			//deduct SP
			game.mp[1] -=
				(game.skillCost[1][0] + game.level[1]);

			//sprites
			fireBallSprites = new Sprite[6];
			// effectSprites are the ground blasts played where each fireball lands.
			effectSprites = new Sprite[6];

			fireBallSprites[0] = new Sprite("/spx/huoqiu.sprite",
					"/spx/huoqiu.png");
			fireBallSprites[0].setTransform(2);

			effectSprites[0] = new Sprite(baseSprite); //fireball explosion
			// Copies of effectSprites[0] taken after this line start at frame 0 as well.
			effectSprites[0].setFrame(0);

			for (int i = 1; i < 6; i++) {
				fireBallSprites[i] = new Sprite(fireBallSprites[0]);
				effectSprites[i] = new Sprite(effectSprites[0]);
				effectSprites[i].setAction(0);
			}

			//images
			try {
				// A failed image load leaves shadowImage null.
				this.shadowImage = Image.createImage("/game2/touying.png");
			} catch (Exception e) {}

			//coordinate arrays
			this.projX = new int[6];
			// Each fireball starts at x 0, and the y values below start them 20 pixels above,
			// level with and below y 0.
			this.projY = new int[6];
			this.projTravelX = new int[6];
			this.projTravelY = new int[6];
			this.targetX = new int[6];
			this.targetY = new int[6];
			this.fireballStep = new int[6];

			//y increments
			projY[0] = -20;
			projY[1] = 0;
			projY[2] = 20;
			projY[3] = -20;
			projY[4] = 0;
			projY[5] = 20;

			//direction modifiers
			projTravelX[0] = anchorPoints[0][0] + 20;
			// The travel per fireball is its target minus its start. For fireball 0 that is x 196
			// and y 229 over 18 steps: 10 and 12 per step, reaching (170, 184) after 17 steps
			// before the snap to (196, 209).
			projTravelY[0] = anchorPoints[0][1] - 20 - projY[0];
			projTravelX[1] = anchorPoints[0][0] - 10;
			projTravelY[1] = anchorPoints[0][1] - projY[1];
			projTravelX[2] = anchorPoints[0][0] + 20;
			projTravelY[2] = anchorPoints[0][1] + 20 - projY[2];
			projTravelX[3] = anchorPoints[0][0] + 20;
			projTravelY[3] = anchorPoints[0][1] - 20 - projY[0];
			projTravelX[4] = anchorPoints[0][0] - 10;
			projTravelY[4] = anchorPoints[0][1] - projY[1];
			projTravelX[5] = anchorPoints[0][0] + 20;
			projTravelY[5] = anchorPoints[0][1] + 20 - projY[2];

			//fireball targets
			targetX[0] = anchorPoints[0][0] + 20;
			// The fireballs land 20 pixels right of, 10 left of and 20 right of anchor 0, and 20
			// above, level with and 20 below it.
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

		// castStep works as a phase flag here: 0 while the wind-up pose plays, 1 once action 2
		// has finished and the cast is held. It is reset to 0 only when the whole effect ends.
		if (castStep == 0) {

			// The wind-up plays action 1 and then action 2; finishing action 2 sets holding and
			// castStep 1.
			if (heroes[playerIndex].sprite.getAction() != 1 &&
					heroes[playerIndex].sprite.getAction() != 2) {
				//set party FireBall gesture
				heroes[playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[playerIndex].isAnimationDone()) {
				// Action 1 leads into action 2, and the end of action 2 starts the fireworks.
				if (heroes[playerIndex].sprite.getAction() == 1) {
					//set Fireball pre
					heroes[playerIndex].sprite.setAction(2);
				} else if (heroes[playerIndex].sprite.getAction() == 2) {
					holding = true;
					castStep = 1;
				} //end if
			} //end if
		}//end if

		// While holding is set the wind-up is paused and nothing below runs.
		this.drawTransition(graphics, heroes[playerIndex].posX,
				heroes[playerIndex].posY - 30);
		if (holding) {
			return;
		}

		// After the fireworks, action 2 gives way to action 3 and then to the closing action 4.
		if (heroes[playerIndex].sprite.getAction() == 2 &&
				heroes[playerIndex].isAnimationDone()) {
			heroes[playerIndex].sprite.setAction(3); //set last sprite FireBall gesture
		}

		//end Fireball gesture
		if (heroes[playerIndex].isAnimationDone() &&
				heroes[playerIndex].sprite.getAction() == 3) {
			heroes[playerIndex].sprite.setAction(4);
		}

		// Fireballs fly only while the hero is on action 3 or later.
		if(heroes[playerIndex].sprite.getAction() > 2) { //draw Fireball gesture

			for (int i = 0; i < 6; i++) {

				//start timer
				if (i > 0) {
					// Each fireball starts once the one before it has taken 8 steps.
					if (fireballStep[i - 1] > 7 && fireballStep[i] < fireballStepCount[i]) {
						fireballStep[i]++;
						//set final coords
						if (fireballStep[i] == fireballStepCount[i]) {
							// The last step snaps exactly onto the target.
							projX[i] = targetX[i];
							projY[i] = targetY[i];
						} else {
							projX[i] += projTravelX[i] / fireballStepCount[i];
							projY[i] += projTravelY[i] / fireballStepCount[i];
						} //end if
					} //end if
				} else {
						if (fireballStep[i] < fireballStepCount[i]) {
							fireballStep[i]++;

							if (fireballStep[i] == fireballStepCount[i]) {
								projX[i] = targetX[i];
								projY[i] = targetY[i];
							} else {
								projX[i] += projTravelX[i] / fireballStepCount[i];
								projY[i] += projTravelY[i] / fireballStepCount[i];
							}
						} //end if
				} //end if

				//paint the fire ball in flight, or its explosion once it has landed
				if (fireballStep[i] > 0 && fireballStep[i] < fireballStepCount[i]) {
					//while you're a moving FireBall, ie, in flight
					fireBallSprites[i].setX(projX[i]);
					fireBallSprites[i].setY(projY[i]);
					fireBallSprites[i].paint(graphics);
					fireBallSprites[i].nextFrame();
					// The shadow follows the fireball's x but stays on the landing row's y.
					graphics.drawImage(this.shadowImage, projX[i] - cameraX,
							targetY[i] - cameraY, 3);

				} else if (fireballStep[i] > 0 &&
						effectSprites[i].getFrame() < effectSprites[i].getFrameCount() - 1) {

					//if you've hit the enemy
					if (effectSprites[i].getFrame() == 0) {

						// Damage lands on the blast's first frame, so each of the six blasts hits
						// the target once.
						attackReady = true;

						startShake();

						//base strength plus variance
						int roll = randomBelow(4) + 10;
						if (App.instance.world.stage == 16) {
							roll = 0;
						}

						if (enemies[this.targetIndex].health > 0) {
							// With power 30, strength 20 and roll 12 the hit is 30*20*12/600 =
							// 12. The product is taken before dividing so small powers still
							// count.
							enemies[targetIndex].attack((game.skillPower[1][0] * game.attack[1]
								* roll) / 600, 1);
						}
					} //end if

					// The blast stays where its fireball landed.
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
			castStep = 0;
			// The skill ends when blast 5 reaches its last frame and the target's effect has
			// finished.
			castRunning = false;
			heroes[playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			fireBallSprites = null;
			Sprite.clearCache();
			effectSprites = null;
			this.shadowImage = null;
			this.projX = null;
			this.projY = null;
			this.projTravelX = null;
			this.projTravelY = null;
			this.targetX = null;
			this.targetY = null;
			this.fireballStep = null;
			busy = false;
			// skillStage = 2 is set by every skill on completion.
			this.skillStage = 2;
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

			// Hero 1's ice skill: one ice sprite per enemy row, started together when the cast
			// action ends.
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.mp[1] -= (game.skillCost[1][1] +
					game.level[1]);

			// Three copies share the one loaded sprite data.
			this.iceSprites = new Sprite[3];
			this.iceSprites[0] = new Sprite("/spx/bingdong.sprite",
							"/spx/bingdong.png");
			for (int i = 1; i < this.iceSprites.length; i++) {
				this.iceSprites[i] = new Sprite(this.iceSprites[0]);
			}

			this.iceX = new int[3];
			this.heroAtk = new int[3];
			this.iceStates = new int[3];
			for (int i = 0; i < this.iceX.length; i++) {
				// iceX and heroAtk hold the x and y of row i. iceStates holds each row's
				// stage: 0 waiting, 1 playing, 2 finished.
				this.iceX[i] = this.anchorPoints[i][0];
				this.heroAtk[i] = this.anchorPoints[i][1];
			}
		} //end if

		if (castStep == 0) {

			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set party gesture
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone()) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					// The end of action 2 sets holding, which starts the fireworks.
					holding = true;
					castStep = 1;
				} //end if
			} //end if
		}//end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (holding) {
			return;
		}

		if (heroes[this.playerIndex].sprite.getAction() == 2 &&
				heroes[this.playerIndex].isAnimationDone()) {
			heroes[this.playerIndex].sprite.setAction(3); //set last sprite gesture

			// All three rows start playing on the frame action 2 ends after the fireworks.
			for (int i = 0; i < this.iceStates.length; i++) {
				this.iceStates[i] = 1;
			}
		}

		//end gesture
		if (heroes[this.playerIndex].isAnimationDone() &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
		}

		// Ice is drawn only once the hero is on action 3 or later.
		if(heroes[this.playerIndex].sprite.getAction() > 2) { //draw ice

			for (int i = 0; i < this.iceStates.length; i++) {

				if (this.iceStates[i] == 1) {

					this.iceSprites[i].setX(this.iceX[i]);
					this.iceSprites[i].setY(this.heroAtk[i]);
					this.iceSprites[i].paint(graphics);
					this.iceSprites[i].nextFrame();

					// On its third-to-last frame, each row hits the first living enemy standing
					// exactly on that row.
					if (this.iceSprites[i].getFrame() ==
							this.iceSprites[i].getFrameCount() - 3) {

						// The damage is power times attack times roll over 100.
						for (int j = 0; j < this.enemies.length; j++) {

							//if you've hit the enemy
							if (this.enemies[j].health > 0 &&
									this.enemies[j].posY == this.heroAtk[i]) {

								attackReady = true;
								startShake();

								//base strength plus variance
								int roll = randomBelow(4) + 10;
								if (App.instance.world.stage == 16) {
									roll = 0;
								}

								enemies[j].attack((game.skillPower[1][1] * game.attack[1]
									* roll) / 100, 1);

								// Only one enemy per row is hit.
								break;

							} //end if
						} //end for
					} //end if

					//if cycle completed
					if (this.iceSprites[i].getFrame() ==
						this.iceSprites[i].getFrameCount() - 1) {
						// A row is done once its last frame shows.
						this.iceStates[i] = 2;
					}
				} //end if
			} //end for
		} //end if


		// The skill waits for row 2 and for enemy 0's effect.
		if (this.iceStates[this.iceStates.length - 1] == 2 &&
				!enemies[0].effectActive) {

			//if complete hide and delete the ice
			castStep = 0;
			castRunning = false;
			heroes[playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.iceSprites = null;
			this.iceStates = null;
			this.iceX = null;
			busy = false;
			this.skillStage = 2;
		}

	}

	/**
	 * Implements the heal function by playing the associated animation.
	 *
	 * @param graphics the graphics context on which to render the target.
	 */
	private void healAllUnits(Graphics graphics) {

		//first frame, first states, first function
		if (this.defenseState == 0) {

			// Hero 1's party heal: every living hero shows and then gains 30% of their maximum hp.
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.mp[1] -= (game.skillCost[1][2] +
				game.level[1]);

			// defenseState moves through 1 wind-up, 2 transition, 3 show, 4 apply, 5 wait.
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
			if (heroes[this.playerIndex].isAnimationDone()) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set heal finish
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					// The end of action 2 starts the fireworks.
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
				heroes[this.playerIndex].isAnimationDone()) {
			heroes[this.playerIndex].sprite.setAction(3); //set heal last sprite
		}

		//end heal gesture
		if (heroes[this.playerIndex].isAnimationDone() &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			// Closing action 4 moves on to the heal display.
			heroes[this.playerIndex].sprite.setAction(4);
			this.defenseState = 3;
		}

		if (this.defenseState == 3) {

			//for each party member seen in battle
			for (int i = 0; i < heroes.length; i++) {

				//if the member is alive
				if (game.hp[heroes[i].type] > 0) {

					//add healing effect
					heroes[i].queueEffect(game.maxHp[heroes[i].type] * 30 / 100, 0);
				}
			}

			// The display is queued on every frame of state 3, until hero 0's heal sprite reaches
			// its second-to-last frame.
			if (this.heroes[0].healSprite.getFrame() ==
					this.heroes[0].healSprite.getFrameCount() - 2) {
				this.defenseState = 4;
			}
		}

		// The heal itself is 30% of maximum hp: 75 for a hero with 250.
		if (this.defenseState == 4) {

			//for each party member
			for (int i = 0; i < heroes.length; i++) {

				//if the member is alive
				if (game.hp[heroes[i].type] > 0) {

					//healing amount is 30% of HPmax
					heroes[i].restoreHealth(game.maxHp[heroes [i].type] * 30 / 100);
				}
			}

			// Each hero is healed once, in this single state 4 frame.
			this.defenseState = 5;
		}

		//if hero finishes healing
		if (this.defenseState == 5 &&
				!heroes[0].hitNumbersVisible &&
				!heroes[0].critNumbersVisible &&
				!heroes[0].effectPending) {

			// The skill ends after hero 0's numbers and effects have cleared.
			this.castRunning = false;
			heroes[this.playerIndex].onKeyPressed(1000);
			this.defenseState = 0;

			this.busy = false;

			//return to hand pose frame
			this.skillStage = 2;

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

			// Hero 1's wind storm: three storms sweep across the enemy rows, leaving dust.
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.mp[1] -= (game.skillCost[1][3] +
					game.level[1]);

			// Three copies of one storm sprite.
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

			// The storms all start at x 0, unlike hero 0's staggered storms.
			this.windX = new int[3];
			// 10 pixels a frame, so a storm takes 30 frames to pass x 290.
			this.windSpeed = 10;
		}

		// The wind-up plays actions 1 and 2 and ends by starting the fireworks.
		if (this.stormStep == 0) {

			if (heroes[this.playerIndex].sprite.getAction() != 1 &&
					heroes[this.playerIndex].sprite.getAction() != 2) {
				//set Move Pre
				heroes[this.playerIndex].sprite.setAction(1);
			} //end if

			//if current pose is complete
			if (heroes[this.playerIndex].isAnimationDone()) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set Move Lift
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.stormStep = 1;
				} //end if
			} //end if
		}//end if

		this.drawTransition(graphics, heroes[this.playerIndex].posX,
				heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}

		if (heroes[this.playerIndex].sprite.getAction() == 2 &&
				heroes[this.playerIndex].isAnimationDone()) {
			heroes[this.playerIndex].sprite.setAction(3); //set last sprite gesture
		}

		//end gesture
		if (heroes[this.playerIndex].isAnimationDone() &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
		}

		// Storms and dust move only while the hero is on action 3 or later.
		if(heroes[this.playerIndex].sprite.getAction() > 2) { //draw storms

			for (int i = 0; i < this.windSprites.length; i++) {

				this.windSprites[i].setX(this.windX[i]);
				// stormLanes maps storm i to the row it travels along.
				this.windSprites[i].setY(
						this.anchorPoints[this.stormLanes[i]][1]);

				this.windSprites[i].paint(graphics);
				this.windSprites[i].nextFrame();

				//dust trail of this storm
				for (int j = 0; j < this.dustTimes[i].length; j++) {

					if (this.dustTimes[i][j] > 0 &&
							this.dustTimes[i][j] < 1000) {

						this.dustSprites[i][j].setX(this.dustTimes[i][j]);
						this.dustSprites[i][j].setY(
								this.anchorPoints[this.stormLanes[i]][1]);

						this.dustSprites[i][j].paint(graphics);
						this.dustSprites[i][j].nextFrame();

						//if complete, remove
						if (this.dustSprites[i][j].getFrame() ==
								this.dustSprites[i][j].getFrameCount() - 1) {
							this.dustTimes[i][j] = 1111;
						} //end if
					} //end if
				} //end for

				// Every storm moves 10 pixels a frame.
				this.windX[i] += this.windSpeed;
				// Three ticks a frame make the storms drop dust in turn: storms 0 and 2 on one
				// frame, storm 1 on the next.
				this.dustTick++;

				//start appearance of dust effect for attack
				if (this.dustIndex < this.dustTimes[i].length - 1 &&
						this.windX[i] > 10 && this.dustTick % 2 == 1) {

					// Only storm 0 advances dustIndex, so all storms share the slot numbers; the
					// last of the 20 slots is never filled.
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

				// An enemy is hit when storm 0's x is within 10 pixels to the right of its x. At
				// 10 pixels a frame that is one frame: an enemy at 208 is hit when the storm is at
				// 210.
				attackReady = true;
				startShake();

				//base strength plus variance
				int roll = randomBelow(4) + 10;
				if (App.instance.world.stage == 16) {
					roll = 0;
				}

				if (enemies[i].health > 0) {
					enemies[i].attack((game.skillPower[1][3] * game.attack[1]
						* roll) / 100, 1);
				}

			} //end if
		} //end for

		//if cycle completed
		if (this.windX[this.windSprites.length - 1] > 290 &&
				!this.enemies[0].effectActive) {

			//if complete hide and delete the storms
			this.castRunning = false;
			// The skill ends once the last storm is past 290 and enemy 0's effect is finished.
			heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.windSprites = null;

			this.dustSprites = null;
			this.dustTimes = null;
			this.dustIndex = 0;
			this.dustTick = 0;

			// stormStep is this skill's phase flag and must be reset to 0, or the next cast skips
			// its wind-up.
			this.stormStep = 0;

			this.windX = null;
			this.windSpeed = 0;

			this.busy = false;
			this.skillStage = 2;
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

			// Hero 1's defense raise: every hero whose defense buff is not running gains 60
			// defense for 4 turns.
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.mp[1] -= (game.skillCost[1][4] +
				game.level[1]);

			// A failed image load leaves defenseImage null.
			try {
				this.defenseImage =
					Image.createImage("/game2/fangyutisheng.png");
			} catch (IOException e) {
			}

			// defenseState moves through 1 wind-up, 2 transition, 3 show, 4 rise, 5 wait.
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
			if (heroes[this.playerIndex].isAnimationDone()) {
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
				heroes[this.playerIndex].isAnimationDone()) {
			heroes[this.playerIndex].sprite.setAction(3); //set last sprite
		}

		//end gesture
		if (heroes[this.playerIndex].isAnimationDone() &&
				heroes[this.playerIndex].sprite.getAction() == 3) {
			heroes[this.playerIndex].sprite.setAction(4);
			this.defenseState = 3;
		}

		if (this.defenseState == 3) {

			// The display is queued for each living hero until hero 0's heal sprite reaches its
			// second-to-last frame.
			for (int i = 0; i < heroes.length; i ++) {
				if (game.hp[heroes[i].type] > 0) {
					heroes[i].queueEffect(0, 1);
				}
			}

			// The icon then rises above every hero.
			if (this.heroes[0].healSprite.getFrame() ==
					this.heroes[0].healSprite.getFrameCount() - 2) {
				this.defenseState = 4;
			}
		}

		if (this.defenseState == 4) {

			//draw the magic shield
			for (int i = 0; i < heroes.length; i ++) {
				// The icon rises 18 pixels a frame to 72, then 1 pixel a frame to 90: 23 frames in
				// all.
				graphics.drawImage(this.defenseImage, heroes[i].posX,
						heroes[i].posY - 30 - this.defenseOffset,
						Graphics.HCENTER | Graphics.TOP);
			}

			if (this.defenseOffset < 60) {
				this.defenseOffset += 18;
			} else if (this.defenseOffset < 90) {
				this.defenseOffset++;
			} else {

				this.defenseOffset = 0;

				this.defenseState = 5;

				// defense is copied to savedItems only when hero 0's buff has run out.
				if (this.heroes[0].buffTicks <= 0) {
						this.savedItems = new int[game.defense.length];
					for (int i = 0; i < savedItems.length; i++) {
						this.savedItems[i] = game.defense[i];
					}
				}

				// Only heroes whose buff had run out gain 60, so casting again refreshes the 4
				// turns without stacking.
				for (int i = 0; i < heroes.length; i++) {
						if (heroes[i].buffTicks <= 0) {
							game.defense[heroes[i].type] += 60;
						}

						heroes[i].buffTicks = 4;
				}

			}
		} //end if

		//if cycle completed
		if (this.defenseState == 5 &&
				!heroes[0].hitNumbersVisible &&
				!heroes[0].critNumbersVisible &&
				!heroes[0].effectPending) {

			// The skill ends after hero 0's numbers and effects have cleared.
			this.castRunning = false;
			heroes[this.playerIndex].onKeyPressed(1000);
			this.defenseState = 0;

			this.busy = false;

			//return to hand pose frame
			this.skillStage = 2;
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

			// Hero 1's snow storm: snow and a roving icicle for 70 frames while every enemy takes
			// repeated hits.
			heroes[this.playerIndex].state = 4;
			heroes[this.playerIndex].sprite.setAction(11);

			//deduct SP
			game.mp[1] -= (game.skillCost[1][5] +
					game.level[1]);

			// heroAtk[0] is the enemy anchor where the icicle plays; it starts at 0.
			this.iceSprites = new Sprite[1];
			this.heroAtk = new int[1];
			this.iceSprites[0] = new Sprite("/spx/bingdong.sprite",
							"/spx/bingdong.png");

			// holding is set on the first frame as well as after the wind-up, so the fireworks
			// play twice.
			this.holding = true;

			// iceState moves through 1 wind-up, 2 storm, then cleanup.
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
			if (heroes[this.playerIndex].isAnimationDone()) {
				if (heroes[this.playerIndex].sprite.getAction() == 1) {
					//set last preparation sprite
					heroes[this.playerIndex].sprite.setAction(2);
				} else if (heroes[this.playerIndex].sprite.getAction() == 2) {
					// Finishing action 2 starts the second transition.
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

		// The storm lasts 70 frames of iceTimer.
		if (this.iceState == 2 && this.iceTimer < 70) {

			if (heroes[this.playerIndex].sprite.getAction() == 2 &&
					heroes[this.playerIndex].isAnimationDone()) {
				heroes[this.playerIndex].sprite.setAction(3); //set last pose
			}

			//end motion pose
			if (heroes[this.playerIndex].isAnimationDone() &&
					heroes[this.playerIndex].sprite.getAction() == 3) {
				heroes[this.playerIndex].sprite.setAction(4);
			}

			//falling snow
			if (this.snowDrops == null) {
				// The first storm frame creates particleCount drops.
				this.snowDrops = new RainDrop[this.particleCount];
				for (int i = 0; i < this.snowDrops.length; i++) {
					this.snowDrops[i] = new RainDrop();
				}
			}

			if (this.snowDrops != null) {
				for (int i = 0; i < this.snowDrops.length; i++) {
					if (this.snowDrops[i] != null) {
						this.snowDrops[i].draw(graphics);
					} //end if
				} //end for

				this.particleTick++;

				//ramp up the number of drops every other frame, up to 100
				if (this.particleCount < 100 &&
						(this.particleTick % 2 == 0)) {

					// particleTick goes from 1 to 2 above, is even, and is set back to 1 here, so
					// the count rises by 10 on every frame: 20 on the first frame and 100 after
					// nine.
					this.particleTick = 1;
					this.particleCount += 10;
				} //end if

				//resize the drop array, keeping the existing drops
				if (this.snowDrops != null) {

					// A new array is made every frame: new slots get fresh drops and existing
					// drops are kept.
					RainDrop[] resize = this.snowDrops;
					this.snowDrops = new RainDrop[this.particleCount];

					for (int i = 0; i < this.snowDrops.length; i++) {
						this.snowDrops[i] = new RainDrop();
					}

					for (int i = 0; i < resize.length; i++) {
						if (this.snowDrops.length > i) {
							this.snowDrops[i] = resize[i];
						}
					}
				}

				//update
				if (this.snowDrops != null) {
					for (int i = 0; i < this.snowDrops.length; i++) {
						if (this.snowDrops[i] != null) {
							this.snowDrops[i].update();
						}
					}
				}
			} //end if

			//every seventh tick, damage the opposing party
			this.iceTimer++;
			// Hits land when iceTimer is 7, 14, ... 70: ten times, each power times attack times
			// roll over 900 to every living enemy.
			if (this.iceTimer % 7 == 0) {

				for (int i = 0; i < this.enemies.length; i++) {

					if (this.enemies[i].health > 0) {

						attackReady = true;
						startShake();

						//base strength plus variance
						int attack = randomBelow(4) + 10;
						if (App.instance.world.stage == 16) {
							attack = 0;
						}

						if (this.enemies[i].health > 0) {
							this.enemies[i].attack((
								this.game.skillPower[1][5] * this.game.attack[1]
								* attack) / 900, 1);
						}
					}
				}
			}

			//draw the icicle on its current row
			this.iceSprites[0].setX(this.anchorPoints[this.heroAtk[0]][0]);
			// The icicle only plays; it deals no damage.
			this.iceSprites[0].setY(this.anchorPoints[this.heroAtk[0]][1]);
			this.iceSprites[0].paint(graphics);
			this.iceSprites[0].nextFrame();

			//if complete, pick a new random row for the icicle
			if (this.iceSprites[0].getFrame() == this.iceSprites[0].getFrameCount() - 1) {
				// When its animation ends, the icicle moves to a random enemy row.
				this.heroAtk[0] = randomBelow(3);
			}

			//if cycle completed, deallocate sprites, resources, etc.
		} else if (!this.enemies[0].effectActive) {

			// After the 70 frames, and once enemy 0's effect is done, the storm is freed.
			this.castRunning = false;
			heroes[this.playerIndex].onKeyPressed(1000);
			this.snowDrops = null;
			Sprite.clearCache();
			this.iceSprites = null;
			this.heroAtk = null;

			this.iceState = 0;

			// The counts return to their starting values so the next storm starts from 10 drops.
			this.particleCount = 10;
			this.particleTick = 1;
			this.iceTimer = 0;

			this.busy = false;

			//return to hand pose frame
			this.skillStage = 2;
		}

	}

	/**
	 * Hero 1's frost fireball: the six-fireball volley of fireBallAttack, but each blast hits
	 * every enemy, and an icicle plays alongside.
	 */
	private void frostFireball(Graphics graphics) {
		if (this.fireBallSprites == null) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(11);
			this.game.mp[1] -= this.game.skillCost[1][6] + this.game.level[1];
			// The icicle uses heroAtk[0] as its enemy anchor, starting at 0.
			this.iceSprites = new Sprite[1];
			this.heroAtk = new int[1];
			this.iceSprites[0] = new Sprite("/spx/bingdong.sprite", "/spx/bingdong.png");
			this.fireBallSprites = new Sprite[6];
			this.effectSprites = new Sprite[6];
			this.fireBallSprites[0] = new Sprite("/spx/huoqiu.sprite", "/spx/huoqiu.png");
			this.fireBallSprites[0].setTransform(2);
			this.effectSprites[0] = new Sprite(this.baseSprite);
			this.effectSprites[0].setAction(0);
			// The same fireball layout as fireBallAttack is built below.
			for (int i = 1; i < 6; i++) {
				this.fireBallSprites[i] = new Sprite(this.fireBallSprites[0]);
				this.effectSprites[i] = new Sprite(this.effectSprites[0]);
				this.effectSprites[i].setAction(0);
			}

			try {
				this.shadowImage = Image.createImage("/game2/touying.png");
			} catch (Exception e) {
			}

			this.projX = new int[6];
			this.projY = new int[6];
			this.projTravelX = new int[6];
			this.projTravelY = new int[6];
			this.targetX = new int[6];
			this.targetY = new int[6];
			this.fireballStep = new int[6];
			this.projY[0] = -20;
			this.projY[1] = 0;
			this.projY[2] = 20;
			this.projY[3] = -20;
			this.projY[4] = 0;
			this.projY[5] = 20;
			this.projTravelX[0] = this.anchorPoints[0][0] + 20;
			this.projTravelY[0] = this.anchorPoints[0][1] - 20 - this.projY[0];
			this.projTravelX[1] = this.anchorPoints[0][0] - 10;
			this.projTravelY[1] = this.anchorPoints[0][1] - this.projY[1];
			this.projTravelX[2] = this.anchorPoints[0][0] + 20;
			this.projTravelY[2] = this.anchorPoints[0][1] + 20 - this.projY[2];
			this.projTravelX[3] = this.anchorPoints[0][0] + 20;
			this.projTravelY[3] = this.anchorPoints[0][1] - 20 - this.projY[0];
			this.projTravelX[4] = this.anchorPoints[0][0] - 10;
			this.projTravelY[4] = this.anchorPoints[0][1] - this.projY[1];
			this.projTravelX[5] = this.anchorPoints[0][0] + 20;
			this.projTravelY[5] = this.anchorPoints[0][1] + 20 - this.projY[2];
			this.targetX[0] = this.anchorPoints[0][0] + 20;
			this.targetY[0] = this.anchorPoints[0][1] - 20;
			this.targetX[1] = this.anchorPoints[0][0] - 10;
			this.targetY[1] = this.anchorPoints[0][1];
			this.targetX[2] = this.anchorPoints[0][0] + 20;
			this.targetY[2] = this.anchorPoints[0][1] + 20;
			this.targetX[3] = this.anchorPoints[0][0] + 20;
			this.targetY[3] = this.anchorPoints[0][1] - 20;
			this.targetX[4] = this.anchorPoints[0][0] - 10;
			this.targetY[4] = this.anchorPoints[0][1];
			this.targetX[5] = this.anchorPoints[0][0] + 20;
			this.targetY[5] = this.anchorPoints[0][1] + 20;
		}

		// This is the shared cast wind-up: play hero animation 1, then animation 2. When animation
		// 2 ends, holding is set and the method returns early on every later frame while
		// that flag stays true.
		if (this.castStep == 0) {
			if (this.heroes[this.playerIndex].sprite.getAction() != 1 && this.heroes[this.playerIndex].sprite.getAction() != 2) {
				this.heroes[this.playerIndex].sprite.setAction(1);
			}

			if (this.heroes[this.playerIndex].isAnimationDone()) {
				if (this.heroes[this.playerIndex].sprite.getAction() == 1) {
					this.heroes[this.playerIndex].sprite.setAction(2);
				} else if (this.heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.castStep = 1;
				}
			}
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		if (this.heroes[this.playerIndex].sprite.getAction() == 2 && this.heroes[this.playerIndex].isAnimationDone()) {
			this.heroes[this.playerIndex].sprite.setAction(3);
		}

		if (this.heroes[this.playerIndex].isAnimationDone() && this.heroes[this.playerIndex].sprite.getAction() == 3) {
			this.heroes[this.playerIndex].sprite.setAction(4);
		}

		if (this.heroes[this.playerIndex].sprite.getAction() > 2) {
			for (int i = 0; i < 6; i++) {
				if (i > 0) {
					// each fireball starts once the previous one is past its eighth step
					if (this.fireballStep[i - 1] > 7 && this.fireballStep[i] < this.fireballStepCount[i]) {
						++this.fireballStep[i];
						if (this.fireballStep[i] == this.fireballStepCount[i]) {
							this.projX[i] = this.targetX[i];
							this.projY[i] = this.targetY[i];
						} else {
							this.projX[i] += this.projTravelX[i] / this.fireballStepCount[i];
							this.projY[i] += this.projTravelY[i] / this.fireballStepCount[i];
						}
					}
				} else if (this.fireballStep[i] < this.fireballStepCount[i]) {
					++this.fireballStep[i];
					if (this.fireballStep[i] == this.fireballStepCount[i]) {
						this.projX[i] = this.targetX[i];
						this.projY[i] = this.targetY[i];
					} else {
						this.projX[i] += this.projTravelX[i] / this.fireballStepCount[i];
						this.projY[i] += this.projTravelY[i] / this.fireballStepCount[i];
					}
				}

				if (this.fireballStep[i] > 0 && this.fireballStep[i] < this.fireballStepCount[i]) {
					this.fireBallSprites[i].setX(this.projX[i]);
					this.fireBallSprites[i].setY(this.projY[i]);
					this.fireBallSprites[i].paint(graphics);
					this.fireBallSprites[i].nextFrame();
					graphics.drawImage(this.shadowImage, this.projX[i] - this.cameraX, this.targetY[i] - this.cameraY, 3);
				} else if (this.fireballStep[i] > 0 && this.effectSprites[i].getFrame() < this.effectSprites[i].getFrameCount() - 1) {
					if (this.effectSprites[i].getFrame() == 0) {
						// On each blast's first frame every living enemy takes power times attack
						// times roll over 1000, so six blasts give six hits each.
						for (int i1 = 0; i1 < this.enemies.length; i1++) {
							if (this.enemies[i1].health > 0) {
								this.attackReady = true;
								this.startShake();
								int roll = this.randomBelow(4) + 10;
								if (App.instance.world.stage == 16) {
									roll = 0;
								}

								if (this.enemies[i1].health > 0) {
									this.enemies[i1].attack(this.game.skillPower[1][6] * this.game.attack[1] * roll / 1000, 1);
								}
							}
						}
					}

					this.effectSprites[i].setX(this.projX[i]);
					this.effectSprites[i].setY(this.projY[i]);
					this.effectSprites[i].paint(graphics);
					this.effectSprites[i].nextFrame();
				}
			}

			// The icicle only plays, hopping to a random enemy row each time it finishes.
			this.iceSprites[0].setX(this.anchorPoints[this.heroAtk[0]][0]);
			this.iceSprites[0].setY(this.anchorPoints[this.heroAtk[0]][1]);
			this.iceSprites[0].paint(graphics);
			this.iceSprites[0].nextFrame();
			if (this.iceSprites[0].getFrame() == this.iceSprites[0].getFrameCount() - 1) {
				this.heroAtk[0] = this.randomBelow(3);
			}
		}

		// The skill ends when blast 5 finishes and the target's effect is done.
		if (this.effectSprites[5].getFrame() == this.effectSprites[5].getFrameCount() - 1 && !this.enemies[this.targetIndex].effectActive) {
			this.castStep = 0;
			this.castRunning = false;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.iceSprites = null;
			this.heroAtk = null;
			Sprite.clearCache();
			this.fireBallSprites = null;
			Sprite.clearCache();
			this.effectSprites = null;
			this.shadowImage = null;
			this.projX = null;
			this.projY = null;
			this.projTravelX = null;
			this.projTravelY = null;
			this.targetX = null;
			this.targetY = null;
			this.fireballStep = null;
			this.busy = false;
			this.skillStage = 2;
		}

	}

	/**
	 * Lightning strikes the target enemy five times. castStep counts the strikes from 1 up to 6.
	 */
	private void thunderStrike(Graphics graphics) {
		// The first frame pays the mana and loads the lightning sprite.
		if (this.lightningSprite == null) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(11);
			this.game.mp[1] -= this.game.skillCost[1][7] + this.game.level[1];
			this.lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
		}

		if (this.castStep == 0) {
			if (this.heroes[this.playerIndex].sprite.getAction() != 1 && this.heroes[this.playerIndex].sprite.getAction() != 2) {
				this.heroes[this.playerIndex].sprite.setAction(1);
			}

			if (this.heroes[this.playerIndex].isAnimationDone()) {
				if (this.heroes[this.playerIndex].sprite.getAction() == 1) {
					this.heroes[this.playerIndex].sprite.setAction(2);
				} else if (this.heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.castStep = 1;
				}
			}
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		// Strikes happen while castStep is 1 to 5.
		if (this.castStep > 0 && this.castStep < 6) {
			if (this.heroes[this.playerIndex].sprite.getAction() == 2 && this.heroes[this.playerIndex].isAnimationDone()) {
				this.heroes[this.playerIndex].sprite.setAction(3);
			}

			if (this.heroes[this.playerIndex].isAnimationDone() && this.heroes[this.playerIndex].sprite.getAction() == 3) {
				this.heroes[this.playerIndex].sprite.setAction(4);
			}

			// A new strike can fire only after more than 12 frames have passed since the last one
			// and the previous bolt has finished, which is signalled by boltDone going false.
			if (!this.boltDone && this.strikeTimer > 12) {
				this.boltCount = this.randomBelow(3) + 2;
				this.boltDone = true;
				++this.castStep;
				this.strikeTimer = 0;
				this.attackReady = true;
				this.startShake();
				int i = this.randomBelow(4) + 10;
				// Each strike deals power times attack times roll over 500 to the target.
				if (this.enemies[this.targetIndex].health > 0) {
					this.enemies[this.targetIndex].attack(this.game.skillPower[1][7] * this.game.attack[1] * i / 500, 1);
				}
			}

			// strikeTimer must go past 12 between strikes, so they come at least 13 frames apart.
			++this.strikeTimer;
		} else if (this.castStep == 6 && !this.boltDone && !this.enemies[0].effectActive) {
			this.castRunning = false;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.lightningSprite = null;
			this.castStep = 0;
			this.boltCount = 0;
			this.strikeTimer = 0;
			this.busy = false;
			this.skillStage = 2;
		}

		// The lightning is drawn at the target.
		this.drawLightning(graphics, this.enemies[this.targetIndex].posX, this.enemies[this.targetIndex].posY - 40);
	}

	/**
	 * Hero 1's thunder storm: storms sweep the enemy rows three times while lightning hits every
	 * enemy.
	 */
	private void drawStorm(Graphics graphics) {
		if (this.windSprites == null) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(11);
			this.game.mp[1] -= this.game.skillCost[1][8] + this.game.level[1];
			this.windSprites = new Sprite[3];
			this.windSprites[0] = new Sprite("/spx/fengbao.sprite", "/spx/fengbao.png");

			for (int i = 1; i < this.windSprites.length; i++) {
				this.windSprites[i] = new Sprite(this.windSprites[0]);
			}

			this.dustSprites = new Sprite[3][20];
			this.dustTimes = new int[3][20];

			for (int i = 0; i < this.dustSprites.length; i++) {
				for (int i1 = 0; i1 < this.dustSprites[i].length; i1++) {
					this.dustSprites[i][i1] = new Sprite(this.chentuSprite);
				}
			}

			// All three storms start at x 0.
			this.windX = new int[3];
			this.windSpeed = 10;
			// The lightning sprite is loaded along with the storms.
			this.lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
		}

		if (this.stormStep == 0) {
			if (this.heroes[this.playerIndex].sprite.getAction() != 1 && this.heroes[this.playerIndex].sprite.getAction() != 2) {
				this.heroes[this.playerIndex].sprite.setAction(1);
			}

			if (this.heroes[this.playerIndex].isAnimationDone()) {
				if (this.heroes[this.playerIndex].sprite.getAction() == 1) {
					this.heroes[this.playerIndex].sprite.setAction(2);
				} else if (this.heroes[this.playerIndex].sprite.getAction() == 2) {
					this.holding = true;
					this.stormStep = 1;
				}
			}
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		if (this.heroes[this.playerIndex].sprite.getAction() == 2 && this.heroes[this.playerIndex].isAnimationDone()) {
			this.heroes[this.playerIndex].sprite.setAction(3);
		}

		if (this.heroes[this.playerIndex].isAnimationDone() && this.heroes[this.playerIndex].sprite.getAction() == 3) {
			this.heroes[this.playerIndex].sprite.setAction(4);
			this.defenseState = 3;
		}

		// Storms, dust and strikes run only once the hero is on action 3 or later.
		if (this.heroes[this.playerIndex].sprite.getAction() > 2) {
			for (int i = 0; i < this.windSprites.length; i++) {
				this.windSprites[i].setX(this.windX[i]);
				// The storm is drawn at the y of its assigned lane. stormLanes is read here but not
				// allocated in this method.
				this.windSprites[i].setY(this.anchorPoints[this.stormLanes[i % 3]][1]);
				this.windSprites[i].paint(graphics);
				this.windSprites[i].nextFrame();

				for (int i1 = 0; i1 < this.dustTimes[i].length; i1++) {
					if (this.dustTimes[i][i1] > 0 && this.dustTimes[i][i1] < 1000) {
						this.dustSprites[i][i1].setX(this.dustTimes[i][i1]);
						this.dustSprites[i][i1].setY(this.anchorPoints[this.stormLanes[i]][1]);
						this.dustSprites[i][i1].paint(graphics);
						this.dustSprites[i][i1].nextFrame();
						if (this.dustSprites[i][i1].getFrame() == this.dustSprites[i][i1].getFrameCount() - 1) {
							// finished trail pieces are moved out of the drawn range
							this.dustTimes[i][i1] = 1111;
						}
					}
				}

				// Each storm moves 20 pixels per frame (windSpeed 10 doubled).
				this.windX[i] += this.windSpeed << 1;
				++this.dustTick;
				// dustIndex is shared by all three storms and advances only for storm 0. Storms 1
				// and 2 therefore write into the slot storm 0 last filled, or the next one. The
				// last of the 20 slots is never written.
				if (this.dustIndex < this.dustTimes[i].length - 1 && this.windX[i] > 10 && this.dustTick % 2 == 1) {
					this.dustTimes[i][this.dustIndex] = this.windX[i];
					if (i == 0) {
						++this.dustIndex;
					}
				}
			}

			// While the last storm is before x 290, a strike at least 13 frames after the previous
			// one hits every living enemy for power times attack times roll over 300.
			if (this.windX[this.windSprites.length - 1] < 290) {
				if (!this.boltDone && this.strikeTimer > 12) {
					this.boltCount = 1;
					this.boltDone = true;
					this.strikeTimer = 0;
					this.attackReady = true;
					this.startShake();
					int i = this.randomBelow(4) + 10;

					for (int i1 = 0; i1 < this.enemies.length; i1++) {
						if (this.enemies[i1].health > 0) {
							this.enemies[i1].attack(this.game.skillPower[1][8] * this.game.attack[1] * i / 300, 1);
						}
					}
				}

				++this.strikeTimer;
			}
		}

		// When the last storm passes x 270, all storm positions are reset to 0 for another pass.
		// hitCount caps this at two resets, giving three passes in total. Trail slots are not
		// reset between passes.
		if (this.windX[this.windSprites.length - 1] > 270 && this.hitCount < 2) {
			// At 20 pixels a frame the last storm passes 270 at x 280 after 14 frames and starts
			// over; the third pass runs on to 300 and ends the skill.
			++this.hitCount;
			this.windX = new int[3];
		}

		// Cleanup also waits for enemy 0's effect.
		if (this.windX[this.windSprites.length - 1] > 290 && !this.enemies[0].effectActive) {
			this.castRunning = false;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.windSprites = null;
			Sprite.clearCache();
			this.lightningSprite = null;
			this.dustSprites = null;
			this.dustTimes = null;
			this.dustIndex = 0;
			this.dustTick = 0;
			this.strikeTimer = 0;
			this.stormStep = 0;
			this.hitCount = 0;
			this.windX = null;
			this.windSpeed = 0;
			this.busy = false;
			this.skillStage = 2;
		}

		// A lightning bolt is drawn above each enemy anchor; each one shows only after a strike.
		for (int i = 0; i < 3; i++) {
			this.drawLightning(graphics, this.anchorPoints[i][0], this.anchorPoints[i][1] - 30);
		}

	}

	/**
	 * Hero 2's barrier: five cast pulses, three staggered barrier sprites, then a status effect on
	 * the target enemy.
	 */
	private void drawBarrier(Graphics graphics) {
		if (this.barrierSprites == null) {
			this.heroes[this.playerIndex].state = 4;
			// The cast uses action 3, then action 8 for the pulses.
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= this.game.skillCost[2][0] + this.game.level[2];
			this.barrierSprites = new Sprite[3];

			for (int i = 0; i < this.barrierSprites.length; i++) {
				// The barriers are copies of the death sprite.
				this.barrierSprites[i] = new Sprite(this.deathSprite);
			}

			// The first frame only starts the transition.
			this.holding = true;
			this.barrierPhase = 0;
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		// The first live frame switches barrierPhase to 1.
		if (this.barrierPhase == 0) {
			this.barrierPhase = 1;
		} else if (this.barrierPhase < 6) {
			this.heroes[this.playerIndex].sprite.setAction(8);
			// The trigger is the second-to-last frame of animation 8. On that frame an effect is
			// added and barrierPhase advances, so it takes five triggers to get from step 1 to step
			// 6.
			if (this.heroes[this.playerIndex].sprite.getFrame() == this.heroes[this.playerIndex].sprite.getFrameCount() - 2) {
				// Each pulse adds an effect to the hero and restarts the barrier stagger from 1.
				this.heroes[this.playerIndex].addEffect(1);
				this.barriersShown = 1;
				++this.barrierPhase;
			}

			// Once started, barriersShown grows by one every frame. Barrier i is drawn once
			// barriersShown is greater than i, which staggers the barriers one frame apart.
			if (this.barriersShown > 0) {
				++this.barriersShown;
			}

			for (int i = 0; i < this.barrierX.length; i++) {
				if (this.barriersShown > i) {
					this.barrierSprites[i].setAction(0);
					this.barrierSprites[i].setX(this.barrierX[i]);
					this.barrierSprites[i].setY(this.heroes[this.playerIndex].posY - 40);
					this.barrierSprites[i].paint(graphics);
					this.barrierSprites[i].nextFrame();
				}
			}
		} else {
			if (this.barriersShown > 0) {
				++this.barriersShown;
			}

			for (int i = 0; i < this.barrierX.length; i++) {
				if (this.barriersShown > i) {
					this.barrierSprites[i].setAction(0);
					this.barrierSprites[i].setX(this.barrierX[i]);
					this.barrierSprites[i].setY(this.heroes[this.playerIndex].posY - 40);
					this.barrierSprites[i].paint(graphics);
					this.barrierSprites[i].nextFrame();
				}
			}

			// After the fifth pulse the hero returns to idle at the end of action 8.
			if (this.heroes[this.playerIndex].sprite.getAction() == 8 && this.heroes[this.playerIndex].isAnimationDone()) {
				this.heroes[this.playerIndex].sprite.setAction(0);
			}

			// The barriers stop being drawn once the hero's effects are gone.
			if (!this.heroes[this.playerIndex].effectsVisible) {
				this.barriersShown = 0;
			}

			if (!this.heroes[this.playerIndex].effectsVisible && !this.enemies[this.targetIndex].effectActive) {
				// The target enemy gets its status sprite, with animCounter copied from its
				// statusTurns[0].
				this.enemies[this.targetIndex].specialActive = true;
				this.enemies[this.targetIndex].animState = 0;
				this.enemies[this.targetIndex].animCounter = this.enemies[this.targetIndex].statusTurns[0];
				this.heroes[this.playerIndex].onKeyPressed(1000);
				this.castRunning = false;
				this.barrierSprites = null;
				this.barrierPhase = 0;
				this.barriersShown = 0;
				this.busy = false;
				this.skillStage = 2;
			}
		}

	}

	/**
	 * This heals the target hero by 30% of the heal rate for their type. healPhase runs 0 (setup),
	 * then 1 (queue the effect), then 2 (wait and show), then 3 (finish).
	 */
	private void drawHeal(Graphics graphics) {
		if (this.healPhase == 0) {
			this.healPhase = 1;
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= this.game.skillCost[2][1] + this.game.level[2];
			this.holding = true;
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		if (this.healPhase == 1) {
			// A hero in state 7 gets effect kind 0 and any other hero gets kind 1, both for 30% of
			// maximum hp.
			if (this.heroes[this.heroIndex].state == 7) {
				this.heroes[this.heroIndex].queueEffect(this.game.maxHp[this.heroes[this.heroIndex].type] * 30 / 100, 0);
			} else {
				this.heroes[this.heroIndex].queueEffect(this.game.maxHp[this.heroes[this.heroIndex].type] * 30 / 100, 1);
			}

			this.healPhase = 2;
		} else if (this.healPhase == 2) {
			// Only after the queued display has cleared does the heal apply.
			if (!this.heroes[this.heroIndex].effectPending) {
				// A state 7 hero is set back to 0 and gets 30% hp and 20% mp: 60 and 16 for maxima
				// of 200 and 80.
				if (this.heroes[this.heroIndex].state == 7) {
					this.heroes[this.heroIndex].state = 0;
					this.heroes[this.heroIndex].restoreHealth(this.game.maxHp[this.heroes[this.heroIndex].type] * 30 / 100);
					this.heroes[this.heroIndex].restoreMana(this.game.maxMp[this.heroes[this.heroIndex].type] * 20 / 100);
					this.healPhase = 3;
					return;
				}

				// A hero not in state 7 only sees the no-effect image rise.
				graphics.drawImage(this.noEffectImage, this.heroes[this.heroIndex].posX, this.heroes[this.heroIndex].posY - 30 - this.defenseOffset, 17);
				// The heal image first rises 18 pixels per frame (0, 18, 36, 54, 72). It then
				// rises 1 pixel per frame until it passes 90, and after that the step ends and
				// defenseOffset resets for the next cast.
				if (this.defenseOffset < 60) {
					this.defenseOffset += 18;
				} else if (this.defenseOffset < 90) {
					++this.defenseOffset;
				} else {
					this.defenseOffset = 0;
					this.healPhase = 3;
				}

				return;
			}
		} else if (this.healPhase == 3 && !this.enemies[this.targetIndex].effectActive) {
			this.healPhase = 0;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.castRunning = false;
			this.busy = false;
			this.skillStage = 2;
		}

	}

	private void drawMeteor(Graphics graphics) {
		// The explosions array, which is null after other skills finish, marks the first frame
		// here. Cleanup leaves fireballPhase allocated, but it is reallocated on the next setup.
		if (this.effectSprites == null) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= this.game.skillCost[2][2] + this.game.level[2];
			// Ten fireballs and ten explosions share the fireball fields with the other hero 2
			// skills.
			this.fireballSprites = new Sprite[10];
			this.activeFlags = new int[10];
			this.fireballX = new int[10];
			this.fireballPhase = new int[10];
			this.fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");

			for (int i = 1; i < this.fireballSprites.length; i++) {
				this.fireballSprites[i] = new Sprite(this.fireballSprites[0]);
			}

			this.effectSprites = new Sprite[10];
			this.effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");

			for (int i = 1; i < this.effectSprites.length; i++) {
				this.effectSprites[i] = new Sprite(this.effectSprites[0]);
			}

			this.holding = true;
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		int roll;
		int i;
		// blastPhase 1 to 10 launch fireballs, 11 idles until the last blast, and 12 cleans up.
		if (this.blastPhase == 0) {
			this.blastPhase = 1;
		} else if (this.blastPhase < 12) {
			if (this.blastPhase < 11) {
				this.heroes[this.playerIndex].sprite.setAction(8);
				// One fireball is launched each time hero animation 8 reaches frame 6. blastPhase
				// 1 to 10 indexes fireballs 0 to 9, and the hero switches to its idle animation at
				// step 11.
				if (this.heroes[this.playerIndex].sprite.getFrame() == 6) {
					this.activeFlags[this.blastPhase - 1] = 1;
					this.fireballX[this.blastPhase - 1] = 64;
					++this.blastPhase;
				}
			} else {
				this.heroes[this.playerIndex].sprite.setAction(0);
			}

			for (i = 0; i < this.activeFlags.length; i++) {
				if (this.activeFlags[i] == 1) {
					// Each fireball starts at x 64 and moves 15 pixels a frame on y 184. It stops
					// at 154, after six moves (64, 79, ... 139, 154), once it is past 240 - 96 =
					// 144.
					this.fireballSprites[i].setX(this.fireballX[i]);
					this.fireballSprites[i].setY(184);
					this.fireballSprites[i].paint(graphics);
					this.fireballSprites[i].nextFrame();
					graphics.drawImage(this.blastImage, this.fireballX[i], 184, 10);
					// On arrival the target takes power times attack times roll over 1000, and a
					// new explosion lane is rolled.
					if (this.fireballX[i] < 240 - this.tileSize * 3) {
						this.fireballX[i] += 15;
					} else {
						this.activeFlags[i] = 2;
						this.fireballPhase[i] = 1;
						// explosionLane is a single shared value, so a new roll moves every explosion
						// that is still animating to the new lane.
						this.explosionLane = this.randomBelow(3);
						this.attackReady = true;
						this.startShake();
						roll = this.randomBelow(4) + 10;
						if (App.instance.world.stage == 16) {
							roll = 0;
						}

						if (this.enemies[this.targetIndex].health > 0) {
							this.enemies[this.targetIndex].attack(this.game.skillPower[2][2] * this.game.attack[2] * roll / 1000, 1);
						}
					}
				}

				if (this.fireballPhase[i] == 1) {
					// Explosions play at x 208, 176 or 144 for lanes 0, 1 and 2, on the row of
					// enemy anchor 0.
					this.effectSprites[i].setX(240 - this.tileSize * (this.explosionLane + 1));
					this.effectSprites[i].setY(this.anchorPoints[0][1]);
					this.effectSprites[i].paint(graphics);
					this.effectSprites[i].nextFrame();
					if (this.effectSprites[i].getFrame() == this.effectSprites[i].getFrameCount() - 1) {
						this.fireballPhase[i] = 2;
						// The skill is done only when fireball 9's blast has finished. Earlier
						// blasts that end do not advance blastPhase.
						if (this.fireballPhase[this.fireballPhase.length - 1] == 2) {
							this.blastPhase = 12;
						}
					}
				}
			}
		} else if (this.blastPhase == 12 && !this.enemies[this.targetIndex].effectActive) {
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.castRunning = false;
			Sprite.clearCache();
			this.fireballSprites = null;
			Sprite.clearCache();
			this.effectSprites = null;
			this.activeFlags = null;
			this.fireballX = null;
			this.blastPhase = 0;
			this.busy = false;
			this.skillStage = 2;
		}

	}

	/**
	 * Hero 2's barrage: twenty fireballs in random enemy rows, each hitting the first living enemy
	 * in its row.
	 */
	private void drawFireBarrage(Graphics graphics) {
		if (this.fireballSprites == null) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= this.game.skillCost[2][3] + this.game.level[2];
			// poisonTimes holds each fireball's lane, an enemy anchor index from 0 to 2.
			this.activeFlags = new int[20];
			this.fireballX = new int[20];
			this.poisonTimes = new int[20];
			this.fireballSprites = new Sprite[20];
			this.fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");

			for (int i = 1; i < this.fireballSprites.length; i++) {
				this.fireballSprites[i] = new Sprite(this.fireballSprites[0]);
			}

			this.holding = true;
		}

		this.drawTransition(graphics, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if (this.holding) {
			return;
		}
		int i;
		// The first live frame launches fireball 0 in a random lane.
		if (this.barragePhase == 0) {
			this.barragePhase = 1;
			this.activeFlags[0] = 1;
			this.poisonTimes[0] = this.randomBelow(3);
		} else if (this.barragePhase == 1) {
			for (i = 0; i < this.activeFlags.length; i++) {
				if (this.activeFlags[i] == 1) {
					this.fireballSprites[i].setAction(1);
					this.fireballSprites[i].setX(this.fireballX[i]);
					this.fireballSprites[i].setY(this.anchorPoints[this.poisonTimes[i]][1] - 40);
					this.fireballSprites[i].paint(graphics);
					this.fireballSprites[i].nextFrame();
					graphics.drawImage(this.blastImage, this.fireballX[i], this.anchorPoints[this.poisonTimes[i]][1] - 40, 10);
					// Fireballs move 30 pixels a frame: 30, 60, ... 210, so x 210 is the one frame
					// in the (200, 230] hit window; damage is power times attack times roll over
					// 1000.
					if (this.fireballX[i] < 240) {
						this.fireballX[i] += 30;
						if (this.fireballX[i] > 200 && this.fireballX[i] <= 230) {
							// hit the first living enemy standing in this fireball's lane
							for (int i3 = 0; i3 < this.enemies.length; i3++) {
								if (this.enemies[i3].health > 0 && this.enemies[i3].posY == this.anchorPoints[this.poisonTimes[i]][1]) {
									this.attackReady = true;
									this.startShake();
									int roll = this.randomBelow(4) + 10;
									if (App.instance.world.stage == 16) {
										roll = 0;
									}

									if (this.enemies[i3].health > 0) {
										this.enemies[i3].attack(this.game.skillPower[2][3] * this.game.attack[2] * roll / 1000, 1);
									}
									break;
								}
							}
						}

						// The next fireball launches once this one passes x 120, at 150 pixels,
						// five frames later.
						if (i < this.activeFlags.length - 1 && this.fireballX[i] > 120 && this.activeFlags[i + 1] == 0) {
							this.activeFlags[i + 1] = 1;
							this.poisonTimes[i + 1] = this.randomBelow(3);
						}
					} else {
						// A fireball past 240 is retired; retiring fireball 19 ends the barrage.
						this.activeFlags[i] = 2;
						if (i == this.activeFlags.length - 1) {
							this.barragePhase = 2;
						}
					}
				}
			}
		} else if (this.barragePhase == 2 && !this.enemies[0].effectActive) {
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.castRunning = false;
			this.activeFlags = null;
			this.fireballX = null;
			this.poisonTimes = null;
			Sprite.clearCache();
			this.fireballSprites = null;
			this.barragePhase = 0;
			this.busy = false;
			this.skillStage = 2;
		}

	}

	/**
	 * Hero 2's fire burst: three rounds, each a fireball launch followed by explosions on all
	 * three enemy anchors.
	 */
	private void drawFireBurst(Graphics g) {
		if ( this.effectSprites == null ) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= (this.game.skillCost[2][4] + this.game.level[2]);
			this.fireballSprites = new Sprite[1];
			this.activeFlags = new int[1];
			this.fireballX = new int[1];
			this.fireballPhase = new int[1];
			this.fireballSprites[0] = new Sprite( "/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
			// Three explosion copies, one per enemy anchor.
			this.effectSprites = new Sprite[3];
			this.effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
			for ( int i = 1; i < this.effectSprites.length; i++ ) {
				this.effectSprites[i] = new Sprite(this.effectSprites[0]);
			}
			this.holding = true;
		}
		this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if ( this.holding ) {
			return;
		}
		// blastPhase 1 waits for the launch frame, 2 flies and explodes, and 3 cleans up.
		if ( this.blastPhase == 0 ) {
			 this.blastPhase = 1;
		} else if ( this.blastPhase < 3 ) {
			if ( this.blastPhase < 2 ) {
				 this.heroes[this.playerIndex].sprite.setAction(8);
				 if ( this.heroes[this.playerIndex].sprite.getFrame() == 6 ) {
					 this.activeFlags[0] = 1;
					 this.fireballX[0] = 64;
					 this.blastPhase++;
				}
			} else if ( this.heroes[this.playerIndex].isAnimationDone() ) {
				this.heroes[this.playerIndex].sprite.setAction(0);
			}
			for ( int fb = 0; fb < this.activeFlags.length; fb++ ) {
				if ( this.activeFlags[fb] == 1 ) {
					 this.fireballSprites[fb].setX(this.fireballX[fb]);
					 this.fireballSprites[fb].setY(184);
					 this.fireballSprites[fb].paint(g);
					 this.fireballSprites[fb].nextFrame();
					 g.drawImage(this.blastImage, this.fireballX[fb], 184, 10);
					 // The fireball runs 64, 79, ... 154 and stops once it is past 144.
					 if ( this.fireballX[fb] < 240 - this.tileSize * 3 ) {
						 this.fireballX[fb] += 15;
					 } else {
						 this.activeFlags[fb] = 2;
						 this.fireballPhase[fb] = 1;
						this.attackReady = true;
						// ----- 攻击结算
						this. startShake();
						// burstRatio ranges over 10 to 13, assuming randomBelow(n) returns 0 to
						// n-1, so the damage comes to roughly skillPower times attack times 10/300
						// to 13/300. Level 16 forces it to 0, so the hit still plays but deals no
						// damage.
						int burstRatio = this.randomBelow(4) + 10;
						if ( App.instance.world.stage == 16 ) {
						   burstRatio = 0;
						}
						// Each arrival hits every living enemy.
						for ( int b = 0; b < this.enemies.length; b++ ) {
							if ( this.enemies[b].health > 0 ) {
								 this.enemies[b].attack(((this.game.skillPower[2][4] * this.game.attack[2]) * burstRatio) / 300, 1);
							}
						}
					}
				}
				// Explosions are drawn at each enemy anchor while fireballPhase[0] is 1.
				for ( int wl = 0; wl < this.effectSprites.length; wl++ ) {
					if ( this.fireballPhase[0] == 1 ) {
						 this.effectSprites[wl].setX(this.anchorPoints[wl][0]);
						 this.effectSprites[wl].setY(this.anchorPoints[wl][1]);
						 this.effectSprites[wl].paint(g);
						 this.effectSprites[wl].nextFrame();
						 if ( this.effectSprites[0].getFrame() == this.effectSprites[0].getFrameCount() - 1 ) {
							 this.fireballPhase[0] = 2;
							 // When explosion 0 ends, hitCount counts the round; rounds 1 and 2
							 // start again from the launch.
							 this.hitCount++;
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
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.castRunning = false;
			// clearCache is called before each sprite array is dropped, following the same pattern
			// as the other skills.
			Sprite.clearCache();
			this.fireballSprites = null;
			Sprite.clearCache();
			this.effectSprites = null;
			this.activeFlags = null;
			this.fireballX = null;
			this.blastPhase = 0;
			this.hitCount = 0;
			this.busy = false;
			this.skillStage = 2;
		}
	}

	/**
	 * Hero 2's fire rain: fireballs fall on all three enemy rows at once, three times.
	 */
	private void drawFireRain(Graphics g) {
		if ( this.effectSprites == null ) {
			 this.heroes[this.playerIndex].state = 4;
			 this.heroes[this.playerIndex].sprite.setAction(3);
			 this.game.mp[2] -= (this.game.skillCost[2][5] + this.game.level[2]);
			 this.fireballSprites = new Sprite[1];
			 this.activeFlags = new int[1];
			 this.fireballPhase = new int[1];
			 this.fireballSprites[0] = new Sprite( "/spx/dahuoqiu.sprite", "/spx/dahuoqiu.png");
			 this.effectSprites = new Sprite[1];
			 this.effectSprites[0] = new Sprite(this.baseSprite);
			 this.effectSprites[0].setAction(0);
			 // poisonTimes holds each lane's falling y, starting 320 pixels above the row.
			 this.poisonTimes = new int[3];
			for ( int i = 0; i < this.poisonTimes.length; i++ ) {
				 this.poisonTimes[i] = this.anchorPoints[i][1] - 320;
			}
			 this.holding = true;
		}
		this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if ( this.holding ) {
			return;
		}
		// blastPhase 0 runs the drops and blasts, and 1 cleans up.
		if ( this.blastPhase == 0 ) {
			if ( this.activeFlags[0] == 0 ) {
				 for ( int wl = 0; wl < this.poisonTimes.length; wl++ ) {
					 this.fireballSprites[0].setX(this.anchorPoints[wl][0]);
					 this.fireballSprites[0].setY(this.poisonTimes[wl]);
					 this.fireballSprites[0].paint(g);
					// Drops fall 20 pixels a frame until within 10 of the row: from 229 - 320 =
					// -91 it takes 16 frames to reach 229. All rows start at the same offset, so
					// they land together.
					if ( this.poisonTimes[wl] < this.anchorPoints[wl][1] - 10 ) {
						 this.poisonTimes[wl] += 20;
					} else {
						 // Landing on any row starts the ground blast.
						 this.fireballPhase[0] = 1;
						if ( wl == this.poisonTimes.length - 1 ) {
							 // Lane 2's landing counts a round and hits every living enemy for
							 // power times attack times roll over 300.
							 this.hitCount++;
							if ( this.hitCount < 3 ) {
								for ( int m = 0; m < 3; m++ ) {
									// Later rounds start 30 pixels lower, so they land after 15
									// frames.
									this.poisonTimes[m] = this.anchorPoints[m][1] - 320 + 30;
								}
							} else {
								 this.activeFlags[0] = 1;
							}
							this.attackReady = true;
							// -------------------------- attack result
							this. startShake();
							// Unlike most skills, this roll is not forced to 0 on stage 16.
							int poisonMul = this.randomBelow(4) + 10;
							for ( int mm = 0; mm < this.enemies.length; mm++ ) {
								if ( this.enemies[mm].health > 0 ) {
									 this.enemies[mm].attack((((this.game.skillPower[2][5] * this.game.attack[2]) * poisonMul) / 300), 1);
								}
							}
						}
					}
				}
				this.fireballSprites[0].nextFrame();
			}
			// One blast sprite is drawn on each enemy anchor and advanced once per frame.
			if ( this.fireballPhase[0] == 1 ) {
				for ( int i2 = 0; i2 < this.poisonTimes.length; i2++ ) {
					this.effectSprites[0].setX(this.anchorPoints[i2][0]);
					this.effectSprites[0].setY(this.anchorPoints[i2][1]);
					this.effectSprites[0].paint(g);
				}
				this.effectSprites[0].nextFrame();
				// After the third round's blast ends, the skill moves to cleanup.
				if ( this.effectSprites[0].getFrame() == this.effectSprites[0].getFrameCount() - 1 ) {
					this.fireballPhase[0] = 0;
					if ( 3 == this.hitCount ) {
						this.blastPhase = 1;
					}
				}
			}
		} else if ( this.blastPhase == 1 && !this.enemies[this.targetIndex].effectActive ) {
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.castRunning = false;
			Sprite.clearCache();
			this.fireballSprites = null;
			Sprite.clearCache();
			this.effectSprites = null;
			this.activeFlags = null;
			this.fireballPhase = null;
			this.poisonTimes = null;
			this.blastPhase = 0;
			this.hitCount = 0;
			this.busy = false;
			this.skillStage = 2;
		}
	}

	/**
	 * Hero 2's attack boost: every hero whose attack buff is not running gains 100 attack for 4
	 * turns.
	 */
	private void drawAttackBoost(Graphics g) {
		if ( this.defenseState == 0 ) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= (this.game.skillCost[2][6] + this.game.level[2]);
			try {
				// A failed image load leaves attackBoostImage null.
				this.attackBoostImage = Image.createImage("/game2/gongjilitisheng.png");
			} catch (IOException ex) {}
			this.holding = true;
			this.defenseState = 1;
		}
		this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if ( this.holding ) {
			return;
		}
		// The display is queued until hero 0's heal sprite reaches its second-to-last frame.
		if ( this.defenseState == 1 ) {
			for ( int i = 0; i < this.heroes.length; i++ ) {
				if ( this.game.hp[this.heroes[i].type] > 0 ) {
					this.heroes[i].queueEffect(0, 1);
				}
			}
			if ( this.heroes[0].healSprite.getFrame() == this.heroes[0].healSprite.getFrameCount() - 2 ) {
				this.defenseState = 2;
			}
		}

		// The icon rises above every hero, 18 pixels a frame and then 1 pixel a frame, until it
		// reaches 90.
		if ( this.defenseState == 2 ) {
			 for ( int wl = 0; wl < this.heroes.length; wl++ ) {
				 g.drawImage(this.attackBoostImage, this.heroes[wl].posX, this.heroes[wl].posY - 30 - this.defenseOffset, 17);
			 }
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
				// Only heroes whose defenseBuffTicks has run out gain 100, so a recast refreshes 4
				// turns without stacking.
				for ( int i2 = 0; i2 < this.heroes.length; i2++ ) {
					if ( this.heroes[i2].defenseBuffTicks <= 0 ) {
						this.game.attack[this.heroes[i2].type] += 100;
					}
					 this.heroes[i2].defenseBuffTicks = 4;
				}
			}
		}
		// The skill ends after hero 0's numbers and effects have cleared.
		if ( this.defenseState == 3 && !this.heroes[0].hitNumbersVisible && !this.heroes[0].critNumbersVisible && !this.heroes[0].effectPending ) {
			this.castRunning = false;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.defenseState = 0;
			this.busy = false;
			this.skillStage = 2;
		}
	}

	/**
	 * Hero 2's fire and ice: five fireballs at the target, each leaving burn and ice sprites.
	 */
	private void drawFireIce(Graphics g) {
		if ( this.effectSprites == null ) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= (this.game.skillCost[2][7] + this.game.level[2]);
			this.fireballSprites = new Sprite[1];
			this.activeFlags = new int[1];
			this.fireballX = new int[1];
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
		// blastPhase 1 waits for the launch frame, 2 flies and hits, and 3 cleans up.
		if ( this.blastPhase == 0 ) {
			 this.blastPhase = 1;
		} else if ( this.blastPhase < 3 ) {
			if ( this.blastPhase < 2 ) {
				 this.heroes[this.playerIndex].sprite.setAction(8);
				 if ( this.heroes[this.playerIndex].sprite.getFrame() == 6 ) {
					 this.activeFlags[0] = 1;
					 this.fireballX[0] = 64;
					 this.blastPhase++;
				}
			} else if ( this.heroes[this.playerIndex].isAnimationDone() ) {
				this.heroes[this.playerIndex].sprite.setAction(0);
			}
			for ( int fb = 0; fb < this.activeFlags.length; fb++ ) {
				if ( this.activeFlags[fb] == 1 ) {
					 this.fireballSprites[fb].setX(this.fireballX[fb]);
					 this.fireballSprites[fb].setY(184);
					 this.fireballSprites[fb].paint(g);
					 this.fireballSprites[fb].nextFrame();
					 g.drawImage(this.blastImage, this.fireballX[fb], 184, 10);
					 if ( this.fireballX[fb] < 240 - (this.tileSize * 3) ) {
						 this.fireballX[fb] += 15;
					} else {
						 // Each arrival counts a hit; the first four restart the launch.
						 this.hitCount++;
						if ( this.hitCount < 5 ) {
							 this.blastPhase = 1;
						}
						 this.activeFlags[fb] = 2;
						 this.fireballPhase[fb] = 1;
						// burnCount and iceCount are each 1 or 2. They set how many burn sprites
						// and how many ice sprites are drawn on the target.
						this.burnCount = this.randomBelow(2) + 1;
						this.iceCount = this.randomBelow(2) + 1;
						this.attackReady = true;
						this. startShake();
						int burstRatio = this.randomBelow(4) + 10;
						if ( App.instance.world.stage == 16 ) {
						   burstRatio = 0;
						}
						if ( this.enemies[this.targetIndex].health > 0 ) {
							 this.enemies[this.targetIndex].attack(((this.game.skillPower[2][7] * this.game.attack[2]) * burstRatio) / 500, 1);
						}
					}
				}
				// Burn sprites are drawn at the target's x - 30 and x - 10, and ice sprites at x +
				// 10 and x + 30, as many of each as rolled.
				if ( this.fireballPhase[0] == 1 ) {
					for ( int fi = 0; fi < this.burnCount; fi++ ) {
						this.effectSprites[0].setX((this.enemies[this.targetIndex].posX - 30) + (fi * 20));
						this.effectSprites[0].setY(this.enemies[this.targetIndex].posY);
						this.effectSprites[0].paint(g);
					}
					this.effectSprites[0].nextFrame();
					// The ice sprite steps only once per frame, however many copies are drawn.
					for ( int ic = 0; ic < this.iceCount; ic++ ) {
						this.iceSprites[0].setX(this.enemies[this.targetIndex].posX + 10 + (ic * 20));
						this.iceSprites[0].setY(this.enemies[this.targetIndex].posY);
						this.iceSprites[0].paint(g);
					}
					this.iceSprites[0].nextFrame();
					// After the fifth hit's blast, the skill moves to cleanup.
					if ( this.effectSprites[0].getFrame() == this.effectSprites[0].getFrameCount() - 1 ) {
						 this.fireballPhase[0] = 2;
						if ( this.hitCount == 5 ) {
							 this.blastPhase = 3;
						}
					}
				}
			}
		} else if ( this.blastPhase == 3 && !this.enemies[this.targetIndex].effectActive ) {
			this.heroes[this.playerIndex].onKeyPressed(1000);
			this.castRunning = false;
			Sprite.clearCache();
			this.fireballSprites = null;
			Sprite.clearCache();
			this.effectSprites = null;
			Sprite.clearCache();
			this.iceSprites = null;
			this.activeFlags = null;
			this.fireballX = null;
			this.blastPhase = 0;
			this.hitCount = 0;
			this.busy = false;
			this.skillStage = 2;
		}
	}

	/**
	 * Hero 2's lightning barrage: five lightning waves on every enemy while up to sixteen
	 * fireballs cross random rows.
	 */
	private void drawLightning(Graphics g) {
		if ( this.lightningSprite == null ) {
			this.heroes[this.playerIndex].state = 4;
			this.heroes[this.playerIndex].sprite.setAction(3);
			this.game.mp[2] -= (this.game.skillCost[2][8] + this.game.level[2]);
			this.lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
			// Sixteen fireballs with their own x positions and lanes.
			this.activeFlags = new int[16];
			this.fireballX = new int[16];
			this.poisonTimes = new int[16];
			this.fireballSprites = new Sprite[16];
			this.fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
			for ( int i = 1; i < this.fireballSprites.length; i++ ) {
				this.fireballSprites[i] = new Sprite(this.fireballSprites[0]);
			}
		}
		// castStep works as the skill's stage counter. 0 means the skill has not started, 1 to 5
		// means it is running, and 6 means it is finishing.
		if ( this.castStep == 0 ) {
			this.holding = true;
			this.castStep = 1;
			this.activeFlags[0] = 1;
		}
		this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if ( this.holding ) {
			return;
		}
		if ( this.castStep > 0 && this.castStep < 6 ) {
			// A damage wave lands only when more than 12 ticks have passed since the last one.
			// Each wave adds 1 to castStep, which starts at 1, so exactly five waves land before
			// the cleanup branch at 6.
			if ( !this.boltDone && this.strikeTimer > 12 ) {
				 this.boltCount = this.randomBelow(3) + 2;
				 this.boltDone = true;
				 this.castStep++;
				 this.strikeTimer = 0;
				 this.attackReady = true;
				 this. startShake();
				int burstRatio = this.randomBelow(4) + 10;
				for ( int i2 = 0; i2 < this.enemies.length; i2++ ) {
					if ( this.enemies[i2].health > 0 ) {
						 this.enemies[i2].attack((((this.game.skillPower[2][8] * this.game.attack[2]) * burstRatio) / 1000), 1);
					}
				}
			}
			this.strikeTimer++;
			// Fireballs only draw here; their damage comes from the waves.
			for ( int fb = 0; fb < this.activeFlags.length; fb++ ) {
				if ( this.activeFlags[fb] == 1 ) {
					 this.fireballSprites[fb].setAction(0);
					 this.fireballSprites[fb].setX(this.fireballX[fb]);
					 this.fireballSprites[fb].setY(this.anchorPoints[this.poisonTimes[fb]][1] - 40);
					 this.fireballSprites[fb].paint(g);
					 this.fireballSprites[fb].nextFrame();
					 g.drawImage(this.blastImage, this.fireballX[fb], this.anchorPoints[this.poisonTimes[fb]][1] - 40, 10);
					 if ( this.fireballX[fb] < 240 ) {
						 this.fireballX[fb] += 30;
						 // Each fireball starts the next once it passes 120. The chain stops at
						 // sixteen and does not restart.
						 if ( fb < this.activeFlags.length - 1 && this.fireballX[fb] > 120 && this.activeFlags[fb + 1] == 0 ) {
							 this.activeFlags[fb + 1] = 1;
							 this.poisonTimes[fb + 1] = this.randomBelow(3);
						}
					} else {
						 this.activeFlags[fb] = 2;
					}
				}
			}
		} else if ( this.castStep == 6 && !this.boltDone && !this.enemies[0].effectActive ) {
			this.castRunning = false;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.lightningSprite = null;
			Sprite.clearCache();
			this.fireballSprites = null;
			this.castStep = 0;
			this.boltCount = 0;
			this.strikeTimer = 0;
			this.busy = false;
			this.skillStage = 2;
		}

		// The lightning is drawn above enemy anchor 0.
		this.drawLightning(g, this.anchorPoints[0][0], this.anchorPoints[0][1] - 30);
	}

	// Six fireballs launched one after another
	private void drawFireballChain(Graphics g) {
		if ( this.chainSprites == null ) {
			 this.heroes[this.playerIndex].state = 4;
			 // The type 3 hero pays no mana for this skill.
			 this.heroes[this.playerIndex].sprite.setAction(0);
			 this.chainSprites = new Sprite[6];
			 this.effectSprites = new Sprite[6];
			 this.fireballPhase = new int[6];
			 this.chainSprites[0] = new Sprite( "/spx/huoqiu.sprite", "/spx/huoqiu.png");
			 this.chainSprites[0].setTransform(2);
			 this.effectSprites[0] = new Sprite(this.baseSprite);
			 this.effectSprites[0].setAction(0);
		   for ( int i = 1; i < this.chainSprites.length; i++ ) {
			   this.chainSprites[i] = new Sprite(this.chainSprites[0]);
			   this.effectSprites[i] = new Sprite(this.effectSprites[0]);
		   }
		   this.chainX = new int[6];
		   this.chainY = new int[6];
		   this.chainStates = new int[6];
		   this.chainSteps = new int[6];

		   this.holding = true;
		}
		this.drawTransition(g, this.heroes[this.playerIndex].posX, this.heroes[this.playerIndex].posY - 30);
		if ( this.holding ) {
			return;
		}
		// The first live frame releases fireball 0.
		if ( this.chainStates[0] == 0 ) {
			 this.chainStates[0] = 1;
		} else {
			if ( this.fireballPhase[this.fireballPhase.length - 1] < 2 ) {
				 // The hero stays on action 2 while any fireball is unfinished.
				 this.heroes[this.playerIndex].sprite.setAction(2);
				 for ( int i = 0; i < this.chainSprites.length; i++ ) {
					 if ( this.chainStates[i] == 1 ) {
						  this.chainSprites[i].setX(this.chainX[i]);
						  this.chainSprites[i].setY(this.chainY[i]);
						  this.chainSprites[i].paint(g);
						  this.chainSprites[i].nextFrame();
						 if ( this.chainSteps[i] < this.chainStepCount[i] ) {
							  this.chainSteps[i]++;
							  // The fireball moves from its start toward x = 240 minus
							  // chainEndX[i] in chainStepCount[i] equal integer steps. With a start of
							  // 0, chainEndX[i] 40 and chainStepCount[i] 8, each step is 200 / 8 = 25
							  // pixels, and any remainder is dropped.
							  this.chainX[i] += (240 - this.chainEndX[i]) / this.chainStepCount[i];
							  this.chainY[i] += this.chainEndY[i] / this.chainStepCount[i];
						} else {
							  this.chainStates[i] = 2;
							  this.fireballPhase[i] = 1;
							 // After stage 25, each landing hits every living enemy for hero type
							 // 0's first skill power divided by 6, plus 0 to 19: with power 60,
							 // that is 10 to 29.
							 if ( App.instance.world.stage > 25 ) {
								 for ( int l = 0; l < this.enemies.length; l++ ) {
									 this.attackReady = true;
									 this. startShake();
									 int burstRatio = this.randomBelow(20);
									 if ( this.enemies[l].health > 0 ) {
										  this.enemies[l].attack(((this.game.skillPower[0][0] / 6) + burstRatio), 1);
									 }
								 }
							  } else {
								  // On stages up to 25 a landing puts the target in state 9
								  // instead of dealing damage.
								  this.enemies[this.targetIndex].state = 9;
							 }
						 }
					 }
					 // The next fireball is released only when this one has taken exactly 8 steps.
					 // If chainStepCount[i] were below 8, chainSteps[i] would never reach 8 and the chain
					 // would stop, so the last fireball would never finish.
					 if ( i < this.chainSprites.length - 1 && this.chainSteps[i] == 8 ) {
						  this.chainStates[i + 1] = 1;
					 }
				 }
				 // Each landed fireball plays its ground effect once.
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
			// Once fireball 5's effect is over, the target is set back to state 0 and everything
			// is freed.
			this.castRunning = false;
			this.enemies[this.targetIndex].state = 0;
			this.heroes[this.playerIndex].onKeyPressed(1000);
			Sprite.clearCache();
			this.chainSprites = null;
			Sprite.clearCache();
			this.effectSprites = null;
			this.chainX = null;
			this.chainY = null;
			this.chainStates = null;
			this.chainSteps = null;
			this.fireballPhase = null;
			this.busy = false;
			this.skillStage = 2;
		}
	}

	/**
	 * Draws the lightning at (targetX, targetY) while boltDone is set, then clears boltDone after
	 * one cycle.
	 */
	private void drawLightning(Graphics g, int targetX, int targetY) {
		if (boltDone) {
			int i;
			// Three or four bolts use offsets 0 up, including their y offsets.
			if (boltCount > 2) {
				for (i = 0; i < boltCount; i++) {
					lightningSprite.setX(targetX + boltOffsets[i][0]);
					lightningSprite.setY(targetY + boltOffsets[i][1]);
					lightningSprite.paint(g);
				}
			} else {
				// Two bolts use offsets 1 and 2 at the target's y, 15 pixels each side.
				for (i = 0; i < boltCount; i++) {
					lightningSprite.setX(targetX + boltOffsets[i + 1][0]);
					lightningSprite.setY(targetY);
					lightningSprite.paint(g);
				}
			}
			// The sprite steps once per frame for all bolts. Clearing boltDone at the last frame
			// allows the next strike.
			lightningSprite.nextFrame();
			if (lightningSprite.getFrame() == lightningSprite.getFrameCount() - 1) {
				lightningSprite.setFrame(0);
				boltDone = false;
			}
		}
	}

	/**
	 * Drives one enemy skill turn while enemySkillPending is set. The game-over check comes after the speech
	 * bubble is drawn, so the bubble still shows.
	 */
	private void updateBattle(Graphics g) {
		drawSpeechBubble(g);
		if (speechBubbleShown) {
			return;
		}
		// The enemy side of paintAttack: approach, the move for the enemy's type, then return.
		if (enemySkillPending) {
			// skillStage: 0 moves both sides into place, 1 plays the skill, 2 moves them back
			if (skillStage == 0) {
				if (startX == 0) {
					// Type 9 always targets hero 0; the others draw a living hero at random.
					if (enemies[activeIndex].type != 9) {
						// This retries until it draws a hero whose hp is above zero, so it never
						// ends if every hero is down. When stageId is 116 it forces slot 1 every
						// time, alive or not.
						do {
							heroTargetIndex = randomBelow(heroes.length);
							if (App.instance.world.stage == 116) {
								heroTargetIndex = 1;
							}
						} while (App.instance.world.stage != 116 && game.hp[heroes[heroTargetIndex].type] <= 0);
					} else {
						heroTargetIndex = 0;
					}
					startX = enemies[activeIndex].posX;
					startY = enemies[activeIndex].posY;
					// The per-frame step is the distance divided by moveFrames with integer
					// division, so it can fall short; the final step snaps the unit onto the anchor once
					// moveFrame reaches moveFrames. For example, a 47-pixel gap at moveFrames 5
					// moves 9 per frame, reaching 45, and the snap adds the last 2.
					deltaX = (anchorPoints[0][0] - startX) / moveFrames;
					deltaY = (anchorPoints[0][1] - startY) / moveFrames;
					if (enemies.length > 2) {
						if (activeIndex != 1) {
							// A third enemy standing in slot 1 is pushed toward the attacker's
							// start point, so the attacker and slot 1 trade places. The original
							// spot is saved in guardHomeX/guardHomeY and restored on the way back.
							guardHomeX = enemies[1].posX;
							guardHomeY = enemies[1].posY;
							guardStepDx = (startX - guardHomeX) / moveFrames;
							guardStepDy = (startY - guardHomeY) / moveFrames;
						}
					}
					// The target hero slides to hero anchor 0 while the enemy takes enemy anchor
					// 0.
					targetHomeX = heroes[heroTargetIndex].posX;
					targetHomeY = heroes[heroTargetIndex].posY;
					targetStepDx = (heroAnchors[0][0] - targetHomeX) / moveFrames;
					targetStepDy = (heroAnchors[0][1] - targetHomeY) / moveFrames;
					if (heroes.length > 2) {
						if (heroTargetIndex != 0) {
							// When the target is not hero 0, hero 0 slides into the target's old
							// spot and the target takes anchor 0. targetGuardHomeX/targetGuardHomeY keep hero
							// 0's position for the return trip.
							targetGuardHomeX = heroes[0].posX;
							targetGuardHomeY = heroes[0].posY;
							targetGuardStepDx = (targetHomeX - targetGuardHomeX) / moveFrames;
							targetGuardStepDy = (targetHomeY - targetGuardHomeY) / moveFrames;
						}
					}
				}
				// All four movers step each frame.
				moveFrame++;
				enemies[activeIndex].posX += deltaX;
				enemies[activeIndex].posY += deltaY;
				if (enemies.length > 2) {
					if (activeIndex != 1) {
						enemies[1].posX += guardStepDx;
						enemies[1].posY += guardStepDy;
					}
				}
				heroes[heroTargetIndex].posX += targetStepDx;
				heroes[heroTargetIndex].posY += targetStepDy;
				if (heroes.length > 2) {
					if (heroTargetIndex != 0) {
						heroes[0].posX += targetGuardStepDx;
						heroes[0].posY += targetGuardStepDy;
					}
				}
				// The last frame snaps each mover onto its spot; enemy 1 and hero 0 take the
				// places the mover and the target left.
				if (moveFrame == moveFrames) {
					enemies[activeIndex].posX = anchorPoints[0][0];
					enemies[activeIndex].posY = anchorPoints[0][1];
					if (enemies.length > 2) {
						if (activeIndex != 1) {
							enemies[1].posX = startX;
							enemies[1].posY = startY;
						}
					}
					heroes[heroTargetIndex].posX = heroAnchors[0][0];
					heroes[heroTargetIndex].posY = heroAnchors[0][1];
					if (heroes.length > 2) {
						if (heroTargetIndex != 0) {
							heroes[0].posX = targetHomeX;
							heroes[0].posY = targetHomeY;
						}
					}
					skillStage = 1;
					moveFrame = 0;
				}
			} else if (skillStage == 1) {
				// Moves pause while the victory glow runs.
				if (!glowing) {
					// Type 2: three rounds of a single fireball, each hitting the whole party.
					if (enemies[activeIndex].type == 2) {
						if (effectSprites == null) {
							enemies[activeIndex].state = 4;
							enemies[activeIndex].sprite.setAction(0);
							fireballSprites = new Sprite[1];
							activeFlags = new int[1];
							fireballX = new int[1];
							fireballPhase = new int[1];
							fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
							fireballSprites[0].setTransform(2);
							effectSprites = new Sprite[3];
							effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							for (int i = 1; i < effectSprites.length; i++) {
								effectSprites[i] = new Sprite(effectSprites[0]);
							}
							holding = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 30);
						// Every skill branch pauses on its first frame while drawTransition runs.
						// holding is cleared elsewhere, and until then nothing below executes.
						if (holding) {
							return;
						}
						// blastPhase 1 waits for the launch frame, 2 flies and explodes, and 3 or
						// more cleans up.
						if (blastPhase == 0) {
							blastPhase = 1;
						} else {
							// Cleanup waits for hero 0's hit numbers to clear.
							if (blastPhase >= 3) {
								if (blastPhase == 3 && !heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
									enemies[activeIndex].onKeyPressed(1000);
									castRunning = false;
									Sprite.clearCache();
									fireballSprites = null;
									Sprite.clearCache();
									effectSprites = null;
									activeFlags = null;
									fireballX = null;
									blastPhase = 0;
									hitCount = 0;
									busy = false;
									skillStage = 2;
								}
								return;
							}
							if (blastPhase < 2) {
								enemies[activeIndex].sprite.setAction(2);
								// The fireball launches on frame 15 of action 2 and starts at
								// x=176. It moves 15 per frame until x is at most tileSize*3 (96);
								// at 15 px per frame that takes 6 frames, ending at x=86.
								if (enemies[activeIndex].sprite.getFrame() == 15) {
									activeFlags[0] = 1;
									fireballX[0] = 176;
									blastPhase++;
								}
							} else if (enemies[activeIndex].isLastFrame()) {
								enemies[activeIndex].sprite.setAction(0);
							}
							for (int i = 0; i < activeFlags.length; i++) {
								if (activeFlags[i] == 1) {
									fireballSprites[i].setX(fireballX[i]);
									fireballSprites[i].setY(192);
									fireballSprites[i].paint(g);
									fireballSprites[i].nextFrame();
									if (fireballX[i] > tileSize * 3) {
										fireballX[i] -= 15;
									} else {
										activeFlags[i] = 2;
										fireballPhase[i] = 1;
										attackReady = true;
										startShake();
										// Each arrival hits every living hero for damage / 3 plus
										// 10 to 13: 40 to 43 for damage 120.
										int bonus = randomBelow(4) + 10;
										for (int j = 0; j < heroes.length; j++) {
											if (game.hp[heroes[j].type] > 0) {
												heroes[j].attack(enemies[activeIndex].damage / 3 + bonus, 1, 3);
											}
										}
									}
								}
								// Only fireballPhase[0] is checked, so all three explosion copies
								// play together and the loop is driven by copy 0's last frame.
								for (int k = 0; k < effectSprites.length; k++) {
									if (fireballPhase[0] == 1) {
										effectSprites[k].setX(heroAnchors[k][0]);
										effectSprites[k].setY(heroAnchors[k][1]);
										effectSprites[k].paint(g);
										effectSprites[k].nextFrame();
										if (effectSprites[0].getFrame() == effectSprites[0].getFrameCount() - 1) {
											fireballPhase[0] = 2;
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
						// Type 5: ten shots fired from its attack action.
						if (enemySkillStep == 0) {
							enemies[activeIndex].state = 4;
							enemySkillStep = 1;
							holding = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
						if (holding) {
							return;
						}
						// Once ten shots are out and hero 0's numbers are gone, the move ends.
						if (enemySkillStep >= 11) {
							if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								enemies[activeIndex].onKeyPressed(1000);
								enemySkillStep = 0;
								busy = false;
								skillStage = 2;
							}
							return;
						}
						// Frame 6 of action 7 fires each shot. The sprite must show frame 6 on a
						// painted frame for a shot to count.
						enemies[activeIndex].sprite.setAction(7);
						// Each time action 7 shows frame 6 the step count rises by one. The skill
						// ends when enemySkillStep reaches 11, which is after 10 such frames.
						if (enemies[activeIndex].sprite.getFrame() == 6) {
							enemies[activeIndex].addShot(0);
							enemySkillStep++;
						}
						if (enemySkillStep == 11 && enemies[activeIndex].isLastFrame()) {
							enemies[activeIndex].sprite.setAction(0);
						}
					} else if (enemies[activeIndex].type == 6) {
						if (fireballSprites == null) {
							enemies[activeIndex].state = 4;
							volleyX = new int[10];
							fireballSprites = new Sprite[10];
							fireballSprites[0] = new Sprite("/spx/dahuoqiu1.sprite", "/spx/dahuoqiu1.png");
							fireballSprites[0].setTransform(2);
							// The loop starts at 0, so slot 0 is copied from itself too.
							for (int k = 0; k < fireballSprites.length; k++) {
								fireballSprites[k] = new Sprite(fireballSprites[0]);
							}
							volleyBlastState = new int[10];
							effectSprites = new Sprite[3];
							effectSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							for (int l = 1; l < effectSprites.length; l++) {
								effectSprites[l] = new Sprite(effectSprites[0]);
							}
							holding = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
						if (holding) {
							return;
						}
						// The first live frame launches fireball 0 and rolls the first explosion
						// group.
						if (enemySkillStep == 0) {
							enemySkillStep = 1;
							volleyX[0] = 240 + randomBelow(50);
							volleyBlastState[0] = 1;
							// explosionCount picks how many heroes (1..3) get an explosion, and
							// explosionStart picks the first anchor index. 1+random(3), 2+random(2)
							// and a fixed 0 keep explosionStart+explosionCount within the three
							// heroAnchors.
							explosionCount = randomBelow(3) + 1;
							if (explosionCount == 1) {
								explosionStart = randomBelow(3);
							} else if (explosionCount == 2) {
								explosionStart = randomBelow(2);
							} else {
								explosionStart = 0;
							}
						} else if (enemySkillStep == 1) {
							for (int i1 = 0; i1 < fireballSprites.length; i1++) {
								if (volleyX[i1] > 0) {
									fireballSprites[i1].setX(volleyX[i1]);
									// Fireball i flies along hero row i % 3, 40 pixels up.
									fireballSprites[i1].setY(heroAnchors[i1 % 3][1] - 40);
									fireballSprites[i1].paint(g);
									fireballSprites[i1].nextFrame();
									volleyX[i1] -= 10;
									// Moving 10 pixels a frame, each fireball is in [40, 50) on
									// exactly one frame; every living hero then takes damage / 10
									// plus 0 to 19.
									if (volleyX[i1] < 50 && volleyX[i1] >= 40) {
										attackReady = true;
										startShake();
										int bonus = randomBelow(20);
										for (int k1 = 0; k1 < heroes.length; k1++) {
											if (game.hp[heroes[k1].type] > 0) {
												heroes[k1].attack(enemies[activeIndex].damage / 10 + bonus, 1, 10);
											}
										}
									}
									if (volleyX[i1] <= 0) {
										volleyX[i1] = -10;
									}
									// Fireball i + 1 starts when fireball i is between 180 and
									// 190, 5 to 6 frames later.
									if (i1 < fireballSprites.length - 1) {
										if (volleyX[i1] < 190 && volleyX[i1] >= 180) {
											volleyX[i1 + 1] = 240 + randomBelow(50);
										}
									}
								}
								// Explosions play over explosionCount neighbouring hero anchors.
								// When explosion 0 ends, the next fireball's group takes over and
								// a new group is rolled.
								for (int l1 = 0; l1 < explosionCount; l1++) {
									if (volleyBlastState[i1] == 1) {
										effectSprites[l1].setX(heroAnchors[l1 + explosionStart][0]);
										effectSprites[l1].setY(heroAnchors[l1 + explosionStart][1]);
										effectSprites[l1].paint(g);
										effectSprites[l1].nextFrame();
										if (i1 < fireballSprites.length - 1) {
											if (effectSprites[0].getFrame() == effectSprites[0].getFrameCount() - 1) {
												volleyBlastState[i1 + 1] = 1;
												volleyBlastState[i1] = 2;
												explosionCount = randomBelow(3) + 1;
												if (explosionCount == 1) {
													explosionStart = randomBelow(3);
												} else if (explosionCount == 2) {
													explosionStart = randomBelow(2);
												} else {
													explosionStart = 0;
												}
											}
										}
									}
								}
							}
							// The move ends when the last fireball has reached -10.
							if (volleyX[fireballSprites.length - 1] == -10) {
								enemySkillStep = 2;
							}
						} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
							castRunning = false;
							enemies[activeIndex].onKeyPressed(1000);
							fireballSprites = null;
							Sprite.clearCache();
							effectSprites = null;
							volleyBlastState = null;
							explosionCount = 0;
							explosionStart = 0;
							enemySkillStep = 0;
							busy = false;
							skillStage = 2;
						}
					} else if (enemies[activeIndex].type == 7) {
						if (chargeStage == 0) {
							enemies[activeIndex].state = 4;
							enemies[activeIndex].sprite.setAction(0);
							holding = true;
							chargeStage = 1;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
						if (holding) {
							return;
						}
						// After the charge, cleanup waits for hero 0's numbers.
						if (chargeStage != 1) {
							if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								enemies[activeIndex].onKeyPressed(1000);
								chargeStage = 0;
								chargeIndex = 0;
								busy = false;
								skillStage = 2;
							}
							return;
						}
						// The charge starts on action 1.
						if (enemies[activeIndex].sprite.getAction() != 1
								&& enemies[activeIndex].sprite.getAction() != 2
								&& enemies[activeIndex].sprite.getAction() != 3) {
							enemies[activeIndex].sprite.setAction(1);
						}
						// From frame 6 of action 1, and during action 2, velocity is -15.
						if (enemies[activeIndex].sprite.getAction() == 1
								&& enemies[activeIndex].sprite.getFrame() > 5
								|| enemies[activeIndex].sprite.getAction() == 2) {
							enemies[activeIndex].velocity = -15;
						}
						// During action 3 velocity follows chargeDelays one entry per frame, so
						// action 3 may last at most twelve frames.
						if (enemies[activeIndex].sprite.getAction() == 3) {
							enemies[activeIndex].velocity = -chargeDelays[chargeIndex];
							chargeIndex++;
						}
						// The steps below run on last frames only.
						if (!enemies[activeIndex].isLastFrame()) {
							return;
						}
						// The end of action 1 hits the target hero for damage plus 0 to 19.
						if (enemies[activeIndex].sprite.getAction() == 1) {
							enemies[activeIndex].sprite.setAction(2);
							attackReady = true;
							startShake();
							int bonus = randomBelow(20);
							if (game.hp[heroes[heroTargetIndex].type] > 0) {
								heroes[heroTargetIndex].attack(enemies[activeIndex].damage + bonus, 1, 1);
							}
						} else if (enemies[activeIndex].sprite.getAction() == 2) {
							enemies[activeIndex].sprite.setAction(3);
							enemies[activeIndex].posX = 400;
						} else if (enemies[activeIndex].sprite.getAction() == 3) {
							chargeStage = 2;
							enemies[activeIndex].velocity = 0;
							enemies[activeIndex].sprite.setAction(0);
						}
					} else if (enemies[activeIndex].type == 8) {
						if (explosionSprites == null) {
							enemies[activeIndex].state = 4;
							enemies[activeIndex].sprite.setAction(0);
							enemyOrder = new int[10];
							explosionSprites = new Sprite[10];
							explosionSprites[0] = new Sprite("/spx/huobaoxiaoguo.sprite", "/spx/huobaoxiaoguo.png");
							for (int i = 1; i < explosionSprites.length; i++) {
								explosionSprites[i] = new Sprite(explosionSprites[0]);
							}
							fireX = enemies[activeIndex].posX;
							holding = true;
						}
						drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 30);
						if (holding) {
							return;
						}
						// fireStage 1 launches at frame 5 of action 1; any later stage is cleanup.
						if (fireStage == 0) {
							enemies[activeIndex].sprite.setAction(1);
							fireStage = 1;
						} else if (fireStage != 1) {
							if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								enemies[targetIndex].onKeyPressed(1000);
								Sprite.clearCache();
								explosionSprites = null;
								enemyOrder = null;
								fireStage = 0;
								fireX = 0;
								fireIndex = 0;
								busy = false;
								skillStage = 2;
							}
							return;
						} else {
							// bigFireballState is 1 while the flame trail advances, 2 after the hit,
							// and 0 once the last spawned flame finishes its animation.
							if (fireStage == 1
									&& enemies[activeIndex].sprite.getAction() == 1
									&& enemies[activeIndex].sprite.getFrame() == 5) {
								bigFireballState = 1;
							}
							// The enemy goes idle when its action ends.
							if (enemies[activeIndex].isLastFrame()) {
								enemies[activeIndex].sprite.setAction(0);
							}
							if (bigFireballState <= 0) {
								return;
							}
							// Trail explosions play at their recorded x on the target's row.
							for (int i = 0; i < enemyOrder.length; i++) {
								if (enemyOrder[i] > 0) {
									explosionSprites[i].setX(enemyOrder[i]);
									explosionSprites[i].setY(heroes[heroTargetIndex].posY);
									explosionSprites[i].paint(g);
									explosionSprites[i].nextFrame();
									if (explosionSprites[i].getFrame() == explosionSprites[i].getFrameCount() - 1) {
										enemyOrder[i] = 0;
									}
									if (i > fireMaxIndex) {
										fireMaxIndex = i;
									}
								}
							}
							// When the last trail explosion ends, fireStage moves to cleanup.
							if (explosionSprites[fireMaxIndex].getFrame() == explosionSprites[fireMaxIndex].getFrameCount() - 1) {
								bigFireballState = 0;
								fireStage++;
							}
							if (bigFireballState != 1) {
								return;
							}
							// The fireball moves 18 pixels a frame from the enemy's x. From 176
							// toward a hero at 64 it takes 7 moves (ending at 50), with trail
							// slots at 158, 122, 86 and 50.
							if (fireX > heroes[heroTargetIndex].posX) {
								fireX -= 18;
								if (fireIndex % 2 == 0) {
									enemyOrder[fireIndex] = fireX;
								}
								fireIndex++;
							} else {
								fireX = -100;
								attackReady = true;
								startShake();
								// On stage 116 the hit is fixed at 9999.
								if (App.instance.world.stage == 116) {
									heroes[heroTargetIndex].attack(9999, 1, 1);
								} else {
									int bonus = randomBelow(20);
									if (game.hp[heroes[heroTargetIndex].type] > 0) {
										heroes[heroTargetIndex].attack(
												enemies[activeIndex].damage + bonus, 1,
												1);
									}
								}
								bigFireballState = 2;
							}
						}
					} else if (enemies[activeIndex].type == 9) {
						switch (enemies[activeIndex].specialMove) {
						// Move 0: six fireballs from the right edge toward the heroes, each
						// hitting the whole party.
						case 0:
							if (chainSprites == null) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								chainSprites = new Sprite[6];
								effectSprites = new Sprite[6];
								fireballPhase = new int[6];
								chainSprites[0] = new Sprite("/spx/huoqiu.sprite", "/spx/huoqiu.png");
								chainSprites[0].setTransform(0);
								effectSprites[0] = new Sprite(baseSprite);
								effectSprites[0].setAction(0);
								for (int k2 = 1; k2 < chainSprites.length; k2++) {
									chainSprites[k2] = new Sprite(chainSprites[0]);
									effectSprites[k2] = new Sprite(effectSprites[0]);
								}

								// Every fireball starts at x 240.
								chainX = new int[6];
								for (int j3 = 0; j3 < chainX.length; j3++) {
									chainX[j3] = 240;
								}

								chainY = new int[6];
								chainStates = new int[6];
								chainSteps = new int[6];
								holding = true;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (holding) {
								return;
							}
							// The first live frame releases fireball 0.
							if (chainStates[0] == 0) {
								chainStates[0] = 1;
							} else if (fireballPhase[fireballPhase.length - 1] < 2) {
								// The enemy plays action 6 and then holds action 4 while the move
								// runs.
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								for (int k3 = 0; k3 < chainSprites.length; k3++) {
									if (chainStates[k3] == 1) {
										chainSprites[k3].setX(chainX[k3]);
										chainSprites[k3].setY(chainY[k3]);
										chainSprites[k3].paint(g);
										chainSprites[k3].nextFrame();
										// Each tower moves from x=240 to chainEndX[k] in
										// chainStepCount[k] integer steps, so the truncated step can
										// leave it short of the target. chainStepCount entries must be
										// non-zero.
										if (chainSteps[k3] < chainStepCount[k3]) {
											chainSteps[k3]++;
											chainX[k3] -= (240 - chainEndX[k3]) / chainStepCount[k3];
											chainY[k3] += chainEndY[k3] / chainStepCount[k3];
										} else {
											chainStates[k3] = 2;
											fireballPhase[k3] = 1;
											attackReady = true;
											startShake();
											// Each landing hits every living hero for damage / 6
											// plus 0 to 19. On stage 20 the last fireball instead
											// deals 9999 to every hero.
											if (App.instance.world.stage != 20
													|| k3 != chainSprites.length - 1) {
												int bonus = randomBelow(20);
												for (int l4 = 0; l4 < heroes.length; l4++) {
													if (game.hp[heroes[l4].type] > 0) {
														heroes[l4].attack(enemies[activeIndex].damage / 6 + bonus, 1, 6);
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
									// chainStepCount below 8 stops the chain and the skill never
									// finishes.
									if (k3 < chainSprites.length - 1 && chainSteps[k3] == 8) {
										chainStates[k3 + 1] = 1;
									}
								}

								for (int i4 = 0; i4 < fireballPhase.length; i4++) {
									if (fireballPhase[i4] == 1) {
										effectSprites[i4].paint(g);
										effectSprites[i4].nextFrame();
										if (effectSprites[i4].getFrame() == effectSprites[i4].getFrameCount() - 1) {
											fireballPhase[i4] = 2;
										}
									}
								}

							} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								// On stage 20 the move ends by turning on battleMode.
								if (App.instance.world.stage == 20) {
									battleMode = true;
									phase = 1;
									subMenuOpen = 0;
								}
								enemies[activeIndex].onKeyPressed(1000);
								Sprite.clearCache();
								chainSprites = null;
								Sprite.clearCache();
								effectSprites = null;
								chainX = null;
								chainY = null;
								chainStates = null;
								chainSteps = null;
								fireballPhase = null;
								busy = false;
								skillStage = 2;
							}
							break;

						// Move 1: four lightning strikes on the whole party.
						case 1:
							if (lightningSprite == null) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								lightningSprite = new Sprite("/spx/shandian.sprite", "/spx/shandian.png");
								holding = true;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (holding) {
								return;
							}
							// The first live frame sets boltStep to 1; strikes run while it is
							// below 5.
							if (boltStep == 0) {
								boltStep = 1;
							} else if (boltStep < 5) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								// A bolt fires about every 13 frames. boltStep starts at 1 and
								// the branch runs while it is below 5, so four bolts land at
								// damage/4 each. boltDone is cleared elsewhere before the next
								// bolt can fire.
								if (!boltDone && strikeTimer > 12) {
									boltCount = randomBelow(3) + 2;
									boltDone = true;
									boltStep++;
									strikeTimer = 0;
									attackReady = true;
									startShake();
									int bonus = randomBelow(20);
									for (int i5 = 0; i5 < heroes.length; i5++) {
										if (game.hp[heroes[i5].type] > 0) {
											heroes[i5].attack(enemies[activeIndex].damage / 4 + bonus, 1, 4);
										}
									}

								}
								strikeTimer++;
							} else if (!boltDone && !heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								enemies[activeIndex].onKeyPressed(1000);
								Sprite.clearCache();
								lightningSprite = null;
								boltStep = 0;
								strikeTimer = 0;
								boltCount = 0;
								// Each living hero has a 10 in 100 chance of status 4.
								for (int j5 = 0; j5 < heroes.length; j5++) {
									if (game.hp[heroes[j5].type] > 0 && randomBelow(100) < 10) {
										heroes[j5].applyStatus(4);
									}
								}

								busy = false;
								skillStage = 2;
							}
							// The bolts are drawn at (64, 216).
							drawLightning(g, 64, 216);
							break;

						// Move 2: ten fireballs with ice, sweeping the hero rows.
						case 2:
							if (fireballSprites == null) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								// Every action of the enemy's fireball sprite is mirrored before
								// the copies are made.
								for (int k5 = 0; k5 < enemies[activeIndex].fireballSprite.getActionCount(); k5++) {
									enemies[activeIndex].fireballSprite.setAction(k5);
									enemies[activeIndex].fireballSprite.setTransform(2);
								}

								volleyX = new int[10];
								fireballSprites = new Sprite[10];
								// All ten copies come from the enemy's own fireball sprite.
								for (int k5 = 0; k5 < fireballSprites.length; k5++) {
									fireballSprites[k5] = new Sprite(enemies[activeIndex].fireballSprite);
								}

								volleyBlastState = new int[10];
								iceSprites = new Sprite[3];
								iceSprites[0] = new Sprite("/spx/bingdong.sprite", "/spx/bingdong.png");
								for (int l5 = 1; l5 < iceSprites.length; l5++) {
									iceSprites[l5] = new Sprite(iceSprites[0]);
								}

								holding = true;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (holding) {
								return;
							}
							if (enemySkillStep == 0) {
								enemySkillStep = 1;
								volleyX[0] = 240 + randomBelow(50);
								volleyBlastState[0] = 1;
								explosionCount = randomBelow(3) + 1;
								if (explosionCount == 1) {
									explosionStart = randomBelow(3);
								} else if (explosionCount == 2) {
									explosionStart = randomBelow(2);
								} else {
									explosionStart = 0;
								}
							} else if (enemySkillStep == 1) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								for (int k = 0; k < fireballSprites.length; k++) {
									if (volleyX[k] > 0) {
										fireballSprites[k].setX(volleyX[k]);
										// Fireballs fly along hero row k % 3, 40 pixels up, moving
										// 10 a frame.
										fireballSprites[k].setY(heroAnchors[k % 3][1] - 40);
										fireballSprites[k].paint(g);
										fireballSprites[k].nextFrame();
										volleyX[k] -= 10;
										if (volleyX[k] < 50 && volleyX[k] >= 40) {
											attackReady = true;
											startShake();
											int bonus = randomBelow(20);
											for (int j6 = 0; j6 < heroes.length; j6++) {
												// Each fireball hits every living hero on the one
												// frame it is in [40, 50). On stage 24 the last
												// fireball deals 9999 instead.
												if (App.instance.world.stage != 24
														|| k != fireballSprites.length - 1) {
													if (game.hp[heroes[j6].type] > 0) {
														heroes[j6].attack(enemies[activeIndex].damage / 10 + bonus, 1, 10);
													}

												} else if (game.hp[heroes[j6].type] > 0) {
													heroes[j6].attack(9999, 1, 10);
												}
											}

										}
										if (volleyX[k] <= 0) {
											volleyX[k] = -10;
										}
										if (k < fireballSprites.length - 1 && volleyX[k] < 190
												&& volleyX[k] >= 180) {
											volleyX[k + 1] = 240 + randomBelow(50);
										}
									}
									for (int j6 = 0; j6 < explosionCount; j6++) {
										if (volleyBlastState[k] == 1) {
											// Ice sprites take the explosions' place over random
											// groups of neighbouring heroes.
											iceSprites[j6].setX(heroAnchors[j6 + explosionStart][0]);
											iceSprites[j6].setY(heroAnchors[j6 + explosionStart][1]);
											iceSprites[j6].paint(g);
											iceSprites[j6].nextFrame();
											if (k < fireballSprites.length - 1 && iceSprites[0].getFrame() == iceSprites[0].getFrameCount() - 1) {
												volleyBlastState[k + 1] = 1;
												volleyBlastState[k] = 2;
												explosionCount = randomBelow(3) + 1;
												if (explosionCount == 1) {
													explosionStart = randomBelow(3);
												} else if (explosionCount == 2) {
													explosionStart = randomBelow(2);
												} else {
													explosionStart = 0;
												}
											}
										}
									}

								}

								// The move waits until the last fireball has reached -10.
								if (volleyX[fireballSprites.length - 1] != -10) {
									return;
								}
								enemySkillStep = 2;
							} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								enemies[activeIndex].onKeyPressed(1000);
								fireballSprites = null;
								Sprite.clearCache();
								iceSprites = null;
								volleyBlastState = null;
								explosionCount = 0;
								explosionStart = 0;
								enemySkillStep = 0;
								// Each living hero has a 20 in 100 chance of status 6.
								for (int k6 = 0; k6 < heroes.length; k6++) {
									if (game.hp[heroes[k6].type] > 0 && randomBelow(100) < 20) {
										heroes[k6].applyStatus(6);
									}
								}

								busy = false;
								skillStage = 2;
							}
							break;

						// Move 3: a particle storm for 70 frames.
						case 3:
							if (bossStormStep == 0) {
								enemies[activeIndex].state = 4;
								enemies[activeIndex].sprite.setAction(5);
								holding = true;
								bossStormStep = 1;
							}
							drawTransition(g, enemies[activeIndex].posX, enemies[activeIndex].posY - 50);
							if (holding) {
								return;
							}
							// iceTimer counts the storm's 70 frames; the snow skill uses the same
							// counter.
							if (bossStormStep == 1 && iceTimer < 70) {
								if (enemies[activeIndex].sprite.getAction() != 6 && enemies[activeIndex].sprite.getAction() != 4) {
									enemies[activeIndex].sprite.setAction(6);
								}
								if (enemies[activeIndex].isLastFrame()) {
									enemies[activeIndex].sprite.setAction(4);
								}
								if (particles == null) {
									particles = new Meteor[particleCount];
									for (int i7 = 0; i7 < particles.length; i7++) {
										particles[i7] = new Meteor();
									}

								}
								if (particles != null) {
									for (int i7 = 0; i7 < particles.length; i7++) {
										if (particles[i7] != null) {
											particles[i7].paint(g);
										}
									}

									particleTick++;
									// Particles grow by 10 every other frame up to 100, and
									// resizeParticles is run every frame. particleCount must already be
									// positive when particles is first built.
									if (particleCount < 100 && particleTick % 2 == 0) {
										// particleTick goes from 1 to 2 above and is reset here on
										// each pass, so the count rises by 10 on every frame until
										// it reaches 100.
										particleTick = 1;
										particleCount += 10;
									}
									resizeParticles(particleCount);
									if (particles != null) {
										for (int i7 = 0; i7 < particles.length; i7++) {
											if (particles[i7] != null) {
												particles[i7].update();
											}
										}

									}
								}
								iceTimer++;
								if (iceTimer % 7 == 0) {
									attackReady = true;
									startShake();
									int bonus = randomBelow(20);
									for (int j7 = 0; j7 < heroes.length; j7++) {
										if (game.hp[heroes[j7].type] > 0) {
											heroes[j7].attack(enemies[activeIndex].damage / 10 + bonus, 1, 10);
										}
									}

									return;
								}
							} else if (!heroes[0].hitNumbersVisible && !heroes[0].critNumbersVisible) {
								castRunning = false;
								enemies[activeIndex].onKeyPressed(1000);
								particles = null;
								bossStormStep = 0;
								// particleCount and particleTick are reset to their starting values so the next
								// storm grows from 10 particles again.
								particleCount = 10;
								particleTick = 1;
								iceTimer = 0;
								for (int i7 = 0; i7 < heroes.length; i7++) {
									if (game.hp[heroes[i7].type] > 0) {
										heroes[i7].applyStatus(0);
									}
								}

								busy = false;
								skillStage = 2;
							}
							break;

						default:
							break;
						}
					}
					return;
				}
			} else if (skillStage == 2) {
				if (App.instance.world.stage == 24) {
					App.instance.world.dialoguePending = true;
					phase = 5;
					enemySkillPending = false;
					return;
				}
				moveFrame++;
				// The return trip subtracts the same truncated steps used on the way in, and the
				// final step snaps back to the saved start, so rounding error never accumulates across
				// turns.
				enemies[activeIndex].posX -= deltaX;
				enemies[activeIndex].posY -= deltaY;
				if (enemies.length > 2) {
					if (activeIndex != 1) {
						enemies[1].posX -= guardStepDx;
						enemies[1].posY -= guardStepDy;
					}
				}
				heroes[heroTargetIndex].posX -= targetStepDx;
				heroes[heroTargetIndex].posY -= targetStepDy;
				if (heroes.length > 2) {
					if (heroTargetIndex != 0) {
						heroes[0].posX -= targetGuardStepDx;
						heroes[0].posY -= targetGuardStepDy;
					}
				}
				if (moveFrame == moveFrames) {
					enemies[activeIndex].posX = startX;
					enemies[activeIndex].posY = startY;
					if (enemies.length > 2) {
						if (activeIndex != 1) {
							enemies[1].posX = guardHomeX;
							enemies[1].posY = guardHomeY;
						}
					}
					heroes[heroTargetIndex].posX = targetHomeX;
					heroes[heroTargetIndex].posY = targetHomeY;
					if (heroes.length > 2) {
						if (heroTargetIndex != 0) {
							heroes[0].posX = targetGuardHomeX;
							heroes[0].posY = targetGuardHomeY;
						}
					}
					skillStage = 0;
					moveFrame = 0;
					// startX doubles as the "approach not yet set up" flag checked on the way in, so
					// it must be cleared here or the next skill would reuse stale targets and
					// steps.
					startX = 0;
					startY = 0;
					guardHomeX = 0;
					guardHomeY = 0;
					deltaX = 0;
					deltaY = 0;
					enemyStrikeWait = 0;
					enemySkillPending = false;
					enemies[activeIndex].tick();
					updateDefeated();
					checkVictory();
					advanceToNextUnit();
				}
			}
		}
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
}
