/*
 * A two-row settings panel: row 0 sets music volume in steps of 25 from 0 to 100, and row 1
 * toggles soundEnabled. keyPressed only records intent (cursor moves, a queued volume step,
 * closing); update applies a queued step to SoundManager once and then updates the shared world;
 * paint draws the panel and moves it 50 pixels per frame. Opened from the main menu (mode 0), it
 * slides in from above the screen; otherwise it appears in place. Closing slides it out and
 * returns to the main menu, or to the game screen in mode 1.
 */
package unnamed;

import J2ME.Updatable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 滑动弹窗
 */
public final class SlidingPopup implements Updatable {
    
    /** 图片资源 */
    private Image[] images;
    /** 选中行 */
    private int selectedRow;
    /** 待处理动作 */
    private int pendingAction = -1;
    /** 是否关闭中 */
    private boolean closing;
    /** 动画帧序列 */
    private int[] frameSequence = {0, 0, 1, 1, 2, 2, 1, 1};
    /** 帧索引 */
    private int frameIndex;
    /** 面板X坐标 */
    private int panelX = 40;
    /** 目标Y坐标 */
    private int targetY = 65;
    /** 面板宽度 */
    private int panelWidth = 160;
    /** 面板高度 */
    private int panelHeight = 70;
    /** 面板Y坐标 */
    private int panelY;

    /**
     * Needs App.instance and its world, since loadImages reads world.imageOffsets; in mode 0 the
     * panel starts one panel height above the top edge, at -70.
     */
    public SlidingPopup() {
        loadImages();
        if (App.instance.mode == 0) {
            panelY = -panelHeight;
        } else {
            panelY = targetY;
        }
    }

    /**
     * 处理按键
     */
    public final void keyPressed(int key) {
        // -1 to -5 are the usual device codes for up, down, left, right and fire, and -6 and -7
        // are the soft keys; 50, 52, 53, 54 and 56 are the digit keys 2, 4, 5, 6 and 8, so each
        // action has a keypad twin.
        switch (key) {
            case -7:
                closing = true;
                break;
            case -6:
            case -5:
            case 53:
                // Confirming on row 1 toggles sound; on row 0 it mutes at once, setting volume to
                // 0 and stopping the music instead of waiting for update.
                if (selectedRow == 1) {
                    App.instance.soundEnabled = !App.instance.soundEnabled;
                } else {
                    SoundManager.volume = 0;
                    App.instance.musicPlaying = false;
                    App.instance.music.stop();
                }
                return;
            case -4:
            case 54:
                // Left and right act only on row 0 and just queue a step, 1 to raise and 0 to
                // lower, which update applies.
                if (selectedRow == 0) {
                    pendingAction = 1;
                }
                break;
            case -3:
            case 52:
                if (selectedRow == 0) {
                    pendingAction = 0;
                }
                break;
            case -2:
            case 56:
                if (selectedRow < 1) {
                    selectedRow++;
                } else {
                    selectedRow = 0;
                }
                break;
            case -1:
            case 50:
                if (selectedRow > 0) {
                    selectedRow--;
                } else {
                    selectedRow = 1;
                }
                break;
            // Code 1000 drops any queued step.
            case 1000:
                pendingAction = -1;
                break;
        }
    }

    /**
     * 更新逻辑
     */
    public final void update() {
        // A queued step is applied once and then cleared. For example, volume 50 and a lower step
        // give 25, and music already playing gets applyVolume; from 0 a raise gives 25 and, with
        // music stopped, fetches the SoundManager instance and resumes it. Volume 100 stays 100
        // because the bound is checked before adding.
        if (pendingAction >= 0) {
            if (pendingAction == 0) {
                if (SoundManager.volume > 0) {
                    SoundManager.volume -= 25;
                }
            } else {
                if (SoundManager.volume < 100) {
                    SoundManager.volume += 25;
                }
            }
            if (SoundManager.volume == 0) {
                App.instance.musicPlaying = false;
                App.instance.music.stop();
            } else if (App.instance.musicPlaying) {
                App.instance.music.applyVolume();
            } else if (!App.instance.musicPlaying) {
                App.instance.musicPlaying = true;
                App.instance.music = SoundManager.getInstance();
                App.instance.music.resume();
            }
            pendingAction = -1;
        }
        // The world keeps updating behind the panel on every frame.
        App.instance.world.update();
    }

    /**
     * 绘制面板
     */
    public final void paint(Graphics graphics) {
        // On the main menu nothing else draws behind the panel, so the world background and
        // foreground are drawn first, with the clip reset to the whole screen.
        if (App.instance.mode == 0) {
            App.instance.world.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            App.instance.world.drawForeground(graphics);
        }
        if (selectedRow == 0) {
            App.instance.world.drawText(graphics, 7, 1, true, 13);
        } else {
            App.instance.world.drawText(graphics, 0, 1, true, 13);
        }
        frameIndex++;
        if (frameIndex > frameSequence.length - 1) {
            frameIndex = 0;
        }
        graphics.setColor(42, 8, 30);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        // Edges are tiled every 10 pixels, 16 tiles across the 160-pixel width and 7 down the
        // 70-pixel height; anchors 20 (top-left), 24 (top-right) and 36 (bottom-left) make the
        // bottom and right tiles end on the fill's edges.
        for (int i = 0; i < panelWidth / 10; i++) {
            graphics.drawImage(images[1], panelX + i * 10, panelY,
                    20);
            graphics.drawImage(images[6], panelX + i * 10,
                    panelY + panelHeight, 36);
        }
        for (int i = 0; i < panelHeight / 10; i++) {
            graphics.drawImage(images[3], panelX, panelY + i * 10,
                    20);
            graphics.drawImage(images[4], panelX + panelWidth, panelY + i * 10,
                    24);
        }
        // Corners sit one pixel outside the panel, each anchored at its own corner (40 is
        // bottom-right).
        graphics.drawImage(images[0], panelX - 1, panelY - 1,
                20);
        graphics.drawImage(images[2], panelX + panelWidth + 1, panelY - 1,
                24);
        graphics.drawImage(images[5], panelX - 1, panelY + panelHeight + 1,
                36);
        graphics.drawImage(images[7], panelX + panelWidth + 1,
                panelY + panelHeight + 1, 40);
        graphics.setColor(87, 44, 34);
        // Rows are 18 pixels apart starting 17 below the panel top, so the row 1 highlight is at
        // panelY + 35.
        graphics
                .fillRect(panelX + 11, panelY + 17 + 18 * selectedRow, panelWidth - 22, 18);
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(images[16], panelX + 11, panelY + 15 + i * 18,
                    20);
        }
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(images[i + 14], panelX + 14,
                    panelY + 19 + i * 18, 20);
        }
        if (App.instance.soundEnabled) {
            graphics.drawImage(images[8], panelX + 118, panelY + 19 + 18,
                    20);
            graphics.drawImage(images[11], panelX + 133, panelY + 19 + 18,
                    20);
        } else {
            graphics.drawImage(images[9], panelX + 118, panelY + 19 + 18,
                    20);
            graphics.drawImage(images[10], panelX + 133, panelY + 19 + 18,
                    20);
        }
        // Volume bar: the empty bar is drawn, then the clip is narrowed to volume * 7 / 25 pixels
        // and the full bar is drawn over it, so 100 shows 28 pixels, 50 shows 14 and 0 shows none.
        graphics.drawImage(images[13], panelX + 120, panelY + 19,
                20);
        graphics.setClip(panelX + 120, panelY + 19,
                SoundManager.volume * 7 / 25, 15);
        graphics.drawImage(images[12], panelX + 120, panelY + 19,
                20);
        // Opening from -70 moves to -20, then 30, then 80, which is clamped to 65, so the panel
        // settles on the third frame.
        if (!closing) {
            panelY += 50;
            if (panelY >= targetY) {
                panelY = targetY;
            }
        } else {
            // Closing from 65 goes to 15, -35 and -85 before snapping to -70 and switching
            // screens; outside mode 0 the condition holds on the first closing frame.
            panelY -= 50;
            if (panelY <= -panelHeight
                    || App.instance.mode != 0) {
                panelY = -panelHeight;
                closing = false;
                if (App.instance.mode == 0) {
                    App.instance.switchScreen(3);
                }
                // In mode 1 the world state is set to 0 before the game screen is entered again;
                // in mode 2 no screen is switched.
                if (App.instance.mode == 1) {
                    App.instance.world.setState(0);
                    App.instance.switchScreen(7);
                }
            }
        }
    }

    /**
     * 加载图片资源
     */
    private void loadImages() {
        // Fills 17 slots: 0 to 7 from xk.bin, 8 to 11 from PNG files, 12 to 15 from app.bin at
        // offsets held by the world, and 16 from a PNG. Any exception ends loading silently and
        // leaves the later slots null.
        try {
            images = new Image[17];
            for (int i = 0; i < 7; i++) {
                images[i] = ResourceUtil.loadImageStream("/data/xk.bin",
                        false);
            }
            images[7] = ResourceUtil.loadImageStream("/data/xk.bin", true);
            images[8] = Image.createImage("/popName/all/duihao.png");
            images[9] = Image.createImage("/popName/all/daduihao2.png");
            images[10] = Image.createImage("/popName/all/cuohao.png");
            images[11] = Image.createImage("/popName/all/cuohao2.png");
            images[12] = ResourceUtil.loadImageAtOffset("/data/app.bin",
                    App.instance.world.imageOffsets[8]);
            images[13] = ResourceUtil.loadImageAtOffset("/data/app.bin",
                    App.instance.world.imageOffsets[10]);
            images[14] = ResourceUtil.loadImageAtOffset("/data/app.bin",
                    App.instance.world.imageOffsets[11]);
            images[15] = ResourceUtil.loadImageAtOffset("/data/app.bin",
                    App.instance.world.imageOffsets[16]);
            images[16] = Image.createImage("/popName/all/name5.png");
        } catch (Exception e) {
        }
    }
}
