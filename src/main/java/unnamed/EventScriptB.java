/*
 * Sets the battle sprite's action from state on each update: 0 idles, 1 idles while moving, 3
 * attacks, 5 plays action 4 then returns to 0, 7 plays actions 5 then 6, and 9 holds action 3.
 */
package unnamed;

public final class EventScriptB extends BattleUnit {
    /**
     * Read once at construction, so the world's player must already exist.
     */
    private Hero playerData = App.instance.world.player;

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
            case 4:
            case 6:
            default:
                return;
            case 3:
                this.sprite.setAction(1);
                // The hit goes to the selected enemy on attack frame 5, using attack slot 3.
                if (this.sprite.getAction() == 1 && this.sprite.getFrame() == 5) {
                    App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(this.playerData.attack[3], 0);
                    return;
                }
                return;
            case 5:
                this.sprite.setAction(4);
                if (isAnimationDone()) {
                    this.state = 0;
                    return;
                }
                return;
            case 7:
                // Starting 5 only when neither 5 nor 6 shows keeps action 6 from being rewound.
                if (this.sprite.getAction() != 5 && this.sprite.getAction() != 6) {
                    this.sprite.setAction(5);
                }
                // Below stage 30, state 7 instead moves the unit with velocityX forced to -10 on
                // every update and never reaches action 6.
                if (App.instance.world.stage >= 30) {
                    if (isAnimationDone()) {
                        this.sprite.setAction(6);
                        return;
                    }
                    return;
                }
                this.velocityX = -10;
                moveHorizontally();
                return;
            case 9:
                this.sprite.setAction(3);
                return;
        }
    }
}
