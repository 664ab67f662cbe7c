package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import J2ME.Keys;

/**
 * Starts the game's MIDlet on MicroEmulator's headless phone (240x320, in-memory record store, the
 * game's classes on the test's own class path) and plays it with keys, as a player does.
 */
final class Game {
    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // "--usesystemclassloader" puts the game on the test's class path, so App.instance read
        // here is the one the game sets.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "J2ME.MyMIDlet"});
        // Later calls read through App.instance.world, so nothing is pressed before the game has
        // built it.
        waitFor(new Condition() {
            public boolean holds() {
                return App.instance != null && App.instance.world != null;
            }
        });
    }

    /** Starts the game, chooses music on or off and skips the intro to the main menu. */
    static void startToMainMenu(boolean music) throws Exception {
        start();
        // The pauses give each new screen time to settle before a key is sent to it.
        Thread.sleep(300);
        // On the first prompt, -6 chooses music on and -7 music off.
        press(music ? -6 : -7);
        waitForScreen(MainMenuScreen.class);
        Thread.sleep(300);
        press(-7);
        waitForScreen(LevelSelectScreen.class);
        Thread.sleep(500);
    }

    /** Starts the game and a new game on the map, with encounters off. */
    static GameState newGame() throws Exception {
        startToMainMenu(false);
        openMenuEntry(0);
        waitForScreen(GameScreen.class);
        // Off so random battles cannot interrupt the keyed steps of a test.
        App.instance.world.encountersOn = false;
        return App.instance.world;
    }

    /** Opens the map menu's entry. */
    static void openMapMenuEntry(int entry) throws Exception {
        press(-7);
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Back from a panel of the map menu to the menu, then to the map. */
    static void closeMapPanel() throws Exception {
        press(-7);
        press(-7);
    }

    /** Holds a key for a few frames, then lets it go. */
    static void press(int keyCode) throws InterruptedException {
        Keys.down(App.instance.canvas, keyCode);
        Thread.sleep(120);
        Keys.up(App.instance.canvas, keyCode);
        Thread.sleep(80);
    }

    static void waitFor(Condition condition) throws Exception {
        // Every wait polls each 20 ms and fails with an AssertionError after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final Class screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen.isInstance(screen());
            }
        });
    }

    static Object screen() throws Exception {
        return field(App.instance.canvas, "screen");
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so superclasses are searched in turn;
        // past Object the NoSuchFieldException is thrown.
        Class type = owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Turns the main-menu wheel to an entry and opens it. */
    static void openMenuEntry(int entry) throws Exception {
        waitForScreen(LevelSelectScreen.class);
        final Object menu = screen();
        // The 250 ms pause lets the wheel finish turning before selected is read again.
        while (((Integer) field(menu, "selected")).intValue() != entry) {
            press(-2);
            Thread.sleep(250);
        }
        press(-5);
    }
}
