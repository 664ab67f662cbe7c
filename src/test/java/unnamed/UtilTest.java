/*
 * Checks resource reading and block-comment stripping.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
    @Test
    public void readsAResourceAndStripsItsComments() {
        String text = Util.readResource("/test/comments.txt");
        assertEquals("a/* one */b/* two\n*/c\n", text);
        // Both comments go, including the one that spans a newline, while the final newline stays.
        assertEquals("abc\n", Util.stripComments(text));
        assertEquals("", Util.readResource("/test/missing.txt"));
    }

    /**
     * The timeout makes a stripping call that never returns fail instead of hanging the run.
     */
    @Test(timeout = 5000)
    public void aCommentLeftOpenRunsToTheEndOfTheText() {
        assertEquals("a", Util.stripComments("a/* open"));
    }
}
