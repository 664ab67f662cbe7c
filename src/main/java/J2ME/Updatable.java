package J2ME;

import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by GameCanvas: raw key codes (1000 when a key is let go), one update and one
 * paint per frame.
 */
public interface Updatable {

    void keyPressed(int keyCode);

    /**
     * Called once per frame by the canvas loop, just before paint.
     */
    void update();

    void paint(Graphics g);
}
