package unnamed;

import java.util.Vector;

/**
 * A character placed on the map (an NPC): its sprites, its tile position and facing, and what it
 * says or sells, in public fields only.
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
    public int id;
    public int groupId;
    public int type;
    public int respawnTime;
    public int hp;
    public int startX;
    public int startY;
    /** 0 left, 1 right, 2 up, 3 down; also the sprite frame a placement shows. */
    public int facing;
    public int width;
    public int height;
    public boolean active;
    public Object target;
    public int duration;
    public int delay;
    public int dirX;
    public int dirY;
    public int health;
    public int maxHealth;
    public boolean visible;
    public int state;
    public int cooldown;
    public int timer;
    public Vector params;
    public Vector itemsB;
    public Vector itemsC;
    public Vector itemsD;
    public Vector itemsE;
    public Vector itemsF;
}
