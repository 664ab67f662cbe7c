package J2ME;

import javax.microedition.midlet.MIDlet;

import unnamed.App;

/**
 * The MIDlet the phone starts. The game is built once; a start after a pause keeps it.
 */
public class MyMIDlet extends MIDlet {
    private App app;

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the App.
        if (app == null) {
            app = new App(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
