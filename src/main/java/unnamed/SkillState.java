/*
 * Sets a battle unit's sprite action from state each update: 0 idles, 1 steps while idling, 3
 * plays the attack and hits the hero at battleScene.heroTargetIndex on frame 4, and 5 returns to 0
 * after the last frame.
 */
package unnamed;

public final class SkillState extends Unit {
    public final void update() {
        switch (this.state) {
            case 0:
                this.sprite.setAction(0);
                return;
            case 1:
                this.sprite.setAction(0);
                moveStep();
                return;
            case 2:
            case 4:
            case 6:
            default:
                return;
            case 3:
                this.sprite.setAction(1);
                if (this.sprite.getAction() == 1 && this.sprite.getFrame() == 4) {
                    // Stage 116 always deals 9999.
                    if (App.instance.world.stage == 116) {
                        App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(9999, 0, 1);
                        return;
                    }
                    int power = this.damage;
                    // A randomBelow(100) result under 10 doubles the hit. The hit then gains
                    // (power × randomBelow(5) + 2) / 100, so power 50 with a roll of 3 gives 50 +
                    // 152/100 = 51.
                    if (App.instance.battleScene.randomBelow(100) < 10) {
                        power <<= 1;
                    }
                    App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(power + ((power * App.instance.battleScene.randomBelow(5)) + 2) / 100, 0, 1);
                    return;
                }
                return;
            case 5:
                this.sprite.setAction(0);
                if (isLastFrame()) {
                    this.state = 0;
                    return;
                }
                return;
        }
    }
}
