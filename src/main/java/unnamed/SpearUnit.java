package unnamed;

/**
 * Enemy kind 0 (/zj/shuyao): a plain attacker with no special move. Frame 4 of action 1 hits the
 * targeted hero; a hit plays action 0 once before it goes back to idle.
 */
public final class SpearUnit extends Unit {
    public final void update() {
        switch (this.state) {
            case 0:
                this.sprite.setAction(0);
                return;
            case 1:
                this.sprite.setAction(0);
                moveStep();
                return;
            case 3:
                this.sprite.setAction(1);
                // The hero is only hit while frame 4 of action 1 is showing.
                if (this.sprite.getFrame() == 4) {
                    // The bonus is (damage × r + 2) / 100 with r from randomBelow(5). Damage 40
                    // with r 3 gives 40 + 122 / 100 = 41.
                    App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(this.damage + (this.damage * App.instance.battleScene.randomBelow(5) + 2) / 100, 0, 1);
                }
                return;
            case 5:
                this.sprite.setAction(0);
                // The hit reaction runs through action 0 once, then the unit goes back to idle.
                if (isLastFrame()) {
                    this.state = 0;
                }
                return;
            default:
                return;
        }
    }
}
