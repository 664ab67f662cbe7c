package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing SDK, which is not part of this project. It reports plain
 * SMS billing and gives no device or service data; the message itself is sent by SmsParser.parse,
 * which here never succeeds, so no purchase is ever granted.
 */
public final class ServerApi {

    public ServerApi(MIDlet midlet) {
    }

    /** 0: plain SMS billing. */
    public static int getBillingMode() {
        return 0;
    }

    /** The service code and the reply number for a plain SMS; none is known here. */
    public static String[] getServiceInfo(int kind) {
        return new String[]{"", ""};
    }

    public static String getChannel() {
        return "";
    }

    public static String getImei() {
        return "";
    }

    public static String getSimNumber() {
        return "";
    }

    public static String getImsi() {
        return "";
    }

    public static String getVersion() {
        return "";
    }

    /** The request text and the reply number for a gateway SMS; none is known here. */
    public String[] requestSms(int itemCode, int count) {
        return new String[]{"", ""};
    }
}
