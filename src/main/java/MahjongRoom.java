/*
 * Runs the client side of a two-player mahjong room. handleMessage parses queued server text lines
 * into shared fields: the hand, discard piles, melds, action options, clocks, flying-tile
 * animations and round state. handleKey turns key presses into outgoing command strings through
 * MainCanvas.dispatchMessage, and paint draws the same fields on a 128×149 area. processMessages
 * must be called to drain the queue, and each paint call advances the timers: the countdown
 * clocks, the banner step, the flying-tile positions and the tip scroll. When an animation ends in
 * paint, or before handleKey and several messages start a new one, addToPile lands its tile in a
 * pile or a display slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MahjongRoom - 麻将房间逻辑
 * 管理麻将游戏房间的消息处理、绘图和按键。
 */
public final class MahjongRoom implements GameListener {
    /**
     * When true, the next g, h or discard sent from handleKey is preceded by an "m" line. The m
     * option (the FIRE key or "<*>5") sets it, and that send or a "<*>=" message clears it.
     */
    public boolean hasPrefix;         // 为真时下一条出牌/选项消息带 "m" 前缀
    /**
     * Parsed from the digits after index 4 of a "<*>=" message. It is appended to the next choice,
     * g, c, h or p command, or placed between "m" and "\n" in a prefixed discard, and then reset
     * to -1.
     */
    public int pendingSuffix = -1;    // <*>= 消息给出的编号，附加在下一条发出的消息后；-1 表示无

    /**
     * Any value other than 100 takes the in-game branch of paint. "<*>1" with an opponent sets 0,
     * while "con" and a bare "<*>1" set 100.
     */
    public int screenMode;      // 当前界面模式：0=对局中 100=等待界面

    public String bottomLabel;   // 自家名字
    public String bottomCode;    // 自家图标编码（两位）
    public String topLabel;      // 对手名字
    public String topCode;       // 对手图标编码（两位）
    /**
     * Sizes the opponent's slide-in banner in paint; the added 16 is the icon drawn left of the
     * name.
     */
    public int textWidth;        // 对手名字宽度加图标宽度

    /**
     * Steps 0 to 29 slide the opponent banner in and out, and 40 and up draw the result images. At
     * 30 to 39 nothing is drawn and the count does not advance, so it rests at 30 until "<*>n" or
     * "<*>z" sets 40.
     */
    public int step;             // 入场/结算动画帧计数

    public String handTiles;     // 自家手牌字符串

    /**
     * Drawn face up along the top row; when it is null, infoCount tile backs are drawn instead.
     */
    public String infoText;      // 上方显示的对手牌（为空时显示牌背）

    /**
     * '\0' means there is no drawn tile. paint draws it at x 119 only when it is non-zero, and
     * selectedIndex 13 refers to it.
     */
    public char   lastTile;      // 刚摸到的牌代码
    /**
     * While gameState is negative, only codes above 64 (tile letters) are drawn, face up.
     * Otherwise any non-zero value, such as the '+' from "<*>+", is drawn as a tile back.
     */
    public char   extraTile;     // 左上角显示的牌

    /**
     * Holds two rows. addToPile fills row 0 up to 10 tiles and then appends to row 1; paint draws
     * row 0 at y 81 and row 1 at y 94.
     */
    public String[] leftPile;    // 自家打出的牌（每行最多 10 张）
    /**
     * Drawn right to left from x 119, with row 0 at y 37 and row 1 above it at y 24. Filled with
     * the same 10-tile rule.
     */
    public String[] rightPile;   // 对手打出的牌（每行最多 10 张）

    public String[] bottomTiles; // 自家分组牌
    public String[] sideTiles;   // 对手分组牌

    /**
     * The chars are used as small unsigned numbers: [0] tile code, [1] addToPile target, [2]
     * frames left, [3] and [4] current x and y, [5] and [6] destination x and y. null means no
     * animation.
     */
    public char[] leftAnim;      // 飞牌动画 [牌,目标,剩余步数,x,y,目标x,目标y]
    /**
     * Same layout as leftAnim; targets 1 (opponent pile) and 3 (extraTile) use this slot.
     */
    public char[] rightAnim;     // 飞向对手一侧或对手牌池的飞牌动画

    /**
     * Parallel with choiceCommands; number key k picks index k-1. While non-null, paint draws the
     * menu and handleKey checks it before the action options and the selection.
     */
    public String[] choiceTiles;     // 选择菜单中各项的牌
    public String[] choiceCommands;  // 选择菜单中各项对应发送的命令

    /**
     * Five slots indexed like ACTION_KEYS. Each holds the whole option string whose first char
     * chose the slot, and paint draws a button for each non-null slot.
     */
    public String[] actionOptions;  // 可选操作，按 ACTION_KEYS 顺序存放

    /**
     * -1 hides the clock. paint shows the clock image on even values and digits on odd values, and
     * counts down on frames where MainCanvas.frameCounter is a multiple of 6.
     */
    public int clockLeft;   // 自家倒计时
    public int clockRight;  // 对手倒计时

    public Image clockImage; // 时钟图片

    /**
     * When set, this text is used instead of, or after, the formatted result list in the
     * end-of-round dialogs; "<*>1" clears it.
     */
    private String scoreText; // 服务器发来的分数文字
    private String selfScore = "";     // 自家得分
    private String opponentScore = ""; // 对手得分
    /**
     * Holds up to five two-char icon codes from "<*>lhiz". The first null slot marks where the
     * closing bracket goes.
     */
    private String[] selfFaces = new String[5];      // 自家表情
    private String[] opponentFaces = new String[5];  // 对手表情

    /**
     * Picks the picture in drawBanner: 1 and 3 use "zm", 2 and 4 use "fp". 1 and 2 are
     * bottom-aligned, 3 and 4 sit at the top. "<*>n" sets 1 or 4, and "<*>z" sets 2 or 3.
     */
    public int animKind = 0;
    public Image animImage;
    /**
     * Scratch holder for the two centered lines that drawWaitingText draws.
     */
    public String waitText = null;

    /**
     * This order fixes three things at once: the actionOptions slot, the key (g=UP, c=LEFT,
     * m=FIRE, h=DOWN, p=RIGHT) and the button column in drawPointIcon.
     */
    public static final char[] ACTION_KEYS = {'g','c','m','h','p'};
    /**
     * Indices from 0 up to handTiles.length()-1 select hand tiles, and the arrow keys wrap through
     * 13 between the last hand tile and index 0.
     */
    public int selectedIndex; // 选中的手牌位置，13 表示刚摸到的牌，-2 表示不在选牌
    /**
     * Set to -2 by "<*>s" with text, to 1 by "<*>t" and "<*>n", and to -1 by "<*>z". It also
     * decides how tile-code messages and extraTile are handled, and a value of 1 draws the hand in
     * mode 2.
     */
    public int gameState; // 牌局状态：0 和 -2 时可出牌，1 和 -1 时不处理按键
    /**
     * Equals 13 minus the slots taken by opponent melds (1 per single, 3 per set), so the backs
     * and the melds together fill the top row.
     */
    public int infoCount;  // 上方显示的对手牌背数量
    public Image background;
    public Image cardImage;
    public Image pointImage;
    public Image huImage;
    public Image trimImage;

    /**
     * Dialog markup handed to MainCanvas.menuScreen.addDialog once messageTimer runs out in
     * processMessages.
     */
    public String pendingMessage;   // 待显对话框文字
    public int messageTimer;        // 待显对话框计时器

    /**
     * Left edge of the current tip. It starts at the screen width, 128, and moves 5 pixels left on
     * each paint.
     */
    public int scrollX = 128;       // 提示文字滚动位置
    /**
     * Tip strings from "<*> tip:" messages. Only element 0 is shown, and it is removed once it has
     * scrolled fully off the left edge.
     */
    public Vector tipQueue = new Vector();

    /**
     * Starts on the waiting screen. The piles stay null until parseHeader or "<*>1" creates them,
     * so the in-game paint and the pile-handling messages need one of those first.
     */
    public MahjongRoom() {
        screenMode = 100; // 初始为等待界面
    }

    // 解析进入房间消息，取得自家图标编码和名字，并重置牌局状态
    public final void parseHeader(String header) {
        // Characters from index 13 up to the next space become bottomCode. The text after the
        // following space becomes bottomLabel, so one space-delimited field is skipped. A space at
        // or after index 13 is required; with no second space the label becomes the whole header.
        int sep = header.indexOf(" ", 13);
        this.bottomCode = header.substring(13, sep);
        this.bottomLabel = header.substring(header.indexOf(" ", sep + 1) + 1);
        this.step = 0;
        this.selectedIndex = -2;
        this.clockLeft = -1;
        this.clockRight = -1;
        // Fresh empty rows are needed because addToPile appends with += and the removal handlers
        // test the row lengths.
        this.leftPile = new String[2]; this.leftPile[0] = ""; this.leftPile[1] = "";
        this.rightPile = new String[2]; this.rightPile[0] = ""; this.rightPile[1] = "";
        this.gameState = 0;
    }

    // 处理按键，返回 -1000 表示按键已处理
    public final int handleKey(int keyCode) {
        // The left soft key opens the room menu in every game state.
        if (keyCode == -21) { // 左软键：打开菜单
            MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
            return -1000;
        }
        // Returning keyCode instead of -1000 leaves the key to the caller once a round has ended.
        if (this.gameState == 1 || this.gameState == -1) return keyCode; // 本局结束时不处理

        // Mapped once so that the arrow and fire tests below work for any key bound to those
        // actions.
        int gameAction = MainCanvas.instance.getGameAction(keyCode);
        int sel;

        // 选择菜单：数字键 1 起选择
        if (this.choiceTiles != null && (sel = keyCode - Canvas.KEY_NUM1) >= 0 && sel < choiceTiles.length) {
            // sel = keyCode - KEY_NUM1, so key '1' picks item 0 and '3' picks item 2; other keys
            // fall through. The command comes from choiceCommands, with pendingSuffix appended
            // once.
            if (pendingSuffix == -1)
                MainCanvas.dispatchMessage(choiceCommands[sel]);
            else {
                MainCanvas.dispatchMessage(choiceCommands[sel] + pendingSuffix);
                pendingSuffix = -1;
            }
            // Clearing the menu hides it in paint; actionOptions are left as they were.
            this.choiceTiles = null;
            return -1000;
        }
        if (this.actionOptions != null) {
            // 选项 g：上键
            if (this.actionOptions[0] != null && gameAction == Canvas.UP) {
                // UP answers the g option. With hasPrefix the "m" line goes first, giving "m\ng",
                // or "m\ng7" when the suffix is 7. Sending closes the options and stops the own
                // clock.
                if (hasPrefix) {
                    if (pendingSuffix == -1)
                        MainCanvas.dispatchMessage("m\ng");
                    else { MainCanvas.dispatchMessage("m\ng" + pendingSuffix); pendingSuffix = -1; }
                    hasPrefix = false;
                } else {
                    if (pendingSuffix == -1)
                        MainCanvas.dispatchMessage("g");
                    else { MainCanvas.dispatchMessage("g" + pendingSuffix); pendingSuffix = -1; }
                }
                this.actionOptions = null;
                this.clockLeft = -1;
                return -1000;
            }

            // 选项 c：左键
            if (this.actionOptions[1] != null && gameAction == Canvas.LEFT) {
                // The c option is 'c' followed by 3-char tile groups. A single group (length 4) is
                // sent at once as "c2" plus the group; longer strings open a numbered menu
                // instead. For example, "cABCBCD" (7 chars) gives 7/3 = 2 items, "ABC" and "BCD",
                // with commands "c2ABC" and "c2BCD".
                if (this.actionOptions[1].length() >= 5) { // 多组时弹出选择菜单
                    this.choiceTiles = new String[this.actionOptions[1].length() / 3];
                    this.choiceCommands = new String[this.choiceTiles.length];
                    for (int idx = 0; idx < this.choiceTiles.length; idx++) {
                        this.choiceTiles[idx] = this.actionOptions[1].substring(1 + idx*3, 4 + idx*3);
                        this.choiceCommands[idx] = "c2" + this.choiceTiles[idx];
                    }
                } else {
                    if (pendingSuffix == -1) {
                        MainCanvas.dispatchMessage("c2" + this.actionOptions[1].substring(1));
                    } else {
                        MainCanvas.dispatchMessage("c2" + this.actionOptions[1].substring(1) + pendingSuffix);
                        pendingSuffix = -1;
                    }
                    this.clockLeft = -1;
                }
                // In the menu case the own clock keeps running; the command goes out later through
                // the number-key branch above.
                this.actionOptions = null;
                return -1000;
            }

            // 选项 m：确认键，转为选牌打出
            if (this.actionOptions[2] != null && gameAction == Canvas.FIRE) {
                // FIRE on the m option turns it into a discard choice. Char 1 becomes the drawn
                // tile, each later char is offered again as a one-letter option, and hasPrefix
                // marks the next g, h or discard for the "m" prefix. For example, "mXgh" sets
                // lastTile to 'X' and offers g and h.
                String gangString = this.actionOptions[2];
                this.lastTile = gangString.charAt(1);
                this.hasPrefix = true;
                this.actionOptions = null;
                for (int idx = 2; idx < gangString.length(); idx++) {
                    this.addActionOption(String.valueOf(gangString.charAt(idx)));
                }
                this.selectedIndex = 13; // 选中刚摸到的牌
                return -1000;
            }

            // 选项 h：下键
            if (this.actionOptions[3] != null && gameAction == Canvas.DOWN) {
                // DOWN answers the h option, with the same prefix and suffix handling as g.
                if (hasPrefix) {
                    if (pendingSuffix == -1)
                        MainCanvas.dispatchMessage("m\nh");
                    else { MainCanvas.dispatchMessage("m\nh" + pendingSuffix); pendingSuffix = -1; }
                    hasPrefix = false;
                } else {
                    if (pendingSuffix == -1)
                        MainCanvas.dispatchMessage("h");
                    else { MainCanvas.dispatchMessage("h" + pendingSuffix); pendingSuffix = -1; }
                }
                this.actionOptions = null;
                this.clockLeft = -1;
                return -1000;
            }

            // 选项 p：右键
            if (this.actionOptions[4] != null && gameAction == Canvas.RIGHT) {
                // RIGHT answers p. p never takes the "m" prefix and leaves hasPrefix as it was.
                if (pendingSuffix == -1)
                    MainCanvas.dispatchMessage("p");
                else { MainCanvas.dispatchMessage("p" + pendingSuffix); pendingSuffix = -1; }
                this.actionOptions = null;
                this.clockLeft = -1;
                return -1000;
            }
        }

        // Navigation and discarding work only while a tile is selected (index 0 or more); every
        // other key is still reported as handled.
        if (this.selectedIndex >= 0) {
            if (gameAction == Canvas.LEFT) { // 左键
                // LEFT from 13 goes to the last hand tile, and from 0 it goes to -1, which wraps
                // to 13. With a 13-tile hand the cycle runs 12, 11 … 0, 13, 12.
                if (this.selectedIndex == 13)
                    this.selectedIndex = handTiles.length() - 1;
                else
                    this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 13;
                }
            } else if (gameAction == Canvas.RIGHT) { // 右键
                // RIGHT from the last hand tile goes to 13, and from 13 it goes to 14, which wraps
                // to 0.
                if (this.selectedIndex == handTiles.length() - 1)
                    this.selectedIndex = 13;
                else
                    this.selectedIndex++;
                if (this.selectedIndex > 13) {
                    this.selectedIndex = 0;
                }
            } else if (gameAction == Canvas.FIRE) { // 确认键：打出选中的牌
                // The message is the selected index itself, 13 for the drawn tile. With hasPrefix
                // it becomes "m\n5", or "m7\n5" when pendingSuffix is 7; the plain case does not
                // use the suffix.
                if (hasPrefix) {
                    if (pendingSuffix == -1)
                        MainCanvas.dispatchMessage("m\n" + this.selectedIndex);
                    else { MainCanvas.dispatchMessage("m" + pendingSuffix + "\n" + this.selectedIndex); pendingSuffix = -1; }
                    hasPrefix = false;
                } else {
                    MainCanvas.dispatchMessage(String.valueOf(this.selectedIndex));
                }
                // A flight still in progress is landed first, so its tile is not lost when
                // leftAnim is replaced.
                if (this.leftAnim != null) {
                    this.addToPile(this.leftAnim[0], this.leftAnim[1]);
                }
                // Target 0 (own pile), reached over 4 frames.
                this.leftAnim = new char[7];
                this.leftAnim[1] = '\0';
                this.leftAnim[2] = 4;
                if (this.selectedIndex == 13) {
                    this.leftAnim[0] = this.lastTile;
                    // 'w' and 'X' are 119 and 88, the raised drawn-tile position that paint uses
                    // when index 13 is selected.
                    this.leftAnim[3] = 'w';  this.leftAnim[4] = 'X';
                } else {
                    this.leftAnim[0] = this.handTiles.charAt(this.selectedIndex);
                    // Starts above the chosen tile in the right-aligned hand. With 13 tiles, index
                    // 4 gives 128 - 9*9 = 47; 'u' is 117, the hand row.
                    this.leftAnim[3] = (char)(128 - (handTiles.length() - this.selectedIndex) * 9);
                    this.leftAnim[4] = 'u';
                    // The selected tile leaves the hand and the drawn tile joins it; both branches
                    // give the hand minus that index plus lastTile, which is then sorted. For
                    // example, "ACE" dropping index 1 with lastTile 'B' gives "AEB", sorted to
                    // "ABE".
                    if (this.selectedIndex == handTiles.length() - 1) {
                        handTiles = handTiles.substring(0, this.selectedIndex) + this.lastTile;
                    } else {
                        this.handTiles = this.handTiles.substring(0, this.selectedIndex)
                                + this.handTiles.substring(this.selectedIndex + 1) + lastTile;
                    }
                    this.handTiles = sortTiles(this.handTiles);
                }
                // The flight ends at the next free spot in the own pile. It uses row 0 (y 'Q' =
                // 81) until that row holds 10 tiles, then row 1 (y '^' = 94), at x = tiles already
                // in the row × 9.
                if (this.leftPile[0].length() < 10) {
                    this.leftAnim[5] = (char)(this.leftPile[0].length() * 9);
                    this.leftAnim[6] = 'Q';
                } else {
                    this.leftAnim[5] = (char)(this.leftPile[1].length() * 9);
                    this.leftAnim[6] = '^';
                }
                // After a discard the selection ends, the opponent's clock starts at 20 and the
                // drawn-tile slot is emptied.
                this.selectedIndex = -2;
                this.clockRight = 20;
                this.clockLeft = -1;
                this.actionOptions = null;
                this.lastTile = '\0';
            }
            return -1000;
        }
        return -1000;
    }

    // 倒计时后弹出待显对话框，并逐条处理消息队列；总是返回 0
    public final byte processMessages(Vector messages) {
        // A queued dialog appears only after a delay. The first call sets the timer to 12 and
        // counts down to 11; the call that finds 1, the twelfth, shows the dialog and clears
        // pendingMessage.
        if (this.pendingMessage != null) {
            if (messageTimer <= 0)
                messageTimer = 12;
            if (messageTimer == 1) {
                MainCanvas.menuScreen.addDialog(this.pendingMessage);
                this.pendingMessage = null;
            }
            messageTimer--;
        }
        int index = 0;
        Object unused = null;
        // Messages are handled in order. The index moves only past messages that return 0, and
        // those stay queued to be tried again on the next call.
        while (index < messages.size()) {
            byte result = handleMessage((String) messages.elementAt(index));
            if (result == 0) { index++; continue; } // 未处理的消息留在队列中
            messages.removeElementAt(index);
            if (result < 0) break; // 已离开房间，停止处理
        }
        return 0;
    }

    // 主绘图 - renders the full mahjong game screen to Graphics g.
    public final void paint(Graphics g) {
        // Mode 100 is the waiting screen and any other value is the table; the tip scrolling after
        // the switch runs in both cases.
        switch (this.screenMode) {
          case 100: // 等待界面
            drawBackground(g);

            // 双方图标
            drawSeatLabels(g);
            // 自家得分和表情
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 128, 149);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The score text sits one font height above
            // y 149.
            g.drawString( "(" + this.selfScore + "分", 16, 149 - MainCanvas.fontHeight, 20);
            // trailingDrawn is the index of the first null face, or 5 when all five are set. It
            // places the closing ")" after that many 16-pixel icons, so two faces put it 32 pixels
            // after the score text.
            int trailingDrawn = 0;
            for (int i=0; i<this.selfFaces.length; i++) {
                if (this.selfFaces[i] == null) { trailingDrawn = i; break; }
                if (i == 4) trailingDrawn = 5;
            }
            for (int face = 0; face < this.selfFaces.length; face++) {
                if (this.selfFaces[face] != null) {
                    char ch = this.selfFaces[face].charAt(0);
                    // A lower-case first char counts from 10 ('a' - 'W' = 10) and a digit counts
                    // from 0. The icon index is 9 × that value plus the second digit, so "a3"
                    // gives 93 and "12" gives 11.
                    if (ch >= 97) { ch = (char)(ch - 'W'); } else ch = (char)(ch - '0');
                    MainCanvas.drawIcon(g, 16 + MainCanvas.font.stringWidth("(" + this.selfScore + "分") + face * 16, 149 - MainCanvas.fontHeight, 9 * ch + (this.selfFaces[face].charAt(1) - 48));
                }
            }
            g.drawString( ")", 16 + MainCanvas.font.stringWidth("(" + this.selfScore + "分") + trailingDrawn * 16, 149 - MainCanvas.fontHeight, 20);

            drawWaitingText(g);
            break;

          default: // 对局中
            drawBackground(g);
            // 可选操作按钮
            if (this.actionOptions != null) {
                // Each non-null option slot gets its button at x = 25 × slot, in the same order as
                // the keys in ACTION_KEYS.
                for (int idx = 0; idx < this.actionOptions.length; idx++) {
                    if (this.actionOptions[idx] != null)
                        drawPointIcon(g, 25 * idx, 135, idx);
                }
            }
            if (this.handTiles != null) {
                // The hand is right-aligned so that it ends at x 128; 13 tiles start at 128 - 117
                // = 11. Once the round is over (gameState 1) it is drawn in mode 2.
                drawTileString(g, this.handTiles, 128 - this.handTiles.length() * 9, 117, this.selectedIndex, this.gameState == 1 ? 2 : 1, 1);
            }
            if (this.infoText != null) {
                // Shows the opponent's tiles face up when they are known, otherwise infoCount
                // backs; the index passed with mode 3 is ignored.
                drawTileString(g, this.infoText, 0, 3, -2, 2, 1);
            } else if (this.infoCount > 0) {
                for (int i=0; i<this.infoCount; i++) {
                    drawTile(g, 9 * i, 3, i, 3);
                }
            }
            // Own discards run left to right. The opponent's run right to left from 119, with row
            // 1 drawn above row 0.
            for (int pile = 0; pile < 2; pile++)
                drawTileString(g, this.leftPile[pile], 0, 81 + 13 * pile, -2, 2, 1);
            for (int pile = 1; pile >= 0; pile--)
                drawTileString(g, this.rightPile[pile], 119, 37 - 13 * pile, -2, 2, -1);
            // 刚摸到的牌，选中时抬高并画标记
            if (this.lastTile > 0) {
                // When selected, the drawn tile is raised 4 pixels to y 88 and a marker is drawn
                // beneath it.
                if (this.selectedIndex == 13) {
                    drawTrim(g, 120, 105);
                    drawTile(g, 119, 88, tileIndex(this.lastTile), this.gameState == 1 ? 2 : 1);
                } else {
                    drawTile(g, 119, 92, tileIndex(this.lastTile), this.gameState == 1 ? 2 : 1);
                }
            }
            // 左上角的牌
            if (this.extraTile > 0) {
                // Once the round is over, only tile letters (codes above 64) are drawn, face up.
                // During play extraTile is drawn as a back, whatever its value.
                if (this.gameState < 0) {
                    if (this.extraTile > 64)
                        drawTile(g, 0, 22, tileIndex(this.extraTile), 2);
                } else {
                    drawTile(g, 0, 22, this.extraTile, 3);
                }
            }
            // 自家分组牌
            if (this.bottomTiles != null) {
                drawMeld(g, this.bottomTiles, 0, 117, true);
            }
            // 对手分组牌
            if (this.sideTiles != null) {
                // Opponent melds begin just after the row of backs. Their group 3 tiles stay face
                // down only while gameState is 0.
                drawMeld(g, this.sideTiles, this.infoCount * 9 + 11, 3, this.gameState != 0);
            }
            // 自家倒计时，时钟图与数字交替显示
            if (this.clockLeft >= 0) {
                if (this.clockImage == null) this.clockImage = MainCanvas.loadImage("clock");
                // Even values show the clock image and odd values show the number, so the display
                // alternates as it counts down.
                if (this.clockLeft % 2 == 0) {
                    g.setClip(0, 0, 128, 149);
                    g.setClip(103, 89, 16, 16);
                    g.drawImage(this.clockImage, 103, 89, 20);
                } else {
                    MainCanvas.drawNumber(g, 103, 92, String.valueOf(this.clockLeft), 0);
                }
                // The clock drops by one on frames where frameCounter is a multiple of 6, and it
                // disappears once it passes 0.
                if (MainCanvas.frameCounter % 6 == 0)
                    this.clockLeft--;
            }
            // 对手倒计时
            if (this.clockRight >= 0) {
                if (this.clockImage == null) this.clockImage = MainCanvas.loadImage("clock");
                if (this.clockRight % 2 == 0) {
                    g.setClip(0, 0, 128, 149);
                    g.setClip(15, 26, 16, 16);
                    g.drawImage(this.clockImage, 15, 26, 20);
                } else {
                    MainCanvas.drawNumber(g, 15, 26, String.valueOf(this.clockRight), 0);
                }
                if (MainCanvas.frameCounter % 6 == 0)
                    this.clockRight--;
            }

            // 选择菜单
            if (this.choiceTiles != null) {
                // The menu is centered on y 74 with 18-pixel rows. Two items give menuY 56 and a
                // box from 56 to 92, labelled 1 and 2 to match the number keys.
                int menuY = 74 - 9 * this.choiceTiles.length;
                g.setClip(0, 0, 128, 149);
                g.setColor(0xFFFFFF);
                g.fillRect(39, menuY, 50, 18 * this.choiceTiles.length);
                for (int i = 0; i < this.choiceTiles.length; i++) {
                    MainCanvas.drawNumber(g, 41, menuY + i * 18 + 4, String.valueOf(i + 1), 0);
                    drawTileString(g, this.choiceTiles[i], 49, menuY + i * 18, -2, 2, 1);
                }
            }

            // 飞牌动画：每帧移动剩余距离的 1/剩余步数
            if (this.leftAnim != null) {
                if (this.leftAnim[2] > 0) {
                    // Each frame covers 1/framesLeft of the remaining distance, so the last frame
                    // lands exactly on the target. From x 119 to 27 over 4 frames, x goes 96, 73,
                    // 50, 27.
                    this.leftAnim[3] = (char)(this.leftAnim[3] + (this.leftAnim[5] - this.leftAnim[3]) / this.leftAnim[2]);
                    this.leftAnim[4] = (char)(this.leftAnim[4] + (this.leftAnim[6] - this.leftAnim[4]) / this.leftAnim[2]);
                    this.leftAnim[2]--;
                    drawTile(g, this.leftAnim[3], this.leftAnim[4], tileIndex(this.leftAnim[0]), 2);
                }
                drawTile(g, this.leftAnim[3], this.leftAnim[4], tileIndex(this.leftAnim[0]), 2);
                // When no frames are left, the tile goes to addToPile, which also clears the
                // field; rightAnim below works the same way.
                if (this.leftAnim[2] < 1) {
                    this.addToPile(this.leftAnim[0], this.leftAnim[1]);
                    this.leftAnim = null;
                }
            }

            if (this.rightAnim != null) {
                if (this.rightAnim[2] > 0) {
                    this.rightAnim[3] = (char)(this.rightAnim[3] + (this.rightAnim[5] - this.rightAnim[3]) / this.rightAnim[2]);
                    this.rightAnim[4] = (char)(this.rightAnim[4] + (this.rightAnim[6] - this.rightAnim[4]) / this.rightAnim[2]);
                    this.rightAnim[2]--;
                    drawTile(g, this.rightAnim[3], this.rightAnim[4], tileIndex(this.rightAnim[0]), 2);
                }
                drawTile(g, this.rightAnim[3], this.rightAnim[4], tileIndex(this.rightAnim[0]), 2);
                if (this.rightAnim[2] < 1) {
                    this.addToPile(this.rightAnim[0], this.rightAnim[1]);
                    this.rightAnim = null;
                }
            }
            {   // 对手入场横幅和结算图片
                // Counts the opponent's faces the same way as on the waiting screen.
                trailingDrawn = 0;
                for (int i=0; i<this.opponentFaces.length; i++) {
                    if (this.opponentFaces[i] == null) { trailingDrawn = i; break; }
                    if (i == 4) trailingDrawn = 5;
                }
                // The banner step is w = (name and icon width + score text + faces × 16) / 6.
                // Steps 0–7 slide in by w per step, 8–22 hold at 128 - 7w, and 23–29 slide back
                // out. A total of 96 gives w = 16: x is 80 at step 3, 16 while holding and 80
                // again at step 27.
                if (this.step < 30) {
                    int slideX;
                    if (this.step < 8) {
                        slideX = 128 - (this.textWidth + MainCanvas.font.stringWidth("(" + this.opponentScore + "分") + trailingDrawn * 16) / 6 * this.step;
                    } else if (this.step < 23) {
                        slideX = 128 - (this.textWidth + MainCanvas.font.stringWidth("(" + this.opponentScore + "分") + trailingDrawn * 16) / 6 * 7;
                    } else {
                        slideX = 128 - (this.textWidth + MainCanvas.font.stringWidth("(" + this.opponentScore + "分") + trailingDrawn * 16) / 6 * (30 - this.step);
                    }
                    MainCanvas.drawIcon(g, slideX, 22, (topCode.charAt(0) - 48) * 9 + (topCode.charAt(1) - 48));
                    drawTextBar(g, slideX + 16, 22, topLabel);
                    g.setClip(0, 0, 128, 149);
                    g.setColor(0xFFFFFF);
                    // A score of "r" hides the bracketed score text and its closing bracket, but
                    // the face icons are still drawn.
                    if (!this.opponentScore.equals("r")) {
                        g.drawString("(" + this.opponentScore + "分",
                                slideX + 16 + MainCanvas.font.stringWidth(topLabel), 22, 20);
                    }
                    for (int i=0; i<this.opponentFaces.length; i++) {
                        if (this.opponentFaces[i] != null) {
                            char ch = this.opponentFaces[i].charAt(0);
                            if (ch >= 97) { ch = (char)(ch - 'W'); } else ch = (char)(ch - '0');
                            MainCanvas.drawIcon(g, slideX + 16 + MainCanvas.font.stringWidth(topLabel) + MainCanvas.font.stringWidth("(" + this.opponentScore + "分") + i * 16, 22, 9 * ch + (this.opponentFaces[i].charAt(1) - 48));
                        }
                    }
                    if (!this.opponentScore.equals("r")) {
                        g.drawString(")",
                                slideX + 16 + MainCanvas.font.stringWidth(topLabel) + MainCanvas.font.stringWidth("(" + this.opponentScore + "分") + trailingDrawn * 16,
                                22, 20);
                    }
                    this.step++;
                    // Breaking here leaves the result images undrawn while the banner runs; the
                    // tip code after the switch still runs.
                    break;
                }
                // The result image moves in over steps 40–44, with bannerY = 54 + gameState × 14 ×
                // (45 - step). With gameState 1 it starts at 124 and rises to 54; with -1 it
                // starts at -16 and moves down. step keeps counting afterwards.
                if (this.step >= 40) {
                    int bannerY = 54;
                    if (this.step < 45)
                        bannerY = 54 + this.gameState * 14 * (45 - this.step);
                    drawBanner(this.animKind, g);
                    drawHuImage(g, 39, bannerY);
                    this.step++;
                }
            }
            break;
        } // end switch(screenMode)

        // 在屏幕中部从右向左滚动显示提示文字
        if (!this.tipQueue.isEmpty()) {
            // The first tip scrolls 5 pixels per call until its right end passes x 0. Then scrollX
            // resets to 128 and the next tip starts on the following call.
            if (this.scrollX > -MainCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString())) {
                g.setClip(0, 0, 128, 149);
                g.setColor(0xFFFFFF);
                g.fillRect(this.scrollX, 74 - MainCanvas.fontHeight / 2, MainCanvas.font.stringWidth(this.tipQueue.elementAt(0).toString()), MainCanvas.fontHeight);
                g.setColor(0x000000);
                g.drawString(this.tipQueue.elementAt(0).toString(), this.scrollX, 74 - MainCanvas.fontHeight / 2, 20);
                this.scrollX -= 5;
                return;
            }
            this.scrollX = 128;
            this.tipQueue.removeElementAt(0);
        }
    }

    // 绘制结算图片：偶数用 fp，奇数用 zm；小于 3 时贴底显示
    private void drawBanner(int animKind, Graphics g) {
        int y = 0;
        // MainCanvas.loadImage is called on every call; even kinds use "fp" and odd kinds use
        // "zm".
        if (animKind % 2 == 0) {
            this.animImage = MainCanvas.loadImage("fp");
        } else {
            this.animImage = MainCanvas.loadImage("zm");
        }
        // Kinds 1 and 2 sit on the bottom edge and the others at the top; the image is centered on
        // x 64.
        if (animKind < 3) {
            y = 149 - this.animImage.getHeight();
        }
        g.setClip(0, 0, 128, 149);
        g.drawImage(this.animImage, 64 - this.animImage.getWidth() / 2, y, 20);
    }

    // 没有对手时显示等待提示
    private void drawWaitingText(Graphics g) {
        // Drawn only while no opponent is known. The first line ends at y 74 and the second starts
        // there; both are centered on x 64 over white bars.
        if (this.topLabel == null) {
            g.setClip(0, 0, 128, 149);
            this.waitText = "请等待别的朋友加入游戏";
            g.setColor(0xFFFFFF);
            g.fillRect(64 - MainCanvas.font.stringWidth(waitText) / 2, 74 - MainCanvas.fontHeight, MainCanvas.font.stringWidth(waitText), MainCanvas.fontHeight);
            g.setColor(0x000000);
            g.drawString(waitText, 64 - MainCanvas.font.stringWidth(waitText) / 2, 74 - MainCanvas.fontHeight, 20);
            this.waitText = "按左键小菜单可边打边聊";
            g.setColor(0xFFFFFF);
            g.fillRect(64 - MainCanvas.font.stringWidth(waitText) / 2, 74, MainCanvas.font.stringWidth(waitText), MainCanvas.fontHeight);
            g.setColor(0x000000);
            g.drawString(waitText, 64 - MainCanvas.font.stringWidth(waitText) / 2, 74, 20);
        }
    }

    // 绘制双方图标和四排牌背
    private void drawSeatLabels(Graphics g) {
        if (this.bottomLabel != null) {
            // Icon index = first digit × 9 + second digit, so code "21" gives 19.
            int code = (this.bottomCode.charAt(0) - 48) * 9 + (this.bottomCode.charAt(1) - 48);
            MainCanvas.drawIcon(g, 0, 133, code);
        }
        if (this.topLabel != null) {
            int topAvatar = (this.topCode.charAt(0) - 48) * 9 + (this.topCode.charAt(1) - 48);
            MainCanvas.drawIcon(g, 96, 0, topAvatar);
        }
        // Draws four rows of 13 backs in mode 4, at y 23 and 28 and at y 105 and 109, starting
        // from x 6.
        for (int idx = 0; idx < 13; idx++) {
            drawTile(g, 6 + idx * 9, 28, (char)0, 4);
            drawTile(g, 6 + idx * 9, 23, (char)0, 4);
            drawTile(g, 6 + idx * 9, 109, (char)0, 4);
            drawTile(g, 6 + idx * 9, 105, (char)0, 4);
        }
    }

    // 处理一个行牌事件 - 返回 0=不移除 -1=移除并停止 1=移除并处理下一个
    private byte handleMessage(String msg) {
        // <*>lhiz：座位、得分和表情
        if (msg.startsWith("<*>lhiz")) {
            // Layout: "<*>lhiz", the seat char at index 7, one skipped char, then the score, a
            // space and the face list.
            char seat = msg.charAt(7);
            String rest = msg.substring(9);
            String score = rest.substring(0, rest.indexOf(" "));
            String faces = rest.substring(rest.indexOf(" ")+1, rest.length());
            System.out.println("您是" + seat + "得分是:" + score + "表情是:" + faces);
            // 按 '}' 拆分表情
            String[] facePacks = new String[5];
            Vector facePack = new Vector();
            int idx = 0, start = 0;
            while (idx < faces.length()) { if (faces.charAt(idx) == '}') { facePack.addElement(faces.substring(start, idx)); start = idx+1; } idx++; }
            // The faces are split at each '}'. The loop below copies every piece except the last
            // and strips two leading chars from each, so "xxa1}xx23}" yields "a1" and "23" and the
            // empty tail is dropped. At most five copied pieces fit facePacks.
            facePack.addElement(faces.substring(start));
            // 去掉每项的前两个字符
            for (int i=0; i<facePack.size()-1; i++) facePacks[i] = String.valueOf(facePack.elementAt(i)).substring(2);
            // Seat '1' is this player, and any other seat updates the opponent. The opponent's
            // faces are left unchanged when the first entry is "rb".
            if (seat == '1') { this.selfScore = score; System.arraycopy(facePacks, 0, this.selfFaces, 0, 5); }
            else { this.opponentScore = score; if (!facePacks[0].equals("rb")) System.arraycopy(facePacks, 0, this.opponentFaces, 0, 5); }
            return 1;
        }

        // <*> tip:内容
        if (msg.startsWith("<*> tip:")) {
            // The text after "<*> tip:" is queued for scrolling in paint.
            this.tipQueue.addElement(msg.substring(8, msg.length()));
            return 1;
        }

        // exit
        if (msg.startsWith("exit")) {
            // Echoes "exit", unregisters this screen from MainCanvas and returns -1, so
            // processMessages drops the message and stops.
            MainCanvas.dispatchMessage("exit");
            if (MainCanvas.gameScreen == this) MainCanvas.gameScreen = null;
            System.gc();
            return -1;
        }

        // <s>mj2/mj2.g...
        if (msg.startsWith("<s>mj2/mj2.g")) {
            // The room header resets the table, and the reply is "z".
            this.parseHeader(msg);
            MainCanvas.dispatchMessage("z");
            return 1;
        }

        // con
        if (msg.equals("con")) {
            // "con" is echoed back, and the waiting screen shows until the next "<*>1".
            MainCanvas.dispatchMessage("con");
            this.screenMode = 100;
            return 1;
        }

        // <*>5
        if (msg.equals("<*>5")) {
            // Does the same as pressing FIRE on the m option, driven by the server; it does
            // nothing when no m option is offered.
            if (this.actionOptions != null && this.actionOptions[2] != null) {
                String gangString = this.actionOptions[2];
                this.lastTile = gangString.charAt(1);
                hasPrefix = true;
                this.actionOptions = null;
                for (int idx = 2; idx < gangString.length(); idx++) {
                    this.addActionOption(String.valueOf(gangString.charAt(idx)));
                }
                this.selectedIndex = 13;
            }
            return 1;
        }

        // <*>score 内容
        if (msg.startsWith("<*>score ")) {
            // Kept for the next end-of-round dialog.
            String _score = msg.substring(9);
            this.scoreText = _score;
            return 1;
        }

        // <*>1...
        if (msg.startsWith("<*>1")) {
            // Starts a round: the clocks, piles, selection, drawn tile and score text are reset,
            // and the opponent is shown with 13 backs.
            this.lastTile = '\0';
            this.actionOptions = null;
            this.step = 0;
            this.selectedIndex = -2;
            this.clockLeft = -1;
            this.clockRight = -1;
            this.leftPile = new String[2]; this.leftPile[0] = ""; this.leftPile[1] = "";
            this.rightPile = new String[2]; this.rightPile[0] = ""; this.rightPile[1] = "";
            this.gameState = 0;
            this.infoText = null;
            this.infoCount = 13;
            this.extraTile = '\0';
            this.scoreText = null;
            // Exactly "<*>1" means there is no opponent, so the waiting screen returns with the
            // opponent and the melds cleared.
            if (msg.length() == 4) {
                this.screenMode = 100;
                this.topLabel = null;
                this.bottomTiles = null;
                this.sideTiles = null;
            } else {
                // Chars 5–6 are the opponent's icon code and the text from index 8 is the name.
                // step = 0 above restarts the slide-in banner.
                this.topCode = msg.substring(5, 7);
                this.topLabel = msg.substring(8);
                this.textWidth = MainCanvas.font.stringWidth(topLabel) + 16;
                this.screenMode = 0;
            }
            return 1;
        }

        // 其余 <*> 消息按第 4 个字符分派
        if (!msg.startsWith("<*>")) return 0;
        // A bare "<*>" is dropped.
        if (msg.length() < 4) return 1;

        // Char 3 selects the handler. The startsWith checks above must come before this dispatch,
        // because "<*>score" would otherwise reach the 's' case.
        char _msgType = msg.charAt(3);

        // <*>m：以 ';' 分隔的可选操作
        if (_msgType == 'm') {
            this.lastTile = '\0';
            // Segments are split at ';' starting from index 3, so the first segment includes the
            // 'm' and always fills the m slot; each later segment goes to the slot of its first
            // char. For example, "<*>mAB;g;h" offers "mAB", g and h, and the own clock starts at
            // 30.
            int semi = msg.indexOf(";"), startIdx = 3;
            while (semi > 0) { this.addActionOption(msg.substring(startIdx, semi)); startIdx = semi+1; semi = msg.indexOf(";", startIdx); }
            this.addActionOption(msg.substring(startIdx));
            this.clockLeft = 30;
            return 1;
        }

        // <*>+
        if (_msgType == '+') {
            // Stores '+' itself, which paint draws as a tile back at the top left.
            this.extraTile = _msgType;
            this.clockRight = 20;
            return 1;
        }

        // <*>-：对手打出的牌飞入对手牌池
        if (_msgType == '-') {
            this.extraTile = '\0';
            // A tile after '-' flies from (0, 22) to the opponent pile (target 1) over 4 frames,
            // and any flight still running is landed first. The turn then passes: the opponent's
            // clock stops and the own clock starts at 20.
            if (msg.length() > 4) {
                if (this.rightAnim != null)
                    this.addToPile(this.rightAnim[0], this.rightAnim[1]);
                this.rightAnim = new char[7];
                this.rightAnim[0] = msg.charAt(4); this.rightAnim[1] = 1; this.rightAnim[2] = 4;
                this.rightAnim[3] = 0; this.rightAnim[4] = 22;
                if (this.rightPile[0].length() < 10) {
                    // x = 128 - 12 × count - 22, so 3 tiles in row 0 give 70. y is 37 ('%') for
                    // row 0 and 20 for row 1.
                    this.rightAnim[5] = (char)(128 - this.rightPile[0].length() * 12 - 12 - 10);
                    this.rightAnim[6] = '%';
                } else {
                    this.rightAnim[5] = (char)(128 - this.rightPile[1].length() * 12 - 12 - 10);
                    this.rightAnim[6] = 20;
                }
            }
            this.clockRight = -1;
            this.clockLeft = 20;
            return 1;
        }

        // <*>i：摸到的牌及可选操作
        if (_msgType == 'i') {
            // Char 4 is the drawn tile and each following char is a one-letter option; the drawn
            // tile becomes the selection.
            this.lastTile = msg.charAt(4);
            for (int i=5; i<msg.length(); i++) this.addActionOption(String.valueOf(msg.charAt(i)));
            this.selectedIndex = 13;
            return 1;
        }

        // <*>x：自家分组牌；<*>xx 表示离开
        if (_msgType == 'x') {
            if (msg.length() > 4) {
                // "<*>xx" leaves the room like "exit" does, but sends nothing.
                if (msg.charAt(4) == 'x') {
                    if (MainCanvas.gameScreen == this) MainCanvas.gameScreen = null;
                    System.gc();
                    return -1;
                }
                // The rest of the message is split into the four own meld groups; a bare "<*>x"
                // changes nothing.
                this.bottomTiles = new String[4];
                splitFields(msg.substring(4), this.bottomTiles);
            }
            return 1;
        }

        // <*>y：对手分组牌，同时减少对手牌背数
        if (_msgType == 'y') {
            this.sideTiles = new String[4];
            // Backs left for the opponent = 13 minus the meld slots. For example, "AB|C||D" takes
            // 2 + 3 + 3 = 8 slots, leaving 5.
            this.infoCount = 13 - splitFields(msg.substring(4), this.sideTiles);
            return 1;
        }

        // <*>k：每个字符一项的选择菜单，命令为 "g" 加牌
        if (_msgType == 'k') {
            // Each char after index 3 becomes one menu item, drawn as four copies of that tile and
            // sent as "g" plus the tile.
            this.choiceTiles = new String[msg.length() - 4];
            this.choiceCommands = new String[this.choiceTiles.length];
            for (int i=0; i<this.choiceTiles.length; i++) {
                char tileCode = msg.charAt(i + 4);
                this.choiceTiles[i] = new StringBuffer().append(tileCode).append(tileCode).append(tileCode).append(tileCode).toString();
                this.choiceCommands[i] = 'g' + String.valueOf(tileCode);
            }
            return 1;
        }

        // <*>w：去掉自家牌池最后一张
        if (_msgType == 'w') {
            // If the own pile is empty, the message returns 0 and waits in the queue. Otherwise
            // any flight is landed first, then the last tile is removed from row 1, or from row 0
            // when row 1 is empty.
            if (this.leftPile[0].length() == 0) return 0;
            if (this.leftAnim != null)
                this.addToPile(this.leftAnim[0], this.leftAnim[1]);
            if (this.leftPile[1].length() > 0)
                this.leftPile[1] = this.leftPile[1].substring(0, this.leftPile[1].length()-1);
            else
                this.leftPile[0] = this.leftPile[0].substring(0, this.leftPile[0].length()-1);
            return 1;
        }

        // <*>v：去掉对手牌池最后一张
        if (_msgType == 'v') {
            // Follows the same rule as the 'w' case, for the opponent pile and rightAnim.
            if (this.rightPile[0].length() == 0) return 0;
            if (this.rightAnim != null)
                this.addToPile(this.rightAnim[0], this.rightAnim[1]);
            if (this.rightPile[1].length() > 0)
                this.rightPile[1] = this.rightPile[1].substring(0, this.rightPile[1].length()-1);
            else
                this.rightPile[0] = this.rightPile[0].substring(0, this.rightPile[0].length()-1);
            return 1;
        }

        // <*>s
        if (_msgType == 's') {
            // Text shows the opponent's tiles and sets gameState -2, which handleKey still
            // accepts. A bare "<*>s" hides them and restores 0, but only from -2.
            if (msg.length() > 4) {
                this.infoText = msg.substring(4);
                this.gameState = -2;
            } else {
                this.infoText = null;
                if (this.gameState == -2) this.gameState = 0;
            }
            return 1;
        }

        // <*>t：流局
        if (_msgType == 't') {
            if (msg.length() > 4)
                this.infoText = msg.substring(4);
            // Drawn game: the score text is appended to the dialog when known, and gameState 1
            // hands keys back to the caller.
            if (this.scoreText == null)
                this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>流局...";
            else
                this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>流局..." + this.scoreText;
            this.gameState = 1;
            return 1;
        }

        // <*>u：对方认输
        if (_msgType == 'u') {
            // Queues the concession dialog without changing gameState.
            if (this.scoreText == null)
                this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>对方认输了...";
            else
                this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>对方认输了..." + this.scoreText;
            return 1;
        }

        // <*>o：弹出提示
        if (_msgType == 'o') {
            // Shows the text after index 3 as a popup at once, without the processMessages delay.
            MainCanvas.menuScreen.addPopup(msg.substring(4), '0');
            return 1;
        }

        // <*>p：设置自家牌池
        if (_msgType == 'p') {
            // Replaces the own pile: the first 10 chars go to row 0 and the rest to row 1. A
            // flight in progress is dropped without landing.
            this.leftAnim = null;
            this.leftPile[0] = msg.substring(4);
            if (this.leftPile[0].length() > 10) {
                this.leftPile[1] = this.leftPile[0].substring(10);
                this.leftPile[0] = this.leftPile[0].substring(0, 10);
            }
            return 1;
        }

        // <*>q：设置对手牌池
        if (_msgType == 'q') {
            // Splits the opponent pile the same way as the 'p' case, dropping rightAnim.
            this.rightAnim = null;
            this.rightPile[0] = msg.substring(4);
            if (this.rightPile[0].length() > 10) {
                this.rightPile[1] = this.rightPile[0].substring(10);
                this.rightPile[0] = this.rightPile[0].substring(0, 10);
            }
            return 1;
        }

        // <*>n：本局结束
        if (_msgType == 'n') {
            // Ends the round: kind 1, gameState 1, any opponent flight is landed, the opponent's
            // tiles are read from index 4 up to '|', and step is raised to 40 so the result images
            // appear.
            this.animKind = 1;
            this.gameState = 1;
            if (this.rightAnim != null)
                this.addToPile(this.rightAnim[0], this.rightAnim[1]);
            int sep = msg.indexOf("|");
            this.infoText = msg.substring(4, sep);
            if (this.step < 40) this.step = 40;
            // With no drawn tile, the opponent's last discard (row 1 first) is taken back and
            // flown over 6 frames to ('t' 116, 'L' 76) with target 2, so it becomes lastTile; kind
            // becomes 4.
            if (this.lastTile == 0) {
                // 从对手牌池取回最后一张，飞到刚摸牌的位置
                this.animKind = 4;
                char tile, lx, ly;
                if (this.rightPile[1].length() > 0) {
                    tile = this.rightPile[1].charAt(this.rightPile[1].length()-1);
                    this.rightPile[1] = this.rightPile[1].substring(0, this.rightPile[1].length()-1);
                    // Start x follows the row's remaining length, so 4 tiles left gives 128 - 48 -
                    // 12 = 68. y is 24 for row 1 and 37 for row 0, where those rows are drawn.
                    lx = (char)(128 - 12 * this.rightPile[1].length() - 12);
                    ly = 24;
                } else {
                    tile = this.rightPile[0].charAt(this.rightPile[0].length()-1);
                    this.rightPile[0] = this.rightPile[0].substring(0, this.rightPile[0].length()-1);
                    lx = (char)(128 - 12 * this.rightPile[0].length() - 12);
                    ly = 37;
                }
                this.leftAnim = new char[7];
                this.leftAnim[0] = tile; this.leftAnim[1] = 2; this.leftAnim[2] = 6;
                this.leftAnim[3] = lx; this.leftAnim[4] = ly;
                this.leftAnim[5] = 't'; this.leftAnim[6] = 'L';
            }
            // When scoreText is present, it replaces the formatted result list.
            if (this.scoreText == null)
                this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + formatPlayerList(msg.substring(sep+1));
            else
                this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + this.scoreText;
            return 1;
        }

        // <*>z：本局结束，<*>zz 为自家放炮，否则为对手自摸
        if (_msgType == 'z') {
            int sep = msg.indexOf("|");
            // Char 4 is a subtype, so the opponent's tiles are read from index 5 up to '|'. Only
            // an exit button is offered, and gameState -1 hands keys back to the caller.
            this.infoText = msg.substring(5, sep);
            this.pendingMessage = "<pmg(c:[\u001bexit]确定|)>";
            this.gameState = -1;
            this.step = 40;
            // For "<*>zz", the own last discard (row 1 first) is pulled back and flown over 6
            // frames to (0, 19) as extraTile (target 3), with kind 2. A pending own flight is
            // landed before the pile is read.
            if (msg.charAt(4) == 'z') {
                if (this.leftAnim != null)
                    this.addToPile(this.leftAnim[0], this.leftAnim[1]);
                this.pendingMessage += "你放炮了。";
                this.animKind = 2;
                char tile, lx, ly;
                // Start x is 12 × the tiles left in that row; y 94 or 81 matches where the row is
                // drawn.
                if (this.leftPile[1].length() > 0) {
                    tile = this.leftPile[1].charAt(this.leftPile[1].length()-1);
                    this.leftPile[1] = this.leftPile[1].substring(0, this.leftPile[1].length()-1);
                    lx = (char)(12 * this.leftPile[1].length());
                    ly = 94;
                } else {
                    tile = this.leftPile[0].charAt(this.leftPile[0].length()-1);
                    this.leftPile[0] = this.leftPile[0].substring(0, this.leftPile[0].length()-1);
                    lx = (char)(12 * this.leftPile[0].length());
                    ly = 81;
                }
                this.rightAnim = new char[7];
                this.rightAnim[0] = tile; this.rightAnim[1] = 3; this.rightAnim[2] = 6;
                this.rightAnim[3] = lx; this.rightAnim[4] = ly;
                this.rightAnim[5] = 0; this.rightAnim[6] = 19;
            } else {
                this.pendingMessage += "对手自摸。";
                this.animKind = 3;
                // Otherwise char 4 is the tile shown at the top left, with kind 3.
                this.extraTile = msg.charAt(4);
            }
            // The score text, when known, is used instead of the formatted list.
            if (this.scoreText != null)
                this.pendingMessage += this.scoreText;
            else
                this.pendingMessage += formatPlayerList(msg.substring(sep+1));
            return 1;
        }

        // <*>=：自家打出的牌飞入自家牌池
        if (_msgType == '=') {
            this.hasPrefix = false;
            this.choiceTiles = null;
            // The digits after index 4 become pendingSuffix, so "<*>=A12" flies 'A' and stores 12.
            if (msg.length() > 5)
                pendingSuffix = Integer.parseInt(msg.substring(5));
            // The flight starts at ('w' 119, '\\' 92), the unraised drawn-tile position, and lands
            // in the own pile with the same row rule as a key discard. The hand string is not
            // changed here.
            this.leftAnim = new char[7];
            this.leftAnim[0] = msg.charAt(4); this.leftAnim[1] = 0; this.leftAnim[2] = 4;
            this.leftAnim[3] = 'w'; this.leftAnim[4] = '\\';
            if (this.leftPile[0].length() < 10) {
                this.leftAnim[5] = (char)(this.leftPile[0].length() * 9);
                this.leftAnim[6] = 'Q';
            } else {
                this.leftAnim[5] = (char)(this.leftPile[1].length() * 9);
                this.leftAnim[6] = '^';
            }
            // Leaves the same end-of-turn state as a discard made with the keys.
            this.selectedIndex = -2;
            this.clockRight = 20;
            this.clockLeft = -1;
            this.actionOptions = null;
            this.lastTile = '\0';
            return 1;
        }

        // 牌代码 A-[ 或 b-h 开头：对局中为手牌更新，结束后为对手牌和结算
        if ((_msgType >= 'A' && _msgType <= '[') || (_msgType >= 'b' && _msgType <= 'h')) {
            // 'A'..'[' and 'b'..'h' are the tile letters tileIndex accepts. During play the whole
            // text from index 3 becomes the new hand, and infoCount is recomputed from sideTiles
            // with the splitFields weights.
            if (this.gameState == 0 || this.gameState == -2) {
                this.handTiles = msg.substring(3);
                this.infoCount = 13;
                if (this.sideTiles != null) {
                    for (int idx = 0; idx < 4; idx++) {
                        if (this.sideTiles[idx] != null) {
                            if (idx == 0) this.infoCount -= this.sideTiles[idx].length();
                            else this.infoCount -= this.sideTiles[idx].length() * 3;
                        }
                    }
                }
            } else if (this.gameState == 1) {
                // After the round (gameState 1), the text up to '|' becomes the opponent's tiles
                // and the rest becomes the result list. In state -1 the message is removed with no
                // effect.
                int sep = msg.indexOf("|");
                this.infoText = msg.substring(3, sep);
                if (this.scoreText == null)
                    this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + formatPlayerList(msg.substring(sep+1));
                else
                    this.pendingMessage = "<pmg(c:[\u001bcon]再来|[\u001bexit]结束)>" + formatPlayerList(msg.substring(sep+1)) + this.scoreText;
            }
            return 1;
        }

        // Any other "<*>" type is consumed and ignored.
        if (msg.startsWith("<*>")) return 1;
        return 0;
    }

    // 格式化结算信息：总台数，其后逗号分隔的项目名与台数交替出现
    private static String formatPlayerList(String str) {
        String result = "";
        int comma = str.indexOf(",");
        result += "本局共" + str.substring(0, comma) + "台，其中：";
        str = str.substring(comma+1);
        comma = str.indexOf(",");
        boolean first = true;
        // The loop also stops at an empty field, because a comma at index 0 fails comma > 0.
        while (comma > 0) {
            result = result + (first ? "\u001a" : " ") + str.substring(0, comma);
            if (first == false) result += "台";
            str = str.substring(comma+1);
            comma = str.indexOf(",");
            first = !first;
        }
        return result + str + "台";
    }

    // 按首字符把选项放入 actionOptions 对应位置
    private void addActionOption(String option) {
        // The array is created on first use. A later option with the same first char replaces the
        // earlier one, an option whose first char is not in ACTION_KEYS is ignored, and the option
        // must be non-empty.
        if (this.actionOptions == null)
            this.actionOptions = new String[5];
        for (int idx = 0; idx < ACTION_KEYS.length; idx++) {
            if (option.charAt(0) == ACTION_KEYS[idx]) {
                this.actionOptions[idx] = option;
                return;
            }
        }
    }

    // 按 '|' 拆成四组，返回占用的牌位数（第 1 组每张 1 位，其余每张 3 位）
    private static int splitFields(String text, String[] fields) {
        int width = 0;
        // Groups are separated by three '|'; an empty group leaves its slot null and adds nothing.
        // Width counts 1 per tile in group 0 and 3 per tile elsewhere, so "AB|C||D" gives 8. With
        // no '|' at all, every position is -1 and the whole text becomes group 3.
        int pos1 = text.indexOf("|");
        int pos2 = text.indexOf("|", pos1 + 1);
        int pos3 = text.indexOf("|", pos2 + 1);
        if (pos1 > 0) {
            fields[0] = text.substring(0, pos1);
            width += fields[0].length();
        }
        if (pos2 > pos1 + 1) {
            fields[1] = text.substring(pos1 + 1, pos2);
            width += fields[1].length() * 3;
        }
        if (pos3 > pos2 + 1) {
            fields[2] = text.substring(pos2 + 1, pos3);
            width += fields[2].length() * 3;
        }
        if (text.length() > pos3 + 1) {
            fields[3] = text.substring(pos3 + 1);
            width += fields[3].length() * 3;
        }
        return width;
    }

    // 将牌符号 A-Z/b-h 转换为牌图索引
    // A-[ (65-91) -> 0-26, b-h (98-104) -> 27-33
    private static int tileIndex(char ch) {
        // The letter order matches the sprite order, so the char order produced by sortTiles is
        // also the tile order.
        if (ch <= '[') return ch - 'A';
        return ch - 'b' + 27;
    }

    // 飞牌结束后放到目标位置：0=自家牌池 1=对手牌池 2=刚摸到的牌 3=左上角
    private void addToPile(char tile, char target) {
        // Targets 0 and 2 clear leftAnim, and 1 and 3 clear rightAnim, so a caller can land the
        // old flight and then build a new one. Row 1 has no length limit.
        if (target == 0) {
            if (this.leftPile[0].length() < 10)
                this.leftPile[0] += tile;
            else
                this.leftPile[1] += tile;
            this.leftAnim = null;
        } else if (target == 1) {
            if (this.rightPile[0].length() < 10)
                this.rightPile[0] += tile;
            else
                this.rightPile[1] += tile;
            this.rightAnim = null;
        } else if (target == 2) {
            this.lastTile = tile;
            this.leftAnim = null;
        } else if (target == 3) {
            this.extraTile = tile;
            this.rightAnim = null;
        }
    }

    // 首次绘制时用 back 图拼出背景缓存，之后直接绘制缓存
    private void drawBackground(Graphics g) {
        if (this.background == null) {
            // Built once: a 5×8 grid of 17×32 cells repeats the region of the "back" image that
            // starts at x 116, and then the image's left 116×32 part is drawn at (6, 48).
            this.background = Image.createImage(128, 149);
            Graphics bg = this.background.getGraphics();
            Image cardImg = MainCanvas.loadImage("back");
            if (cardImg != null) {
                for (int row = 0; row < 5; row++) {
                    int y = row * 32;
                    for (int col = 0; col < 8; col++) {
                        int x = col * 17;
                        bg.setClip(x, y, 17, 32);
                        bg.drawImage(cardImg, x - 116, y, 20);
                    }
                }
                bg.setClip(6, 48, 116, 32);
                bg.drawImage(cardImg, 6, 48, 20);
            }
        }
        if (this.background != null) {
            g.setClip(0, 0, 128, 149);
            g.drawImage(this.background, 0, 0, 20);
        }
    }

    // 绘制一张牌
    // mode 1、2 绘制 tileIndex 指定的牌面，3 和其它值固定取第 34 格图块
    private void drawTile(Graphics g, int x, int y, int tileIndex, int mode) {
        if (this.cardImage == null) this.cardImage = MainCanvas.loadImage("card_mj");
        if (this.trimImage == null) this.trimImage = MainCanvas.loadImage("trim");
        if (this.cardImage == null || this.trimImage == null) return;
        // Each tile is a 9×17 cell, and card_mj holds the 9-pixel faces side by side, so x - index
        // × 9 shows face number index. Mode 1 puts trim column 0 on top with the face 4 pixels
        // lower; mode 2 puts the face on top with trim column 1 at y + 13.
        g.setClip(x, y, 9, 17);
        if (mode == 1) {
            g.drawImage(this.trimImage, x, y, 20);
            g.drawImage(this.cardImage, x - tileIndex * 9, y + 4, 20);
        } else if (mode == 2) {
            g.drawImage(this.cardImage, x - tileIndex * 9, y, 20);
            g.drawImage(this.trimImage, x - 9, y + 13, 20);
        } else if (mode == 3) {
            // Mode 3 and all other modes show card column 34 (x - 306) as a back: mode 3 with trim
            // column 1 above it, the others with trim column 2 below it.
            g.drawImage(this.trimImage, x - 9, y, 20);
            g.drawImage(this.cardImage, x - 306, y + 4, 20);
        } else {
            g.drawImage(this.cardImage, x - 306, y, 20);
            g.drawImage(this.trimImage, x - 18, y + 13, 20);
        }
    }

    // 绘制操作按钮图标
    private void drawPointIcon(Graphics g, int x, int y, int idx) {
        if (this.pointImage == null) this.pointImage = MainCanvas.loadImage("ptn");
        if (this.pointImage == null) return;
        // "ptn" holds 22×14 buttons side by side, and idx picks the slot's button.
        g.setClip(x, y, 22, 14);
        g.drawImage(this.pointImage, x - idx * 22, y, 20);
    }

    // 绘制选中标记
    private void drawTrim(Graphics g, int x, int y) {
        if (this.trimImage == null)
            this.trimImage = MainCanvas.loadImage("trim");
        if (this.trimImage == null) return;
        // A 7×4 marker cut from x 27 of the trim image.
        g.setClip(x, y, 7, 4);
        g.drawImage(this.trimImage, x - 27, y, 20);
    }

    // 绘制"胡"图片
    private void drawHuImage(Graphics g, int x, int y) {
        if (this.huImage == null)
            this.huImage = MainCanvas.loadImage("hu");
        if (this.huImage == null) return;
        // paint passes x 39, which centers the 50-pixel image on x 64.
        g.setClip(x, y, 50, 40);
        g.drawImage(this.huImage, x, y, 20);
    }

    // 绘制白底黑字文字
    private static void drawTextBar(Graphics g, int x, int y, String text) {
        // The white bar is only as wide as the text, while the clip allows 128 pixels.
        g.setClip(x, y, 128, MainCanvas.fontHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, MainCanvas.font.stringWidth(text), MainCanvas.fontHeight);
        g.setColor(0x000000);
        g.drawString(text, x, y, 20);
    }

    // 手牌排序
    private static String sortTiles(String tileStr) {
        // Bubble sort by char code: n passes over n-1 pairs, which is always enough to finish
        // sorting.
        StringBuffer buf = new StringBuffer(tileStr);
        int n = tileStr.length();
        // 冒泡排序
        for (int pass = 0; pass < n; pass++)
            for (int i = 0; i < n - 1; i++) {
                char a = buf.charAt(i), b = buf.charAt(i + 1);
                if (a > b) {
                    buf.setCharAt(i, b);
                    buf.setCharAt(i + 1, a);
                }
            }
        return buf.toString();
    }

    // 绘制一串牌，selectedIdx 处的牌抬高 4 像素并画选中标记
    // mode 为 1 时向右排列，为 -1 时向左排列
    private void drawTileString(Graphics g, String tiles, int x, int y, int selectedIdx, int extraMode, int mode) {
        if (tiles == null) return;
        for (int i = 0; i < tiles.length(); i++) {
            char tileCode = tiles.charAt(i);
            // The selected tile is drawn 4 pixels higher with the marker at the original y + 13,
            // and the next tile restores y. -2 never equals i or i - 1, so with it nothing is
            // raised.
            if (i == selectedIdx) {
                y -= 4;
                drawTrim(g, x + mode * i * 9 + 1, y + 17);
            }
            if (i == selectedIdx + 1) y += 4;
            // mode -1 lays the tiles leftward from x.
            drawTile(g, x + mode * i * 9, y, tileIndex(tileCode), extraMode);
        }
    }

    // 绘制分组牌：[0] 单张，[1] 每张画三次，[2] 每张画三次再叠一张，
    // [3] 三张牌背上叠一张（faceUp 时叠牌面）
    private void drawMeld(Graphics g, String[] parts, int startX, int y, boolean faceUp) {
        // Widths follow splitFields: 9 pixels per single and 27 per set, so x advances in step
        // with infoCount.
        int x = startX;
        if (parts[0] != null) {
            drawTileString(g, parts[0], x, y, -2, 2, 1);
            x += parts[0].length() * 9;
        }
        if (parts[1] != null) {
            // Group 1 draws three copies of each tile.
            for (int idx = 0; idx < parts[1].length(); idx++) {
                for (int k=0; k<3; k++)
                    drawTile(g, x + k * 9, y, tileIndex(parts[1].charAt(idx)), 2);
                x += 27;
            }
        }
        if (parts[2] != null) {
            for (int idx = 0; idx < parts[2].length(); idx++) {
                // Group 2 draws three copies plus a fourth, raised 4 pixels over the middle one.
                for (int k=0; k<3; k++)
                    drawTile(g, x + k * 9, y, tileIndex(parts[2].charAt(idx)), 2);
                // 中间上方再叠一张
                drawTile(g, x + 9, y - 4, tileIndex(parts[2].charAt(idx)), 2);
                x += 27;
            }
        }
        if (parts[3] != null) {
            for (int idx = 0; idx < parts[3].length(); idx++) {
                for (int k=0; k<3; k++)
                    drawTile(g, x + k * 9, y, (char)0, 4);
                // Group 3 draws three backs, with the raised middle tile shown face up or as a
                // back.
                if (faceUp)
                    drawTile(g, x + 9, y - 4, tileIndex(parts[3].charAt(idx)), 2);
                else
                    drawTile(g, x + 9, y - 4, (char)0, 4);
                x += 27;
            }
        }
    }
}
