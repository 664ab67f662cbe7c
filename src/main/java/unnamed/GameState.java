package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: what lasts while the game runs (the party, the story progress, the shared item and
 * quest tables, the menu backdrop map) and the pieces of screen every screen shares (the pop-up
 * menu state, the soft-key bar, the message box, the save-slot list).
 */
public final class GameState {
    /** Byte offsets of the 17 records of /data/app.bin. */
    public int[] imageOffsets = {0, 65, 130, 195, 280, 337, 394, 451, 508, 564, 621, 677, 738, 814, 872, 945, 1017};
    public Image[] images;
    public Image logo;
    /** A strip of 33x20 soft-key labels, label k at y = 20k. */
    public Image hudImage;
    public Image yhImage;
    public Sprite yinziSprite;
    public Sprite taskIconSprite;
    public Sprite arrowSprite;
    public Hero player = new Hero();
    /** The story progress. */
    public int stage;
    public Hashtable items;
    public Hashtable questInfos;

    /** The menu backdrop map: tiles, objects and their images. */
    public Image tileImage;
    public Image[] mapImages;
    public int mapWidth;
    public int mapHeight;
    public int[][] mapTiles;
    public int[][] mapAttributes;

    /** Pop-up menu state: 0 opening, 1 open, 2 closing, 3 closed. */
    private int phase = 3;
    /** How far the pop-up menu is open, 10 to 100. */
    public int openAmount = 10;
    public boolean messageShown;
    public int messageId;
    /** Frames the message has been shown; it closes at 50. */
    public int messageTimer;

    /** Save slot 0 to 2 (RMS record slot + 2) chosen in the slot list. */
    public int selectedSlot;
    public Object pendingItem;
    /** Set before the game screen opens: continue from selectedSlot, or start a new game. */
    public boolean continueRequested;
    public boolean newGameRequested;

    /** The overworld: the level, whose currentEvent is the event shown, and the walker. */
    public TriggerManager level;
    public Player walker;
    public Sprite walkerSprite;
    /** Steps left until the next encounter; encounters happen while encountersOn. */
    public int stepsToBattle = 20;
    public boolean encountersOn = true;
    public Random random = new Random();
    /** The lines of the dialogue being shown. */
    private Vector lines = new Vector();
    private int lineIndex;

    /**
     * Indexed by drawText's caption; an empty entry leaves the bar without a caption.
     */
    private String[] captions = {"", "", "", "物品", "技能", "", "", "", "", "", "继续游戏", "新游戏", "更多游戏", "设置",
            "帮助", "关于", "退出游戏"};
    /**
     * Indexed by messageId. Slots left null show an empty box, and slot 3 is filled by recordKill.
     */
    private String[] messages = new String[53];

    public GameState() {
        messages[0] = "魔法值不足";
        messages[1] = "技能值不足";
        messages[2] = "需先领悟前一个技能";
        messages[4] = "该技能只能在战斗中使用";
        messages[9] = "无法使用技能";
        messages[10] = "无法使用物品";
        messages[22] = "没有物品";
        messages[23] = "无法行动";
        messages[39] = "无法逃跑";
        messages[47] = "没有存档记录";
        messages[49] = "已达到购买上限";
        messages[52] = "全员已达到100级";
        // Only the soft-key strip is loaded here, from record 14.
        hudImage = ResourceUtil.loadImageAtOffset("/data/app.bin", imageOffsets[14]);
    }

    /** Clears what only lasts while one screen is shown: the menu, the message, the sub-panels, a held key, the curtain. */
    public void reset() {
        phase = 3;
        openAmount = 10;
        messageShown = false;
        messageTimer = 0;
        shopOpen = false;
        upgradeOpen = false;
        helpOpen = false;
        pendingCommand = -1;
        scrollY = 0;
    }

    public void setState(int phase) {
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }

    public void update() {
        if (phase == 0) {
            // Opening from 10 takes three frames (40, 70, 100); closing takes three back to 10.
            openAmount += 30;
            if (openAmount >= 100) {
                openAmount = 100;
                phase = 1;
            }
        } else if (phase == 2) {
            openAmount -= 30;
            if (openAmount <= 10) {
                openAmount = 10;
                phase = 3;
            }
        }
        // A requested dialogue starts at once with the pending lines, or with an empty line.
        if (dialoguePending) {
            dialoguePending = false;
            // When pendingText is a Vector, lines becomes that very Vector.
            lines = new Vector();
            if (pendingText instanceof Vector) {
                lines = (Vector) pendingText;
            } else {
                lines.addElement("……");
            }
            pendingText = null;
            lineIndex = 0;
            // From here on the game screen routes every key to handleKey.
            talking = true;
        }
        // A message shows for 50 frames. One set while another shows takes over the frames left.
        if (messageShown && ++messageTimer >= 50) {
            messageShown = false;
        }
        if (!messageShown) {
            messageTimer = 0;
        }
    }

    /** The slot above. */
    public void previousSlot() {
        // Adding 2 modulo 3 steps back without going below 0: 0 goes to 2.
        selectedSlot = (selectedSlot + 2) % 3;
    }

    /** The slot below. */
    public void nextSlot() {
        selectedSlot = (selectedSlot + 1) % 3;
    }

    public void grantItem(int id, int count) {
        player.addItem(id, count);
    }

    /** The menu backdrop's tiles; a tile k is the k-th 24x24 cell of tileImage, row by row. */
    public void drawBackground(Graphics g) {
        int columns = tileImage.getWidth() / 24;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int k = mapTiles[row][col];
                if (k >= 0) {
                    // Example: with 10 columns, tile 23 is cut from (72, 48). A tile below 0 draws
                    // nothing.
                    g.drawRegion(tileImage, k % columns * 24, k / columns * 24, 24, 24, 0, col * 24, row * 24,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** The menu backdrop's objects, each standing on its cell. */
    public void drawForeground(Graphics g) {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int k = mapAttributes[row][col];
                if (k >= 0 && mapImages[k] != null) {
                    // Anchored at the cell's bottom centre, so a tall object reaches over the rows
                    // above.
                    g.drawImage(mapImages[k], col * 24 + 12, row * 24 + 24, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /** Soft-key label k of hudImage at (x, y); -1 draws none. */
    private void drawLabel(Graphics g, int k, int x, int y) {
        if (k >= 0) {
            // The clip shows one 33x20 label; the strip is shifted up 20k pixels, so label 2 is
            // drawn from y - 40.
            g.setClip(x, y, 33, 20);
            g.drawImage(hudImage, x, y - k * 20, Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the full 240x320 screen, not to any clip set before.
            g.setClip(0, 0, 240, 320);
        }
    }

    /** The soft-key bar: its two labels and a caption; framed draws the bar under them. */
    public void drawText(Graphics g, int left, int right, boolean framed, int caption) {
        if (framed) {
            g.setColor(68, 69, 71);
            g.fillRect(0, 290, 240, 15);
            g.setColor(24, 25, 27);
            g.fillRect(0, 305, 240, 15);
        }
        drawLabel(g, left, 0, 300);
        // At x 207 the 33-pixel label ends at the right edge.
        drawLabel(g, right, 207, 300);
        g.setColor(255, 255, 255);
        g.setFont(GameFont.font);
        g.drawString(captions[caption], 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** The two soft-key labels alone, bottom pixels above the bottom edge. */
    public void drawSoftKeys(Graphics g, int left, int right, int bottom) {
        drawLabel(g, left, 0, 320 - bottom);
        drawLabel(g, right, 207, 320 - bottom);
    }

    /** A framed box of the menus' colour; the pen is left white. */
    private static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(42, 8, 30);
        g.fillRect(x, y, width, height);
        g.setColor(255, 255, 255);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** The message box, while a message is shown. */
    public void drawMessage(Graphics g) {
        if (messageShown) {
            drawBox(g, 20, 140, 200, 40);
            g.setFont(GameFont.font);
            g.drawString(messages[messageId] == null ? "" : messages[messageId], 120, 160,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /** The save-slot list: the three records a game can be continued from. */
    public void drawSaveSlots(Graphics g) {
        g.setFont(GameFont.font);
        for (int i = 0; i < 3; i++) {
            g.setColor(i == selectedSlot ? 0x572c22 : 0x2a081e);
            g.fillRect(40, 120 + i * 30, 160, 26);
            g.setColor(255, 255, 255);
            // A slot shows as filled when App.isItemPurchased is true for its record number, i +
            // 2.
            g.drawString("记录" + (i + 1) + (App.instance.isItemPurchased(i + 2) ? "" : "  空"), 120, 140 + i * 30,
                    Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /** The frame around the save-slot list. */
    public void drawSlotFrame(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawRect(36, 116, 167, 93);
    }

    // Members the overworld and the battle use; their behaviour comes with those screens.
    public boolean dialoguePending;
    public boolean talking;
    public Object pendingText;
    public int tutorialStep;
    public int scrollY;
    public int selectedIndex;
    public int pendingCommand;
    public boolean shopOpen;
    public boolean upgradeOpen;
    public boolean helpOpen;
    public int listHeroSlot;
    public boolean flameX;
    public Image[] digitImages;

    /** Fire, 5 or the left soft key shows the next line; after the last the story moves on. */
    public void handleKey(int keyCode) {
        if (talking && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
            // Other keys, 1000 included, leave the line. Each dialogue that ends advances the
            // story by one.
            if (++lineIndex >= lines.size()) {
                talking = false;
                stage++;
            }
        }
    }

    /** Back on the map after a battle: the walker is where it was; the map music plays again. */
    public void playMapMusic() {
        if (App.instance.musicPlaying) {
            App.instance.music.play(2);
            App.instance.music.resume();
        }
    }

    /** Closes the save-slot list once a slot is chosen. */
    public void closeMenu() {
        phase = 3;
    }

    /** The dialogue box, while a dialogue runs. */
    public void drawDialogue(Graphics g) {
        if (talking) {
            drawBox(g, 0, 240, 240, 50);
            g.setFont(GameFont.font);
            g.drawString((String) lines.elementAt(lineIndex), 8, 248, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The battle's list panel: 3 lists the inventory, 4 the skills of the hero in slot listHeroSlot. */
    private int listCategory;
    /** The first inventory row the list shows; a page is five rows. */
    private int listTop;
    /** Kills counted for the kill quests. */
    public int kills;
    private String[] tutorials = {"选择技能后按确定键施放"};
    private int tutorial;

    private int listSize() {
        // The skill list is always the 3x3 grid of 9; the item list is as long as the inventory.
        return listCategory == 4 ? 9 : player.inventory.size();
    }

    /** The next entry (the right key). */
    public void selectNext() {
        selectedIndex = (selectedIndex + 1) % listSize();
        showSelected();
    }

    /** The entry before (the left key). */
    public void selectPrevious() {
        // Adding listSize() first keeps the value at 0 or above before the modulo.
        selectedIndex = (selectedIndex + listSize() - 1) % listSize();
        showSelected();
    }

    /** The entry above: skills stand three to a row, items one. */
    public void selectUp() {
        // Example: on the skill grid, up from entry 1 gives (1 + 9 - 3) % 9 = 7.
        selectedIndex = (selectedIndex + listSize() - (listCategory == 4 ? 3 : 1)) % listSize();
        showSelected();
    }

    public void selectDown() {
        selectedIndex = (selectedIndex + (listCategory == 4 ? 3 : 1)) % listSize();
        showSelected();
    }

    public void previousPage() {
        // Page moves stop at the ends instead of wrapping.
        selectedIndex = Math.max(selectedIndex - 5, 0);
        showSelected();
    }

    public void nextPage() {
        selectedIndex = Math.min(selectedIndex + 5, listSize() - 1);
        showSelected();
    }

    /** Keeps the selected item on the page shown. */
    private void showSelected() {
        if (selectedIndex < listTop) {
            listTop = selectedIndex;
        } else if (selectedIndex >= listTop + 5) {
            // Puts the selected row at the bottom of a five-row page.
            listTop = selectedIndex - 4;
        }
    }

    /**
     * The entry is chosen and the list closes. A potion is used on the acting hero: a healing
     * one's value goes to the party's pendingHeal, which the battle applies, an MP one's to the
     * hero's MP, and the turn passes. Gear can't be used here: a message, and the list stays.
     */
    public void useSelectedEntry() {
        if (listCategory == 3 && selectedIndex < player.inventory.size()) {
            int[] entry = (int[]) player.inventory.elementAt(selectedIndex);
            Item item = (Item) items.get(new Integer(entry[0]));
            BattleScene battle = App.instance.battleScene;
            if (item.type == 0) {
                // pendingHeal is indexed by the acting hero's type.
                player.pendingHeal[battle.heroes[battle.playerIndex].type] += item.value;
            } else if (item.type == 1) {
                battle.heroes[battle.playerIndex].restoreMana(item.value);
                battle.effectWaitState = 2;
            } else {
                messageShown = true;
                messageId = 10;
                return;
            }
            player.removeItem(item.id);
        }
        // Starts the closing slide, even when the selection lies past the inventory.
        phase = 2;
    }

    /** A list that opens starts from its top. */
    public void resetListTop() {
        listTop = 0;
    }

    /** Moves the battle's curtain: scrollY 0 is open, 320 closed. */
    public void scroll(int dy) {
        scrollY = Math.max(0, Math.min(320, scrollY + dy));
    }

    /** The curtain, closing from the top and the bottom edge. */
    public void drawBattleCurtain(Graphics g) {
        g.setColor(0);
        // Each edge closes by half of scrollY, so at 320 the two 160-pixel halves meet.
        g.fillRect(0, 0, 240, scrollY / 2);
        g.fillRect(0, 320 - scrollY / 2, 240, scrollY / 2);
    }

    /** A tutorial hint stays until the story reaches tutorialStep. */
    public void showTutorial(int hint) {
        tutorial = hint;
    }

    public void drawOverlay(Graphics g) {
        if (stage < tutorialStep) {
            g.setColor(255, 255, 0);
            g.setFont(GameFont.font);
            g.drawString(tutorials[tutorial], 120, 64, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Counts a kill; a kill quest (type 0) pays its reward in gold when its count is reached, and
     * says so in message 3. It stays open while kills are below its count.
     */
    public void recordKill(int who, int battleType, int kind, boolean boss) {
        kills++;
        Enumeration quests = questInfos.elements();
        while (quests.hasMoreElements()) {
            QuestInfo quest = (QuestInfo) quests.nextElement();
            // Pays only on the kill that equals the count, never again later. When several quests
            // finish at once, message 3 shows the last one.
            if (quest.type == 0 && kills == quest.count) {
                player.gold += quest.reward;
                messages[3] = quest.title + "完成 金币+" + quest.reward;
                messageShown = true;
                messageId = 3;
            }
        }
    }

    private void drawNumberText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.setFont(GameFont.font);
        g.drawString(text, x, y, anchor);
    }

    /** A number from x on; style 1 white. */
    public void drawDigits(Graphics g, int x, int y, int value, int style) {
        drawNumberText(g, String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT, 0xffffff);
    }

    /** A number ending at x. */
    public void drawValue(Graphics g, int x, int y, int value, int style) {
        drawNumberText(g, String.valueOf(value), x, y, Graphics.TOP | Graphics.RIGHT, 0xffffff);
    }

    /** The slash between two numbers. */
    public void drawDigitsSign(Graphics g, int x, int y, int value, int style) {
        drawNumberText(g, "/", x, y, Graphics.TOP | Graphics.LEFT, 0xffffff);
    }

    /** A damage number over a unit. */
    public void drawNumber(Graphics g, int x, int y, int value) {
        drawNumberText(g, String.valueOf(value), x, y, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
    }

    /** A critical or second-style damage number. */
    public void drawDamageText(Graphics g, int x, int y, int value) {
        drawNumberText(g, String.valueOf(value), x, y, Graphics.BOTTOM | Graphics.HCENTER, 0xffff00);
    }

    /** The list panel's top edge: it slides up from below as openAmount grows. */
    private int panelTop() {
        // openAmount 10 puts the top at 250 and 100 puts it at 70.
        return 70 + (100 - openAmount) * 2;
    }

    /** The list panel's frame, sliding in and out with openAmount. */
    public void drawGrid(Graphics g) {
        if (phase != 3) {
            drawBox(g, 10, panelTop(), 220, 150);
        }
    }

    /** The list panel's entries: the inventory (3) or the skills of the hero in slot listHeroSlot (4). */
    public void drawListEntries(Graphics g, int category, boolean framed) {
        // Set even while closed, so the list keys use the category last drawn.
        listCategory = category;
        if (phase == 3) {
            return;
        }
        int top = panelTop();
        g.setFont(GameFont.font);
        if (category == 4) {
            int type = App.instance.battleScene.heroes[listHeroSlot].type;
            for (int i = 0; i < 9; i++) {
                // Cells 72 wide and 44 high, three to a row.
                int x = 16 + i % 3 * 72;
                int y = top + 10 + i / 3 * 44;
                if (i == selectedIndex) {
                    g.setColor(87, 44, 34);
                    g.fillRect(x - 2, y - 2, 68, 40);
                }
                g.setColor(player.skillLevels[type][i] > 0 ? 0xffffff : 0x808080);
                g.drawString(player.actionLabels[type][i], x, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("MP " + (player.skillCost[type][i] + player.level[type]), x, y + 18,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // At most five rows from listTop.
            for (int i = listTop; i < Math.min(listTop + 5, player.inventory.size()); i++) {
                int[] entry = (int[]) player.inventory.elementAt(i);
                Item item = (Item) items.get(new Integer(entry[0]));
                int y = top + 10 + (i - listTop) * 26;
                if (i == selectedIndex) {
                    g.setColor(87, 44, 34);
                    g.fillRect(14, y - 2, 212, 24);
                }
                g.setColor(0xffffff);
                g.drawString(item.name, 20, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("x" + entry[1], 220, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /** The level's ground under the battle: tile layer of tileImage along the bottom. */
    public void drawGround(Graphics g, int layer) {
        if (tileImage != null) {
            for (int x = 0; x < 240; x += 24) {
                for (int y = 224; y < 320; y += 24) {
                    // The layer picks a 24-pixel column from the top row of tileImage; rows start
                    // at y 224, 248, 272 and 296.
                    g.drawRegion(tileImage, layer * 24, 0, 24, 24, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Shadows along the top and the bottom edge. */
    public void drawHudBars(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 20);
        g.fillRect(0, 300, 240, 20);
    }

    /** The loading screen; counter runs up to 100. */
    public void drawLoading(Graphics g, int counter) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(255, 255, 255);
        g.setFont(GameFont.font);
        g.drawString("载入中", 120, 150, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(20, 160, 200, 6);
        // Two pixels per count, so 100 fills the 200-pixel bar.
        g.fillRect(20, 160, Math.min(counter, 100) * 2, 6);
    }
}
