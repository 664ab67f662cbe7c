package unnamed;

/**
 * Melee attacker: like the shooter but it strikes on frame 3 and a status roll applies status 4.
 */
public final class SwingState extends Unit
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
				
				if (sprite.getAction() == 1 && sprite.getFrame() == 3)
				{
					BattleUnit target = App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex];
					
					// Base 50 with roll 4 gives 50 plus 202/100, which is 52.
					int baseDmg = damage + (damage * App.instance.battleScene.randomBelow(5) + 2) / 100;
					target.attack(baseDmg, 0, 1);
					// statusChance is read as a percent against a roll of 0 to 99.
					if (App.instance.battleScene.randomBelow(100) < statusChance)
					{
						target.applyStatus(4);
						return;
					}
				}
				
				break;
				
			case 4:
				break;
				
			case 5:
				sprite.setAction(2);
				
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
