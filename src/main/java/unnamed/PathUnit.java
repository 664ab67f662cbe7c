/*
 * Unit with the usual idle and walk states, a two-frame attack and a scripted hop pattern. In
 * state 3 it plays sequence 3, calls launchProjectile with 0 at frame 6 and with 1 at frame 24,
 * and goes back to idle on the last frame. State 9 applies a fixed list of offsets, one every
 * seven updates. After the list it puts the unit back where the pattern began.
 */
package unnamed;

public final class PathUnit extends Unit {
    private int tick;
    private int pathIndex;
    private int startX;
    private int startY;
    /**
     * Each row is an (x, y) offset, applied in order while in state 9.
     */
    private int[][] path = new int[][]{{40, 0}, {-40, -40}, {0, 80}, {-40, -40}};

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
                super.sprite.setAction(3);
                if (super.sprite.getFrame() == 6) {
                    super.launchProjectile(0);
                }

                if (super.sprite.getFrame() == 24) {
                    // Type 1 adds no shot; it sets projectileType, which makes drawProjectiles
                    // move every current shot left and down.
                    super.launchProjectile(1);
                }

                if (super.isLastFrame()) {
                    super.state = 0;
                    return;
                }
                break;
            case 4:
                return;
            case 5:
                super.sprite.setAction(0);
                if (super.isLastFrame()) {
                    super.state = 0;
                    return;
                }
                break;
            case 6:
                return;
            case 7:
            default:
                break;
            case 8:
                return;
            case 9:
                // A startX of 0 means the start point is not recorded yet; a unit standing at x 0
                // records it again on the next update.
                if (this.startX == 0) {
                    this.startX = super.posX;
                    this.startY = super.posY;
                }

                ++this.tick;
                // Only every seventh update moves the unit. Ticks 7, 14, 21 and 28 apply the four
                // offsets. From tick 35 on, pathIndex stays at the end, so every seventh tick
                // snaps back to the start.
                if (this.tick % 7 != 0) {
                    break;
                }

                if (this.pathIndex < this.path.length) {
                    super.posX += this.path[this.pathIndex][0];
                    super.posY += this.path[this.pathIndex][1];
                    ++this.pathIndex;
                    return;
                }

                super.posX = this.startX;
                super.posY = this.startY;
        }

    }
}
