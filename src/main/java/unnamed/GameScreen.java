package unnamed;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen (mode 1). App builds a new one after every battle, so everything that lasts is
 * kept by the world.
 */
public final class GameScreen implements Updatable {

    public final void keyPressed(int keyCode) {
        App.instance.world.handleKey(keyCode);
    }

    public final void update() {
        App.instance.world.update();
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        App.instance.world.drawPanel(g);
    }
}
