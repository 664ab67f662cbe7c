/*
 * Checks that a sprite steps through one action's frames and wraps after the last, and that a
 * copied sprite keeps its own action and frame.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void anActionRunsWrapsAndAnotherSpriteCopyAnimatesOnItsOwn() {
        Sprite sprite = new Sprite("/zj/leinade.sprite", "/zj/leinade.png");
        sprite.setAction(1);
        assertEquals(26, sprite.getFrameCount());
        for (int i = 0; i < 25; i++) {
            sprite.nextFrame();
        }
        assertEquals(25, sprite.getFrame());
        // Selecting the action already playing leaves the frame at 25 instead of restarting it.
        sprite.setAction(1);
        assertEquals(25, sprite.getFrame());
        // With 26 frames numbered 0 to 25, one step past 25 wraps to 0.
        sprite.nextFrame();
        assertEquals(0, sprite.getFrame());

        Sprite copy = new Sprite(sprite);
        copy.setAction(2);
        copy.nextFrame();
        assertEquals(1, copy.getFrame());
        assertEquals(1, sprite.getAction());
        assertEquals(0, sprite.getFrame());
    }
}
