/*
 * Holds one combatant's stats, tile position and sprites as public fields. It checks whether the
 * combatant stands on the tile directly in front of a player, picking that tile by the player's
 * facing.
 */
package unnamed;

public class Combatant
{
    public String name;
    public String description;
    public int level;
    public int experience;
    public int mana;
    /**
     * Tile coordinates, compared directly with the player's getTileX(0) and getTileY(0).
     */
    public int x;
    public int y;
    public int attack;
    public int defense;
    public int gold;
    public int skill;
    public int speed = 0;
    
    public Sprite sprite;
    public Sprite cursorSprite;
    public Sprite markerSprite;
    
    /**
     * Facing 0 tests the tile at player x-1, 1 at x+1, 2 at y-1 and 3 at y+1, and the other
     * coordinate must match. Any other facing returns false. Example: a player at (5,3) facing 1
     * is next to a combatant at (6,3).
     */
    public final boolean isNextTo(final Player player)
    {
        boolean result = false;
        switch (player.facing)
        {
            case 0:
            {
                if (player.getTileX(0) - 1 == this.x && player.getTileY(0) == this.y)
                {
                    result = true;
                    break;
                }
                break;
            }
            case 1:
            {
                if (player.getTileX(0) + 1 == this.x && player.getTileY(0) == this.y)
                {
                    result = true;
                    break;
                }
                break;
            }
            case 2:
            {
                if (player.getTileY(0) - 1 == this.y && player.getTileX(0) == this.x)
                {
                    result = true;
                    break;
                }
                break;
            }
            case 3:
            {
                if (player.getTileY(0) + 1 == this.y && player.getTileX(0) == this.x)
                {
                    result = true;
                    break;
                }
                break;
            }
        }
        return result;
    }
}
