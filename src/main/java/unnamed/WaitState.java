package unnamed;

/**
 * Unit whose attack state plays animation 2 and returns to state 0 through addPopup at frame 15.
 */
public final class WaitState extends Unit
{
	public final void update()
	{
		switch (state)
		{
			case 0:
				sprite.setAction(0);
				break;
			
			case 1:
				sprite.setAction(0);
				this.moveStep();
				break;
			
			case 2:
				break;
			
			case 3:
				sprite.setAction(2);
				boolean attackDone = sprite.getFrame() == 15;
				
				if (attackDone)
				{
					this.addPopup(0);
				}
				
				break;
			
			case 4:
				break;
			
			case 5:
				sprite.setAction(0);
				// State 5 holds animation 0 until its last frame, then goes idle.
				boolean finished = this.isLastFrame();
				
				if (finished)
				{
					state = 0;
				}
				
				break;
			
			case 6:
				break;
		}
	}
}
