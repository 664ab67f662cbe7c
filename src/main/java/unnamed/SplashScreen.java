/*
 * Shows the logo with one bobbing piece and the soft keys. Either soft key starts a fade that ends
 * by setting music on or off and switching to screen 2. keyPressed only sets fadingOut and
 * musicOn. update raises the alpha of fadeColor and fills a full-screen ARGB buffer with it, and
 * paint blends that buffer over the logo.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Updatable;

/**
 * Logo screen; left soft key starts with music on, right with music off, both after a fade to the
 * next screen.
 */
public final class SplashScreen implements Updatable
{
	private Image[] logoImages;
	/**
	 * Horizontal shift for logoImages[1], advanced one entry per paint, giving a 12-frame cycle.
	 */
	private int[] bobOffsets = new int[]{ 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1 };
	private int bobIndex;
	private boolean fadingOut;
	private boolean musicOn;
	/**
	 * ARGB overlay colour; only its alpha byte changes.
	 */
	private int fadeColor;
	private int[] pixelBuffer;
	/**
	 * Counts 0, 2, 4 up to 30, and is capped at 31.
	 */
	private int fadeStep;
	private int fadeHold;
	
	public SplashScreen()
	{
		fadeColor = 0xff000000;
		
		try
		{
			logoImages = new Image[3];
			// Offsets come from world.imageOffsets; a load failure leaves that array entry null.
			logoImages[0] = ResourceUtil.loadImageAtOffset("/data/app.bin", App.instance.world.imageOffsets[12]);
			logoImages[1] = ResourceUtil.loadImageAtOffset("/data/app.bin", App.instance.world.imageOffsets[13]);
			logoImages[2] = ResourceUtil.loadImageAtOffset("/data/app.bin", App.instance.world.imageOffsets[15]);
		}
		catch (Exception e)
		{
		}
	}
	
	public final void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				fadingOut = true;
				musicOn = false;
				break;
				
			case -6:
				fadingOut = true;
				musicOn = true;
				break;
		}
	}
	
	public final void update()
	{
		if (fadingOut)
		{
			if (fadeStep < 31)
			{
				if (fadeHold == 0)
				{
					// The first addition wraps the alpha byte from 0xff to 0x0e, and each later
					// step adds 0x0f. The step at fadeStep 30 is the sixteenth; it resets to
					// opaque black and leaves the screen.
					fadeColor += 0xf000000;
					
					if (fadeStep == 30)
					{
						fadeColor = 0xff000000;
						
						if (musicOn)
						{
							App.instance.musicPlaying = true;
							App.instance.music = SoundManager.getInstance();
							App.instance.switchScreen(2);
						}
						else
						{
							App.instance.musicPlaying = false;
							App.instance.music = SoundManager.getInstance();
							// Music off also sets the shared volume to 0, so no track starts.
							SoundManager.volume = 0;
							App.instance.switchScreen(2);
						}
					}
				}
				else
				{
					fadeColor -= 0xf000000;
					
					if (fadeStep == 30)
					{
						fadingOut = false;
						fadeStep = 0;
						fadeHold = 0;
						pixelBuffer = null;
					}
				}
				
				fadeStep += 2;
				
				if (fadeStep > 31)
				{
					fadeStep = 31;
				}
				
				if (pixelBuffer == null)
				{
					// The first step only allocates the buffer; filling starts on the next step.
					pixelBuffer = new int[240*320];
					return;
				}
				
				int p = 0;
				
				while (true)
				{
					if (p >= 240*320)
					{
						return;
					}
					
					pixelBuffer[p] = fadeColor;
					++p;
				}
			}
			else if (fadeStep == 31)
			{
				// The held phase waits while fadeHold counts to 30, so it never becomes zero
				// and the reverse branch stays unused in that time.
				if (fadeHold < 30)
				{
					fadeHold += 2;
					return;
				}
				
				fadeStep = 0;
			}
		}
		else
		{
			pixelBuffer = null;
			fadeStep = 0;
			fadeHold = 0;
		}
	}
	
	public final void paint(Graphics g)
	{
		g.setColor(66, 51, 49);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(logoImages[0], 120, 130, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(logoImages[2], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(logoImages[1], 120+bobOffsets[bobIndex], 178, Graphics.HCENTER | Graphics.VCENTER);
		++bobIndex;
		
		if (bobIndex >= bobOffsets.length)
		{
			bobIndex = 0;
		}
		
		App.instance.world.drawSoftKeys(g, 0, 8, 44);
		
		if (fadingOut)
		{
			if (pixelBuffer == null)
			{
				pixelBuffer = new int[240*320];
			}
			
			// The alpha flag is true, so the overlay darkens the logo by the current alpha of
			// fadeColor.
			g.drawRGB(pixelBuffer, 0, 240, 0, 0, 240, 320, true);
		}
	}
}
