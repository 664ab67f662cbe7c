/*
 * Runs the overworld: keys set a held or tapped direction or drive the open panel, update moves
 * the walker one 24-pixel cell in six 4-pixel frames and then checks triggers and encounters, and
 * paint draws the scrolled map, the NPCs, the walker and any panel over it. Everything that must
 * outlast this screen lives in the shared GameState: the level, the walker, the party and the
 * dialogue and message state. The panel field picks which branch keyPressed, rows, choose and
 * paint take. Saving and loading write and read the same field order to App's save store, in
 * records 2 to 4.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen (mode 1): the walker on the map, NPCs to talk to and to buy from, triggers to
 * other areas, encounters, and the menu on the right soft key. App builds a new one after every
 * battle, so everything that lasts is kept by the world; a new one starts a new game or continues
 * a saved one when the main menu asked for it.
 */
public final class GameScreen implements Updatable {
    /**
     * Read when the screen is built, so App.instance and its world must exist before any
     * GameScreen is created.
     */
    private GameState world = App.instance.world;
    /**
     * The panel open over the map: 0 none, 1 the menu, 2 the SMS shop, 3 the save slots, 4 an NPC's
     * wares, 5 a hero's status, 6 the items, 7 a hero's gear, 8 a hero's skills, 9 the skills to
     * learn, 10 the quests.
     */
    private int panel;
    /**
     * The highlighted row of the open panel. Opening menu entry k (2 to 7) gives panel k + 3, and
     * backing out sets the cursor to panel - 3, so the same entry is lit again: the gear panel 7
     * returns to entry 4.
     */
    private int cursor;
    /**
     * The trader's list that talk picked; its entries may be null, which buy skips and rows shows
     * as an empty row.
     */
    private Vector wares;
    /**
     * Entries 0 to 7 open panels on this screen; entries 8 to 11 switch to other screens through
     * the table in keyPressed.
     */
    private String[] menuEntries = {"存档", "商城", "角色状态", "道具", "装备", "必杀技", "领悟", "任务信息", "设置", "帮助",
            "关于", "主菜单"};
    /** The party slot whose status or gear is shown. */
    private int member;
    /**
     * After an item or a skill is chosen: -1, or the row chosen next, a party slot or, after an
     * item, the last row, 丢弃.
     */
    private int choice = -1;
    /** The direction held (0 left, 1 right, 2 up, 3 down), -1 for none. */
    private int direction = -1;
    /** The direction last pressed, so that a key let go within a frame still makes one step. */
    private int pressed = -1;
    /** Frames left of the step under way; a step of 24 pixels takes 6 frames. */
    private int stepFrames;

    /**
     * With neither request set, nothing is reset, and the world's walker, level and map planes
     * carry on as they were.
     */
    public GameScreen() {
        // Clearing the flag first means a later GameScreen, such as the one built after a battle,
        // does not restart the game.
        if (world.newGameRequested) {
            world.newGameRequested = false;
            world.stage = 0;
            world.kills = 0;
            world.walker = new Player();
            enterLevel(1, 1);
            // Cell (4, 8) in pixels, 96 and 192, facing down; enterLevel does not move the walker,
            // so this placement holds.
            world.walker.setX(4 * 24);
            world.walker.setY(8 * 24);
            world.walker.setOrientation(3);
            world.playMapMusic();
        } else if (world.continueRequested) {
            world.continueRequested = false;
            // Slots 0 to 2 map to records 2 to 4, the same mapping that save uses.
            load(world.selectedSlot + 2);
            world.playMapMusic();
        }
    }

    /**
     * Replaces the world's level with a freshly loaded one. If an image fails to load, the error
     * is printed and the images not yet assigned keep their previous values. The eventId must be a
     * key of the level's events.
     */
    private void enterLevel(int levelId, int eventId) {
        TriggerManager level = new TriggerManager();
        level.levelId = levelId;
        MapLoader.instance.loadLevel(level);
        world.level = level;
        try {
            world.tileImage = Image.createImage("/map/level" + levelId + "/tile/tile.png");
            world.walkerSprite = new Sprite("/zj/waerte.sprite", "/zj/waerte.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        level.currentEventId = eventId;
        level.currentEvent = (Stage) level.events.get(new Integer(eventId));
        enterEvent();
    }

    /** Shows the level's current event, reading its map planes the first time. */
    private void enterEvent() {
        Stage event = world.level.currentEvent;
        // Map planes are read once per event and kept on the Stage, so a return to an event reuses
        // them. The grids are indexed [row][column], so width is taken from row 0.
        if (event.tileGrid == null) {
            MapLoader.instance.loadLayer(event, world.level.currentEventId);
        }
        world.mapTiles = event.tileGrid;
        world.mapAttributes = event.tileIds;
        world.mapWidth = event.tileGrid[0].length;
        world.mapHeight = event.tileGrid.length;
    }

    /** The NPC placed on a cell of the current event, or null. */
    private Command npcAt(int x, int y) {
        Vector entries = world.level.currentEvent.entries;
        // A linear scan that returns the first entry on the cell.
        for (int i = 0; i < entries.size(); i++) {
            Command npc = (Command) entries.elementAt(i);
            if (npc.x == x && npc.y == y) {
                return npc;
            }
        }
        return null;
    }

    /**
     * A cell can be entered only if it lies inside the map, its flag in tileFlags is 0 and no NPC
     * stands on it.
     */
    private boolean free(int x, int y) {
        return x >= 0 && y >= 0 && x < world.mapWidth && y < world.mapHeight
                && world.level.currentEvent.tileFlags[y][x] == 0 && npcAt(x, y) == null;
    }

    /**
     * The walker turns even when the cell ahead is blocked; movement starts only when it is free.
     */
    private void step(int facing) {
        Player walker = world.walker;
        walker.setOrientation(facing);
        // The target cell is one step from the walker's cell: at (4, 8) facing down (3), it is (4,
        // 9).
        int x = walker.getTileX(0) + (facing == 0 ? -1 : facing == 1 ? 1 : 0);
        int y = walker.getTileY(0) + (facing == 2 ? -1 : facing == 3 ? 1 : 0);
        if (free(x, y)) {
            stepFrames = 6;
        }
    }

    /** At the end of a step: a trigger takes the walker elsewhere, or the encounter count runs down. */
    private void arrive() {
        // The first trigger that overlaps the walker wins. Clearing the held direction stops the
        // walker from walking straight on in the new area.
        Enumeration triggers = world.level.triggers.elements();
        while (triggers.hasMoreElements()) {
            TileTrigger trigger = (TileTrigger) triggers.nextElement();
            if (trigger.collidesWith(world.walker, 0, 0)) {
                direction = -1;
                // When handleTrigger returns false, the target level is loaded and the trigger is
                // handled again against it. Either way, enterEvent then points the map planes at
                // the level's current event.
                if (!world.level.handleTrigger(trigger, world.walker)) {
                    enterLevel(trigger.targetLevelId, trigger.targetEventId);
                    world.level.handleTrigger(trigger, world.walker);
                }
                enterEvent();
                return;
            }
        }
        // Steps count down only while encounters are on; after a battle the count restarts at 10
        // to 25, because nextInt(16) gives 0 to 15.
        if (world.encountersOn && --world.stepsToBattle <= 0) {
            world.stepsToBattle = 10 + world.random.nextInt(16);
            direction = -1;
            App.instance.switchScreen(8);
            // Battle type 1 holds eight areas; level N fights in area N - 1.
            App.instance.battleScene.battleType = 1;
            // Level 3 fights in area 2; level 12 is capped at area 7.
            App.instance.battleScene.startStage = Math.min(world.level.levelId - 1, 7);
        }
    }

    /** Fire in front of an NPC: a talker speaks its lines, a trader shows its wares. */
    private void talk() {
        Player walker = world.walker;
        Vector entries = world.level.currentEvent.entries;
        // Only the first NPC next to the walker is considered, and the method returns even when
        // its actor's type does nothing.
        for (int i = 0; i < entries.size(); i++) {
            Command npc = (Command) entries.elementAt(i);
            if (npc.isNextTo(walker)) {
                Command actor = (Command) world.level.actors.get(new Integer(npc.id));
                // Indexed by actor type: type 2 sells items, up to type 7 with itemsF; slots 0 and
                // 1 stay unused.
                Vector[] lists = {null, null, actor.items, actor.itemsB, actor.itemsC, actor.itemsD, actor.itemsE,
                        actor.itemsF};
                if (actor.type == 1) {
                    // GameState.update turns this request into the dialogue lines on the next
                    // frame.
                    world.pendingText = actor.params;
                    world.dialoguePending = true;
                } else if (actor.type >= 2 && actor.type <= 7) {
                    wares = lists[actor.type];
                    cursor = 0;
                    panel = 4;
                }
                return;
            }
        }
    }

    /**
     * A purchase needs gold at least equal to the price and adds one of the item; with too little
     * gold, nothing happens.
     */
    private void buy() {
        Item item = (Item) wares.elementAt(cursor);
        if (item != null && world.player.gold >= item.price) {
            world.player.gold -= item.price;
            world.player.addItem(item.id, 1);
        }
    }

    /** The party's arrays that a save record holds, in their order there. */
    private static int[][] savedRows(Hero p) {
        int[][] rows = {p.hp, p.maxHp, p.mp, p.maxMp, p.level, p.exp, p.expToNext, p.attack, p.defense,
                p.partyMembers, null, null, null, null, null, null, null, null, null, null};
        for (int t = 0; t < 5; t++) {
            rows[10 + t] = p.skillLevels[t];
            rows[15 + t] = p.worn[t];
        }
        return rows;
    }

    private Item item(int id) {
        return (Item) world.items.get(new Integer(id));
    }

    /** The owned weapons and armour. */
    private Vector gear() {
        Vector gear = new Vector();
        for (int i = 0; i < world.player.inventory.size(); i++) {
            int[] entry = (int[]) world.player.inventory.elementAt(i);
            if (item(entry[0]).type >= 2) {
                gear.addElement(entry);
            }
        }
        return gear;
    }

    /** The rows the open panel lists. */
    private String[] rows() {
        Hero p = world.player;
        // The hero type shown is the one in party slot member; the arrays of Hero are indexed by
        // type, not by slot.
        int t = p.partyMembers[member];
        if (panel == 1) {
            return menuEntries;
        } else if (panel == 5) {
            return new String[]{p.heroNames[t], "等级 " + p.level[t], "经验 " + p.exp[t] + "/" + p.expToNext[t],
                    "生命 " + p.hp[t] + "/" + p.maxHp[t], "魔法 " + p.mp[t] + "/" + p.maxMp[t], "攻击 " + p.attack[t],
                    "防御 " + p.defense[t], "技能值 " + p.points};
        } else if (choice >= 0) {
            // The target list, one row per party member, plus 丢弃 for items. With last member index
            // 2 there are three names, and the items list has four rows, so choice 3 means drop.
            String[] rows = new String[p.getLastMemberIndex() + (panel == 6 ? 2 : 1)];
            for (int i = 0; i <= p.getLastMemberIndex(); i++) {
                rows[i] = p.heroNames[p.partyMembers[i]];
            }
            if (panel == 6) {
                rows[rows.length - 1] = "丢弃";
            }
            return rows;
        } else if (panel == 8 || panel == 9) {
            String[] rows = new String[9];
            for (int s = 0; s < 9; s++) {
                // The shown cost is skillCost plus the hero's level: cost 5 at level 10 reads MP
                // 15. Panel 9 shows the price and marks learned skills.
                rows[s] = p.actionLabels[t][s] + "  " + (panel == 8 ? "MP " + (p.skillCost[t][s] + p.level[t])
                        : p.skillPrice[t][s] + (p.skillLevels[t][s] > 0 ? "  已领悟" : ""));
            }
            return rows;
        } else if (panel == 10) {
            Vector rows = new Vector();
            Enumeration quests = world.questInfos.elements();
            while (quests.hasMoreElements()) {
                QuestInfo quest = (QuestInfo) quests.nextElement();
                // A quest is listed while kills are below its count, taking two rows: a progress
                // line and its description.
                if (world.kills < quest.count) {
                    rows.addElement(quest.title + "  " + world.kills + "/" + quest.count + "  金币" + quest.reward);
                    rows.addElement(quest.description);
                }
            }
            String[] list = new String[rows.size()];
            rows.copyInto(list);
            return list;
        }
        // Panel 4 lists wares, panel 6 the inventory and panel 7 the gear. The gear list has two
        // extra top rows for the worn weapon (slot 0) and armour (slot 1), so the list's item i
        // sits in row i + 2.
        Vector list = panel == 4 ? wares : panel == 6 ? p.inventory : gear();
        int top = panel == 7 ? 2 : 0;
        String[] rows = new String[top + list.size()];
        for (int slot = 0; slot < top; slot++) {
            // A slot holding -1 is empty and reads 无.
            rows[slot] = (slot == 0 ? "武器 " : "防具 ") + (p.worn[t][slot] < 0 ? "无" : item(p.worn[t][slot]).name);
        }
        for (int i = 0; i < list.size(); i++) {
            if (panel == 4) {
                Item item = (Item) list.elementAt(i);
                rows[i] = item == null ? "" : item.name + "  " + item.price;
            } else {
                int[] entry = (int[]) list.elementAt(i);
                rows[top + i] = item(entry[0]).name + "  x" + entry[1];
            }
        }
        return rows;
    }

    /** Puts the item on a hero, or takes the piece in that slot off for -1; the stats follow. */
    private void wear(int hero, int slot, int id) {
        Hero p = world.player;
        int old = p.worn[hero][slot];
        if (old >= 0) {
            p.addItem(old, 1);
            p.raiseAttack(hero, -item(old).attack);
            p.raiseDefense(hero, -item(old).defense);
        }
        if (id >= 0) {
            p.removeItem(id);
            p.raiseAttack(hero, item(id).attack);
            p.raiseDefense(hero, item(id).defense);
        }
        p.worn[hero][slot] = id;
    }

    /** A potion restores a hero's HP (type 0) or MP (type 1) by its value, up to the maximum. */
    private boolean restore(int hero, Item item) {
        Hero p = world.player;
        int[] now = item.type == 0 ? p.hp : p.mp;
        int[] max = item.type == 0 ? p.maxHp : p.maxMp;
        // Gear (type 2 and up) and a full bar both refuse. With HP 90/100 and value 30, HP becomes
        // 100.
        if (item.type > 1 || now[hero] >= max[hero]) {
            return false;
        }
        now[hero] = Math.min(now[hero] + item.value, max[hero]);
        return true;
    }

    /** The message with the id, over the map. */
    private void message(int id) {
        world.messageShown = true;
        world.messageId = id;
    }

    /**
     * Confirm in the items, the gear, the skills or the skills to learn: choose an item, use or
     * drop it, wear gear, choose a skill and use it on a hero, or learn a skill.
     */
    private void choose() {
        Hero p = world.player;
        int t = p.partyMembers[member];
        if (panel == 9) {
            // Only the first skill not yet learned opens; the next opens after it.
            if (p.skillLevels[t][cursor] > 0) {
                return;
            } else if (cursor > 0 && p.skillLevels[t][cursor - 1] == 0) {
                message(2);
            } else if (p.points < p.skillPrice[t][cursor]) {
                message(1);
            } else {
                p.points -= p.skillPrice[t][cursor];
                p.skillLevels[t][cursor] = 1;
            }
        } else if (panel == 8 && choice < 0) {
            // A skill aimed at a hero heals here; any other is for battle.
            if (p.skillLevels[t][cursor] > 0) {
                if (p.skillTargetMode[t][cursor] == 2) {
                    choice = 0;
                } else {
                    message(4);
                }
            }
        } else if (panel == 8) {
            // The caster is the shown hero t and the target is the hero type in party slot choice.
            // The MP check comes before anything changes.
            int cost = p.skillCost[t][cursor] + p.level[t];
            int target = p.partyMembers[choice];
            if (p.mp[t] < cost) {
                message(0);
                return;
            }
            // As the battle's cast: 30% of the target's maximum HP.
            p.mp[t] -= cost;
            // A target with max HP 200 gains 60 HP, capped at the maximum.
            p.hp[target] = Math.min(p.hp[target] + p.maxHp[target] * 30 / 100, p.maxHp[target]);
            choice = -1;
        } else if (panel == 7) {
            Vector gear = gear();
            // Rows 0 and 1 are the worn slots, so confirming there takes the piece off; lower rows
            // are gear entry cursor - 2. The cursor resets because the gear list changes length.
            if (cursor < 2) {
                wear(t, cursor, -1);
            } else if (cursor - 2 < gear.size()) {
                int id = ((int[]) gear.elementAt(cursor - 2))[0];
                wear(t, item(id).type - 2, id);
            }
            cursor = 0;
        } else if (choice < 0) {
            // The first confirm on an item opens the party list; on an empty row nothing opens.
            choice = cursor < p.inventory.size() ? 0 : -1;
        } else {
            Item item = item(((int[]) p.inventory.elementAt(cursor))[0]);
            // A choice past the last member is the drop row, so the item is removed without being
            // used. For a hero, the potion must take effect or message 10 shows and the item
            // stays.
            if (choice <= p.getLastMemberIndex() && !restore(p.partyMembers[choice], item)) {
                message(10);
                return;
            }
            p.removeItem(item.id);
            choice = -1;
            // The cursor is kept inside the shorter list, or set to 0 when the list is empty.
            cursor = Math.max(0, Math.min(cursor, p.inventory.size() - 1));
        }
    }

    /**
     * Record layout: stage, level id, event id, walker x, y and facing, every int of savedRows,
     * then gold, points, kills, the inventory count and one id and count pair per entry. Any
     * failure is printed, and the record may be left unwritten.
     */
    private void save(int record) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            Hero p = world.player;
            out.writeInt(world.stage);
            out.writeInt(world.level.levelId);
            out.writeInt(world.level.currentEventId);
            out.writeInt(world.walker.spriteX);
            out.writeInt(world.walker.spriteY);
            out.writeInt(world.walker.facing);
            int[][] rows = savedRows(p);
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < rows[i].length; j++) {
                    out.writeInt(rows[i][j]);
                }
            }
            out.writeInt(p.gold);
            out.writeInt(p.points);
            out.writeInt(world.kills);
            out.writeInt(p.inventory.size());
            for (int i = 0; i < p.inventory.size(); i++) {
                int[] entry = (int[]) p.inventory.elementAt(i);
                out.writeInt(entry[0]);
                out.writeInt(entry[1]);
            }
            byte[] data = bos.toByteArray();
            App.instance.saveStore.writeRecord(record, data, 0, data.length);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in the order save wrote them. The walker is placed before enterLevel, which
     * loads the saved level and event without moving it, and the inventory is replaced, not
     * merged.
     */
    private void load(int record) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(App.instance.saveStore.readRecord(record)));
            Hero p = world.player;
            world.stage = in.readInt();
            int levelId = in.readInt();
            int eventId = in.readInt();
            world.walker = new Player();
            world.walker.setX(in.readInt());
            world.walker.setY(in.readInt());
            world.walker.setOrientation(in.readInt());
            int[][] rows = savedRows(p);
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < rows[i].length; j++) {
                    rows[i][j] = in.readInt();
                }
            }
            p.gold = in.readInt();
            p.points = in.readInt();
            world.kills = in.readInt();
            p.inventory.removeAllElements();
            for (int n = in.readInt(); n > 0; n--) {
                p.inventory.addElement(new int[]{in.readInt(), in.readInt()});
            }
            in.close();
            enterLevel(levelId, eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Up -1/2, down -2/8, left -3/4, right -4/6 as a facing; -1 for any other key. */
    private static int facingOf(int keyCode) {
        switch (keyCode) {
            case -3:
            case 52:
                return 0;
            case -4:
            case 54:
                return 1;
            case -1:
            case 50:
                return 2;
            case -2:
            case 56:
                return 3;
        }
        return -1;
    }

    public final void keyPressed(int keyCode) {
        // While a dialogue runs, every key goes to it and the panels ignore it.
        if (world.talking) {
            world.handleKey(keyCode);
            return;
        }
        int facing = facingOf(keyCode);
        // Confirm is fire, key 5 (53) or the left soft key (-6); -7 is the right soft key, and
        // 1000 is a key release from GameCanvas.
        boolean confirm = keyCode == -5 || keyCode == 53 || keyCode == -6;
        switch (panel) {
            case 0:
                if (facing >= 0) {
                    // direction holds while the key is down; pressed remembers the tap, so a key
                    // let go before update still gives one step.
                    direction = facing;
                    pressed = facing;
                } else if (keyCode == 1000) {
                    direction = -1;
                } else if (confirm) {
                    talk();
                } else if (keyCode == -7) {
                    panel = 1;
                    cursor = 0;
                    // Phase 0 starts the world's menu opening.
                    world.setState(0);
                } else if (keyCode == 55 && App.instance.itemLevels[2] >= App.instance.itemLevels[6]) {
                    // Key 7 switches encounters once SMS item 2 is bought.
                    world.encountersOn = !world.encountersOn;
                }
                break;
            case 1:
                if (facing == 2 || facing == 3) {
                    // Up adds length - 1, so with 12 entries, up from entry 0 wraps to entry 11.
                    cursor = (cursor + (facing == 2 ? menuEntries.length - 1 : 1)) % menuEntries.length;
                } else if (keyCode == -7) {
                    panel = 0;
                    world.setState(2);
                } else if (confirm) {
                    // Indexed by menu entry; only entries 8 to 11 use it, switching to screens 6,
                    // 4, 5 and 3.
                    int[] screens = {0, 0, 0, 0, 0, 0, 0, 0, 6, 4, 5, 3};
                    if (cursor == 0) {
                        panel = 3;
                    } else if (cursor == 1) {
                        panel = 2;
                        App.instance.selectedIndex = 0;
                    } else if (cursor < 8) {
                        // Entries 2 to 7 open panels 5 to 10 on the first party member.
                        panel = cursor + 3;
                        cursor = 0;
                        member = 0;
                    } else {
                        // Only 主菜单 closes the panel; the other entries leave the menu as the
                        // panel.
                        if (cursor == menuEntries.length - 1) {
                            panel = 0;
                        }
                        // Help draws its panel only while the world's menu is open.
                        world.setState(0);
                        App.instance.switchScreen(screens[cursor]);
                    }
                }
                break;
            case 2:
                if (facing == 2) {
                    App.instance.moveUp();
                } else if (facing == 3) {
                    App.instance.moveDown();
                } else if (confirm) {
                    App.instance.selectItem();
                } else if (keyCode == -7) {
                    panel = 1;
                }
                break;
            case 3:
                if (facing == 2) {
                    world.previousSlot();
                } else if (facing == 3) {
                    world.nextSlot();
                } else if (confirm) {
                    // Writes the chosen slot to record slot + 2 and goes back to the menu.
                    save(world.selectedSlot + 2);
                    panel = 1;
                } else if (keyCode == -7) {
                    panel = 1;
                }
                break;
            case 4:
                if (facing == 2 || facing == 3) {
                    cursor = (cursor + (facing == 2 ? wares.size() - 1 : 1)) % wares.size();
                } else if (confirm) {
                    buy();
                } else if (keyCode == -7) {
                    panel = 0;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                int rows = rows().length;
                // Left and right change the hero only in the status, gear and skill panels, and
                // not while a target is being chosen. With three members, left from slot 0 goes to
                // slot 2.
                if ((facing == 0 || facing == 1) && panel != 6 && panel != 10 && choice < 0) {
                    int party = world.player.getLastMemberIndex() + 1;
                    member = (member + (facing == 0 ? party - 1 : 1)) % party;
                    cursor = 0;
                } else if ((facing == 2 || facing == 3) && rows > 0) {
                    int step = facing == 2 ? rows - 1 : 1;
                    // Up and down move the target row when the party list is open, otherwise the
                    // cursor; both wrap.
                    if (choice >= 0) {
                        choice = (choice + step) % rows;
                    } else {
                        cursor = (cursor + step) % rows;
                    }
                } else if (confirm && panel != 5 && panel != 10) {
                    choose();
                } else if (keyCode == -7 && choice >= 0) {
                    choice = -1;
                } else if (keyCode == -7) {
                    cursor = panel - 3;
                    panel = 1;
                }
                break;
        }
    }

    /**
     * The world updates first, so a dialogue it starts this frame already blocks a new step. A
     * step moves 4 pixels a frame for 6 frames, which is one 24-pixel cell, and arrive runs on the
     * last frame. pressed is cleared every frame, so a tap gives one step.
     */
    public final void update() {
        world.update();
        Player walker = world.walker;
        if (stepFrames > 0) {
            int facing = walker.facing;
            walker.setX(walker.spriteX + (facing == 0 ? -4 : facing == 1 ? 4 : 0));
            walker.setY(walker.spriteY + (facing == 2 ? -4 : facing == 3 ? 4 : 0));
            world.walkerSprite.nextFrame();
            if (--stepFrames == 0) {
                arrive();
            }
        } else if ((direction >= 0 || pressed >= 0) && panel == 0 && !world.talking) {
            step(direction >= 0 ? direction : pressed);
        }
        pressed = -1;
    }

    public final void paint(Graphics g) {
        Player walker = world.walker;
        Stage event = world.level.currentEvent;
        // The view follows the walker and stops at the map's edges.
        event.scrollX = Math.max(0, Math.min(walker.spriteX + 12 - 120, world.mapWidth * 24 - 240));
        event.scrollY = Math.max(0, Math.min(walker.spriteY + 12 - 160, world.mapHeight * 24 - 320));
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Map layers and sprites are drawn in map pixels; translating back afterwards puts the
        // panels and bars in screen pixels.
        g.translate(-event.scrollX, -event.scrollY);
        world.drawBackground(g);
        world.drawForeground(g);
        for (int i = 0; i < event.entries.size(); i++) {
            Command npc = (Command) event.entries.elementAt(i);
            // Sprites are anchored at a cell's bottom centre, so they stand on their cell.
            npc.sprite.setX(npc.x * 24 + 12);
            npc.sprite.setY(npc.y * 24 + 24);
            npc.sprite.paint(g);
            // The quest marker stands over talkers, the cursor over the NPC the walker faces.
            Sprite mark = npc.isNextTo(walker) ? npc.cursorSprite : npc.type == 1 ? npc.markerSprite : null;
            if (mark != null) {
                mark.setX(npc.x * 24 + 12);
                mark.setY(npc.y * 24 - 8);
                mark.paint(g);
                mark.nextFrame();
            }
        }
        // Action 1 shows walking while a step runs; facing left draws with transform 2.
        world.walkerSprite.setAction(stepFrames > 0 ? 1 : 0);
        world.walkerSprite.setTransform(walker.facing == 0 ? 2 : 0);
        world.walkerSprite.setX(walker.spriteX + 12);
        world.walkerSprite.setY(walker.spriteY + 24);
        world.walkerSprite.paint(g);
        g.translate(event.scrollX, event.scrollY);
        g.setFont(GameFont.font);
        if (panel == 1 || panel >= 4) {
            Hero p = world.player;
            int t = p.partyMembers[member];
            String[] rows = rows();
            // The box is centred on y 140: twelve menu rows give top 20 and height 270.
            int top = 140 - rows.length * 10;
            g.setColor(42, 8, 30);
            g.fillRect(20, top, 200, rows.length * 20 + 30);
            if (panel != 5 && panel != 10 && rows.length > 0) {
                g.setColor(87, 44, 34);
                // While the party list is open, the highlight follows the target row rather than
                // the cursor.
                g.fillRect(24, top + 4 + (choice >= 0 ? choice : cursor) * 20, 192, 20);
            }
            for (int i = 0; i < rows.length; i++) {
                // As in the battle's list, a skill not learned yet is grey.
                g.setColor(panel == 8 && choice < 0 && p.skillLevels[t][i] == 0 ? 0x808080 : 0xffffff);
                g.drawString(rows[i], 120, top + 6 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(255, 255, 255);
            // The menu, shop, status, items and quests show gold; gear and skills show the hero's
            // name, and learning adds the skill points.
            String foot = panel < 7 || panel == 10 ? "金币 " + p.gold : p.heroNames[t] + (panel == 9 ? "  技能值 " + p.points : "");
            g.drawString(foot, 120, top + 8 + rows.length * 20, Graphics.TOP | Graphics.HCENTER);
        } else if (panel == 2) {
            App.instance.drawMenu(g);
        } else if (panel == 3) {
            world.drawSaveSlots(g);
            world.drawSlotFrame(g);
        }
        // The soft-key bar with labels 0 and 1 shows over every panel except the SMS shop, which
        // draws its own.
        if (panel != 0 && panel != 2) {
            world.drawText(g, 0, 1, true, 0);
        }
        // The dialogue and the message are drawn last, over the map and any panel.
        world.drawDialogue(g);
        world.drawMessage(g);
    }
}
