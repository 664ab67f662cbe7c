package unnamed;

import java.util.Vector;

/**
 * The party's stats, kept by the world as player: arrays per hero id (0 waerte, 1 lilina, 2
 * leinade, 3 xilufeisi and 4 deke, the last two guests), skill tables per hero and skill, the
 * party slots, gold, skill points and the inventory. A new Hero is a new game's party.
 */
public final class Hero {
    /**
     * Every per-hero array here is indexed by hero id 0 to 4.
     */
    public String[] heroNames = {"瓦尔特", "莉莉娜", "雷纳德", "希露菲斯", "德克"};
    public int[] hp = {150, 100, 120, 400, 500};
    public int[] maxHp = {150, 100, 120, 400, 500};
    public int[] mp = {40, 80, 60, 100, 100};
    public int[] maxMp = {40, 80, 60, 100, 100};
    /** Hero level, 1 to 100; a skill costs its skillCost plus the hero's level in MP. */
    public int[] level = {1, 1, 1, 1, 1};
    public int[] exp = new int[5];
    public int[] expToNext = {50, 50, 50, 50, 50};
    public int[] attack = {35, 20, 28, 60, 80};
    public int[] defense = {15, 8, 12, 30, 40};
    public int[] dodgeChance = {5, 10, 15, 10, 10};
    public int[] savedDodgeChance = new int[5];
    /** Chance in percent that a hit of this hero does double damage. */
    public int[] hitChances = {10, 5, 15, 10, 10};
    /** Statuses 0 to 6 per hero: 0 poison, 1 acts on its own, 2 no defense, 3 no skills, 4 no damage, 5 skips turns, 6 no items. */
    public int[][] statuses = new int[5][7];
    public int[][] equipment = new int[5][9];
    /** HP to restore per hero, filled by using an item and applied by the battle. */
    public int[] pendingHeal = new int[5];
    /** Hero id per party slot, -1 for an empty slot. */
    public int[] partyMembers = {0, 1, 2};
    public int[][] skillCost = new int[5][9];
    /** 技能值 it takes to learn each skill. */
    public int[][] skillPrice = new int[5][9];
    public int[][] skillPower = new int[5][9];
    /** 0 aims at an enemy, 2 at a hero, anything else needs no target. */
    public int[][] skillTargetMode = {
            {0, 0, 0, 1, 1, 0, 1, 0, 1},
            {0, 1, 1, 1, 1, 1, 1, 0, 1},
            {0, 2, 0, 1, 1, 1, 1, 0, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1, 1, 1, 1, 1}};
    /** Above 0 once the skill is learned. */
    public int[][] skillLevels = new int[5][9];
    public String[][] actionLabels = new String[5][9];
    public String[][] texts = {{"必杀技"}, {"必杀技"}, {"必杀技"}, {"必杀技"}, {"必杀技"}};
    /** Enemy name per enemy kind and battle type. */
    public String[][] enemyNames = new String[10][10];
    public int gold = 100;
    /** Skill points. */
    public int points;
    /** Owned items, each an int[] {item id, count}. */
    public Vector inventory = new Vector();
    /** Item id of the weapon (0) and the armour (1) each hero wears, -1 for none. */
    public int[][] worn = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    public boolean doubleExp;
    public boolean doubleGold;
    public boolean doublePoints;

    public Hero() {
        String[] kinds = {"树妖", "食人花", "弓手", "死神", "幽灵战士", "风精灵", "火精灵", "蛮牛怪", "德克", "特洛克"};
        for (int t = 0; t < 5; t++) {
            for (int s = 0; s < 9; s++) {
                // Skill s costs 5 + 3s MP, is priced at 10s points and has power 20 + 5s; for
                // example, skill 2 costs 11, is priced at 20 and has power 30.
                skillCost[t][s] = 5 + 3 * s;
                skillPrice[t][s] = 10 * s;
                skillPower[t][s] = 20 + 5 * s;
                actionLabels[t][s] = "技能" + (s + 1);
            }
            // Each hero knows skill 0 from the start, and at price 0.
            skillLevels[t][0] = 1;
        }
        for (int k = 0; k < 10; k++) {
            for (int b = 0; b < 10; b++) {
                // Every battle type gives a kind the same name.
                enemyNames[k][b] = kinds[k];
            }
        }
        // A new game starts with three of item 0.
        addItem(0, 3);
    }

    /**
     * The last slot of the party, which runs from slot 0 up to its first empty slot; the party has
     * that many members plus one. A guest's slot emptied after its stages ends the party there.
     */
    public int getLastMemberIndex() {
        int last = 0;
        // Slot 0 counts even when empty; {0, 1, -1} gives 1 and {0, -1, 2} gives 0.
        for (int i = 1; i < partyMembers.length && partyMembers[i] >= 0; i++) {
            last = i;
        }
        return last;
    }

    /**
     * Adds to the entry already held for the id, so each id has at most one entry; otherwise
     * appends a new entry.
     */
    public void addItem(int id, int count) {
        for (int i = 0; i < inventory.size(); i++) {
            int[] entry = (int[]) inventory.elementAt(i);
            if (entry[0] == id) {
                entry[1] += count;
                return;
            }
        }
        inventory.addElement(new int[]{id, count});
    }

    /** Takes one of the item out of the inventory; its entry leaves at 0. */
    public void removeItem(int id) {
        for (int i = 0; i < inventory.size(); i++) {
            int[] entry = (int[]) inventory.elementAt(i);
            // An id that isn't held leaves the inventory unchanged.
            if (entry[0] == id && --entry[1] == 0) {
                inventory.removeElementAt(i);
            }
        }
    }

    public void raiseAttack(int hero, int amount) {
        attack[hero] += amount;
    }

    public void raiseDefense(int hero, int amount) {
        defense[hero] += amount;
    }

    /** Brings what follows from each hero's level and maxima back in line with them. */
    public void recalculate() {
        for (int t = 0; t < hp.length; t++) {
            // Integer division, so levels 1 to 4 need 50, levels 5 to 9 need 100 and level 12
            // needs 150.
            expToNext[t] = (level[t] / 5 + 1) * 50;
            if (hp[t] > maxHp[t]) {
                hp[t] = maxHp[t];
            }
            if (mp[t] > maxMp[t]) {
                mp[t] = maxMp[t];
            }
        }
    }
}
