package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RainDrop {
    private byte diameter = 6;
    private byte speed;
    private int groundY;
    private int posX;
    private int posY;
    private boolean splashing = false;
    private byte splashFrame = 0;
    private int splashX;
    private int splashY;
    private int color = 0xFFFFFF;
    private Random random = new Random();

    public RainDrop() {
        reset();
    }

    private void reset() {
        // ">>> 1" makes each random value non-negative, so x falls in -120..439 and y in -100..-1,
        // above the screen.
        posX = ((random.nextInt() >>> 1) % 560 - 120);
        posY = ((random.nextInt() >>> 1) % 100 - 100);
        int groundLevel = ((random.nextInt() >>> 1) % 60);
        groundY = groundLevel + 320;
        // A lower ground line gets a faster drop: levels 0–19 give speed 16, 20–39 give 18 and
        // 40–59 give 20. Since the level is always 0..59, one branch always applies.
        if (groundLevel < 20) {
            speed = 16;
        } else if (groundLevel < 40) {
            speed = 18;
        } else if (groundLevel < 60) {
            speed = 20;
        }
    }

    public final void update() {
        posX += speed;
        // Y moves twice as far as x, so at speed 16 a drop goes 16 right and 32 down each frame.
        posY += (speed << 1);
        if (splashing) {
            splashFrame++;
            // Frame 3 has no drawing case in draw, so it only holds the splash one frame longer
            // before it ends.
            if (splashFrame > 3) {
                splashFrame = 0;
                splashing = false;
            }
        }
        // The splash position is stored before reset moves the drop back above the screen.
        if (posY > groundY) {
            splashing = true;
            splashX = posX;
            splashY = posY;
            reset();
        }
    }

    public final void draw(Graphics g) {
        int x = posX;
        int y = posY;
        g.setColor(color);
        g.fillArc(x, y, diameter, diameter, 0, 360);
        x = splashX;
        y = splashY;
        if (splashing) {
            switch (splashFrame) {
            case 0:
                g.fillRect(x, y, 2, 2);
                break;
            case 1:
                g.fillRect(x - 1, y - 1, 1, 1);
                g.fillRect(x + 2, y - 1, 1, 1);
                g.fillRect(x - 1, y - 3, 1, 1);
                g.fillRect(x + 2, y - 3, 1, 1);
                break;
            case 2:
                g.fillRect(x - 2, y - 3, 1, 1);
                g.fillRect(x + 3, y - 3, 1, 1);
                g.fillRect(x - 3, y + 1, 1, 1);
                g.fillRect(x + 4, y + 1, 1, 1);
                break;
            }
        }
    }
}
