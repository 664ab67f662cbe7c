/*
 * Tests whether the hero's 24x24 box overlaps a trigger area centred on a tile, with tiles 24
 * pixels square. The target level, event, position and orientation fields are read by
 * TriggerManager.handleTrigger to move the hero.
 */
package unnamed;

/**
 * 触发区域碰撞检测
 */
public final class TileTrigger {
    public int kind;
    public String label;
    public int spanWidth;
    public int tileY;
    public int tileX;
    public int targetLevelId;
    public int targetEventId;
    public int targetX;
    public int targetY;
    public int orientation;

    /**
     * 判断英雄是否处在触发区域内
     * 
     * @param hero
     *            英雄
     * @param triggerWidth
     *            触发区宽度
     * @param triggerHeight
     *            触发区高度
     * @return 是否重叠
     */
    public final boolean collidesWith(Player hero, int triggerWidth, int triggerHeight) {
        // The hero box starts 12 pixels left of and above the sprite's right and bottom edges.
        int heroX = hero.spriteX + hero.spriteWidth - 12;
        int heroY = hero.spriteY + hero.spriteHeight - 12;
        int heroWidth = 24;
        int heroHeight = 24;
        int triggerX, triggerY;
        if (orientation == 0) {
            // 朝向为0时，触发区向上延伸为三倍高度
            triggerX = tileX * 24 - triggerWidth / 2;
            // With orientation 0, the area is three heights tall and ends half a height below the
            // tile centre. For height 24 at tileY 5, y runs from 120 - 60 = 60 to 60 + 72 = 132.
            triggerY = tileY * 24 - triggerHeight * 5 / 2;
            triggerHeight = triggerHeight * 3;
        } else {
            triggerX = tileX * 24 - triggerWidth / 2;
            triggerY = tileY * 24 - triggerHeight / 2;
        }
        return Util.rectsOverlap(triggerX, triggerY, triggerWidth, triggerHeight, heroX, heroY, heroWidth, heroHeight);
    }
}
