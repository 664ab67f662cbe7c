package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's animated sprite: frames cut from one image, played in actions (sequences of frame
 * indexes), one frame per nextFrame call. The position is the frame's anchor point.
 *
 * A .sprite file is text of whitespace-separated integers: the frame count F, then F frames of
 * "x y width height anchorX anchorY" (a rectangle in the image and the point of it drawn at the
 * position), then the action count A, then A actions of "n f0 ... f(n-1)" (n frame indexes).
 */
public final class Sprite {
    /** Loaded images and frame tables, by sprite and image path; cleared by clearCache. */
    private static Hashtable cache = new Hashtable();
    private Image image;
    private int[][] frames;
    private int[][] actions;
    private int x;
    private int y;
    private int action;
    private int frame;
    private int transform;

    public Sprite(String spritePath, String pngPath) {
        // Both paths together form the key, so sprites built from the same pair share one image
        // and one set of tables.
        String key = spritePath + pngPath;
        Object[] data = (Object[]) cache.get(key);
        if (data == null) {
            // Integer.parseInt throws NumberFormatException on any token that isn't an integer.
            Tokenizer numbers = new Tokenizer(Util.readResource(spritePath), " \t\r\n");
            int[][] frameTable = new int[Integer.parseInt(numbers.nextToken())][6];
            for (int i = 0; i < frameTable.length; i++) {
                for (int j = 0; j < 6; j++) {
                    frameTable[i][j] = Integer.parseInt(numbers.nextToken());
                }
            }
            int[][] actionTable = new int[Integer.parseInt(numbers.nextToken())][];
            for (int i = 0; i < actionTable.length; i++) {
                actionTable[i] = new int[Integer.parseInt(numbers.nextToken())];
                for (int j = 0; j < actionTable[i].length; j++) {
                    actionTable[i][j] = Integer.parseInt(numbers.nextToken());
                }
            }
            try {
                data = new Object[]{Image.createImage(pngPath), frameTable, actionTable};
            } catch (IOException e) {
                // Nothing is cached when the image fails, so a later call reads both files again.
                throw new IllegalArgumentException(pngPath);
            }
            cache.put(key, data);
        }
        image = (Image) data[0];
        frames = (int[][]) data[1];
        actions = (int[][]) data[2];
    }

    /** A sprite of its own that shares the image and frame tables of another. */
    public Sprite(Sprite sprite) {
        image = sprite.image;
        frames = sprite.frames;
        actions = sprite.actions;
        x = sprite.x;
        y = sprite.y;
        action = sprite.action;
        frame = sprite.frame;
        transform = sprite.transform;
    }

    /**
     * Sprites already built keep their images. Only sprites constructed later load again.
     */
    public static void clearCache() {
        cache.clear();
        System.gc();
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Selecting the action already shown keeps its frame; another action starts at frame 0. */
    public void setAction(int action) {
        if (this.action != action) {
            this.action = action;
            frame = 0;
        }
    }

    public int getAction() {
        return action;
    }

    public int getActionCount() {
        return actions.length;
    }

    /**
     * No range check; the frame must stay below getFrameCount, or paint and nextFrame index past
     * the action.
     */
    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    /** Frames in the current action. */
    public int getFrameCount() {
        return actions[action].length;
    }

    /** One frame on; after the last frame the action starts over. */
    public void nextFrame() {
        // With 4 frames, frame 3 wraps to 0.
        frame = (frame + 1) % actions[action].length;
    }

    /** 0 draws as loaded, 2 (Sprite.TRANS_MIRROR of MIDP) mirrored. */
    public void setTransform(int transform) {
        this.transform = transform;
    }

    public void paint(Graphics g) {
        int[] f = frames[actions[action][frame]];
        // Mirrored, the anchor is measured from the right edge: width 30 and anchorX 10 give left
        // 20, so the anchor stays at x.
        int left = transform == 0 ? f[4] : f[2] - f[4];
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x - left, y - f[5],
                Graphics.TOP | Graphics.LEFT);
    }
}
