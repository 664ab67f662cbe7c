/*
 * Shows a panel of seven help sections that slides into place, rotates through its sections and
 * opens one to read its wrapped text, then slides away and switches screen. keyPressed only sets
 * flags and counters (open, closing, scrollStep, scrollIndex), and paint reads them, draws the
 * panel and advances every animation by one step per call. So the slide, the opening gap and the
 * rotation all move at the paint rate. App.instance.mode decides whether the panel slides in over
 * the world's drawing, and which screen follows on close.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen2 implements J2ME.Updatable
{
    /**
     * Vertical slide of the panel in pixels. Every y position subtracts 320 and adds this, so 0
     * puts the panel fully above the screen and 320 puts it at rest.
     */
    private int slideOffset;
    /**
     * True while the selected section's text is shown in the gap under the third row.
     */
    private boolean open;
    /**
     * Set by the back key when no section is open. paint then slides the panel out and switches
     * screen.
     */
    private boolean closing;
    private String[] sectionTitles;
    private String[] sectionTexts;
    private int selectedIndex;
    /**
     * First visible line of the wrapped text. Four lines are shown at a time.
     */
    private int scrollIndex;
    /**
     * Wrapped text of the selected section, built lazily in paint. It is reset to null whenever
     * open changes, so it is rebuilt for the current selection.
     */
    private Vector textLines;
    private int visibleRows;
    /**
     * Current height of the gap opened below the third row, animated toward fullGapHeight or 0.
     */
    private int gapHeight;
    /**
     * Pending rotation: -1 moves the selection forward, 1 moves it backward and 0 means idle.
     * paint consumes it.
     */
    private int scrollStep;
    /**
     * Per-frame pixel offsets for the two arrows, indexed by wobbleFrame.
     */
    private int[] wobbleTable;
    private int wobbleFrame;
    private int panelTop;
    private int fullGapHeight;
    private Image[] iconImages;
    private Image backgroundImage;
    private Image[] arrowImages;
    /**
     * Offsets into /data/help.bin passed to loadImageAtOffset. loadImages reads the first seven.
     */
    private int[] iconOffsets;
    
    public HelpScreen2()
    {
        this.sectionTitles = new String[] {
            "\u57fa\u672c\u64cd\u4f5c\u8bf4\u660e", 
            "\u89d2\u8272\u72b6\u6001\u8bf4\u660e", 
            "\u6b66\u5668\u88c5\u5907\u8bf4\u660e",
            "\u7269\u54c1\u4f7f\u7528\u8bf4\u660e", 
            "\u5fc5\u6740\u6280\u8bf4\u660e", 
            "\u9886\u609f\u8bf4\u660e", 
            "\u4efb\u52a1\u8bf4\u660e"
        };
        this.sectionTexts = new String[] {
            "\u65b9\u5411\u952e\u4e0a\uff08\u6216\u6570\u5b57\u952e2\uff09\uff1a\u4eba\u7269\u5411\u4e0a\u79fb\u52a8/\u83dc\u5355\u6307\u4ee4\u5411\u4e0a\u79fb\u52a8\uff1b~\u65b9\u5411\u952e\u4e0b\uff08\u6216\u6570\u5b57\u952e8\uff09\uff1a\u4eba\u7269\u5411\u4e0b\u79fb\u52a8/\u83dc\u5355\u6307\u4ee4\u5411\u4e0b\u79fb\u52a8\uff1b~\u65b9\u5411\u952e\u5de6\uff08\u6216\u6570\u5b57\u952e4\uff09\uff1a\u4eba\u7269\u5411\u5de6\u79fb\u52a8/\u83dc\u5355\u6307\u4ee4\u5411\u5de6\u79fb\u52a8\uff1b~\u65b9\u5411\u952e\u53f3\uff08\u6216\u6570\u5b57\u952e6\uff09\uff1a\u4eba\u7269\u5411\u53f3\u79fb\u52a8/\u83dc\u5355\u6307\u4ee4\u5411\u53f3\u79fb\u52a8\uff1b~\u6570\u5b57\u952e7:\u5f00\u542f\u5173\u95ed\u98de\u8247\uff1b~\u5de6\u8f6f\u952e\uff08\u6216\u6570\u5b57\u952e5\uff09\uff1a\u786e\u5b9a\u952e~\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u8fd4\u56de", 
            "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u8f6f\u952e\u53ef\u4ee5\u8c03\u51fa\u83dc\u5355\uff0c\u9009\u62e9\u89d2\u8272\u72b6\u6001\u83dc\u5355\u67e5\u770b\u89d2\u8272\u5f53\u524d\u7b49\u7ea7\uff0c\u7ecf\u9a8c\u503c\uff0c\u751f\u547d\u503c\uff0c\u9b54\u529b\u503c\uff0c\u653b\u51fb\u529b\uff0c\u9632\u5fa1\u529b\u4ee5\u53ca\u5f53\u524d\u6280\u80fd\u503c\u548c\u91d1\u94b1\u6570\u3002", 
            "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u8f6f\u952e\u53ef\u4ee5\u8c03\u51fa\u83dc\u5355\uff0c\u9009\u62e9\u88c5\u5907\u83dc\u5355\u53ef\u4ee5\u67e5\u770b\u6216\u66f4\u6362\u5f53\u524d\u6b66\u5668\u88c5\u5907\u3002\u9ad8\u7ea7\u6b66\u5668\u88c5\u5907\u9700\u8981\u9886\u609f\u76f8\u5e94\u7684\u6280\u80fd\u624d\u53ef\u4ee5\u88c5\u5907\u3002", 
            "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u8f6f\u952e\u53ef\u4ee5\u8c03\u51fa\u83dc\u5355\uff0c\u9009\u62e9\u9053\u5177\u83dc\u5355\u540e\u53ef\u8fdb\u884c\u9053\u5177\u7684\u4f7f\u7528\u548c\u4e22\u5f03\u64cd\u4f5c\u3002", 
            "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u8f6f\u952e\u53ef\u4ee5\u8c03\u51fa\u83dc\u5355\uff0c\u9009\u62e9\u5fc5\u6740\u6280\u83dc\u5355\u540e\u53ef\u8fdb\u884c\u5fc5\u6740\u6280\u4e0e\u9b54\u6cd5\u7684\u4f7f\u7528\u548c\u67e5\u770b\u64cd\u4f5c\u3002\u5fc5\u6740\u6280\u53ef\u5728\u9886\u609f\u83dc\u5355\u4e2d\u4e60\u5f97\u3002", 
            "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\u540e\uff0c\u9009\u62e9\u9886\u609f\u83dc\u5355\u53ef\u8fdb\u5165\u3002\u73a9\u5bb6\u9700\u8981\u6709\u8db3\u591f\u7684\u6280\u80fd\u503c\u624d\u80fd\u4e60\u5f97\u76f8\u5e94\u7684\u6280\u80fd\u3002\u53ea\u6709\u5148\u4e60\u5f97\u5f53\u524d\u7684\u6280\u80fd\u624d\u80fd\u89e3\u5f00\u4e34\u8fd1\u7684\u6280\u80fd\u3002", 
            "\u6e38\u620f\u4e2d\u70b9\u51fb\u53f3\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\uff0c\u9009\u62e9\u4efb\u52a1\u4fe1\u606f\u83dc\u5355\uff0c\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4e3b\u7ebf\u548c\u652f\u7ebf\u4efb\u52a1\u7684\u4fe1\u606f\u3002"
        };
        this.visibleRows = 7;
        this.wobbleTable = new int[] { 0, 0, 1, 1, 2, 2, 1, 1 };
        this.panelTop = 74;
        this.fullGapHeight = 84;
        this.iconOffsets = new int[] { 1353, 1573, 0, 277, 556, 830, 1100, 0 };
        this.loadImages();
        // In mode 0 the panel starts above the screen and slides in. In other modes it starts at
        // rest.
        if (App.instance.mode == 0)
        {
            this.slideOffset = 0;
        }
        else
        {
            this.slideOffset = 320;
        }
    }
    
    public final void keyPressed(final int keyCode)
    {
        switch (keyCode)
        {
            // Confirm toggles the selected section open or closed, and 53 is the character code of
            // '5'. Clearing textLines makes paint rewrap the section now selected, and closing
            // also resets the scroll.
            case -6:
            case -5:
            case 53:
            {
                if (!this.open)
                {
                    this.open = true;
                    this.textLines = null;
                    break;
                }
                this.open = false;
                this.textLines = null;
                this.scrollIndex = 0;
                break;
            }
            // Back closes an open section first. Only with nothing open does it start the
            // slide-out.
            case -7:
            {
                if (this.open)
                {
                    this.open = false;
                    this.textLines = null;
                    this.scrollIndex = 0;
                    return;
                }
                this.closing = true;
                return;
            }
            // 54 and 56 are the codes of '6' and '8'. A rotation is queued only when scrollStep is
            // 0, so presses that arrive before paint consumes the current step are ignored.
            case 54:
            case 56:
            case -4:
            case -2:
            {
                if (!this.open)
                {
                    if (this.scrollStep == 0)
                    {
                        this.scrollStep = -1;
                        return;
                    }
                    break;
                }
                else
                {
                    // Text lines are built while painting, so they may not exist yet.
                    if (this.textLines != null && this.scrollIndex + 4 < this.textLines.size())
                    {
                        ++this.scrollIndex;
                        break;
                    }
                    break;
                }
            }
            // 50 and 52 are the codes of '2' and '4'. This group mirrors the one above: it queues
            // a backward rotation, or scrolls the text up as far as its first line.
            case 50:
            case 52:
            case -3:
            case -1:
            {
                if (!this.open)
                {
                    if (this.scrollStep == 0)
                    {
                        this.scrollStep = 1;
                        return;
                    }
                    break;
                }
                else
                {
                    if (this.scrollIndex > 0)
                    {
                        --this.scrollIndex;
                        return;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Only the world advances here. The panel's own animation is stepped inside paint.
     */
    public final void update()
    {
        App.instance.world.update();
    }
    
    /**
     * The panel is drawn and animated only while the world's phase is 1. Anchors are MIDP
     * constants: 17 is TOP|HCENTER, 33 is BOTTOM|HCENTER and 20 is TOP|LEFT.
     */
    public final void paint(final Graphics g)
    {
        if (App.instance.mode == 0)
        {
            App.instance.world.drawBackground(g);
            g.setClip(0, 0, 240, 320);
            App.instance.world.drawForeground(g);
        }
        App.instance.world.drawText(g, 0, 1, true, 14);
        if (App.instance.world.getPhase() == 1)
        {
            // Clips everything below y = 74 + 7 * 21 + 3 = 224, so rows pushed down by the gap are
            // cut at the panel's bottom edge.
            g.setClip(0, 0, 240, this.panelTop + this.visibleRows * 21 + 3);
            g.setColor(42, 8, 30);
            g.fillRect(18, this.panelTop - 320 + this.slideOffset, 204, this.visibleRows * 21);
            g.setColor(87, 44, 34);
            // The lighter band is the third row (42 = 2 * 21), the row under which the gap opens.
            g.fillRect(18, this.panelTop + 42 - 320 + this.slideOffset, 204, 21);
            for (int i = 0; i < this.visibleRows + 1; ++i)
            {
                // Rows below the third are pushed down by gapHeight, opening a gap for the
                // text.
                g.drawImage(this.backgroundImage, 120, this.panelTop + i * 21 + ((i > 2) ? this.gapHeight : 0) - 320 + this.slideOffset, 17);
            }
            g.setColor(16777215);
            for (int i = 0; i < this.visibleRows; ++i)
            {
                // Row i shows the icon for section (i + selectedIndex) mod 7, so the list wraps
                // around. With selectedIndex 5, the rows show sections 5, 6, 0, 1, 2, 3, 4.
                g.drawImage(this.iconImages[(i + this.selectedIndex) % this.sectionTitles.length], 120, this.panelTop + 19 + i * 21 + ((i > 2) ? this.gapHeight : 0) - 320 + this.slideOffset, 33);
            }
            if (this.open)
            {
                // The gap grows 20 pixels per paint while open and shrinks 20 while closed,
                // clamped to 0..84. Opening runs 0, 20, 40, 60, 80, 84.
                if (this.gapHeight < this.fullGapHeight)
                {
                    this.gapHeight += 20;
                    if (this.gapHeight > this.fullGapHeight)
                    {
                        this.gapHeight = this.fullGapHeight;
                    }
                }
            }
            else if (this.gapHeight > 0)
            {
                this.gapHeight -= 20;
                if (this.gapHeight < 0)
                {
                    this.gapHeight = 0;
                }
            }
            // A queued step finishes in a single paint. 1 becomes 22, which reaches 21 at once, so
            // selectedIndex moves back one and wraps from 0 to 6. -1 likewise moves it forward and
            // wraps from 6 to 0.
            if (this.scrollStep > 0)
            {
                this.scrollStep += 21;
                if (this.scrollStep >= 21)
                {
                    this.scrollStep = 0;
                    if (this.selectedIndex > 0)
                    {
                        --this.selectedIndex;
                    }
                    else
                    {
                        this.selectedIndex = this.sectionTitles.length - 1;
                    }
                }
            }
            else if (this.scrollStep < 0)
            {
                this.scrollStep -= 21;
                if (this.scrollStep <= -21)
                {
                    this.scrollStep = 0;
                    if (this.selectedIndex < this.sectionTitles.length - 1)
                    {
                        ++this.selectedIndex;
                    }
                    else
                    {
                        this.selectedIndex = 0;
                    }
                }
            }
            // Text appears only once the gap is fully open. It is wrapped to 200 pixels on first
            // use, with "~" passed as the last argument.
            if (this.gapHeight == this.fullGapHeight)
            {
                if (this.textLines == null)
                {
                    this.textLines = ResourceUtil.wrapText(this.sectionTexts[this.selectedIndex], GameFont.font, 200, "~");
                }
                // Draws four lines starting at scrollIndex, one font height apart and 3 pixels
                // below the third row (66 vs 63). Indexes past the end are skipped.
                for (int i = this.scrollIndex; i < this.scrollIndex + 4; ++i)
                {
                    if (i < this.textLines.size())
                    {
                        g.drawString((String)this.textLines.elementAt(i), 20, this.panelTop + 66 + GameFont.fontHeight * (i - this.scrollIndex) - 320 + this.slideOffset, 20);
                    }
                }
            }
            g.setClip(0, 0, 240, 320);
            // The arrows show only when the panel is fully in place. wobbleFrame cycles 0 to 7,
            // moving the top arrow up and the bottom arrow down by the same 0 to 2 pixels.
            if (this.slideOffset == 320)
            {
                this.wobbleFrame++;
                if (this.wobbleFrame > this.wobbleTable.length - 1)
                {
                    this.wobbleFrame = 0;
                }
                g.drawImage(this.arrowImages[0], 120, this.panelTop - 9 - this.wobbleTable[this.wobbleFrame], 17);
                g.drawImage(this.arrowImages[1], 120, this.panelTop + this.visibleRows * 21 + this.wobbleTable[this.wobbleFrame], 17);
            }
            if (!this.closing)
            {
                // While not closing, the panel slides 50 pixels per paint, clamped at 320: 0, 50,
                // ..., 300, 320.
                if (this.slideOffset < 320)
                {
                    this.slideOffset += 50;
                    if (this.slideOffset >= 320)
                    {
                        this.slideOffset = 320;
                    }
                }
            }
            else if (this.slideOffset > 0 && App.instance.mode == 0)
            {
                // In mode 0 the panel slides back 50 pixels per paint while slideOffset is
                // positive. In other modes closing goes straight to the switch below.
                this.slideOffset -= 50;
            }
            else
            {
                // Closing resets the slide and switches screen. Mode 0 goes to screen 3, and mode
                // 1 sets the world state to 0 and goes to screen 7.
                this.closing = false;
                this.slideOffset = 0;
                if (App.instance.mode == 0)
                {
                    App.instance.switchScreen(3);
                }
                if (App.instance.mode == 1)
                {
                    App.instance.world.setState(0);
                    App.instance.switchScreen(7);
                }
            }
        }
    }
    
    /**
     * Loads the seven section icons from /data/help.bin, the two arrows from PNG files and the row
     * strip from /data/menu.bin. Any exception is swallowed, leaving the images not yet loaded as
     * null.
     */
    private void loadImages()
    {
        try
        {
            this.iconImages = new Image[7];
            for (int i = 0; i < 7; ++i)
            {
                this.iconImages[i] = ResourceUtil.loadImageAtOffset("/data/help.bin", this.iconOffsets[i]);
            }
            this.arrowImages = new Image[2];
            this.arrowImages[0] = Image.createImage("/popName/all/name10.png");
            this.arrowImages[1] = Image.createImage("/popName/all/name11.png");
            this.backgroundImage = ResourceUtil.loadImageAtOffset("/data/menu.bin", 3761);
        }
        catch (Exception ex) {}
    }
}
