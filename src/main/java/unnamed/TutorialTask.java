/*
 * Drives one battle unit through a per-update state machine. Each state picks the sprite action to
 * play and, in some states, moves the unit, hits the current target or moves on when an animation
 * ends. The hero is read from the world when this object is built, so the world must exist by
 * then.
 */
package unnamed;

public final class TutorialTask extends BattleUnit
{
    private Hero player = App.instance.world.player;
    
    public final void onUpdate()
    {
        switch (this.state)
        {
            case 0:
            {
                this.sprite.setAction(0);
                return;
            }
            case 1:
            {
                this.sprite.setAction(0);
                this.moveHorizontally();
                return;
            }
            case 2:
            {
                return;
            }
            case 3:
            {
                this.sprite.setAction(6);
                if (this.isAtAttackPosition())
                {
                    // A positive statuses[1][4] on the hero makes the hit deal 0. Otherwise the
                    // hero's attack[1] goes to the targeted enemy. Nothing here leaves state 3, so
                    // the hit repeats on each update while the position check holds.
                    if (this.player.statuses[1][4] > 0)
                    {
                        App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(0, 0);
                        return;
                    }
                    App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(this.player.attack[1], 0);
                    return;
                }
                break;
            }
            case 4:
            {
                this.moveHorizontally();
                return;
            }
            case 5:
            {
                this.sprite.setAction(7);
                // Plays action 7, then returns to idle state 0 once it finishes.
                if (this.isAnimationDone())
                {
                    this.state = 0;
                    return;
                }
                break;
            }
            case 6:
            {
                return;
            }
            case 7:
            {
                // Action 8 starts only if neither 8 nor its follow-up 9 is playing, so re-entering
                // state 7 does not restart it. When 8 finishes, 9 takes over.
                if (this.sprite.getAction() != 8 && this.sprite.getAction() != 9)
                {
                    this.sprite.setAction(8);
                }
                if (this.sprite.getAction() == 8 && this.isAnimationDone())
                {
                    this.sprite.setAction(9);
                }
                break;
            }
            case 8:
            {
                if (this.sprite.getAction() != 10 && this.sprite.getAction() != 11)
                {
                    this.sprite.setAction(10);
                }
                if (this.isAnimationDone())
                {
                    this.sprite.setAction(11);
                    return;
                }
                break;
            }
        }
    }
}
