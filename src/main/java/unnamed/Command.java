package unnamed;

import java.util.Vector;

/**
 * Holds map dimensions, spawn point and per-map lists in public fields only.
 */
public final class Command extends Combatant {
    public int mapWidth;
    public int mapHeight;
    public int tileSize;
    public int flags;
    public int seed;
    public int version;
    public int spawnX;
    public int spawnY;
    public int triggerCount;
    public Vector items;
    public int level2;
    public Vector skills;
    public Vector buffs;
    public Vector enemies;
    public Vector npcs;
    public Vector drops;
    public Vector equipment;
    public Vector events;
}
