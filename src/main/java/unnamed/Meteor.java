/*
 * Animates one falling streak with a small burst where it lands. reset places it at random, with x
 * from -120 to 439, y from -100 to -1 and a landing y of 320 to 379. On landing, update saves the
 * spot and respawns at once, so the burst is drawn at the old spot while the new streak falls.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Meteor
{
	private int x;
	private int y;
	private int landY;
	private byte speed;
	private boolean exploding = false;
	private byte explodeFrame = 0;
	private int explodeX;
	private int explodeY;
	private int color = 0xffff00;
	private Random random = new Random();
	
	public Meteor()
	{
		this.reset();
	}
	
	private void reset()
	{
		x = (random.nextInt() >>> 1)%560-120;
		y = (random.nextInt() >>> 1)%100-100;
		int depth = (random.nextInt() >>> 1)%60;
		landY = depth+320;
		
		// Depth picks the speed: below 20 gives 16, below 40 gives 18, otherwise 20, and y then
		// moves twice that per tick.
		if (depth < 20)
		{
			speed = 16;
		}
		else if (depth < 40)
		{
			speed = 18;
		}
		else if (depth < 60)
		{
			speed = 20;
		}
	}
	
	public final void update()
	{
		x -= speed;
		y += speed << 1;
		
		if (exploding)
		{
			++explodeFrame;
			
			if (explodeFrame > 3)
			{
				explodeFrame = 0;
				exploding = false;
			}
		}
		
		if (y > landY)
		{
			exploding = true;
			explodeX = x;
			explodeY = y;
			this.reset();
		}
	}
	
	public final void paint(Graphics g)
	{
		g.setColor(color);
		g.drawLine(x, y, x-3, y+8);
		int sparkX = explodeX;
		int sparkY = explodeY;
		
		if (exploding)
		{
			switch (explodeFrame)
			{
				case 0:
					g.fillRect(sparkX, sparkY, 2, 2);
					break;
				
				case 1:
					g.fillRect(sparkX-1, sparkY-1, 1, 1);
					g.fillRect(sparkX+2, sparkY-1, 1, 1);
					g.fillRect(sparkX-1, sparkY-3, 1, 1);
					g.fillRect(sparkX+2, sparkY-3, 1, 1);
					break;
				
				case 2:
					g.fillRect(sparkX-2, sparkY-3, 1, 1);
					g.fillRect(sparkX+3, sparkY-3, 1, 1);
					g.fillRect(sparkX-3, sparkY+1, 1, 1);
					g.fillRect(sparkX+4, sparkY+1, 1, 1);
					break;
			}
		}
	}
}
