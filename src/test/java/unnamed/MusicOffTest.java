/*
 * Starts the game with music off, passing the intro with -7, and checks that music stays stopped,
 * volume is 0 and mode 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MusicOffTest {
    @Test
    public void musicOffSilencesTheGameAndStillReachesTheMainMenu() throws Exception {
        Game.startToMainMenu(false);
        assertFalse(App.instance.musicPlaying);
        assertEquals(0, SoundManager.volume);
        assertEquals(0, App.instance.mode);
    }
}
