/*
 * Sets the battle sprite's action from state each update: 0 idles, 1 idles while moving, 3
 * attacks, 4 moves without changing action, 5 plays action 4 then returns to 0, 7 plays 5 then 6,
 * and 8 plays 2 then 3.
 */
package unnamed;

public final class EventScriptC extends BattleUnit {
    public final void onUpdate() {
        switch (this.state) {
            case 0:
                this.sprite.setAction(0);
                return;
            case 1:
                this.sprite.setAction(0);
                moveHorizontally();
                return;
            case 2:
            case 6:
            default:
                return;
            case 3:
                this.sprite.setAction(1);
                // Frame 15 of the attack action adds effect 0.
                if (this.sprite.getFrame() == 15) {
                    addEffect(0);
                    return;
                }
                return;
            case 4:
                moveHorizontally();
                return;
            case 5:
                this.sprite.setAction(4);
                if (isAnimationDone()) {
                    this.state = 0;
                    return;
                }
                return;
            case 7:
                if (this.sprite.getAction() != 5 && this.sprite.getAction() != 6) {
                    this.sprite.setAction(5);
                }
                // Moving to action 6 only from action 5 keeps a finished action 6 from being set
                // again.
                if (this.sprite.getAction() == 5 && isAnimationDone()) {
                    this.sprite.setAction(6);
                    return;
                }
                return;
            case 8:
                // The guard keeps action 3 from being rewound to 2 on later updates.
                if (this.sprite.getAction() != 2 && this.sprite.getAction() != 3) {
                    this.sprite.setAction(2);
                }
                if (isAnimationDone()) {
                    this.sprite.setAction(3);
                    return;
                }
                return;
        }
    }
}
