/*
 * Tests map model classes without starting the game. Phone.start brings up the MIDP implementation
 * once, and the tests then build Command, TileTrigger, TriggerManager and Player objects by hand.
 * Positions use 24-pixel tiles: walkers take pixel coordinates and triggers and NPCs take tile
 * coordinates, so walkerAt calls multiply tiles by 24.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapModelTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /**
     * Builds a Player at a pixel position facing one way; the facing decides which tile isNextTo
     * looks at.
     */
    private static Player walkerAt(int x, int y, int facing) {
        Player walker = new Player();
        walker.setX(x);
        walker.setY(y);
        walker.setOrientation(facing);
        return walker;
    }

    @Test
    public void aPlacedNpcCopyKeepsSpriteAndPositionAndIsIndependent() {
        Command actor = new Command();
        actor.sprite = new Sprite("/zj/deke.sprite", "/zj/deke.png");
        actor.cursorSprite = new Sprite("/spx/jiantou.sprite", "/spx/jiantou.png");
        actor.markerSprite = new Sprite("/spx/renwutubiao.sprite", "/spx/renwutubiao.png");
        actor.x = 4;
        actor.y = 7;
        actor.facing = 3;
        // The copy's sprite starts on frame 3, the same as the actor's facing.
        Command placed = Util.copyState(actor);
        assertEquals(4, placed.x);
        assertEquals(7, placed.y);
        assertEquals(3, placed.sprite.getFrame());
        actor.x = 9;
        // Moving the original and advancing the copy's frame (3 to 4) show that they share neither
        // position nor sprite: the actor's sprite stays at frame 0.
        placed.sprite.nextFrame();
        assertEquals(4, placed.x);
        assertEquals(4, placed.sprite.getFrame());
        assertEquals(0, actor.sprite.getFrame());
    }

    @Test
    public void orientationZeroTriggersReachThreeTimesAsHighAboveTheTile() {
        TileTrigger trigger = new TileTrigger();
        trigger.tileX = 5;
        trigger.tileY = 5;
        trigger.orientation = 1;
        // Trigger tile is (5,5); the walker is on tile (4,4) and, with zero offsets, collides
        // under orientation 1.
        Player onTile = walkerAt(4 * 24, 4 * 24, 2);
        Player twoAbove = walkerAt(4 * 24, 2 * 24, 2);
        assertTrue(trigger.collidesWith(onTile, 0, 0));
        // From tile (4,2), two rows higher, orientation 1 misses with 24-pixel offsets but
        // orientation 0 reaches it; tile (9,4) is missed even with orientation 0.
        assertFalse(trigger.collidesWith(twoAbove, 24, 24));
        trigger.orientation = 0;
        assertTrue(trigger.collidesWith(twoAbove, 24, 24));
        assertFalse(trigger.collidesWith(walkerAt(9 * 24, 4 * 24, 2), 24, 24));
    }

    @Test
    public void aTriggerMovesTheWalkerOnlyWithinItsOwnLevel() {
        TriggerManager level = new TriggerManager();
        level.levelId = 1;
        level.events = new Hashtable();
        Stage house = new Stage();
        level.events.put(new Integer(2), house);
        TileTrigger door = new TileTrigger();
        door.targetLevelId = 1;
        door.targetEventId = 2;
        door.targetX = 72;
        door.targetY = 48;
        door.orientation = 3;
        Player walker = walkerAt(0, 0, 2);
        // Same level: the walker moves to the target pixels (72,48), takes the trigger's
        // orientation as facing, and event 2 becomes currentEvent with scrollX 72.
        assertTrue(level.handleTrigger(door, walker));
        assertSame(house, level.currentEvent);
        assertEquals(72, walker.spriteX);
        assertEquals(48, walker.spriteY);
        assertEquals(3, walker.facing);
        assertEquals(72, house.scrollX);

        // A target in another level returns false and leaves the walker at x 72, although targetX
        // was changed to 0.
        door.targetLevelId = 2;
        door.targetX = 0;
        assertFalse(level.handleTrigger(door, walker));
        assertEquals(72, walker.spriteX);
    }

    @Test
    public void anNpcIsNextToTheWalkerOnlyOnTheTileItFaces() {
        // NPC on tile (5,5): facing 0 from the right, 1 from the left, 2 from below and 3 from
        // above all count as next to it, so 0 looks toward smaller x, 1 larger x, 2 smaller y and
        // 3 larger y.
        Combatant npc = new Command();
        npc.x = 5;
        npc.y = 5;
        assertTrue(npc.isNextTo(walkerAt(6 * 24, 5 * 24, 0)));
        assertTrue(npc.isNextTo(walkerAt(4 * 24, 5 * 24, 1)));
        assertTrue(npc.isNextTo(walkerAt(5 * 24, 6 * 24, 2)));
        assertTrue(npc.isNextTo(walkerAt(5 * 24, 4 * 24, 3)));
        // Wrong facing from the right, or a diagonal tile, is not next to the NPC.
        assertFalse(npc.isNextTo(walkerAt(6 * 24, 5 * 24, 1)));
        assertFalse(npc.isNextTo(walkerAt(6 * 24, 6 * 24, 2)));
    }
}
