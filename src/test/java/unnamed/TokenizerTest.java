/*
 * Checks how text is split on a delimiter and what the tokenizer returns once it is used up.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenizerTest {
    @Test
    public void skipsDelimiterRunsAndEndsWithNull() {
        // The leading bar and the double bar give no empty tokens, and the spaces stay in " two ".
        Tokenizer t = new Tokenizer("|1| two ||3", "|");
        assertEquals("1", t.nextToken());
        assertEquals(" two ", t.nextToken());
        assertTrue(t.hasMoreTokens());
        assertEquals("3", t.nextToken());
        assertFalse(t.hasMoreTokens());
        assertNull(t.nextToken());
    }
}
