package unnamed;

/**
 * Ranged attacker: at frame 4 of animation 1 it hits the current target from the result screen's
 * hero list.
 */
public final class ShootState extends Unit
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
				
				if (sprite.getAction() == 1 && sprite.getFrame() == 4)
				{
					BattleUnit target = App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex];
					
					// Damage is base plus (base times 0..4 plus 2) over 100; base 50 with roll 4
					// gives 50 plus 2.
					int baseDmg = damage + (damage * App.instance.battleScene.randomBelow(5) + 2) / 100;

					target.attack(baseDmg, 0, 1);
					// A status roll only applies status 0 and returns; the hit itself was already
					// applied.
					if (App.instance.battleScene.randomBelow(100) < statusChance)
					{
						target.applyStatus(0);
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
