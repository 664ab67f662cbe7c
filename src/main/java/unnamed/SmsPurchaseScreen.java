/*
 * Runs the SMS purchase flow for the shop item at App.instance.selectedIndex. The state field
 * drives both keyPressed and paint. State 1 shows the item with its fee and message count; there
 * the left key switches to state 0 and starts a worker thread, and the right key leaves for screen
 * 3 or 7. sendSms builds the request text, passes it to SmsParser.parse and maps the result to
 * state 30 (sent, item upgraded), 29 (cancelled) or 27 (failed). lines caches the wrapped info
 * text; key handlers clear it so the next paint rebuilds it with current counts.
 */
package unnamed;

import java.util.Vector;

import J2ME.Updatable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 短信付费屏幕
 */
public final class SmsPurchaseScreen implements Updatable {

    /** 发送短信功能对象 */
    private SmsParser sender = new SmsParser();
    /** 状态：0：发送中，1：购买页面，2：获取信息错误，27：发送失败，29：用户取消购买，30：发送成功 */
    private byte state = 1;
    /** 左软键 */
    private int leftKey = -6;
    /** 右软键 */
    private int rightKey = -7;
    /** 屏幕宽度 */
    private int screenWidth = 240;
    /** 屏幕高度 */
    private int screenHeight = 320;
    /** 绘制字体选择 */
    private Font font;
    /** 信息栏的显示 */
    private Vector lines;

    /**
     * Copy of lines.size(), taken each time lines is rebuilt. The draw loops iterate up to it.
     */
    private int lineCount;
    /**
     * Pixel height of font; each info line is drawn lineHeight + 1 below the previous one.
     */
    private int lineHeight;
    /** 计费标名称 */
    private static final String[] shopItemNames = { "购买10000金币", "购买连升三级", "购买封魔飞梭", "开启所有关卡" };
    /** 计费标描述 */
    private static final String[] shopItemDescs = { "用处多多，多多益善", "赠送150点技能点", "是否遇敌你说了算", "体验更多精彩游戏内容" };
    /** 计费标的代号 */
    private int[] itemCodes = { 0x1, 0x2, 0x3, 0x0 };
    /** 计费代号产品号码 */
    private String[] productCodes = { "14", "03", "10", "01" };
    /**
     * Sent after the matching productCodes entry in the normal-SMS request. Both arrays are
     * indexed by selectedIndex, 0..3.
     */
    private String[] subCodes = { "02", "03", "04", "01" };
    /** 短信单位 */
    private int smsUnit = 2;
    /** 计费接口 */
    private ServerApi gateway;
    /** 短信请求信息 */
    private String requestMessage;
    /** 计费方式，0：普通SMS，1：网关SMS */
    private int billingMode;

    private int sendIndex = 0;
    /** 总费用 */
    private int totalFee;
    /** 已经发出多少条短信 */
    private int sentCount;

    static {
        // 未被使用的短信提示文本
        String[] smsHints = { "您已经发送", "条短信，还需发送", "条短信。", "条短信，第一条免费短信是用来接收免费游戏信息。" };
    }

    /**
     * 短信发送的构造
     */
    public SmsPurchaseScreen() {
        // 绘制的字体
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        // 创建计费接口
        gateway = new ServerApi(App.instance.midlet);
        // 获得通信方式，0：普通，1：网关
        billingMode = ServerApi.getBillingMode();
    }

    /**
     * 绘出计费购买页面
     */
    private void drawPurchaseScreen(Graphics g) {
        g.setColor(0x00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(68, 69, 71);
        g.fillRect(0, screenHeight - 30, screenWidth, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, screenHeight - 15, screenWidth, 15);
        g.setColor(0xFFFFFF);

        // The info text is built only after lines has been cleared, and stays cached until a key
        // handler sets lines to null again.
        if (lines == null) {
            String msgLeft = "";
            // The first half of itemLevels is read as the amount already sent and the second half
            // as the total fee, both at selectedIndex.
            if (App.instance.hasLevelLeft()) {
                // 总费用
                totalFee = App.instance.itemLevels[App.instance.itemLevels.length / 2
                        + App.instance.selectedIndex];
                // 已经发出短信
                sentCount = App.instance.itemLevels[App.instance.selectedIndex];
                // Normal SMS charges 2 per message. For example, a total of 10 with 4 already sent
                // gives "sent 2, 3 more to send" (4 / 2 and 10 / 2 - 4 / 2).
                if (billingMode == 0) {
                    smsUnit = 2;
                    msgLeft = "~已成功发送" + (sentCount / smsUnit) + "条，还需再发送"
                            + (totalFee / smsUnit - sentCount / smsUnit) + "条短信";
                } else {
                    // Gateway mode treats the whole fee as a single message, so for a non-zero fee
                    // the count below comes out as 1.
                    smsUnit = totalFee;
                }
                // "~" marks forced breaks, and lines wrap at screenWidth - 10 = 230 pixels.
                lines = ResourceUtil.wrapText("只需信息费" + totalFee + "元~" + "需发送" + (totalFee / smsUnit) + "条短信~" + smsUnit
                        + "元/条（不含通信费）" + msgLeft, font, screenWidth - 10, "~");
                lineCount = lines.size();
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString("返回", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        // When hasLevelLeft is false, the page becomes a success notice with no confirm label.
        if (App.instance.hasLevelLeft()) {
            g.drawString("确定", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            // The clip ends 40 pixels above the bottom so the text cannot draw over the two
            // 15-pixel soft-key bars.
            g.setClip(0, 0, screenWidth, screenHeight - 40);
            g.setColor(0xFFFF00);
            g.drawString(shopItemNames[App.instance.selectedIndex], 120, 30,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString(shopItemDescs[App.instance.selectedIndex], 120, 50,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFF0000);
            for (int i = 0; i < lineCount; i++) {
                // Info lines start at y = 85, each lineHeight + 1 below the previous one.
                g.drawString(((String) lines.elementAt(i)), 120, i * (lineHeight + 1) + 5 + 80,
                        Graphics.HCENTER | Graphics.TOP);

            }
        } else {
            g.drawString("购买成功！", screenWidth / 2, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xFF0000);
            g.drawString("请注意存盘", screenWidth / 2, screenHeight / 2 + 5 - 20,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * 绘出发送失败页
     */
    private void drawSendFailed(Graphics g) {
        g.setColor(0x00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(68, 69, 71);
        g.fillRect(0, screenHeight - 30, screenWidth, 15);
        g.setColor(24, 25, 27);
        g.fillRect(0, screenHeight - 15, screenWidth, 15);
        g.setColor(0xFFFFFF);

        if (lines == null) {
            lines = ResourceUtil.wrapText("短信发送不成功！", font, screenWidth - 10, " ");
            lineCount = lines.size();
        }
        for (int i = 0; i < lineCount; i++) {
            g.drawString(((String) lines.elementAt(i)), 5, i * (lineHeight + 1) + 5, Graphics.LEFT | Graphics.TOP);
        }
        // The label sits on the right because in state 27 only rightKey returns to the purchase
        // page.
        g.drawString("确定", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void keyPressed(int keyCode) {
        // Keys are handled per state. In state 0, while sending, and in any unlisted state, every
        // key is ignored.
        switch (state) {
        case 1:
            if (keyCode == leftKey) {
                state = 0;
                new RenderThread(this).start();
                // Cleared so the purchase page rebuilds its fee text with the counts as they stand
                // after the send.
                lines = null;
            } else if (keyCode == rightKey) {
                lines = null;
                // Item index 3 returns to screen 3 and the other items return to screen 7.
                if (App.instance.selectedIndex == 3) {
                    App.instance.switchScreen(3);
                } else {
                    App.instance.switchScreen(7);
                }
            }
            break;
        // States 2, 27 and 29 accept only rightKey, which returns to the purchase page and forces
        // its text to be rebuilt.
        case 2:
            if (keyCode == rightKey) {
                state = 1;
                lines = null;
            }
            break;
        case 27: // 短信发送失败
            if (keyCode == rightKey) {
                state = 1;
                lines = null;
            }
            break;
        case 29: // 用户取消了交易
            if (keyCode == rightKey) {
                state = 1;
                lines = null;
            }
            break;
        case 30: // 短信发送成功
            // After a success, the left key starts another send through an UpdateThread, but only
            // while hasLevelLeft is true.
            if (keyCode == leftKey && App.instance.hasLevelLeft()) {
                state = 0;
                new UpdateThread(this).start();
                lines = null;
            }
            if (keyCode == rightKey) {
                lines = null;
                if (App.instance.hasLevelLeft()) {
                    if (App.instance.selectedIndex == 3) {
                        App.instance.switchScreen(3);
                    } else {
                        App.instance.switchScreen(7);
                    }
                } else {
                    // With nothing left, the right key always leads to screen 7.
                    App.instance.switchScreen(7);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Nothing runs per frame. state changes only in keyPressed and sendSms, and paint reads it
     * directly.
     */
    public final void update() {

    }

    public final void paint(Graphics g) {
        g.setColor(0x00);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // 255 as a single value is pure blue. The four rectangles, inset by 0..3 pixels, form a
        // 4-pixel border before the state branch paints its page.
        g.setColor(255);
        for (int i = 0; i < 4; i++) {
            g.drawRect(i, i, screenWidth - (i << 1), screenHeight - (i << 1));
        }
        g.setFont(font);

        switch (state) { //短信支付状态
        case 0:
            g.setColor(0x00);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(68, 69, 71);
            g.fillRect(0, screenHeight - 30, screenWidth, 15);
            g.setColor(24, 25, 27);
            g.fillRect(0, screenHeight - 15, screenWidth, 15);
            g.setColor(0xFFFFFF);
            // State 0 is the page shown while a send is in progress.
            g.drawString("发送中...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            break;
        case 1:
            g.setColor(0x00);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(68, 69, 71);
            g.fillRect(0, screenHeight - 30, screenWidth, 15);
            g.setColor(24, 25, 27);
            g.fillRect(0, screenHeight - 15, screenWidth, 15);
            // Builds the same fee text as drawPurchaseScreen on the first paint after lines is
            // cleared, but without the hasLevelLeft check used there.
            if (lines == null) {
                String msgLeft = "";
                totalFee = App.instance.itemLevels[App.instance.itemLevels.length / 2
                        + App.instance.selectedIndex];
                sentCount = App.instance.itemLevels[App.instance.selectedIndex];
                if (billingMode == 0) {
                    smsUnit = 2;
                    msgLeft = "~已成功发送" + (sentCount / smsUnit) + "条，还需再发送"
                            + (totalFee / smsUnit - sentCount / smsUnit) + "条短信";
                } else {
                    smsUnit = totalFee;
                }
                lines = ResourceUtil.wrapText("只需信息费" + totalFee + "元~" + "需发送" + (totalFee / smsUnit) + "条短信~" + smsUnit
                        + "元/条（不含通信费）" + msgLeft, font, screenWidth - 10, "~");
                lineCount = lines.size();
            }
            g.setColor(0xFFFFFF);
            g.drawString("确定", 5, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("返回", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            g.setClip(0, 0, screenWidth, screenHeight - 40);
            g.setColor(0xFFFF00);
            g.drawString(shopItemNames[App.instance.selectedIndex], 120, 30,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString(shopItemDescs[App.instance.selectedIndex], 120, 50,
                    Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFF0000);
            for (int i = 0; i < lineCount; i++) {
                g.drawString(((String) lines.elementAt(i)), 120, i * (lineHeight + 1) + 5 + 80,
                        Graphics.HCENTER | Graphics.TOP);

            }
            break;
        case 2:
            g.setColor(0x00);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(68, 69, 71);
            g.fillRect(0, screenHeight - 30, screenWidth, 15);
            g.setColor(24, 25, 27);
            g.fillRect(0, screenHeight - 15, screenWidth, 15);
            g.setColor(0xFFFFFF);
            // State 2 has only a right-side confirm label, matching keyPressed, where only
            // rightKey leaves this state.
            g.drawString("获取信息错误！", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("确定", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        case 27: // 计费可能失败
            drawSendFailed(g);
            break;
        case 30: // 短信发送成功
            // 显示购买结果
            drawPurchaseScreen(g);
            break;
        case 29: // 发送被用户取消了
            g.setColor(0x00);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(68, 69, 71);
            g.fillRect(0, screenHeight - 30, screenWidth, 15);
            g.setColor(24, 25, 27);
            g.fillRect(0, screenHeight - 15, screenWidth, 15);
            g.setColor(0xFFFFFF);
            g.drawString("用户取消购买", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("确定", screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        default:
            break;
        }
    }

    /**
     * 发送短信功能
     */
    static void sendSms(SmsPurchaseScreen smsBaibao) {
        String message[] = null;
        // state is set to 0 first so paint shows the sending page while this call works.
        smsBaibao.state = 0;
        byte result = 0;
        // Normal mode builds a space-separated request from the first service-info entry, the
        // channel, device and SIM identifiers and version from ServerApi, and the item's product
        // and sub codes. It charges 2 per message.
        if (smsBaibao.billingMode == 0) {
            message = ServerApi.getServiceInfo(2);
            smsBaibao.requestMessage = message[0] + " 180 001 Z600 " + ServerApi.getChannel() + " " + ServerApi.getImei() + " "
                    + ServerApi.getSimNumber() + " " + ServerApi.getImsi() + " " + ServerApi.getVersion() + " "
                    + smsBaibao.productCodes[App.instance.selectedIndex] + " "
                    + smsBaibao.subCodes[App.instance.selectedIndex] + " " + "Z600";
            smsBaibao.smsUnit = 2;
        } else {
            // Gateway mode asks the gateway for the message of itemCodes + 1. It charges the
            // item's whole total fee, read from the second half of itemLevels.
            message = smsBaibao.gateway.requestSms(smsBaibao.itemCodes[App.instance.selectedIndex] + 1, 180);
            smsBaibao.requestMessage = message[0];
            smsBaibao.smsUnit = App.instance.itemLevels[App.instance.itemLevels.length / 2
                    + App.instance.selectedIndex];
        }
        if (message == null) {
            smsBaibao.state = 27;
        } else {
            // The second reply entry and the request text go to SmsParser.parse. Its result, 0, 1
            // or 2, selects the final state below.
            result = SmsParser.parse(message[1], smsBaibao.requestMessage);
        }
        switch (result) {
        case 0: //SMS_SENT
            // 递增对应条数的级别数
            App.instance.upgradeItem(smsBaibao.smsUnit);
            smsBaibao.state = 30;
            break;
        case 1: // SMS_CANCELED
            smsBaibao.state = 29;
            break;
        case 2: //SMS_ERROR
            smsBaibao.state = 27;
            break;
        // Any other result leaves state as it was set above.
        default:
            break;
        }
    }
}
