/*
 * Runs SmsPurchaseScreen.sendSms for the screen it was given, on its own thread once started.
 */
package unnamed;

final class UpdateThread extends Thread {
    private final SmsPurchaseScreen game;

    UpdateThread(SmsPurchaseScreen game) {
        this.game = game;
    }

    public final void run() {
        SmsPurchaseScreen.sendSms(this.game);
    }
}
