/*
 * Runs a seven-entry menu drawn as a vertical wheel inside a panel that grows open, and a
 * save-slot list that takes its place once confirmed is set. keyPressed only records intent in
 * moveDir, confirmed or closing. update steps scrollOffset by 3 until it reaches ±15, then moves
 * selected with wrap-around. paint grows or shrinks panelHeight by 5 per frame and calls
 * performAction once a closing panel reaches 0. performAction opens the slot list, starts a game,
 * opens the platform URL or switches screen.
 */
package unnamed;

import java.io.DataInputStream;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with seven entries on a vertical wheel; when confirmed it hands input and drawing
 * over to the save-slot list.
 */
public final class LevelSelectScreen implements Updatable
{
	private int selected = 0;
	private int itemCount;
	private boolean hasSave;
	
	/**
	 * Scroll direction: 0 idle, 1 towards the previous entry, 2 towards the next. keyPressed sets
	 * it and update clears it when the step completes.
	 */
	private int moveDir;
	/**
	 * Pixel shift of the wheel during a scroll, from -15 to 15; paint subtracts it from each
	 * entry's y.
	 */
	private int scrollOffset;
	/**
	 * True while the save-slot list replaces the wheel; up and down then move the slot cursor and
	 * key -7 goes back to the wheel.
	 */
	private boolean confirmed;
	/**
	 * Half height of the panel, 0 to 30 in steps of 5; the wheel and arrows are drawn only once it
	 * reaches 30.
	 */
	private int panelHeight;
	/**
	 * Set by the select key; paint then shrinks the panel and runs performAction when it is fully
	 * shut.
	 */
	private boolean closing;
	/**
	 * Index into waveOffsets, advanced once per painted frame while the wheel is open, giving a
	 * 16-frame bob for the arrows and title.
	 */
	private int waveIndex;
	private int backgroundColor;
	private int offsetX;
	private int offsetY;
	/**
	 * Two images per entry, highlighted at 2*entry and plain at 2*entry+1, 14 in all.
	 */
	private Image[] itemImages;
	private Image titleImage;
	private Image panelImage;
	private Image arrowImage;
	private Image downArrowImage;
	private int[] waveOffsets = new int[] { 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -1 };
	private int[] cachedPixels;
	
	public LevelSelectScreen()
	{
		itemCount = 7;
		backgroundColor = 0xffffff;
		
		if (App.instance.musicPlaying)
		{
			App.instance.music.play(0);
			App.instance.music.resume();
		}
		
		App.instance.world.reset();
		App.instance.world.setState(0);
		selected = 0;
		// A save in any of records 2, 3 or 4 changes what entries 0 and 1 do and which images they
		// show.
		hasSave = App.instance.isItemPurchased(2) || App.instance.isItemPurchased(3) || App.instance.isItemPurchased(4);
		
		// Must follow the hasSave test, because loadImages swaps the first image pairs when there
		// is no save.
		this.loadImages();
	}
	
	public final void keyPressed(int keyCode)
	{
		// While a message is up, keys -5 and 53 set its timer to 50, and every key is consumed
		// without reaching the menu.
		if (App.instance.world.messageShown)
		{
			switch (keyCode)
			{
				case -5:
				case 53:
					App.instance.world.messageTimer = 50;
					break;
			}
			
			return;
		}
		
		switch (keyCode)
		{
			case -7:
				if (confirmed)
				{
					confirmed = false;
				}
				
				break;
			
			case -6:
			case -5:
			case 53:
				if (confirmed)
				{
					// In the slot list the action runs at once, with no panel animation.
					this.performAction();
				}
				else if (panelHeight >= 25)
				{
					// Only accepted once the panel is at least 25 tall, which with steps of 5
					// means 25 or 30; the action itself runs later from paint.
					closing = true;
				}
				
				break;
			
			case -1:
			case 50:
				// Up and down move the slot cursor once confirmed, otherwise they start a wheel
				// scroll that update finishes.
				if (confirmed)
				{
					App.instance.world.previousSlot();
				}
				else
				{
					moveDir = 1;
				}
				
				break;
			
			case -2:
			case 56:
				if (confirmed)
				{
					App.instance.world.nextSlot();
				}
				else
				{
					moveDir = 2;
				}
				
				break;
		}
	}
	
	private void performAction()
	{
		switch (selected)
		{
			// Entry 0 with a save: the first call opens the slot list, and a later one continues
			// from the chosen slot if world phase is 1. Without a save it starts a new game.
			case 0:
				if (hasSave)
				{
					if (!confirmed)
					{
						confirmed = true;
					}
					else if (App.instance.world.getPhase() == 1)
					{
						// The cursor slot maps to record selectedSlot plus 2; without a save there the
						// message is shown and state is left as is.
						if (!App.instance.isItemPurchased(App.instance.world.selectedSlot + 2))
						{
							App.instance.world.messageShown = true;
							App.instance.world.messageId = 47;
							return;
						}
						else
						{
							confirmed = false;
							App.instance.world.pendingItem = null;
							App.instance.world.continueRequested = true;
							App.instance.switchScreen(7);
						}
					}
				}
				else
				{
					App.instance.world.newGameRequested = true;
					App.instance.switchScreen(7);
				}
				
				// Reached on every path of entry 0 except the empty-slot message.
				App.instance.world.setState(0);
				break;
			
			// Entry 1 with a save starts a new game. Without one, the first call opens the slot
			// list and a second call shows message 47.
			case 1:
				if (hasSave)
				{
					App.instance.world.newGameRequested = true;
					App.instance.switchScreen(7);
				}
				else
				{
					if (confirmed)
					{
						App.instance.world.messageShown = true;
						App.instance.world.messageId = 47;
						return;
					}
					
					App.instance.world.setState(0);
					confirmed = true;
				}
				
				App.instance.world.setState(0);
				break;
			
			case 2:
				// The URL comes from an application property; a failed request is ignored and
				// music is stopped either way.
				String gcUrl = App.instance.midlet.getAppProperty("GameCenterUrl");
				
				try
				{
					App.instance.midlet.platformRequest(gcUrl);
				}
				catch (Exception e)
				{
				}
				
				App.instance.music.stop();
				break;
			
			case 3:
				App.instance.switchScreen(6);
				break;
			
			case 4:
				App.instance.switchScreen(4);
				break;
			
			case 5:
				App.instance.switchScreen(5);
				break;
			
			case 6:
				App.instance.switchScreen(9);
				break;
		}
	}
	
	public final void update()
	{
		if (moveDir == 1)
		{
			// Five ticks of 3 reach -15, so one scroll step takes five updates; at index 0 the
			// wrap then sets selected to 6.
			scrollOffset -= 3;
			
			if (scrollOffset <= -15)
			{
				scrollOffset = 0;
				moveDir = 0;
				if (selected > 0)
				{
					--selected;
				}
				else
				{
					selected = itemCount-1;
				}
			}
		}
		else if (moveDir == 2)
		{
			scrollOffset += 3;
			
			if (scrollOffset >= 15)
			{
				scrollOffset = 0;
				moveDir = 0;
				
				if (selected < itemCount-1)
				{
					++selected;
				}
				else
				{
					selected = 0;
				}
			}
		}
		
		cachedPixels = null;
		offsetX = 0;
		offsetY = 0;
		App.instance.world.update();
	}
	
	public final void paint(Graphics g)
	{
		App.instance.world.drawBackground(g);
		g.setClip(0, 0, 240, 320);
		
		if (!confirmed)
		{
			g.setColor(42, 8, 30);
			// The dark band spans 240-panelHeight to 240+panelHeight, so it opens outward from y
			// 240.
			g.fillRect(0, 240-panelHeight, 240, panelHeight << 1);
			g.drawImage(panelImage, 120, 240-panelHeight, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(panelImage, 120, 240+panelHeight, Graphics.HCENTER | Graphics.TOP);
			
			if (!closing)
			{
				if (panelHeight < 30)
				{
					panelHeight += 5;
				}
				else
				{
					++waveIndex;
					
					if (waveIndex > waveOffsets.length-1)
					{
						waveIndex = 0;
					}
					
					// Clips 3 pixels inside each edge of the band, so with panelHeight 30 entries
					// show only between y 213 and 267.
					g.setClip(0, 240-panelHeight+3, 240, (panelHeight << 1)-6);
					
					// the selected entry uses the highlighted image, its neighbours the plain one
					for (int i = -2; i < 3; ++i)
					{
						// Adding itemCount keeps the sum positive before the modulo: with selected
						// 0 and i -2 this gives (7-2+0)%7 = 5.
						int itemIndex = (itemCount + i + selected)%itemCount;
						Image itemImage;
						
						if (i == 0)
						{
							itemImage = itemImages[itemIndex << 1];
						}
						else
						{
							itemImage = itemImages[(itemIndex << 1) + 1];
						}
						
						// With panelHeight 30, scrollOffset 0 and i 0 the centre is 240-30+4+18+8
						// = 240, and neighbours sit 18 pixels apart.
						g.drawImage(itemImage, 120,
									240-panelHeight+4+18+i*18
                                    -scrollOffset+8, Graphics.HCENTER | Graphics.VCENTER);
					}
					
					g.setClip(0, 0, 240, 320);
					// The two arrows shift by the same wave offset in opposite directions, above
					// and below the band.
					g.drawImage(arrowImage, 120,
								240-panelHeight-11
                                -waveOffsets[waveIndex], Graphics.HCENTER | Graphics.TOP);
					g.drawImage(downArrowImage, 120,
								240+panelHeight-1
                                +waveOffsets[waveIndex], Graphics.HCENTER | Graphics.TOP);
				}
			}
			else
			{
				if (panelHeight > 0)
				{
					panelHeight -= 5;
				}
				else
				{
					closing = false;
					// The action is deferred until the panel has fully closed.
					this.performAction();
				}
			}
		}
		
		if (confirmed)
		{
			App.instance.world.drawSaveSlots(g);
			App.instance.world.drawSlotFrame(g);
		}
		else
		{
			g.drawImage(titleImage, 120, 8
                        +waveOffsets[waveIndex]+10, Graphics.HCENTER | Graphics.TOP);
		}
		
		// Without a save, entries 0 and 1 show text 11 and 10 instead of 10 and 11.
		if (!hasSave)
		{
			if (selected == 0)
			{
				App.instance.world.drawText(g, 0, 1,
										  true, 11);
			}
			else if (selected == 1)
			{
				App.instance.world.drawText(g, 0, 1,
										  true, 10);
			}
			else
			{
				App.instance.world.drawText(g, 0, 1,
										  true, 10+selected);
			}
		}
		else
		{
			App.instance.world.drawText(g, 0, 1,
									  true, 10+selected);
		}
		App.instance.world.drawMessage(g);
	}
	
	private void loadImages()
	{
		try
		{
			// The item images and then panelImage are read in this order as consecutive chunks of
			// one shared stream, and only the panelImage call closes it. Changing the order or
			// count changes which chunk each image gets. Any failure ends loading silently, and
			// fields not yet assigned stay null.
			itemImages = new Image[14];
			
			for (int i = 0; i < 4; ++i)
			{
				itemImages[i] = ResourceUtil.loadImageStream("/data/menu.bin", false);
			}
			
			itemImages[4] = Image.createImage("/img/cd05.png");
			itemImages[5] = Image.createImage("/img/cd06.png");
			
			for (int i = 6; i < itemImages.length; ++i)
			{
				itemImages[i] = ResourceUtil.loadImageStream("/data/menu.bin", false);
			}
			
			if (!hasSave)
			{
				// Without a save, the first two image pairs swap so entries 0 and 1 match the swapped
				// texts.
				Image tmp = itemImages[0];
				itemImages[0] = itemImages[2];
				itemImages[2] = tmp;
				tmp = itemImages[1];
				itemImages[1] = itemImages[3];
				itemImages[3] = tmp;
			}
			
			panelImage = ResourceUtil.loadImageStream("/data/menu.bin", true);
			titleImage = ResourceUtil.loadImageAtOffset("/data/cg.bin", 79516);
			arrowImage = Image.createImage("/popName/all/name10.png");
			downArrowImage = Image.createImage("/popName/all/name11.png");
			GameState world = App.instance.world;
			DataInputStream in = null;
			
			try
			{
				world.tileImage = Image.createImage("/map/level4/tile/tile.png");
				world.mapImages = new Image[12];
				world.mapImages[0] = Image.createImage("/map/l4/kushu.png");
				world.mapImages[1] = Image.createImage("/map/l4/shibei.png");
				in = new DataInputStream(world.getClass().getResourceAsStream("/map/level4/dutu0.map"));
				in.read();
				world.mapWidth = in.read();
				world.mapHeight = in.read();
				in.read();
				in.read();
				world.mapTiles = new int[world.mapHeight][world.mapWidth];
				world.mapAttributes = new int[world.mapHeight][world.mapWidth];
				
				for (int row = 0; row < world.mapHeight; ++row)
				{
					for (int col = 0; col < world.mapWidth; ++col)
					{
						world.mapTiles[row][col] = in.read();
						
						if (world.mapTiles[row][col] == 255)
						{
							world.mapTiles[row][col] = -1;
						}
					}
				}
				
				for (int row = 0; row < world.mapHeight; ++row)
				{
					for (int col = 0; col < world.mapWidth; ++col)
					{
						world.mapAttributes[row][col] = in.read();
						
						if (world.mapAttributes[row][col] == 255)
						{
							world.mapAttributes[row][col] = -1;
						}
					}
				}
				
				in.close();
			}
			catch (Exception e)
			{
				// A failed map load keeps the images and any grid fields already assigned.
				e.printStackTrace();
				
				try
				{
					in.close();
				}
				catch (Exception exx)
				{
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
