package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏字体 
 *
 */
public final class GameFont {

    /**
     * margin is not read anywhere in these files.
     */
    public static int margin = 40;

    /** 字体 游戏采用的是小字体 */
    public static final Font font =
            Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);

    /** 字体高度 */
    public static int fontHeight =
            font.getHeight();
}
