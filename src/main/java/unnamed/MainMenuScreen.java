/*
 * Plays the intro story: text pages typed or faded in over black, then pictures with text under
 * them, separated by a fading full-screen curtain, and finally a switch to screen 3. Every timer
 * advances inside paint, one step per repaint. paint runs the curtain first and then drawText or
 * the picture, chosen by state. drawText advances page and starts curtains, and the end of a
 * curtain's fade-in loads the next picture.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import J2ME.Updatable;

public final class MainMenuScreen implements Updatable {
    private Image image;
    private int state;
    /**
     * 0 while the story runs. 1 after a skip or the final page: the end of a curtain fade-in then
     * switches to screen 3, and the hint stops blinking.
     */
    private int exitMode = 0;
    private int endTimer;
    private int blinkTimer;
    /**
     * One-based: each successful load reads offset imageIndex - 1 and then advances, so the first
     * load reads offset 0.
     */
    private int imageIndex = 1;
    private int[] imageOffsets = {0, 14164, 27240, 42258, 56531, 66843, 79516, 0};
    private Vector lines;
    private int[][] lineColors;
    private int textY = 140;
    /**
     * Indexes storyTexts and pageDelays; 15 is one past the last text and means the story is over.
     */
    private int page;
    private String[] storyTexts = {"20\u5e74\u524d......",
            "\u5361\u585e\u7279\u5e1d\u56fd\u5728\u6c99\u52a0\u65af\u7279\u5927\u9646\u4e00\u4e2a\u53e4\u8001\u7684\u9057\u8ff9\u4e2d......",
            "\u53d1\u73b0\u4e86\u4e00\u628a\u53e4\u8001\u7684\u7eb9\u7ae0\u4e4b\u5251......",
            "\u7ecf\u8fc7\u5361\u585e\u7279\u5e1d\u56fd\u7684\u5deb\u5e08\u9274\u5b9a\u5f97\u77e5\uff0c\u6b64\u5251\u91cc\u4f3c\u4e4e\u8574\u6db5\u7740\u4e0d\u53ef\u601d\u8bae\u7684\u529b\u91cf......",
            "\u5728\u56fd\u738b\u7684\u597d\u5947\u5fc3\u4e0b\uff0c\u4ed6\u4ee4\u5deb\u5e08\u4eec\u5ff5\u52a8\u5492\u8bed\u89e3\u5f00\u4e86\u7eb9\u7ae0\u4e4b\u5251\u7684\u5c01\u5370......",
            "\u7136\u800c\u91ca\u653e\u51fa\u7684\u4e0d\u4ec5\u662f\u5de8\u5927\u7684\u529b\u91cf\u8fd8\u6709\u5c01\u5370\u5728\u5251\u4e2d\u7684\u6df1\u6e0a\u9b54\u738b......",
            "\u4ece\u6b64\u6574\u4e2a\u6c99\u52a0\u65af\u7279\u5927\u9646\u88ab\u6050\u6016\u548c\u6b7b\u4ea1\u6240\u7edf\u6cbb......",
            "\u8106\u5f31\u7684\u4eba\u7c7b\u4e0d\u582a\u4e00\u51fb\uff0c\u9632\u7ebf\u4e00\u6b21\u6b21\u7684\u88ab\u653b\u7834......",
            "\u4eba\u7c7b\u5373\u5c06\u706d\u4ea1\u7684\u6700\u540e\u4e00\u6218\u4e2d\uff0c\u767d\u94f6\u9a91\u58eb\u5fb7\u514b......",
            "\u8d81\u7740\u6df1\u6e0a\u9b54\u738b\u5927\u610f\u4e4b\u65f6\uff0c\u5c06\u5229\u5251\u523a\u8fdb\u4e86\u6df1\u6e0a\u9b54\u738b\u7684\u8106\u5f31\u70b9\uff0c\u9b54\u738b\u624b\u4e2d\u7684\u7eb9\u7ae0\u4e4b\u5251\u6389\u4e86\u4e0b\u6765......",
            "\u5fb7\u514b\u4e3e\u8d77\u7eb9\u7ae0\u4e4b\u5251\u5411\u9b54\u738b\u72e0\u72e0\u523a\u53bb\uff0c\u9b54\u738b\u518d\u4e00\u6b21\u88ab\u5c01\u5370\u7eb9\u7ae0\u4e4b\u5251\u4e2d\uff0c\u5730\u72f1\u519b\u56e2\u4ece\u6b64\u6d88\u5931......",
            "\u6c99\u52a0\u65af\u7279\u5927\u9646\u6062\u590d\u4e86\u548c\u5e73\uff0c\u4f46\u8fd9\u4e2a\u4ee3\u4ef7\u5341\u5206\u60e8\u91cd\uff0c\u57ce\u5e02\u51e0\u4e4e\u88ab\u6bc1\uff0c\u6b7b\u4ea1\u4e0d\u8ba1\u5176\u6570......",
            "\u8fd9\u4e00\u6218\u5f79\u88ab\u540e\u4eba\u79f0\u4e3a\u672b\u65e5\u4e4b\u6218......",
            "\u6218\u4e89\u7ed3\u675f\u540e\uff0c\u5927\u6cd5\u5e08\u4eec\u5c06\u7eb9\u7ae0\u4e4b\u5251\u5e26\u5230\u672b\u65e5\u5c71\u8c37\u4e2d\u7684\u5361\u585e\u795e\u6bbf\u4e2d\uff0c\u6c38\u8fdc\u7684\u5c01\u5370\u8d77\u6765......",
            "\u4efb\u4f55\u4eba\u4e0d\u5f97\u518d\u53bb\u63a5\u8fd1\u8fd9\u628a\u9b54\u9b3c\u4e4b\u5251......"};
    private int[] pageDelays = {30, 50, 45, 130, 120, 110, 100, 100, 100, 150, 150, 150, 80, 150, 80};
    private int[] visibleChars;
    private int currentLine;
    private int typeTimer;
    private int holdTimer;
    private boolean fadingOut;
    private boolean curtainActive;
    private int[] buffer;
    /**
     * ARGB, drawn with alpha. Each fade step adds or takes away 251658240, which is 15 in the
     * alpha byte. So 16 steps take black from alpha 15 to 255 and back, and take the exit curtain
     * from white at alpha 0 to 240.
     */
    private int curtainColor = -16777216;
    /**
     * Fade progress in steps of 2 up to 30, so 16 paints per fade; 31 marks the fully covered
     * hold.
     */
    private int fadeStep;
    private int fadeHold;

    /**
     * Selects track 1 and only resumes it when App.instance.musicPlaying is set.
     */
    public MainMenuScreen() {
        App.instance.music.play(1);
        if (App.instance.musicPlaying) {
            App.instance.music.resume();
        }
    }

    /**
     * Key code -7 skips to the end unless a curtain is running: page 15, state 1, exit mode and a
     * white curtain from alpha 0. endTimer is set to 80 so the end-page count in paint never
     * matches 80 again and cannot start a second curtain.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != -7 || this.curtainActive) {
            return;
        }
        this.endTimer = 80;
        this.state = 1;
        this.page = 15;
        this.exitMode = 1;
        this.curtainColor = 16777215;
        this.curtainActive = true;
    }

    /**
     * Empty: all animation advances inside paint, once per repaint.
     */
    public final void update() {
    }

    public final void paint(Graphics g) {
        int modeAtStart = this.exitMode;
        if (this.curtainActive) {
            // fadeHold 0 means fading in; non-zero means fading out after the hold.
            if (this.fadeStep < 31) {
                if (this.fadeHold == 0) {
                    // raise the curtain's alpha by one step
                    this.curtainColor += 251658240;
                    // Last fade-in step, with the screen fully covered. During the story it resets
                    // to opaque black and, on a page that starts a picture, loads it and lowers
                    // the text to 200. In exit mode it switches to screen 3.
                    if (this.fadeStep == 30) {
                        if (modeAtStart == 0) {
                            this.curtainColor = -16777216;
                            if (this.page == 5 || this.page == 6 || this.page == 8 || this.page == 11 || this.page == 13 || this.page == 15) {
                                this.textY = 200;
                                loadNextImage();
                            }
                        } else if (modeAtStart == 1) {
                            App.instance.switchScreen(3);
                        }
                    }
                } else {
                    // At the end of the fade-out the curtain switches off and everything resets,
                    // so the next curtain begins with a fade-in.
                    this.curtainColor -= 251658240;
                    if (this.fadeStep == 30) {
                        this.curtainActive = false;
                        this.fadeStep = 0;
                        this.fadeHold = 0;
                        this.buffer = null;
                    }
                }
                this.fadeStep += 2;
                if (this.fadeStep > 31) {
                    this.fadeStep = 31;
                }
                // A fresh row is left unfilled and shows from the next paint; later passes refill
                // it with the new colour.
                if (this.buffer == null) {
                    this.buffer = new int[240];
                } else {
                    for (int i = 0; i < 240; i++) {
                        this.buffer[i] = this.curtainColor;
                    }
                }
            } else if (this.fadeStep == 31) {
                // Holds full cover for 15 paints; resetting fadeStep while fadeHold is still 30
                // begins the fade-out.
                if (this.fadeHold < 30) {
                    this.fadeHold += 2;
                } else {
                    this.fadeStep = 0;
                }
            }
        } else {
            this.buffer = null;
            this.fadeStep = 0;
            this.fadeHold = 0;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (this.state) {
            case 0:
                drawText(g);
                drawCurtain(g);
                break;
            case 1:
                if (this.image != null) {
                    // Anchor 3 centres the picture on (120, 140).
                    g.drawImage(this.image, 120, 140, 3);
                }
                drawCurtain(g);
                if (!this.curtainActive) {
                    // Page 15 has no text: 80 paints after its curtain clears, the white exit
                    // curtain starts. Breaking here keeps drawText from indexing storyTexts[15].
                    if (this.page == 15) {
                        this.endTimer++;
                        if (this.endTimer == 80) {
                            this.exitMode = 1;
                            this.curtainColor = 16777215;
                            this.curtainActive = true;
                        }
                        break;
                    }
                    drawText(g);
                }
                break;
            default:
                break;
        }
        if (this.exitMode == 0) {
            this.blinkTimer++;
            if (this.blinkTimer % 30 < 15) {
                g.setClip(207, 300, 33, 20);
                // The clip is a 33-by-20 area at the bottom right; with the image placed at y 120
                // it shows hudImage rows 180 to 199.
                g.drawImage(App.instance.world.hudImage, 207, 120, 20);
            }
        }
    }

    /**
     * On any exception the old picture and imageIndex are kept, so the next call reads the same
     * offset again.
     */
    private void loadNextImage() {
        try {
            this.image = ResourceUtil.loadImageAtOffset("/data/cg.bin", this.imageOffsets[this.imageIndex - 1]);
            this.imageIndex++;
        } catch (Exception e) {
        }
    }

    private void drawText(Graphics g) {
        // The first call for a page only sets up and draws nothing: the text is wrapped at width
        // 180, and every line starts black with no characters shown.
        if (this.lines == null) {
            this.lines = ResourceUtil.wrapText(this.storyTexts[this.page], GameFont.font, 180, "~");
            this.lineColors = new int[this.lines.size()][3];
            this.visibleChars = new int[this.lines.size()];
            // Pages 0 to 2 reveal line by line; later pages start on the last line so all lines
            // brighten together.
            if (this.page <= 2) {
                return;
            }
            this.currentLine = this.lines.size() - 1;
            return;
        }
        if (!this.fadingOut) {
            // Each line shown gains 5 per channel until 250, so black to full takes 50 paints.
            // Fading out takes the lines back down until the current line is 0.
            for (int i = 0; i <= this.currentLine; i++) {
                if (this.lineColors[i][0] < 250) {
                    this.lineColors[i][0] += 5;
                    this.lineColors[i][1] += 5;
                    this.lineColors[i][2] += 5;
                }
            }
        } else if (this.lineColors[this.currentLine][0] > 0) {
            for (int i = 0; i < this.lines.size(); i++) {
                if (this.lineColors[i][0] > 0) {
                    this.lineColors[i][0] -= 5;
                    this.lineColors[i][1] -= 5;
                    this.lineColors[i][2] -= 5;
                }
            }
        } else {
            this.fadingOut = false;
            if (this.currentLine >= this.lines.size() - 1) {
                this.lines = null;
                this.currentLine = 0;
                this.page++;
                // Page 3 begins the pictures: state 1, the first picture loaded, and a curtain
                // already fully covering in opaque black, so it only holds and fades out.
                if (this.page == 3) {
                    this.currentLine = 0;
                    this.lines = null;
                    this.state = 1;
                    this.textY = 200;
                    loadNextImage();
                    this.fadeStep = 31;
                    this.curtainActive = true;
                    this.curtainColor = -16777216;
                    this.buffer = new int[240];
                    for (int i = 0; i < 240; i++) {
                        this.buffer[i] = this.curtainColor;
                    }
                    return;
                }
                // These pages change picture: a curtain fades in and paint loads the picture once
                // it fully covers.
                if (this.page == 5 || this.page == 6 || this.page == 8 || this.page == 11 || this.page == 13 || this.page == 15) {
                    this.currentLine = 0;
                    this.lines = null;
                    this.curtainActive = true;
                    return;
                }
                return;
            }
            this.currentLine++;
        }
        for (int i = 0; i <= this.currentLine; i++) {
            String line = (String) this.lines.elementAt(i);
            if (this.page > 2) {
                this.visibleChars[this.currentLine] = line.length();
            }
            g.setColor(this.lineColors[i][0], this.lineColors[i][1], this.lineColors[i][2]);
            if (i == this.currentLine) {
                // Several lines start at x 30; a single line is centred, so a 100-pixel line
                // starts at x 70.
                int x = this.lines.size() > 1 ? 30 : (240 - GameFont.font.stringWidth(line)) / 2;
                g.drawString(line.substring(0, this.visibleChars[i]), x, this.textY + (GameFont.fontHeight * i), 20);
                if (this.visibleChars[this.currentLine] < line.length()) {
                    this.typeTimer++;
                    // typeTimer was 0 before this increment, so one character appears per paint.
                    if (this.typeTimer >= 1) {
                        this.visibleChars[this.currentLine]++;
                        this.typeTimer = 0;
                    }
                } else if (this.currentLine < this.lines.size() - 1) {
                    this.currentLine++;
                } else {
                    this.holdTimer++;
                    // The finished last line holds for pageDelays[page] + 30 paints (60 on page 0)
                    // before fading out.
                    if (this.holdTimer >= this.pageDelays[this.page] + 30) {
                        this.holdTimer = 0;
                        this.fadingOut = true;
                    }
                }
            } else {
                int x = this.lines.size() > 1 ? 30 : (240 - GameFont.font.stringWidth(line)) / 2;
                int y = this.textY + (GameFont.fontHeight * i);
                g.drawString(line, x, y, 20);
            }
        }
    }

    /**
     * Stamps the row on all 320 rows with alpha; a newly made buffer is all zeros, so its first
     * paint shows nothing.
     */
    private void drawCurtain(Graphics g) {
        if (this.curtainActive) {
            if (this.buffer == null) {
                this.buffer = new int[240];
            }
            for (int i = 0; i < 320; i++) {
                g.drawRGB(this.buffer, 0, 240, 0, i, 240, 1, true);
            }
        }
    }
}
