package unnamed;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;

/**
 * Main-menu entry 6: leave the game. The left soft key quits, the right one goes back to the menu.
 */
public final class HelpScreen implements Updatable {

    /**
     * Key -6 quits the MIDlet and key -7 switches to screen 3, the menu; every other key does
     * nothing.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            App.instance.midlet.notifyDestroyed();
        } else if (keyCode == -7) {
            App.instance.switchScreen(3);
        }
    }

    public final void update() {
        App.instance.world.update();
    }

    public final void paint(Graphics g) {
        App.instance.world.drawBackground(g);
        // Resets the clip to the whole 240 by 320 screen before the foreground, whatever clip the
        // background left.
        g.setClip(0, 0, 240, 320);
        App.instance.world.drawForeground(g);
        App.instance.world.drawText(g, 0, 1, true, 16);
    }
}
