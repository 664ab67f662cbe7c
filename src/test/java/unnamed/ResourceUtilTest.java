/*
 * Checks ResourceUtil's image loading from one packed test file: reading images in sequence,
 * reading one at a byte offset, and reading whole images when the stream delivers only a few bytes
 * per read.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceUtilTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void readsPackedImagesInSequenceAndAtAnOffset() {
        // false gives the first image (width 3), and true continues with the next one (5 by 6).
        Image a = ResourceUtil.loadImageStream("/test/packed.bin", false);
        Image b = ResourceUtil.loadImageStream("/test/packed.bin", true);
        assertEquals(3, a.getWidth());
        assertEquals(5, b.getWidth());
        assertEquals(6, b.getHeight());
        // The image at byte offset 200 is 7 by 8.
        Image c = ResourceUtil.loadImageAtOffset("/test/packed.bin", 200);
        assertEquals(7, c.getWidth());
        assertEquals(8, c.getHeight());
    }

    @Test
    public void aStreamThatAnswersShortStillGivesWholeImagesInSequence() throws Exception {
        // Sets the private static sharedStream to a stream that hands out at most four bytes per
        // read.
        Field shared = ResourceUtil.class.getDeclaredField("sharedStream");
        shared.setAccessible(true);
        shared.set(null, new FilterInputStream(getClass().getResourceAsStream("/test/packed.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 4));
            }
        });
        // The images still come out at widths 3 and 5, so the loader keeps reading until each
        // image is whole.
        Image a = ResourceUtil.loadImageStream("/test/packed.bin", false);
        Image b = ResourceUtil.loadImageStream("/test/packed.bin", true);
        assertEquals(3, a.getWidth());
        assertEquals(5, b.getWidth());
    }
}
