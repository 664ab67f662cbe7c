package unnamed;

/**
 * Unit whose attack state ends at frame 4 of animation 1 through addShot(0) without dealing damage.
 */
public final class RunState extends Unit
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
				sprite.setAction(1);
				
				if (sprite.getFrame() == 4)
				{
					this.addShot(0);
				}
				
				break;
				
			case 4:
				break;
				
			case 5:
				// State 5 plays animation 4 and goes idle on its last frame.
				sprite.setAction(4);
				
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
