/*
 * Shows the studio contact text as a credits list that scrolls over the game world. The
 * constructor wraps the text once into lines. keyPressed sets scrollDir or leaves the screen.
 * update moves scrollY in that direction and wraps it around the screen. paint draws each line at
 * scrollY plus its row offset, on top of the world background and foreground.
 */
package unnamed;

import java.util.Vector;

import J2ME.Updatable;
import javax.microedition.lcdui.Graphics;

/**
 * 版权提示屏幕
 */
public final class CreditsScreen implements Updatable {

    /** 公司信息 */
    private String companyInfo = "示例游戏工作室~电话:000-00000000~邮箱:support@studio.example";
    /** 公司信息分行栏 */
    private Vector lines;
    /** 纵向滚动 */
    private int scrollY = 50;
    /** 纵向滚动方向 */
    private int scrollDir = 0;

    public CreditsScreen() {
        // The text is split at each "~" and wrapped to 200 pixels. update and paint read this
        // Vector every frame.
        lines = ResourceUtil.wrapText(companyInfo, GameFont.font, 200, "~");
    }

    /**
     * 按键处理
     */
    public final void keyPressed(int keyCode) {
        // Direction 1 scrolls up fast, 2 scrolls down, and 0 scrolls up at the base speed (see
        // update).
        switch (keyCode) {
        case -2:
        case 56:
            scrollDir = 1;
            break;
        case -1:
        case 50:
            scrollDir = 2;
            break;
        case 1000:
            scrollDir = 0;
            break;
        case -7: // 右键
            // The right soft key goes to screen 3 or 7 depending on App.instance.mode. For any
            // other mode it does nothing.
            if (App.instance.mode == 0) {
                App.instance.switchScreen(3);
            }
            if (App.instance.mode == 1) {
                App.instance.switchScreen(7);
            }
            break;
        case -6: // 左键
            break;
        }
    }

    /**
     * 滚动代码
     */
    public final void update() {
        App.instance.world.update();
        // Direction 0 moves up 2 pixels a frame and direction 1 moves up 4 ((1 << 1) + 2). Once
        // the bottom of the block passes above y = 0, it restarts at the screen bottom, 320.
        if (scrollDir == 1 || scrollDir == 0) {
            scrollY -= (scrollDir << 1) + 2;
            if (scrollY + 21 + lines.size() * (GameFont.fontHeight + 2) < 21) {
                scrollY = 320;
            }
        } else {
            // Direction 2 moves down 3 pixels a frame. After the top passes 320, the block
            // restarts fully above the top edge.
            scrollY += 3;
            if (scrollY > 320) {
                scrollY = -lines.size() * (GameFont.fontHeight + 2);
            }
        }
    }

    /**
     * 绘制视图
     */
    public final void paint(Graphics g) {
        App.instance.world.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        App.instance.world.drawForeground(g);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.size(); i++) {
            // Each line sits fontHeight + 2 below the previous one, the same spacing update uses
            // to measure the block.
            g.drawString(((String) lines.elementAt(i)), 20, scrollY + i * (GameFont.fontHeight + 2), Graphics.TOP
                    | Graphics.LEFT);
        }
        App.instance.world.drawText(g, -1, 1, true, 15);

    }
}
