package J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameFont;

/**
 * Full-screen canvas that is also the game loop: each frame the current screen is updated, painted
 * once, and the thread sleeps GameFont.frameMillis milliseconds.
 */
public class GameCanvas extends Canvas implements Runnable {
    private Updatable screen;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void setScreen(Updatable screen) {
        this.screen = screen;
    }

    public void run() {
        while (true) {
            if (screen != null) {
                screen.update();
                repaint();
                // serviceRepaints returns only after the pending paint has run, so each frame is
                // painted once and update never runs during a paint.
                serviceRepaints();
            }
            try {
                Thread.sleep(GameFont.frameMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (screen != null) {
            // Whichever key is let go, the screen receives the code 1000, never the released key's
            // own code.
            screen.keyPressed(1000);
        }
    }
}
