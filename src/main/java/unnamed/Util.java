package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具函数库
 */
public final class Util {

    /**
     * 单体实例，用于取得类加载资源
     */
    private static final Util instance = new Util();

    private Util() {
    }

    /**
     * 读取某个资源
     * 
     * @param resource
     *            资源路径
     * @return 资源内容，读取失败时返回空字符串
     */
    public static final String readResource(final String resource) {
        String result = null;
        try {
            // A missing resource makes getResourceAsStream return null. The read then throws
            // NullPointerException and the method returns an empty string.
            final InputStream inputStream = instance.getClass().getResourceAsStream(resource);
            // Read to the end, since available() and a single read() may answer short.
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            for (int b = inputStream.read(); b != -1; b = inputStream.read()) {
                dataStream.write(b);
            }
            inputStream.close();
            result = new String(dataStream.toByteArray(), "UTF-8");
        } catch (final IOException e) {
            e.printStackTrace();
            // Both failure paths yield an empty string, never null.
            result = "";
        } catch (final NullPointerException e) {
            result = "";
        }
        return result;
    }

    /**
     * 去掉注释， 注释以/*开始 */
    public static final String stripComments(final String inputString) {
        final String commentBegin = "/*";
        final String commentEnd = "*/";
        String text = inputString;
        String result = null;

        int i = 0;
        int j = 0;

        // Null or empty input gives null, not an empty string.
        if ((inputString == null) || (text.length() == 0)) {
            result = null;
        } else {
            final StringBuffer buffer = new StringBuffer();

            i = text.indexOf(commentBegin, 0);

            if (i >= 0) {
                buffer.append(text.substring(0, i));

                while ((i < text.length()) && (i >= 0)) {
                    j = text.indexOf(commentEnd, i + 2);
                    // A comment left open runs to the end of the text.
                    if (j < 0) {
                        j = text.length();
                    }
                    i = text.indexOf(commentBegin, j + 1);

                    // Copy what is between j and i into the result string
                    if (i > j) {
                        buffer.append(text.substring(j + 2, i));
                    }
                }
                if ((i < 0) && (j + 2 < text.length())) {
                    buffer.append(text.substring(j + 2));
                }
                result = buffer.toString();
            } else {
                result = text;
            }
        }

        return result;
    }

    /**
     * 检测英雄是否碰撞到相关区域，英雄按24x24的大小检测
     * 
     * @param rectX
     *            区域横坐标
     * @param rectY
     *            区域纵坐标
     * @param rectWidth
     *            区域宽度
     * @param rectHeight
     *            区域高度
     * @param hx
     *            英雄横坐标
     * @param hy
     *            英雄纵坐标
     * @param hWidth
     *            英雄宽度
     * @param hHeight
     *            英雄高度
     * @return 是否重叠
     */
    public static final boolean rectsOverlap(int rectX, int rectY, int rectWidth, int rectHeight, int hx, int hy,
            int hWidth, int hHeight) {
        boolean ret = false;
        // The hero side always uses 24 for width and height, so hWidth and hHeight do not affect
        // the result. The comparisons are inclusive, so touching edges count as an overlap.
        if (hy + 24 >= rectY && hy <= rectY + rectHeight) {
            if (hx + 24 >= rectX && hx <= rectX + rectWidth) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * copy一个状态。
     * 
     * @param source
     *            被拷贝的状态
     * @return 拷贝出的新状态
     */
    public static Command copyState(final Command source) {
        // Plain fields are assigned directly, while each of the three sprites is constructed anew
        // from the source sprite.
        final Command command = new Command();
        command.id = source.id;
        command.facing = source.facing;
        command.startX = source.startX;
        command.startY = source.startY;
        command.x = source.x;
        command.y = source.y;
        command.width = source.width;
        command.height = source.height;
        command.type = source.type;
        command.flags = source.flags;

        command.sprite = new Sprite(source.sprite);
        command.cursorSprite = new Sprite(source.cursorSprite);
        command.markerSprite = new Sprite(source.markerSprite);
        // facing doubles as the frame index. A value outside 0..frameCount-1 falls back to frame
        // 0, so facing 4 with 4 frames shows frame 0.
        if (command.facing < 0 || command.facing > command.sprite.getFrameCount() - 1) {
            command.sprite.setFrame(0);
        } else {
            command.sprite.setFrame(command.facing);
        }

        command.active = source.active;
        command.target = source.target;
        command.duration = source.duration;
        command.delay = source.delay;
        command.dirX = source.dirX;
        command.dirY = source.dirY;
        command.health = source.health;
        command.maxHealth = source.maxHealth;
        command.visible = source.visible;
        command.state = source.state;
        command.cooldown = source.cooldown;
        command.timer = source.timer;

        return command;
    }

}
