/*
 * Drives the whole program: the constructor puts a GameCanvas on the display, runs the canvas on
 * its own thread, makes sure the FMQQ record store exists with its starting records, shows the
 * title screen and restores the purchase counters. switchScreen builds each screen, hands it to
 * the canvas, drops references to screens left behind and sets mode, which other screens such as
 * SlidingPopup read. A small purchase menu moves a cursor over menuItems and checks per-item
 * counters against their limits before opening SmsPurchaseScreen. upgradeItem raises a counter,
 * grants a reward when the limit is reached and saves all counters to record 5.
 */
package unnamed;

import J2ME.GameCanvas;
import J2ME.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class App {

    /**
     * Global access point for other screens; it is assigned only after the constructor has already
     * shown the title screen.
     */
    public static App instance = null;
    private TitleScreen titleScreen;
    private SplashScreen splashScreen;
    private MainMenuScreen introScreen;
    private LevelSelectScreen mainMenuScreen;
    private HelpScreen2 helpMenuScreen;
    private CreditsScreen creditsScreen;
    GameScreen gameScreen;
    public BattleScene battleScene;
    private HelpScreen quitScreen;
    private SlidingPopup settingsScreen;
    public GameCanvas canvas;
    private Display display;
    MyMIDlet midlet;
    public GameState world;
    public boolean musicPlaying;
    public SoundManager music;
    public RecordStoreWrapper saveStore;
    /**
     * 0 on the main menu, 1 in the game screen, 2 in battle; set by switchScreen cases 3, 7 and 8
     * and read by SlidingPopup to decide how it opens and where it returns.
     */
    public int mode;
    private boolean firstLaunch = true;
    public boolean soundEnabled = true;
    /**
     * Number of counted items; itemLevels holds twice this many ints.
     */
    private int itemCount = 4;
    /** 前半为已购次数，后半为购买上限 */
    public int[] itemLevels = new int[itemCount << 1];
    /**
     * Set when the main menu is shown and cleared on entering the game, so case 7 can tell a new
     * game from a return from battle, which leaves it false.
     */
    private boolean fromMainMenu;
    /**
     * Cursor into menuItems, kept in 0 to menuItems.length - 1 by moveUp and moveDown, and also
     * the itemLevels slot the purchase methods work on.
     */
    int selectedIndex;
    private String[] menuItems = {"购买10000金币", "购买连升三级", "购买封魔飞梭"};

    public App(MyMIDlet midlet) {
        this.midlet = midlet;
        if (display == null) {
            display = Display.getDisplay(this.midlet);
        }
        if (canvas == null) {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
        // A missing store is created with five "0" records; in a fresh store RMS numbers them 1 to
        // 5, and record 5 later holds the saved counters.
        if (storeExists("FMQQ")) {
            saveStore = new RecordStoreWrapper("FMQQ");
        } else {
            try {
                // Any failure of this delete is ignored, so the store is created below either way.
                RecordStore.deleteRecordStore("FMQQ");
            } catch (RecordStoreException exception) {
            }
            saveStore = new RecordStoreWrapper("FMQQ");
            saveStore.addRecord("0".getBytes(), 0, "0".getBytes().length);
            saveStore.addRecord("0".getBytes(), 0, "0".getBytes().length);
            saveStore.addRecord("0".getBytes(), 0, "0".getBytes().length);
            saveStore.addRecord("0".getBytes(), 0, "0".getBytes().length);
            saveStore.addRecord("0".getBytes(), 0, "0".getBytes().length);
        }
        switchScreen(0);
        instance = this;
        // Limits must be set before loadProgress, which overwrites all eight ints, limits
        // included, when saved data exists.
        initLevels();
        loadProgress();
    }

    /**
     * Screen ids: 0 title, 1 loading, 2 intro, 3 main menu (mode 0), 4 and 5 info screens, 6
     * settings, 7 game (mode 1), 8 battle (mode 2), 9 quit. Any other id does nothing.
     */
    public final void switchScreen(int screen) {
        switch (screen) {
            case 0:
                titleScreen = new TitleScreen();
                canvas.setScreen(titleScreen);
                break;
            case 1:
                titleScreen = null;
                // The shared GameState is created here, so screens that use world depend on this
                // loading step having run.
                world = new GameState();
                GameState s = world;
                // A failed load skips the remaining loads in this block; the trace is printed,
                // slots not reached stay null, and the splash screen is still shown.
                try {
                    s.images = new Image[4];
                    for (int i = 0; i < 3; i++) {
                        s.images[i] = ResourceUtil.loadImageStream(
                                "/data/app.bin", false);
                    }
                    s.logo = ResourceUtil.loadImageStream(
                            "/data/app.bin", true);
                    s.images[3] = Image.createImage("/img/wu.png");
                    s.yinziSprite = new Sprite("/zj/yinzi.sprite",
                            "/zj/yinzi.png");
                    s.taskIconSprite =
                            new Sprite("/spx/renwutubiao.sprite",
                            "/spx/renwutubiao.png");
                    s.yhImage = Image.createImage("/game2/yh.png");
                    s.arrowSprite = new Sprite(
                            "/spx/jiantou.sprite", "/spx/jiantou.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                splashScreen = new SplashScreen();
                canvas.setScreen(splashScreen);
                break;
            case 2:
                splashScreen = null;
                introScreen = new MainMenuScreen();
                canvas.setScreen(introScreen);
                break;
            case 3:
                fromMainMenu = true;
                mode = 0;
                introScreen = null;
                helpMenuScreen = null;
                creditsScreen = null;
                gameScreen = null;
                battleScene = null;
                // The main menu is reused when it already exists. Cases 7 and 8 clear it, so it
                // is rebuilt after a game or battle.
                if (mainMenuScreen == null) {
                    mainMenuScreen = new LevelSelectScreen();
                }
                canvas.setScreen(mainMenuScreen);
                break;
            case 4:
                helpMenuScreen = new HelpScreen2();
                canvas.setScreen(helpMenuScreen);
                break;
            case 5:
                creditsScreen = new CreditsScreen();
                canvas.setScreen(creditsScreen);
                break;
            case 6:
                settingsScreen = new SlidingPopup();
                canvas.setScreen(settingsScreen);
                break;
            case 7:
                world.reset();
                // A fresh Hero is created only on a later entry from the main menu. The
                // first entry and a return from battle keep the existing player.
                if (!firstLaunch) {
                    if (fromMainMenu) {
                        world.player = new Hero();
                    }
                }
                fromMainMenu = false;
                firstLaunch = false;
                battleScene = null;
                introScreen = null;
                helpMenuScreen = null;
                creditsScreen = null;
                settingsScreen = null;
                mainMenuScreen = null;
                // Cases 3 and 8 both drop gameScreen, so it is reused only when case 7 runs again
                // without either in between.
                if (gameScreen == null) {
                    gameScreen = new GameScreen();
                }
                mode = 1;
                canvas.setScreen(gameScreen);
                break;
            case 8:
                if (instance.musicPlaying) {
                    instance.music.stop();
                }
                world.reset();
                gameScreen = null;
                introScreen = null;
                helpMenuScreen = null;
                creditsScreen = null;
                settingsScreen = null;
                mainMenuScreen = null;
                // Case 8 keeps an existing battle scene but drops the game screen, so the next
                // case 7 builds a new game screen.
                if (battleScene == null) {
                    battleScene = new BattleScene();
                }
                mode = 2;
                canvas.setScreen(battleScene);
                break;
            case 9:
                quitScreen = new HelpScreen();
                canvas.setScreen(quitScreen);
                break;
        }
    }

    /**
     * Opens without creating: only RecordStoreNotFoundException gives false, and any other failure
     * still counts as existing. The finally block closes the store; when opening failed, the
     * exception from closing a null store is caught and ignored.
     */
    private static boolean storeExists(String name) {
        boolean exists = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException rse) {
            exists = false;
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return exists;
    }

    /**
     * True unless the record's bytes read back as the text "0", which the constructor stores in
     * each new record. For record 5, which upgradeItem overwrites with 32 bytes of ints, it is
     * true once counters have been saved.
     */
    public final boolean isItemPurchased(int index) {
        String s = new String(saveStore.readRecord(index));
        if (s.equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * Paints over the whole 240x320 screen: two grey bars at the bottom, soft-key labels anchored
     * bottom-left (36) and bottom-right (40), and the items centred at x 120 from y 78, each
     * fontHeight + 2 lower, the selected one red (0xFF0000) and the rest white.
     */
    public final void drawMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(68, 69, 71);
        g.fillRect(0, 290, 240, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, 305, 240, 15);
        g.setColor(255, 255, 255);
        g.drawString("确定", 5, 315, 36);
        g.drawString("返回", 235, 315, 40);
        for (int i = 0; i < menuItems.length; i++) {
            if (selectedIndex == i) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawString(menuItems[i], 120, 78 + (GameFont.fontHeight + 2) * i,
                    17);
        }
    }

    /**
     * Both moves wrap: with three items, up from 0 goes to 2 and down from 2 goes to 0.
     */
    public final void moveUp() {
        if (selectedIndex > 0) {
            selectedIndex--;
        } else {
            selectedIndex = menuItems.length - 1;
        }
    }

    public final void moveDown() {
        if (selectedIndex < menuItems.length - 1) {
            selectedIndex++;
        } else {
            selectedIndex = 0;
        }
    }

    /**
     * Compares the bought count in the first half of itemLevels with the limit itemCount slots
     * later; with the default limit 2, counts 0 and 1 leave room and 2 does not.
     */
    public final boolean hasLevelLeft() {
        if (itemLevels[selectedIndex] < itemLevels[selectedIndex + itemCount]) {
            return true;
        }
        return false;
    }

    /**
     * Item 2 is refused with message 49 once its limit is reached. Items 0 and 1 can be bought
     * again, because a full counter is reset to 0 first.
     */
    public final void selectItem() {
        if (selectedIndex > 1) {
            if (!hasLevelLeft()) {
                instance.world.messageShown = true;
                instance.world.messageId = 49;
                return;
            }
        } else {
            if (!hasLevelLeft()) {
                itemLevels[selectedIndex] = 0;
            }
            // Item 1 is refused with message 52 when each party member from index 0 to
            // getLastMemberIndex() already has level 100 or more.
            if (selectedIndex == 1) {
                boolean flag = false;
                for (int i = 0; i < instance.world.player.getLastMemberIndex() + 1;
                        i++) {
                    if (instance.world.player.level[instance.world.player.partyMembers[i]]
                            < 100) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    instance.world.messageShown = true;
                    instance.world.messageId = 52;
                    return;
                }
            }
        }
        SmsPurchaseScreen screen = new SmsPurchaseScreen();
        canvas.setScreen(screen);
    }

    /**
     * Adds v to the current item's count. The reward is paid only when the count reaches its limit
     * while a game screen exists: with limit 2 and v 1, the first call saves count 1 with no
     * reward and the second reaches 2 and pays. Item 2 gets no reward in this method.
     */
    public final void upgradeItem(int v) {
        itemLevels[selectedIndex] += v;
        if (gameScreen != null && !hasLevelLeft()) {
            switch (selectedIndex) {
                case 0:
                    instance.world.player.gold += 10000;
                    break;
                case 1:
                    instance.world.grantItem(0, 3);
                    instance.world.player.points += 150;
                    break;
            }
        }
        // All eight ints, counts then limits, are written as 32 big-endian bytes to record 5, the
        // layout loadProgress reads back; any failure is printed and the save is skipped.
        byte data[] = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < itemLevels.length; i++) {
                dos.writeInt(itemLevels[i]);
            }
            data = bos.toByteArray();
            saveStore.writeRecord(5, data, 0, data.length);
            dos.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record 5 still holding "0" means nothing was saved, so the defaults from initLevels stay.
     * Otherwise eight ints are read in the order upgradeItem wrote them; a short record throws, is
     * printed, and leaves the ints already read in place.
     */
    private void loadProgress() {
        try {
            byte[] data;
            DataInputStream progressInput;
            ByteArrayInputStream bis;
            if (isItemPurchased(5)) {
                data = saveStore.readRecord(5);
                bis = new ByteArrayInputStream(data);
                progressInput = new DataInputStream(bis);
                for (int i = 0; i < itemLevels.length; i++) {
                    itemLevels[i] = progressInput.readInt();
                }
                progressInput.close();
                bis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each limit to 2, then raises the last item's limit in slot 7 to 4; the counts stay 0.
     */
    private void initLevels() {
        for (int i = 0; i < itemCount; i++) {
            itemLevels[i + itemCount] = 2;
        }
        itemLevels[(itemCount - 1) + itemCount] = 4;
    }
}
