package unnamed;

import static org.junit.Assert.*;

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
        Image a = ResourceUtil.loadImageStream("/test/packed.bin", false);
        Image b = ResourceUtil.loadImageStream("/test/packed.bin", true);
        assertEquals(3, a.getWidth());
        assertEquals(5, b.getWidth());
        assertEquals(6, b.getHeight());
        Image c = ResourceUtil.loadImageAtOffset("/test/packed.bin", 200);
        assertEquals(7, c.getWidth());
        assertEquals(8, c.getHeight());
    }
}
