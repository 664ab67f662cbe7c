package unnamed;

/**
 * The character walking the map: its position in pixels on 24-pixel tiles, its size and facing (0
 * left, 1 right, 2 up, 3 down).
 */
public final class Player {
    public int facing;
    public int spriteX;
    public int spriteY;
    public int spriteWidth = 24;
    public int spriteHeight = 24;

    public void setX(int x) {
        spriteX = x;
    }

    public void setY(int y) {
        spriteY = y;
    }

    public void setOrientation(int facing) {
        this.facing = facing;
    }

    /** The tile column under a point offset pixels from the walker's left edge. */
    public int getTileX(int offset) {
        // Spritex 50 with offset 23 gives 73 / 24 = column 3. Division rounds toward zero, so -1
        // also gives column 0.
        return (spriteX + offset) / 24;
    }

    /** The tile row under a point offset pixels from the walker's top edge. */
    public int getTileY(int offset) {
        return (spriteY + offset) / 24;
    }
}
