/*
 * Sets the battle sprite's action from state on each update: 0 idles, 1 idles while moving
 * horizontally, 3 attacks, 5 plays action 2 then returns to 0, and 7 plays action 3 then stays on
 * action 4.
 */
package unnamed;

public final class EventScriptA extends BattleUnit {
    /**
     * Read once when the unit is built, so the world's player must exist by then.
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
                // The selected enemy is hit on frame 5 of the attack action, with attack slot
                // 3.
                if (isAtAttackPosition()) {
                    App.instance.battleScene.enemies[App.instance.battleScene.targetIndex].attack(this.playerData.attack[3], 0);
                    return;
                }
                return;
            case 5:
                this.sprite.setAction(2);
                if (isAnimationDone()) {
                    this.state = 0;
                    return;
                }
                return;
            case 7:
                // Action 3 is only started while neither 3 nor 4 is showing, so action 4 isn't
                // rewound on later updates.
                if (this.sprite.getAction() != 3 && this.sprite.getAction() != 4) {
                    this.sprite.setAction(3);
                }
                if (isAnimationDone()) {
                    this.sprite.setAction(4);
                    return;
                }
                return;
        }
    }

    public final boolean isAtAttackPosition() {
        return this.sprite.getAction() == 1 && this.sprite.getFrame() == 5;
    }
}
