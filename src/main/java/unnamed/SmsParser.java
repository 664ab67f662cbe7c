package unnamed;

public final class SmsParser {
    /**
     * Always returns 0, whatever the inputs.
     */
    public static byte compareStrings(String str1, String str2) {
        return (byte) 0;
    }
}
