/*
 * Builds the game's data tables from text resources under /map. On its first run, loadLevel fills
 * the world's item and quest tables from the first two brace-delimited sections of all.map. On
 * every run it reads the level's fh.map: the first section gives the actors, the second the tile
 * triggers, and each later section one event, all stored on the given TriggerManager. loadEvents
 * looks actors up in the table that loadNpcs has just built, so that order inside loadLevel is
 * required. loadLayer reads an event's binary tile layers and relies on the level saved by the
 * last loadLevel call.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class MapLoader {
    /**
     * Single shared loader; the private constructor keeps this the only instance.
     */
    public static final MapLoader instance = new MapLoader();
    /**
     * Level being loaded; loadLevel sets it and loadLayer reads its levelId to build the layer
     * file path.
     */
    private TriggerManager level;
    /**
     * Parallel 60-slot tables filled by loadNpcs. groupKeys[i] holds a group id plus one, so a
     * zero slot marks the end of the used part. groupOwnerIds[i] holds the id of the first actor
     * seen in that group, and groupCount is the next free slot.
     */
    private int[] groupOwnerIds;
    private int[] groupKeys;
    private int groupCount;

    private MapLoader() {
    }

    /**
     * Parses the quest section: records are split on '#', and each has thirteen '|' fields in the
     * fixed order read below. The first blank record or the end of the data ends the loop. Each
     * record becomes a QuestInfo keyed by id, so a repeated id keeps the later record, and the
     * finished table replaces world.questInfos. A bad numeric field throws NumberFormatException
     * out through loadLevel.
     */
    private static void loadQuestTable(String data) {
        Tokenizer lines = new Tokenizer(data, "#");
        Hashtable table = new Hashtable();

        String line;
        while (lines.hasMoreTokens() && (line = lines.nextToken()).trim().length() != 0) {
            QuestInfo info = new QuestInfo();
            Tokenizer fields = new Tokenizer(line, "|");

            info.id = Integer.parseInt(fields.nextToken().trim());
            info.title = fields.nextToken().trim();
            info.type = Integer.parseInt(fields.nextToken().trim());
            info.reward = Integer.parseInt(fields.nextToken().trim());
            info.description = fields.nextToken().trim();
            info.price = Integer.parseInt(fields.nextToken().trim());
            info.level = Integer.parseInt(fields.nextToken().trim());
            info.duration = Integer.parseInt(fields.nextToken().trim());
            info.count = Integer.parseInt(fields.nextToken().trim());
            info.rank = Integer.parseInt(fields.nextToken().trim());
            info.slot = Integer.parseInt(fields.nextToken().trim());
            info.icon = fields.nextToken().trim();
            info.iconName = fields.nextToken().trim();

            table.put(new Integer(info.id), info);
        }

        App.instance.world.questInfos = table;
    }

    /**
     * Loads everything for one level and remembers the level for loadLayer. Each section is found
     * by pairing the next '{' with the next '}', so no section body may itself contain a brace.
     */
    public final void loadLevel(TriggerManager level) {
        this.level = level;

        // A null item table marks the first call; later calls skip all.map and keep the tables
        // already in the world.
        if (App.instance.world.items == null) {
            String data = Util.stripComments(Util.readResource("/map/all.map"));
            // The first brace pair of all.map holds the item records, each with twelve '|' fields;
            // the table is keyed by item id, so a repeated id keeps the later item.
            int firstOpen = data.indexOf("{");
            int firstClose = data.indexOf("}", firstOpen);
            String section = data.substring(firstOpen + 1, firstClose);
            Tokenizer lines = new Tokenizer(section, "#");
            Hashtable table = new Hashtable();

            String line;
            while (lines.hasMoreTokens() && (line = lines.nextToken()).trim().length() != 0) {
                Item item = new Item();
                Tokenizer fields = new Tokenizer(line, "|");

                item.id = Integer.parseInt(fields.nextToken().trim());
                item.maxLevel = Integer.parseInt(fields.nextToken().trim());
                item.price = Integer.parseInt(fields.nextToken().trim());
                item.name = fields.nextToken().trim();
                item.type = Integer.parseInt(fields.nextToken().trim());
                item.description = fields.nextToken().trim();
                item.value = Integer.parseInt(fields.nextToken().trim());
                item.attack = Integer.parseInt(fields.nextToken().trim());
                item.defense = Integer.parseInt(fields.nextToken().trim());
                item.speed = Integer.parseInt(fields.nextToken().trim());
                item.range = Integer.parseInt(fields.nextToken().trim());
                item.cost = Integer.parseInt(fields.nextToken().trim());

                table.put(new Integer(item.id), item);
            }

            // Items must be stored before any actor is read, because the item lists in loadNpcs
            // resolve their ids against this table.
            App.instance.world.items = table;

            // The quest section is the next brace pair after the item section's closing brace.
            int questOpen = data.indexOf("{", firstClose + 1);
            loadQuestTable(data.substring(questOpen + 1, data.indexOf("}", questOpen + 1)));
        }

        // Per-level file path; for example, levelId 3 gives /map/level3/fh.map.
        String levelData = Util.stripComments(Util.readResource("/map/level" + this.level.levelId + "/fh.map"));
        int npcOpen = levelData.indexOf("{");
        int npcClose = levelData.indexOf("}", npcOpen);

        loadNpcs(levelData.substring(npcOpen + 1, npcClose), this.level);

        // Searching from just past the actor section's closing brace picks the second section, the
        // triggers.
        int triggerOpen = levelData.indexOf("{", npcClose + 1);
        int triggerClose = levelData.indexOf("}", triggerOpen + 1);

        loadTriggers(levelData.substring(triggerOpen + 1, triggerClose), this.level);

        int eventOpen;
        // triggerClose is reused as a cursor: each pass takes the next '{', moves the cursor to
        // its '}', and hands the body to loadEvents, so every remaining section becomes one event.
        // The loop ends when no '{' follows the last closing brace.
        while ((eventOpen = levelData.indexOf("{", triggerClose + 1)) >= 0) {
            triggerClose = levelData.indexOf("}", eventOpen + 1);
            loadEvents(levelData.substring(eventOpen + 1, triggerClose), this.level);
        }
    }

    /**
     * Builds a level's actor table from '#' records whose '|' fields are id, group id, sprite id,
     * name, type, respawn time, hp, level and speed, followed by extra fields chosen by type. The
     * table, keyed by id, replaces level.actors.
     */
    private void loadNpcs(String data, TriggerManager level) {
        Tokenizer lines = new Tokenizer(data, "#");
        Hashtable actors = new Hashtable();
        // Reset on every call so sprite groups from an earlier level are not reused; at most 60
        // distinct groups fit, and a 61st would index past the tables at the store below.
        this.groupOwnerIds = new int[60];
        this.groupKeys = new int[60];
        this.groupCount = 0;

        String line;
        while (lines.hasMoreTokens() && (line = lines.nextToken()).trim().length() != 0) {
            Command actor = new Command();
            Tokenizer fields = new Tokenizer(line, "|");

            actor.id = Integer.parseInt(fields.nextToken().trim());
            actor.groupId = Integer.parseInt(fields.nextToken().trim());
            int spriteId = Integer.parseInt(fields.nextToken().trim());
            actor.name = fields.nextToken().trim();
            actor.type = Integer.parseInt(fields.nextToken().trim());
            actor.respawnTime = Integer.parseInt(fields.nextToken().trim());

            // Actors of the same group share one loaded sprite
            Command groupOwner = null;
            // Linear search of the used slots for this actor's group key; for example, groupId 0
            // is stored as key 1, so it is still told apart from an empty slot.
            int i = 0;
            while (i < this.groupOwnerIds.length && this.groupKeys[i] != 0) {
                if (this.groupKeys[i] == actor.groupId + 1) {
                    // The owner was put in actors at the end of its own iteration, so the lookup
                    // by its id finds it.
                    groupOwner = (Command) actors.get(Integer.valueOf(this.groupOwnerIds[i] + ""));
                    break;
                }
                i++;
            }

            // The first actor of a group loads the sprite from files named by its sprite id and
            // group id (sprite 4 in group 2 gives /npc/4.sprite and /npc/2.png). Later members
            // build theirs from the owner's sprite, and their own sprite id goes unused.
            if (groupOwner == null) {
                this.groupOwnerIds[this.groupCount] = actor.id;
                this.groupKeys[this.groupCount++] = actor.groupId + 1;
                actor.sprite = new Sprite("/npc/" + spriteId + ".sprite", "/npc/" + actor.groupId + ".png");
            } else {
                actor.sprite = new Sprite(groupOwner.sprite);
            }

            // Cursor and marker come from world sprites, so world.arrowSprite and
            // world.taskIconSprite must be set before a level loads.
            actor.cursorSprite = new Sprite(App.instance.world.arrowSprite);
            actor.markerSprite = new Sprite(App.instance.world.taskIconSprite);
            actor.hp = Integer.parseInt(fields.nextToken().trim());
            actor.level = Integer.parseInt(fields.nextToken().trim());
            actor.speed = Integer.parseInt(fields.nextToken().trim());

            // Type decides the trailing fields. Types 1, 2 and 7 read a '^' separated list of
            // trimmed strings into params. Types 2 to 7 each read one item list, stored in items,
            // itemsB, itemsC, itemsD, itemsE and itemsF in that order. Any other type reads no
            // more fields.
            if (actor.type == 1) {
                String content = fields.nextToken();
                // When the params field comes back null, the actor's params stay unset.
                if (content != null) {
                    Tokenizer values = new Tokenizer(content.trim(), "^");
                    Vector params = new Vector();

                    while (values.hasMoreTokens()) {
                        params.addElement(values.nextToken().trim());
                    }

                    actor.params = params;
                }
            } else if (actor.type == 2) {
                String content = fields.nextToken();
                if (content != null) {
                    Tokenizer values = new Tokenizer(content.trim(), "^");
                    Vector params = new Vector();

                    while (values.hasMoreTokens()) {
                        params.addElement(values.nextToken().trim());
                    }

                    actor.params = params;
                }

                actor.items = new Vector();
                String listData = fields.nextToken().trim();
                // The item list field has one wrapper character at each end that is cut off, so
                // [12^15] becomes 12^15. Each id is then looked up in world.items, and an id
                // missing from the table adds null to the list.
                listData = listData.substring(1, listData.length() - 1);
                Tokenizer values = new Tokenizer(listData, "^");
                Hashtable items = App.instance.world.items;

                while (values.hasMoreElements()) {
                    Item item = (Item) items.get(Integer.valueOf(values.nextToken()));
                    actor.items.addElement(item);
                }
            } else if (actor.type == 3) {
                actor.itemsB = new Vector();
                String content = fields.nextToken().trim();
                // Same wrapped '^' list format as the type 2 item list.
                content = content.substring(1, content.length() - 1);
                Tokenizer values = new Tokenizer(content, "^");
                Hashtable items = App.instance.world.items;

                while (values.hasMoreElements()) {
                    Item item = (Item) items.get(Integer.valueOf(values.nextToken()));
                    actor.itemsB.addElement(item);
                }
            } else if (actor.type == 4) {
                actor.itemsC = new Vector();
                String content = fields.nextToken().trim();
                content = content.substring(1, content.length() - 1);
                Tokenizer values = new Tokenizer(content, "^");
                Hashtable items = App.instance.world.items;

                while (values.hasMoreElements()) {
                    Item item = (Item) items.get(Integer.valueOf(values.nextToken()));
                    actor.itemsC.addElement(item);
                }
            } else if (actor.type == 5) {
                actor.itemsD = new Vector();
                String content = fields.nextToken().trim();
                content = content.substring(1, content.length() - 1);
                Tokenizer values = new Tokenizer(content, "^");
                Hashtable items = App.instance.world.items;

                while (values.hasMoreElements()) {
                    Item item = (Item) items.get(Integer.valueOf(values.nextToken()));
                    actor.itemsD.addElement(item);
                }
            } else if (actor.type == 6) {
                actor.itemsE = new Vector();
                String content = fields.nextToken().trim();
                content = content.substring(1, content.length() - 1);
                Tokenizer values = new Tokenizer(content, "^");
                Hashtable items = App.instance.world.items;

                while (values.hasMoreElements()) {
                    Item item = (Item) items.get(Integer.valueOf(values.nextToken()));
                    actor.itemsE.addElement(item);
                }
            } else if (actor.type == 7) {
                String content = fields.nextToken();
                if (content != null) {
                    Tokenizer values = new Tokenizer(content.trim(), "^");
                    Vector params = new Vector();

                    while (values.hasMoreTokens()) {
                        params.addElement(values.nextToken().trim());
                    }

                    actor.params = params;
                }

                actor.itemsF = new Vector();
                String listData = fields.nextToken().trim();
                listData = listData.substring(1, listData.length() - 1);
                Tokenizer values = new Tokenizer(listData, "^");
                Hashtable items = App.instance.world.items;

                while (values.hasMoreElements()) {
                    Item item = (Item) items.get(Integer.valueOf(values.nextToken()));
                    actor.itemsF.addElement(item);
                }
            }

            // A repeated actor id replaces the earlier actor in the table.
            actors.put(new Integer(actor.id), actor);
        }

        level.actors = actors;
    }

    /**
     * Parses the trigger section: records are split on '|', each is wrapped in one character at
     * each end and holds ten comma-separated fields. Triggers are keyed by kind, so two triggers
     * of the same kind leave only the later one, and the table replaces level.triggers.
     */
    private static void loadTriggers(String data, TriggerManager level) {
        Tokenizer lines = new Tokenizer(data, "|");
        Hashtable triggers = new Hashtable();

        while (lines.hasMoreTokens()) {
            String tokenData = lines.nextToken().trim();
            tokenData = tokenData.substring(1, tokenData.length() - 1);
            Tokenizer fields = new Tokenizer(tokenData, ",");
            TileTrigger trigger = new TileTrigger();

            trigger.kind = Integer.parseInt(fields.nextToken().trim());
            trigger.label = fields.nextToken().trim();
            trigger.spanWidth = Integer.parseInt(fields.nextToken().trim());
            trigger.tileX = Integer.parseInt(fields.nextToken().trim());
            trigger.tileY = Integer.parseInt(fields.nextToken().trim());
            trigger.targetLevelId = Integer.parseInt(fields.nextToken().trim());
            trigger.targetEventId = Integer.parseInt(fields.nextToken().trim());
            // In the record, the target Y field comes before the target X field.
            trigger.targetY = Integer.parseInt(fields.nextToken().trim());
            trigger.targetX = Integer.parseInt(fields.nextToken().trim());
            trigger.orientation = Integer.parseInt(fields.nextToken().trim());

            triggers.put(new Integer(trigger.kind), trigger);
        }

        level.triggers = triggers;
    }

    /**
     * Parses one event section and adds it to level.events, creating the table for the first
     * event, so all event sections of the level gather in one table keyed by event id. The first
     * '#' record is the header and the second holds the actor placements.
     */
    private static void loadEvents(String data, TriggerManager level) {
        Tokenizer lines = new Tokenizer(data, "#");
        Hashtable events = level.events;

        if (level.events == null) {
            events = new Hashtable();
        }

        String header = lines.nextToken();
        Tokenizer fields = new Tokenizer(header, "|");
        Stage event = new Stage();

        // Only the id is trimmed; the later numeric header fields go to parseInt as they are, so a
        // space around any of them throws NumberFormatException, and the name keeps its spaces.
        event.id = Integer.parseInt(fields.nextToken().trim());
        event.name = fields.nextToken();
        event.width = Integer.parseInt(fields.nextToken());
        event.height = Integer.parseInt(fields.nextToken());
        event.scrollX = Integer.parseInt(fields.nextToken());
        event.scrollY = Integer.parseInt(fields.nextToken());
        // The seventh header field is parsed but not kept, so it must still be a valid integer.
        Integer.parseInt(fields.nextToken());
        event.entries = new Vector();

        // Each placement looks like (5,10,20,2): the wrappers are removed, then actor 5 is placed
        // at x 10, y 20 with facing 2.
        Tokenizer entries = new Tokenizer(lines.nextToken().trim(), "|");

        try {
            while (entries.hasMoreTokens()) {
                String entry = entries.nextToken();
                entry = entry.substring(1, entry.length() - 1);

                int firstComma = entry.indexOf(",");
                int secondComma = entry.indexOf(",", firstComma + 1);
                int thirdComma = entry.indexOf(",", secondComma + 1);
                // Placement changes the shared actor in level.actors and then adds Util.copyState
                // of it to the event, so the table's actor is left with the coordinates of its
                // last placement.
                Command actor = (Command) level.actors.get(Integer.valueOf(entry.substring(0, firstComma)));

                actor.x = Integer.parseInt(entry.substring(firstComma + 1, secondComma));
                actor.y = Integer.parseInt(entry.substring(secondComma + 1, thirdComma));
                actor.startX = actor.x;
                actor.startY = actor.y;
                actor.facing = Integer.parseInt(entry.substring(thirdComma + 1));
                event.entries.addElement(Util.copyState(actor));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        events.put(new Integer(event.id), event);
        level.events = events;
    }

    /**
     * Reads one event's binary tile layers from /map/level<levelId>/dutu<eventId>.map into the
     * given Stage; loadLevel must have run first because the path uses this.level. Layout: one
     * skipped byte, width, height, two skipped bytes, then four width-by-height byte planes row by
     * row: tile grid, tile ids, one skipped plane, and flags.
     */
    public final void loadLayer(Stage event, int eventId) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/map/level" + this.level.levelId + "/dutu" + eventId + ".map"));
            stream.read();

            // Width and height are single bytes, so each is 0 to 255; for 20 by 15 the file holds
            // 5 + 4 × 300 = 1205 bytes.
            int width = stream.read();
            int height = stream.read();
            stream.read();
            stream.read();

            event.tileGrid = new int[height][width];
            event.tileIds = new int[height][width];
            event.tileFlags = new int[height][width];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    event.tileGrid[y][x] = stream.read();
                    // Byte 255 becomes -1 in the grid and id layers, while flags keep the raw
                    // value. Since read() returns -1 at end of stream, a short file leaves -1 in
                    // the remaining cells instead of throwing.
                    if (event.tileGrid[y][x] == 255) {
                        event.tileGrid[y][x] = -1;
                    }
                }
            }

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    event.tileIds[y][x] = stream.read();
                    if (event.tileIds[y][x] == 255) {
                        event.tileIds[y][x] = -1;
                    }
                }
            }

            stream.skip(height * width);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    event.tileFlags[y][x] = stream.read();
                }
            }

            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }
}
