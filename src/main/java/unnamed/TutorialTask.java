package unnamed;

/**
 * State machine driven by the inherited state field; each update sets the sprite sequence for the
 * current state and, in moving states, advances position.
 */
public final class TutorialTask extends BattleUnit
{
    private Hero player = App.instance.world.player;
    
    public final void onUpdate()
    {
        switch (this.state)
        {
            case 0:
            {
                this.sprite.setSequence(0);
                return;
            }
            case 1:
            {
                this.sprite.setSequence(0);
                this.moveHorizontally();
                return;
            }
            case 2:
            {
                return;
            }
            case 3:
            {
                this.sprite.setSequence(6);
                if (this.isAtAttackPosition())
                {
                    // A nonzero count in this skill slot makes the attack effect play with zero
                    // damage instead of the player's damage value.
                    if (this.player.skillCounts[1][4] > 0)
                    {
                        App.instance.resultScreen.effects[App.instance.resultScreen.effectIndex].play(0, 0);
                        return;
                    }
                    App.instance.resultScreen.effects[App.instance.resultScreen.effectIndex].play(this.player.damageValues[1], 0);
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
                this.sprite.setSequence(7);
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
                // Start sequence 8 only when neither 8 nor 9 is showing, so the follow-on sequence
                // 9 is not reset every frame.
                if (this.sprite.getSequence() != 8 && this.sprite.getSequence() != 9)
                {
                    this.sprite.setSequence(8);
                }
                if (this.sprite.getSequence() == 8 && this.isAnimationDone())
                {
                    this.sprite.setSequence(9);
                }
                break;
            }
            case 8:
            {
                if (this.sprite.getSequence() != 10 && this.sprite.getSequence() != 11)
                {
                    this.sprite.setSequence(10);
                }
                // Unlike state 7, any finished animation switches to 11, not only a finished
                // sequence 10.
                if (this.isAnimationDone())
                {
                    this.sprite.setSequence(11);
                    return;
                }
                break;
            }
        }
    }
}
