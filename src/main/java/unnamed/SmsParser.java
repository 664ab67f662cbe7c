package unnamed;

public final class SmsParser {
    /**
     * Always returns 0, whatever the inputs.
     */
    public static byte compareStrings(String str1, String str2) {
        return (byte) 0;
    }

    /**
     * Sends the purchase message and reports how it went: 0 sent, 1 cancelled, 2 not sent. No SMS
     * can be sent from here, so it always reports 2.
     */
    public static byte parse(String reply, String request) {
        return (byte) 2;
    }
}
