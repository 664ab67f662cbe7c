package J2ME;

/** Sends keys to the canvas the way the phone does. */
public final class Keys {
    /**
     * Calls the canvas handler directly on the caller's thread; down and up are sent separately.
     */
    public static void down(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void up(GameCanvas canvas, int keyCode) {
        canvas.keyReleased(keyCode);
    }
}
