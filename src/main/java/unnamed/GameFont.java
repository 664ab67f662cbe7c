package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏字体 
 *
 */
public final class GameFont {

    /**
     * Milliseconds the game loop sleeps after each frame.
     */
    public static int frameMillis = 40;

    /** 字体 游戏采用的是小字体 */
    public static final Font font =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 字体高度 */
    public static int fontHeight =
            font.getHeight();
}
