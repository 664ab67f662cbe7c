/*
 * Shows two logo images in turn on a full-screen colour, each for 1000 accumulated time units,
 * then releases them and switches to screen 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Updatable;

public final class TitleScreen implements Updatable {
    private Image[] logos;
    private int logoIndex = 0;
    private long elapsed;

    /**
     * Load failures are swallowed, so a file that fails to load leaves a null slot.
     */
    public TitleScreen() {
        try {
            this.logos = new Image[2];
            this.logos[0] = Image.createImage("/logo1.png");
            this.logos[1] = Image.createImage("/logo2.png");
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
    }

    public final void update() {
        // Each logo shows for 1000 time units, accumulated from GameFont.frameMillis per update.
        this.elapsed += GameFont.frameMillis;
        if (this.elapsed >= 1000) {
            this.elapsed = 0;
            this.logoIndex++;
            if (this.logoIndex >= this.logos.length) {
                this.logos = null;
                App.instance.switchScreen(1);
            }
        }
    }

    public final void paint(Graphics g) {
        // Logo 1 sits on white and logo 0 on orange (255, 144, 0); both are centred with anchor 3.
        if (this.logoIndex == 1) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(255, 144, 0);
        }
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.logos[this.logoIndex], 120, 160, 3);
    }
}
