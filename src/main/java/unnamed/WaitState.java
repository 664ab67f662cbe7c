package unnamed;

/**
 * Unit whose attack state plays animation 2 and returns to state 0 through addShot at frame 15.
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
				
				if (sprite.getFrame() == 15)
				{
					this.addShot(0);
				}
				
				break;
			
			case 4:
				break;
			
			case 5:
				sprite.setAction(0);
				// State 5 holds animation 0 until its last frame, then goes idle.
				
				if (this.isLastFrame())
				{
					state = 0;
				}
				
				break;
			
			case 6:
				break;
		}
	}
}
