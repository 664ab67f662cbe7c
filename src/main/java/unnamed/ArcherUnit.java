/*
 * Drives an archer-style unit each frame from the state code it inherits from Unit. States 0 and 1
 * show sequence 0, and state 1 also walks. State 3 plays sequence 1 and strikes the targeted hero
 * on one frame. State 5 plays sequence 0 and returns to idle on its last frame.
 */
package unnamed;

public final class ArcherUnit extends Unit {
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
                super.sprite.setAction(1);
                // Frame 4 of sequence 1 deals the hit; a status roll applies status 1.
                if (!(super.sprite.getAction() == 1 && super.sprite.getFrame() == 4)) {
                    break;
                }

                // The roll r adds a small bonus: with damage 45 and r 3, (135 + 2) / 100 = 1, so
                // the hit is for 46.
                App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].attack(super.damage + (super.damage * App.instance.battleScene.randomBelow(5) + 2) / 100, 0, 1);
                if (App.instance.battleScene.randomBelow(100) < super.statusChance) {
                    App.instance.battleScene.heroes[App.instance.battleScene.heroTargetIndex].applyStatus(1);
                }
                break;
            case 4:
                return;
            case 5:
                super.sprite.setAction(0);
                if (super.isLastFrame()) {
                    super.state = 0;
                }
                break;
            case 6:
                return;
        }

    }
}
