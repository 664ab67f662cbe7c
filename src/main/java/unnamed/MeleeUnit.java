/*
 * Drives a melee unit each frame from the inherited state code. States 0 and 1 show sequence 0,
 * and state 1 walks by velocity; state 4 also keeps walking. State 3 plays sequence 4 and, on
 * frame 6, strikes the hero at heroTargetIndex with the same rolled bonus the other units use.
 * State 5 plays sequence 5 and goes back to idle on its last frame.
 */
package unnamed;

public final class MeleeUnit extends Unit {
    public final void update() {
        switch (super.state) {
            case 0:
                super.sprite.setAction(0);
                return;
            case 1:
                super.sprite.setAction(0);
                super.moveStep();
                return;
            case 2:
                return;
            case 3:
                super.sprite.setAction(4);
                if (!(super.sprite.getAction() == 4 && super.sprite.getFrame() == 6)) {
                    break;
                }

                App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(super.damage + (super.damage * App.instance.battleScene.randomBelow(5) + 2) / 100, 0, 1);
                // A successful status roll also applies status 5 to the active unit.
                if (App.instance.battleScene.randomBelow(100) < super.statusChance) {
                    App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].applyStatus(5);
                }
                break;
            case 4:
                super.moveStep();
                return;
            case 5:
                super.sprite.setAction(5);
                if (super.isLastFrame()) {
                    super.state = 0;
                }
                break;
            case 6:
                return;
        }

    }
}
