/*
 * Splits a string into tokens separated by any of a set of delimiter characters and exposes them
 * as an Enumeration. hasMoreTokens skips delimiters and caches the start of the next token in
 * skippedPosition. nextToken reuses that start when present, otherwise skips the delimiters
 * itself, then reads up to the next delimiter. Runs of delimiters collapse, so "a,,b" with ","
 * yields "a" then "b".
 */
package unnamed;

import java.util.Enumeration;

public final class Tokenizer implements Enumeration
{
    private int currentPosition;
    private int skippedPosition;
    private int length;
    private String str;
    private String delimiters;
    private boolean returnDelimiters;
    private boolean delimitersChanged;
    /**
     * Largest delimiter character. Any character above it is treated as a non-delimiter without
     * searching the delimiter string.
     */
    private char maxDelimiter;
    
    /**
     * A null or empty delimiter set leaves the maximum at '\0'.
     */
    private void findMaxDelimiter()
    {
        if (this.delimiters == null)
        {
            this.maxDelimiter = '\0';
            return;
        }
        char maxDelim = '\0';
        for (int i = 0; i < this.delimiters.length(); ++i)
        {
            final char nextChar = this.delimiters.charAt(i);
            if (maxDelim < nextChar)
            {
                maxDelim = nextChar;
            }
        }
        this.maxDelimiter = maxDelim;
    }
    
    // Delimiters are never returned as tokens, whatever the flag says.
    private Tokenizer(final String str, final String delimiters, final boolean returnDelimiters)
    {
        this.currentPosition = 0;
        this.skippedPosition = -1;
        this.delimitersChanged = false;
        this.str = str;
        this.length = str.length();
        this.delimiters = delimiters;
        this.returnDelimiters = false;
        this.findMaxDelimiter();
    }
    
    public Tokenizer(final String str, final String delimiters)
    {
        this(str, delimiters, false);
    }
    
    /**
     * Returns the index of the first non-delimiter at or after startPos, or length if none is
     * left. A null delimiter set throws NullPointerException.
     */
    private int skipDelimiters(final int startPos)
    {
        int position = startPos;
        if (this.delimiters == null)
        {
            throw new NullPointerException();
        }
        while (!this.returnDelimiters && position < this.length)
        {
            final char c = this.str.charAt(position);
            if (c > this.maxDelimiter || this.delimiters.indexOf(c) < 0)
            {
                break;
            }
            ++position;
        }
        return position;
    }
    
    public final boolean hasMoreTokens()
    {
        this.skippedPosition = this.skipDelimiters(this.currentPosition);
        return this.skippedPosition < this.length;
    }
    
    public final String nextToken()
    {
        // A negative skippedPosition means no hasMoreTokens call preceded this one, so the delimiters
        // are skipped here.
        this.currentPosition = ((this.skippedPosition < 0) ? this.skipDelimiters(this.currentPosition) : this.skippedPosition);
        this.delimitersChanged = false;
        this.skippedPosition = -1;
        // At the end of the string, or for an empty string, nextToken returns null rather than
        // throwing, so callers must check the result.
        if (this.currentPosition >= this.length)
        {
            return null;
        }
        final int start = this.currentPosition;
        int end = this.currentPosition;
        // The token runs up to, but not including, the next delimiter or the end of the string.
        // That delimiter is skipped by the next call.
        while (end < this.length)
        {
            final char tmpChar = this.str.charAt(end);
            if (tmpChar <= this.maxDelimiter && this.delimiters.indexOf(tmpChar) >= 0)
            {
                break;
            }
            ++end;
        }
        char tmpChar;
        if (this.returnDelimiters && start == end)
        {
            tmpChar = this.str.charAt(end);
            if (tmpChar <= this.maxDelimiter && this.delimiters.indexOf(tmpChar) >= 0)
            {
                ++end;
            }
        }
        this.currentPosition = end;
        return this.str.substring(start, this.currentPosition);
    }
    
    /**
     * Both Enumeration methods forward to the token methods, so nextElement also yields null once
     * the tokens are used up.
     */
    public final boolean hasMoreElements()
    {
        return this.hasMoreTokens();
    }
    
    public final Object nextElement()
    {
        return this.nextToken();
    }
}
