import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen: a 3×3 grid of options, each bound to an action token.
 */
public final class MainMenuScreen implements GameListener {
    public String title;           // caption
    public String[] menuActions;   // action token list
    public int selected;           // focused option index
    public Image tipImage;         // tip icon strip
    public Image iconSheet;        // menu icon sheet
    public Image focusSheet;       // focus highlight strip
    public String[] softKeyLabels; // soft-key labels

    public MainMenuScreen() {
        // Focus starts on index 1.
        this.selected = 1;
        String[] optionNames = new String[]{"情趣道具", "游戏大厅", "更多精彩", "个人空间", "交友中心", "游戏排行", "换取金币", "酒吧活动", "游戏帮助"};
        this.title = "幸运酒吧";
        this.menuActions = new String[]{"\u001cset", "\u001croom", "~newact", "~grkj", "\u001cfnd", "\u001ctop", "~jb", "~new1", "\u001cxtr"};
        // Level 1 becomes 10 on entry. The -21 branch in handleKey resets it to 1 and sends
        // "~back2room" only while it is 10.
        if (MainCanvas.menuScreen.level == 1) {
            MainCanvas.menuScreen.level = 10;
        }
        (this.softKeyLabels = new String[4])[1] = "确定";
        this.softKeyLabels[3] = "返回";
    }

    /** GameListener key dispatch. */
    public final int handleKey(int key) {
        // Keys '1'..'9' dispatch their action and return here, ahead of the navigation checks
        // below.
        int index = key - '1';
        if (index >= 0 && index < this.menuActions.length) {
            MainCanvas.dispatchMessage(this.menuActions[index]);
            return -1000;
        }
        // Up and down move by a row of 3 and wrap within 0..8. For example, 1 moves up to -2 and
        // wraps to 7.
        if (key == -1 || key == '2') {
            this.selected -= 3;
            if (this.selected < 0) {
                this.selected += 9;
            }
        } else if (key == -6 || key == '8') {
            this.selected += 3;
            if (this.selected >= 9) {
                this.selected -= 9;
            }
        } else if (key == -2 || key == '4') {
            // Left and right step by one and wrap across rows, so 0 moves left to 8.
            --this.selected;
            if (this.selected < 0) {
                this.selected = 8;
            }
        } else if (key == -5 || key == '6') {
            ++this.selected;
            if (this.selected >= 9) {
                this.selected = 0;
            }
        } else if (key == -20 || key == -22) {
            // selected is kept within 0..8, which matches the 9 entries of menuActions.
            MainCanvas.dispatchMessage(this.menuActions[this.selected]);
        } else if (key == -21) {
            if (MainCanvas.menuScreen.level == 10) {
                MainCanvas.menuScreen.level = 1;
                MainCanvas.dispatchMessage("~back2room");
            } else {
                final String dialogHeader = "<pmg(c:[\u001b<quitgame]\u786e\u5b9a|[]\u53d6\u6d88)>";
                final String dialogText = "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\uff1f";
                // The quit confirmation is queued on MainCanvas.messages rather than sent through
                // dispatchMessage.
                MainCanvas.messages.addElement(dialogHeader + dialogText);
            }
        }
        return -1000;
    }

    /**
     * Main menu screen drawing.
     */
    public final void paint(Graphics graphics) {
        // Background panel
        MainCanvas.drawBackground(graphics, 0);

        // Hall button
        MainCanvas.drawHallButton(graphics, 15, 7);

        // Restore full screen clipping
        graphics.setClip(0, 0, 128, 149);

        // Caption
        graphics.setColor(16777215);
        graphics.drawString(this.title, 64 - MainCanvas.confirmWidth, 13, 20);

        // 9 menu icons in a 3×3 grid (each 26×26):
        // 3 columns at x=17,51,85; 3 rows at y=39,70,101
        for (int i = 0; i < 9; ++i) {
            // Column i%3 steps 34 px and row i/3 steps 31 px. For example, i=5 sits at (85,70).
            this.drawIcon(graphics, 17 + i % 3 * 34, 39 + i / 3 * 31, i);
        }
        // Focus highlight flashes: shown for 2 of every 4 frames
        if (MainCanvas.frameCounter % 4 < 2) {
            // Frame frameCounter/4%2 alternates between sheet cells 0 and 1 on each visible phase.
            this.drawFocus(graphics, 17 + this.selected % 3 * 34, 39 + this.selected / 3 * 31,
                    MainCanvas.frameCounter / 4 % 2);
        }
        // Soft-key labels
        MainCanvas.drawLabelPair(graphics, this.softKeyLabels, 123, 26, 3, 10027110, 13015723);

        // Tip strip (53×17) for the focused item, below its icon
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16777215);
        // The tip sits 13 px left of and 16 px below the focused icon's corner, using frame =
        // selected.
        this.drawTip(graphics, 4 + this.selected % 3 * 34, 55 + this.selected / 3 * 31, this.selected);

        // Border
        MainCanvas.drawFrame(graphics, 0, 0, 128, 149);
    }

    /**
     * Always returns 0 and never reads messages.
     */
    public final byte processMessages(Vector messages) {
        return 0;
    }

    /** Draw menu icon (26×26, from "jgg" sheet, skipping 26 px per frame). */
    private void drawIcon(Graphics graphics, int x, int y, int frame) {
        // Sheets load on first draw. If loading yields null, the draw is skipped and loading is
        // retried on the next call.
        if (this.iconSheet == null) {
            this.iconSheet = MainCanvas.loadImage("jgg");
        }
        if (this.iconSheet != null) {
            graphics.setClip(x, y, 26, 26);
            graphics.drawImage(this.iconSheet, x - frame * 26, y, 20);
        }
    }

    /** Draw focus highlight icon (26×26, from "jfocus" sheet, skipping 26 px per frame). */
    private void drawFocus(Graphics graphics, int x, int y, int frame) {
        if (this.focusSheet == null) {
            this.focusSheet = MainCanvas.loadImage("jfocus");
        }
        if (this.focusSheet != null) {
            graphics.setClip(x, y, 26, 26);
            graphics.drawImage(this.focusSheet, x - frame * 26, y, 20);
        }
    }

    /** Draw tip icon strip (53×17, from "9tip" sheet, skipping 53 px per frame). */
    private void drawTip(Graphics graphics, int x, int y, int frame) {
        // The clip is reset before and after so the tip's 53×17 clip does not carry into other
        // drawing.
        graphics.setClip(0, 0, 128, 149);
        if (this.tipImage == null) {
            this.tipImage = MainCanvas.loadImage("9tip");
        }
        if (this.tipImage != null) {
            graphics.setClip(x, y, 53, 17);
            graphics.drawImage(this.tipImage, x - 53 * frame, y, 20);
        }
        graphics.setClip(0, 0, 128, 149);
    }
}
