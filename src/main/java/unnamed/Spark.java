/*
 * A list-linked particle that stays hidden during a countdown, then drifts with slowing speed
 * until its life runs out and it unlinks itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Spark extends ListNode
{
    private int limitY;
    private boolean landed;
    private int x;
    private int y;
    private int dx;
    private int dy;
    private final int color;
    private int life;

    Spark(final int x, final int y, final int dx, final int dy, final int color, final int life, final int limitY)
    {
        this.limitY = limitY;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.color = color;
        this.life = life;
    }

    // Positions and velocities are fixed-point values with 8 fractional bits.
    final void update()
    {
        if (this.landed)
        {
            if (--this.life <= 0)
            {
                this.unlink();
                return;
            }
            // Each update moves the particle by 6 times its velocity and removes 25/256 of the
            // velocity, so a dx of 256 becomes 231.
            this.x += this.dx * 6;
            this.y += this.dy * 6;
            this.dx -= this.dx * 25 >> 8;
            this.dy -= this.dy * 25 >> 8;
        }
    }

    final void draw(final Graphics g)
    {
        g.setColor(this.color);
        // Before landing, each draw lowers limitY by 28 and draws nothing. With limitY 100 and y
        // >> 8 of 44, the spark stays hidden for two draws and lands on the third.
        if (this.limitY > this.y >> 8 && !this.landed)
        {
            this.limitY -= 28;
        }
        else
        {
            this.landed = true;
            g.drawImage(App.instance.world.yhImage, this.x >> 8, this.y >> 8, 20);
        }
    }
}
