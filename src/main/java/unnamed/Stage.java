package unnamed;

import java.util.Vector;

/**
 * One event of a level: its size, the view position, the NPC placements (copies of the level's
 * actors) and the map planes that MapLoader.loadLayer reads, in public fields only.
 */
public final class Stage {
    public int id;
    public String name;
    public int width;
    public int height;
    public int scrollX;
    public int scrollY;
    /**
     * Until the loader sets them, this vector and the arrays below are null.
     */
    public Vector entries;
    public int[][] tileGrid;
    public int[][] tileIds;
    public int[][] tileFlags;
}
