/*
 * Drives a mage-style unit each frame from the inherited state code. States 0 and 1 show sequence
 * 0, and state 1 also walks. State 3 plays sequence 12 and queues a pooled shot through addShot;
 * state 5 returns to idle on its last frame.
 */
package unnamed;

public final class MageUnit extends Unit {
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
                // Frame 26 of sequence 12 releases a shot; sequence 9 plays the hit reaction
                // before returning to idle.
                super.sprite.setAction(12);
                if (super.sprite.getFrame() == 26) {
                    super.addShot(0);
                }
                break;
            case 4:
                return;
            case 5:
                super.sprite.setAction(9);
                if (super.isLastFrame()) {
                    super.state = 0;
                }
                break;
            case 6:
                return;
        }

    }
}
