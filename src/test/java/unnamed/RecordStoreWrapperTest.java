/*
 * Checks RecordStoreWrapper: records added are numbered from 1 in order, a rewrite replaces only
 * its own record, and reading a number never added returns null.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreWrapperTest {
    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test
    public void addedRecordsAreNumberedFromOneAndCanBeRewritten() {
        RecordStoreWrapper store = new RecordStoreWrapper("wrapperTest");
        int first = store.addRecord("0".getBytes(), 0, 1);
        int second = store.addRecord("ab".getBytes(), 0, 2);
        assertEquals(1, first);
        assertEquals(2, second);
        // Rewriting record 1 with five bytes leaves record 2 as "ab".
        store.writeRecord(first, "saved".getBytes(), 0, 5);
        assertEquals("saved", new String(store.readRecord(first)));
        assertEquals("ab", new String(store.readRecord(second)));
        assertNull(store.readRecord(9));
    }
}
