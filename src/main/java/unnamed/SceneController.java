package unnamed;

/**
 * Per-frame animation for one battle unit, chosen by state.
 */
public final class SceneController extends BattleUnit {
    private Hero hero = App.instance.world.hero;

    public final void onUpdate() {
        switch (this.state) {
            case 0:
                this.sprite.setFrame(0);
                break;
            case 1:
                this.sprite.setFrame(0);
                this.moveHorizontally();
                break;
            case 2:
                break;
            case 3:
                // Frame 0 means no attack pose yet; one of frames 2 to 5 is picked at random once
                // per attack.
                if (this.sprite.getFrame() == 0) {
                    this.sprite.setFrame(App.instance.resultScreen.nextInt(4) + 2);
                }

                if (this.isAtAttackPosition()) {
                    // While this hero skill is active the queued effect uses 0 instead of the
                    // hero's fire icon.
                    if (this.hero.skillActive[0][4] > 0) {
                        App.instance.resultScreen.units[App.instance.resultScreen.currentUnit].queueEffect(0, 0);
                    } else {
                        App.instance.resultScreen.units[App.instance.resultScreen.currentUnit].queueEffect(this.hero.useFireIcon[0], 0);
                    }
                }
                break;
            case 4:
                this.moveHorizontally();
                break;
            case 5:
                this.sprite.setFrame(6);
                if (this.isAnimationDone()) {
                    // Frame 6 plays once, then the unit goes back to idle.
                    this.state = 0;
                }
                break;
            case 6:
                break;
            case 7:
                // Frames 7 then 8: the first frame plays once, then the unit holds the second.
                if (this.sprite.getFrame() != 7 && this.sprite.getFrame() != 8) {
                    this.sprite.setFrame(7);
                }

                if (this.sprite.getFrame() == 7 && this.isAnimationDone()) {
                    this.sprite.setFrame(8);
                }
                break;
            case 8:
                if (this.sprite.getFrame() != 9 && this.sprite.getFrame() != 10) {
                    this.sprite.setFrame(9);
                }

                // Unlike state 7, this moves to frame 10 whenever the animation ends, whichever
                // frame is showing.
                if (this.isAnimationDone()) {
                    this.sprite.setFrame(10);
                }
                break;
            default:
                break;
        }
    }
}
