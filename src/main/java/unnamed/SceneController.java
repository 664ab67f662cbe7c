package unnamed;

/**
 * Per-frame animation for one battle unit, chosen by state.
 */
public final class SceneController extends BattleUnit {
    private Hero hero = App.instance.world.player;

    public final void onUpdate() {
        switch (this.state) {
            case 0:
                this.sprite.setAction(0);
                break;
            case 1:
                this.sprite.setAction(0);
                this.moveHorizontally();
                break;
            case 2:
                break;
            case 3:
                // Action 0 means no attack pose yet; one of actions 2 to 5 is picked at random once
                // per attack.
                if (this.sprite.getAction() == 0) {
                    this.sprite.setAction(App.instance.battleScene.randomBelow(4) + 2);
                }

                if (this.isAtAttackPosition()) {
                    // While this hero status is set the hit uses 0 instead of the
                    // hero's attack.
                    if (this.hero.statuses[0][4] > 0) {
                        App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(0, 0);
                    } else {
                        App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(this.hero.attack[0], 0);
                    }
                }
                break;
            case 4:
                this.moveHorizontally();
                break;
            case 5:
                this.sprite.setAction(6);
                if (this.isAnimationDone()) {
                    // Action 6 plays once, then the unit goes back to idle.
                    this.state = 0;
                }
                break;
            case 6:
                break;
            case 7:
                // Actions 7 then 8: the first action plays once, then the unit holds the second.
                if (this.sprite.getAction() != 7 && this.sprite.getAction() != 8) {
                    this.sprite.setAction(7);
                }

                if (this.sprite.getAction() == 7 && this.isAnimationDone()) {
                    this.sprite.setAction(8);
                }
                break;
            case 8:
                if (this.sprite.getAction() != 9 && this.sprite.getAction() != 10) {
                    this.sprite.setAction(9);
                }

                // Unlike state 7, this moves to action 10 whenever the animation ends, whichever
                // action is showing.
                if (this.isAnimationDone()) {
                    this.sprite.setAction(10);
                }
                break;
            default:
                break;
        }
    }
}
