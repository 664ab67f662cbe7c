package unnamed;

import org.microemu.app.Headless;

/** Starts MicroEmulator's MIDP implementation once, as its Headless launcher does. */
final class Phone {
    private static boolean started;

    /**
     * Synchronized with a flag so Headless.main runs only once, whichever test class calls first.
     */
    static synchronized void start() {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
    }
}
