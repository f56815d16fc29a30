/*
 * Runs one two-player match-three round on a 128x149 screen: an 8x8 grid of food cells that the
 * player swaps to clear runs of three, with scoring, falling refills and skill effects cast by the
 * opponent. Text messages enter through processMessages and handleMessage, which set the state,
 * scores and effect flags. Key presses enter through handleKey, which moves the cursor or swaps
 * two cells and then sets state 4. Each paint call advances the state machine through update (4
 * checks matches, 5 drops and refills, then back to 2) and draws the board and its overlays in a
 * fixed back-to-front order. Cell [x][y] is drawn at pixel (x*12+16, y*12+22), and outgoing events
 * go through MainCanvas.dispatchMessage.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 游戏对战界面，负责核心游戏逻辑和绘制
public final class GameBoard implements GameListener {

    private Random rng; // 随机数生成器
    public String[] playerNames; // 玩家名字（2个）
    private String[] skillNames; // 技能名字（8个）
    /**
     * Values used in the code: 100 waiting for an opponent, 0 and 1 the two intro phases, 2 moving
     * the cursor, 3 choosing a swap direction, 4 checking matches, 5 dropping and refilling, 7 end
     * frames, 8 result screen.
     */
    public int state; // 当前游戏状态
    public int skillIndex; // 当前提示的技能索引
    /**
     * Only read by drawCursor, where state 6 together with mode 3 shows the swap arrows.
     */
    public int mode;
    private Image foodImage; // 食材图片
    private Image backgroundImage; // 背景图片
    private Image frozenCellImage; // 冰冻格子背景图片
    private Image panImage; // 底部锅图片
    private Image versusImage; // VS图片
    private Image clockImage; // 时钟图片
    private Image skillIconImage; // 技能图标图片
    private Image bwImage; // 已加载但未使用
    private Image tortImage; // 神龟动画图片
    private Image hpBarImage; // 血条图片
    private Image winIconImage; // 胜利图标图片
    private Image loseIconImage; // 失败图标图片
    private Image winImage; // 胜利图片
    private Image loseImage; // 失败图片
    private Image cursorImage; // 光标图片
    private Image[] swapCursorImages; // 交换状态光标动画图片（2个）
    private Image[] u1Images; // 已加载但未使用（4个）
    private Image[] barImages; // 边框图片（2个）
    private Image[] resultFrames; // 结果帧图片（3个）
    private Image[] endImages; // 结束图片（3个）
    /**
     * Indexed [column][row]. Each sprite's selected field is its colour and frame index, visible
     * turns false once the cell is cleared, pressed marks a cell in a run of three, locked means
     * it carries a skill icon numbered 1 to 8 in posY, and posX counts blink cycles before the
     * cell is removed.
     */
    private ClippedSprite[][] cells; // 游戏格子数组（8x8）
    /**
     * Set by parseState and passed to randomInt as the colour bound, so it must be positive for
     * colours to fall in 0..colorCount-1. initBoard also needs at least two colours, because with
     * one colour every re-roll still forms a triple.
     */
    public int colorCount; // 颜色种类
    public int[] avatarIds; // 玩家双方头像编号（2个）
    public int myScore; // 自己分数
    public int opponentScore; // 对手分数
    /**
     * drawHpBars divides by this value on every paint, so it must be nonzero before the first
     * paint. dropCells caps myScore at it.
     */
    public int maxScore; // 最大分数
    private int introOffset; // 渐入偏移
    private int frameIndex; // 结果帧索引
    /**
     * Goes up by one per cascade step in update, to at most 16. Each cell refilled in dropCells
     * adds comboBonus/2 points.
     */
    private int comboBonus; // 连击奖励
    private int winOffset; // 结果画面动画偏移
    private int cursorX; // 光标X坐标
    private int cursorY; // 光标Y坐标
    /**
     * In state 4 it counts frames: up to 4 before a match moves to state 5, or it rises by 3 per
     * frame toward the penalty at more than 10, which also lifts the "-N" mark.
     */
    private int turnCounter; // 消除/扣分动画计数
    private int spinFrame; // 时钟动画帧索引
    private int tipOffsetX; // 提示偏移X
    private int tipOffsetY; // 提示偏移Y
    private int tipX; // 技能图标X坐标
    private int comboX; // 技能名称偏移
    /**
     * Index of the newest slot in use in attackTimers, attackCols and attackRows.
     */
    private int attackCount; // 神龟攻击计数
    private int blinkFrame; // 闪烁帧
    /**
     * 500 marks a free slot. An active slot counts down from 20 to -20 in drawAttackEffect.
     */
    private int[] attackTimers; // 神龟攻击定时器（9个）
    private int[] attackCols; // 神龟攻击列（9个）
    private int[] attackRows; // 神龟攻击行（9个）
    private int[] hintX;
    private int[] hintY;
    /**
     * Starts at -1. growBoard counts it up to 8 as it reveals columns, and collapseBoard and the
     * result screen count it down as they shrink the board to fewer bottom rows.
     */
    private int shakeCount; // 棋盘展开/收起的列数
    private int freezeTimer; // 时间静止定时器
    private int lockTimer; // 光标混乱定时器
    private int swapTimer; // 抖动定时器
    /**
     * Indexed [x][y]. A nonzero entry draws the frozen backdrop and makes handleKey refuse to
     * select or swap at that cell; tickTimers lowers each positive entry by one per frame.
     */
    private int[][] flashTimers; // 冰冻定时器（9x9）
    /**
     * Nonzero means a skill icon released from that cleared cell is flying to the pan; the value
     * is the skill number 1..8, and drawComboTips resets it to 0 on arrival.
     */
    private int[][] skillType; // 技能类型（8x8）
    private int[][] skillX; // 技能X坐标（8x8）
    private int[][] skillY; // 技能Y坐标（8x8）
    /**
     * Together with shiftY, holds per-cell pixel jitter that is subtracted from draw positions
     * while the grenade shake runs; shuffleCells zeroes it at the end.
     */
    private int[][] shiftX; // 偏移X（8x8）
    private int[][] shiftY; // 偏移Y（8x8）
    private boolean showHitMark; // 是否显示扣分标记
    private boolean showTip; // 是否显示技能提示
    private boolean introPhase; // 是否为棋盘展开阶段
    private boolean freezeActive; // 时间静止是否生效
    private boolean flashActive; // 十字冰冻是否生效
    private boolean lockActive; // 光标混乱是否生效
    private boolean dropActive; // 暴力刷屏是否生效
    private boolean attackActive; // 神龟攻击是否生效
    private boolean mirrorActive; // 上下颠倒是否生效
    private boolean swapActive; // 手雷抖动是否生效
    private boolean won; // 是否获胜
    private boolean cursorVisible; // 是否绘制光标
    /**
     * Set to 1 whenever the game is in state 2 and raised once per dropCells call; the value is
     * shown through MainCanvas.ticker.
     */
    private int comboCount; // 连击数
    private Sprite leftSprite; // 左侧交换动画Sprite
    private Sprite rightSprite; // 右侧交换动画Sprite
    private Sprite tortSprite; // 神龟动画Sprite
    /**
     * Off-screen copy of the board area. drawGame rebuilds it only when needRedraw is set and
     * blits it on every frame.
     */
    public Image buffer; // 用于绘制的缓冲区Image
    public Graphics bufferGraphics; // 缓冲区Graphics
    private boolean needRedraw; // 是否需要重绘
    private boolean canRestart; // 是否可弹出再来一局提示
    private String scoreText; // 分数文本
    /**
     * Left edge of the tip text that scrolls across the middle of the screen; it restarts at 128
     * for each message.
     */
    public int messageX; // 消息X坐标
    /**
     * Tip strings from "<*> tip:" messages. paint shows only the first one and removes it once it
     * has scrolled off the left edge.
     */
    public Vector messages; // 消息队列
    private String leftScoreLabel; // 左侧分数文本
    private String rightScoreLabel; // 右侧分数文本
    /**
     * Two-character icon codes parsed from a "<*>phiz" message and decoded in drawNames; a null
     * entry draws nothing.
     */
    private String[] leftIconCodes; // 左侧图标代码（5个）
    private String[] rightIconCodes; // 右侧图标代码（5个）
    public String statusText; // 状态文本

    /**
     * Creates a board in waiting state 100: allocates all arrays, seeds the random generator from
     * the clock, loads images and builds the cell sprites, then dispatches "z" and registers
     * itself as MainCanvas.gameScreen. A later "<*>x" message removes that registration.
     */
    public GameBoard() {
        introOffset = 0;
        winOffset = 0;
        cursorX = 5;
        cursorY = 5;
        tipX = 152;
        // growBoard increments before it draws, so the first growth frame reveals no column and
        // the next one reveals column 0.
        shakeCount = -1;
        introPhase = true;
        cursorVisible = true;
        messageX = 128;
        needRedraw = true;
        canRestart = true;
        leftScoreLabel = "";
        rightScoreLabel = "";
        statusText = null;
        rng = new Random();
        playerNames = new String[2];
        avatarIds = new int[2];
        // The grid starts empty; loadImages fills it with sprites, so that call must stay after
        // this allocation.
        cells = new ClippedSprite[8][8];
        hintX = new int[9];
        hintY = new int[9];
        skillX = new int[8][8];
        skillType = new int[8][8];
        shiftX = new int[8][8];
        skillY = new int[8][8];
        shiftY = new int[8][8];
        messages = new Vector();
        // Same size as the visible area that drawGame clips to before blitting.
        buffer = Image.createImage(128, 149);
        bufferGraphics = buffer.getGraphics();
        attackTimers = new int[9];
        flashTimers = new int[9][9];
        attackCols = new int[9];
        attackRows = new int[9];
        skillNames = new String[]{"\u65f6\u95f4\u9759\u6b62\u672f", "\u5341\u5b57\u51b0\u51bb\u672f", "\u5149\u6807\u6df7\u4e71\u672f", "\u66b4\u529b\u5237\u5c4f\u672f", "\u4e0a\u4e0b\u98a0\u5012\u672f", "\u79ef\u5206\u6253\u6298\u672f", "\u795e\u9f9f\u5927\u6cd5", "\u5fae\u578b\u624b\u96f7"};
        leftIconCodes = new String[5];
        rightIconCodes = new String[5];
        swapCursorImages = new Image[2];
        barImages = new Image[2];
        u1Images = new Image[4];
        resultFrames = new Image[3];
        endImages = new Image[3];
        rng.setSeed(System.currentTimeMillis());
        // Must run after the image arrays and the cell grid are allocated, because it null-checks
        // them and builds sprites from foodImage.
        loadImages();
        fillArray(hintX, -1);
        fillArray(hintY, -1);
        // 500 is the free-slot sentinel that drawAttackEffect skips.
        fillArray(attackTimers, 500);
        state = 100;
        MainCanvas.dispatchMessage("z");
        MainCanvas.gameScreen = this;
    }

    /**
     * A handler result of 0 leaves the message in the queue for a later pass, nonzero removes it,
     * and a negative result (only "<*>x") also stops the scan. For example, ["<*>s 5", "foo",
     * "<*>x", "<*>win"] leaves ["foo", "<*>win"]. The return value is always 0.
     */
    public final byte processMessages(Vector queue) {
        int index = 0;
        byte result;
        while (index < queue.size()) {
            if ((result = this.handleMessage((String)queue.elementAt(index))) == 0) {
                ++index;
                continue;
            }
            queue.removeElementAt(index);
            if (result < 0) break;
        }
        return 0;
    }

    /**
     * Returns 1 when the message is consumed, -1 for "<*>x" and 0 when nothing matches. Skill
     * messages "<*>t 1", "2", "4" and "7" that arrive during the result screen (state 8) fall
     * through to the final check and return 0, so they stay queued.
     */
    private byte handleMessage(String message) {
        int i;
        int j;
        int start;
        Vector fields;
        String leftIcons;
        // Expected form: "<*>phiz leftLabel rightLabel leftIcons rightIcons", split on single
        // spaces. Fields 1 and 2 are the score labels that drawNames shows, and fields 3 and 4 are
        // icon lists.
        if (message.startsWith("<*>phiz ")) {
            fields = new Vector();
            start = 0;
            for (j = 0; j < message.length(); ++j) {
                if (message.charAt(j) != ' ') continue;
                fields.addElement(message.substring(start, j));
                start = j + 1;
            }
            fields.addElement(message.substring(start));
            this.leftScoreLabel = String.valueOf(fields.elementAt(1));
            this.rightScoreLabel = String.valueOf(fields.elementAt(2));
            leftIcons = String.valueOf(fields.elementAt(3));
            String rightIcons = String.valueOf(fields.elementAt(4));
            fields.removeAllElements();
            start = 0;
            for (j = 0; j < leftIcons.length(); ++j) {
                if (leftIcons.charAt(j) != '}') continue;
                fields.addElement(leftIcons.substring(start, j));
                start = j + 1;
            }
            fields.addElement(leftIcons.substring(start));
            // Icon lists are split on '}'. The piece after the last '}' is dropped and the first
            // two characters of each remaining piece are removed, so "{@3a}{@12}" gives the codes
            // "3a" and "12". At most five codes fit in each array.
            for (int k = 0; k < fields.size() - 1; ++k) {
                this.leftIconCodes[k] = String.valueOf(fields.elementAt(k)).substring(2);
            }
            // The exact string "{@rb}" skips parsing, so the right-hand codes from an earlier
            // message stay in place.
            if (!rightIcons.equals("{@rb}")) {
                fields.removeAllElements();
                start = 0;
                for (j = 0; j < rightIcons.length(); ++j) {
                    if (rightIcons.charAt(j) != '}') continue;
                    fields.addElement(rightIcons.substring(start, j));
                    start = j + 1;
                }
                fields.addElement(rightIcons.substring(start));
                for (int k = 0; k < fields.size() - 1; ++k) {
                    this.rightIconCodes[k] = String.valueOf(fields.elementAt(k)).substring(2);
                }
                for (i = 0; i < this.rightIconCodes.length; ++i) {
                    System.out.println(this.rightIconCodes[i]);
                }
                return 1;
            }
            return 1;
        }
        if (message.startsWith("<*> tip:")) {
            // Everything after the 8-character prefix becomes a ticker message.
            this.messages.addElement(message.substring(8, message.length()));
            return 1;
        }
        if (message.equals("<*>win")) {
            this.won = true;
            this.state = 8;
            this.myScore = 0;
            this.opponentScore = 0;
            return 1;
        }
        // Matched with endsWith, so any message that ends in "<*>lose" counts. Both results zero
        // the scores and go to state 8, where drawResult takes over.
        if (message.endsWith("<*>lose")) {
            this.won = false;
            this.state = 8;
            this.myScore = 0;
            this.opponentScore = 0;
            return 1;
        }
        // Starts a new round. All 64 cells become fresh sprites, which get their colours later
        // from initBoard in intro state 1, and the per-round flags are reset so the replay dialog
        // can appear again.
        if (message.startsWith("<*>1")) {
            for (start = 0; start < 8; ++start) {
                for (j = 0; j < 8; ++j) {
                    this.cells[start][j] = new ClippedSprite(this.foodImage, 12, 12);
                }
            }
            fillArray(this.hintX, -1);
            fillArray(this.hintY, -1);
            fillArray(this.attackTimers, 500);
            this.canRestart = true;
            this.winOffset = 0;
            this.scoreText = null;
            this.introPhase = true;
            this.blinkFrame = 0;
            // The bare "<*>1" returns to the waiting screen with no opponent name.
            if (message.length() == 4) {
                this.myScore = 0;
                this.opponentScore = 0;
                this.state = 100;
                this.playerNames[1] = null;
                return 1;
            }
            // Expected form "<*>1 DD name max": the digits at indices 5 and 6 form the avatar id
            // d1*9+d2, the name runs from index 8 to the last space, and the last field is
            // maxScore. For example, "<*>1 23 Bob 300" gives avatar 21, name "Bob" and maxScore
            // 300. State 0 then starts the intro.
            this.avatarIds[1] = Integer.parseInt(message.substring(5, 6)) * 9 + Integer.parseInt(message.substring(6, 7));
            this.playerNames[1] = message.substring(8, message.lastIndexOf(' '));
            this.maxScore = Integer.parseInt(message.substring(message.lastIndexOf(' ') + 1));
            this.state = 0;
            return 1;
        }
        if (message.startsWith("<*>score ")) {
            // drawResult shows this text in the replay dialog in place of the default question.
            this.scoreText = message.substring(9);
            return 1;
        }
        if (message.equals("<*>x")) {
            // Clears the registration only if no other screen has replaced this one; the -1 result
            // also stops processMessages.
            if (MainCanvas.gameScreen == this) {
                MainCanvas.gameScreen = null;
            }
            return -1;
        }
        if (message.equals("<*>end")) {
            MainCanvas.dispatchMessage("end");
            return 1;
        }
        if (message.startsWith("<*>Q")) {
            MainCanvas.menuScreen.addDialog("<pmg(c:[exit2]\u7ed3\u675f|[\u001b\u7b49\u5f85])>\u5bf9\u65b9\u9000\u51fa,\u662f\u5426\u7ee7\u7eed?");
            return 1;
        }
        if (message.equals("<*>t 1")) {
            if (this.state != 8) {
                // A repeated time stop while one is running subtracts 50 from the timer, and
                // tickTimers ends the effect only once the timer passes 50. A timer at 20 drops to
                // -30, so the effect lasts 81 more ticks.
                if (this.freezeActive) {
                    this.freezeTimer -= 50;
                } else {
                    this.freezeActive = true;
                }
                this.showTip = true;
                this.skillIndex = 0;
                return 1;
            }
        } else if (message.equals("<*>t 2")) {
            if (this.state != 8) {
                // Freezes the full row and column through the cursor position at the moment the
                // message arrives, for 50 ticks each. Index 8 of the 9x9 array lies off the board.
                for (start = 0; start < this.flashTimers.length; ++start) {
                    this.flashTimers[this.cursorX][start] = 50;
                    this.flashTimers[start][this.cursorY] = 50;
                }
                this.flashActive = true;
                this.showTip = true;
                this.skillIndex = 1;
                return 1;
            }
        } else {
            if (message.equals("<*>t 3")) {
                // Unlike most skills this one has no state check, so it also applies on the result
                // screen.
                this.lockActive = true;
                this.showTip = true;
                this.skillIndex = 2;
                return 1;
            }
            if (message.equals("<*>t 4")) {
                if (this.state != 8) {
                    this.showTip = true;
                    this.skillIndex = 3;
                    // drawGame then runs collapseBoard, which shrinks the board and replaces it
                    // with a new one.
                    this.dropActive = true;
                    this.needRedraw = true;
                    return 1;
                }
            } else {
                if (message.equals("<*>t 5")) {
                    // mirrorBoard applies this once on the next update and clears the flag.
                    this.mirrorActive = true;
                    this.showTip = true;
                    this.skillIndex = 4;
                    this.needRedraw = true;
                    return 1;
                }
                if (message.equals("<*>t 6")) {
                    this.showTip = true;
                    this.skillIndex = 5;
                    // Integer arithmetic rounds down: a score of 57 becomes 5130/100 = 51.
                    this.myScore = this.myScore * 90 / 100;
                    return 1;
                }
                if (message.equals("<*>t 7")) {
                    // The first attack uses slot 0 and later ones, while it runs, take the next slot.
                    // Each timer starts at 20 and runs down in drawAttackEffect.
                    if (this.state != 8) {
                        if (this.attackActive) {
                            this.attackTimers[++this.attackCount] = 20;
                            // Each turtle targets the cursor cell as it is when the message
                            // arrives.
                            this.attackCols[this.attackCount] = this.cursorX;
                            this.attackRows[this.attackCount] = this.cursorY;
                        } else {
                            this.attackCount = 0;
                            this.attackTimers[0] = 20;
                            this.attackActive = true;
                            this.attackCols[0] = this.cursorX;
                            this.attackRows[0] = this.cursorY;
                        }
                        this.showTip = true;
                        this.skillIndex = 6;
                        return 1;
                    }
                } else {
                    if (message.equals("<*>t 8")) {
                        this.showTip = true;
                        this.skillIndex = 7;
                        // shuffleCells then jitters the cells and moves the cursor for 10 ticks.
                        this.swapActive = true;
                        return 1;
                    }
                    if (message.startsWith("<*>s ")) {
                        // The text after "<*>s " must be a plain integer, otherwise parseInt
                        // throws.
                        this.opponentScore = Integer.parseInt(message.substring(5));
                        return 1;
                    }
                }
            }
        }
        if (message.equals("con")) {
            // Passes "con" on and returns to the waiting state until the next "<*>1" arrives.
            MainCanvas.dispatchMessage("con");
            this.state = 100;
            return 1;
        }
        return 0;
    }

    // 主绘制逻辑
    private void drawGame(Graphics g) {
        // Rebuilds the buffer only when needRedraw is set. Priority: growing intro, then collapse,
        // then the normal grid with shake offsets outside state 8, then the shrinking rows on the
        // result screen. The buffer is blitted on every call with anchor 20 (TOP|LEFT).
        int x;
        int y;
        if (this.needRedraw) {
            this.drawBackground(this.bufferGraphics);
            this.drawBorder(this.bufferGraphics);
            if (this.introPhase) {
                this.growBoard(this.bufferGraphics);
            } else if (this.dropActive) {
                this.collapseBoard(this.bufferGraphics);
            } else if (this.state != 8) {
                for (x = 0; x < 8; ++x) {
                    for (y = 0; y < 8; ++y) {
                        this.cells[x][y].drawFrame(this.bufferGraphics, this.cells[x][y].selected, 0, x * 12 + 16 - this.shiftX[x][y], y * 12 + 6 + 16 - this.shiftY[x][y]);
                    }
                }
            } else if (this.shakeCount > 0) {
                // On the result screen, shakeCount counts down so that only the bottom shakeCount
                // rows remain.
                --this.shakeCount;
                for (x = 0; x < 8; ++x) {
                    for (y = 8 - this.shakeCount; y < 8; ++y) {
                        this.cells[x][y].drawFrame(this.bufferGraphics, this.cells[x][y].selected, 0, x * 12 + 16, y * 12 + 6 + 16);
                    }
                }
            }
            this.needRedraw = false;
        }
        if (this.buffer != null) {
            g.setClip(0, 0, 128, 149);
            g.drawImage(this.buffer, 0, 0, 20);
        }
    }

    /**
     * State 100 draws the waiting screen straight to g without advancing any game logic. Every
     * other state runs update once per paint and then draws in order, so later calls paint over
     * earlier ones: board, score bars, skill tip, cell effects, avatars, freeze clock, cursor,
     * penalty mark, flying icons, turtles, end frames and result.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 100: {
                this.drawBackground(g);
                this.drawBorder(g);
                this.drawHpBars(g);
                this.drawIntro(g);
                this.drawWaitingText(g);
                break;
            }
            default: {
                g.setClip(0, 0, 128, 149);
                this.update();
                this.drawGame(g);
                this.drawHpBars(g);
                this.drawTip(g);
                this.drawCells(g);
                this.drawIntro(g);
                this.drawFreezeEffect(g);
                this.drawCursor(g);
                this.drawMinusScore(g);
                this.drawComboTips(g);
                this.drawAttackEffect(g);
                this.drawEndFrames(g);
                this.drawResult(g);
            }
        }
        if (!this.messages.isEmpty()) {
            // The first message moves 5 px left per paint and is removed once its right edge has
            // left the screen. A message 60 px wide is drawn 38 times, from x=128 down to x=-57.
            if (this.messageX > -MainCanvas.font.stringWidth(this.messages.elementAt(0).toString())) {
                g.setClip(0, 0, 128, 149);
                g.setColor(0xFFFFFF);
                g.fillRect(this.messageX, 74 - MainCanvas.fontHeight / 2, MainCanvas.font.stringWidth(this.messages.elementAt(0).toString()), MainCanvas.fontHeight);
                g.setColor(0);
                g.drawString(this.messages.elementAt(0).toString(), this.messageX, 74 - MainCanvas.fontHeight / 2, 20);
                this.messageX -= 5;
            } else {
                this.messageX = 128;
                this.messages.removeElementAt(0);
            }
        }
    }

    /**
     * Shown only while no opponent name is set. statusText is reused for two centred lines, one
     * ending just above y=74 and one starting at it, each over a white box as wide as the text.
     */
    private void drawWaitingText(Graphics g) {
        if (this.playerNames[1] == null) {
            this.statusText = "\u8bf7\u7b49\u5f85\u522b\u7684\u670b\u53cb\u52a0\u5165\u6e38\u620f";
            g.setColor(0xFFFFFF);
            g.fillRect(64 - MainCanvas.font.stringWidth(this.statusText) / 2, 74 - MainCanvas.fontHeight, MainCanvas.font.stringWidth(this.statusText), MainCanvas.fontHeight);
            g.setColor(0);
            g.drawString(this.statusText, 64 - MainCanvas.font.stringWidth(this.statusText) / 2, 74 - MainCanvas.fontHeight, 20);
            this.statusText = "\u6309\u5de6\u952e\u5c0f\u83dc\u5355\u53ef\u8fb9\u6253\u8fb9\u804a";
            g.setColor(0xFFFFFF);
            g.fillRect(64 - MainCanvas.font.stringWidth(this.statusText) / 2, 74, MainCanvas.font.stringWidth(this.statusText), MainCanvas.fontHeight);
            g.setColor(0);
            g.drawString(this.statusText, 64 - MainCanvas.font.stringWidth(this.statusText) / 2, 74, 20);
        }
    }

    private static void fillArray(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            values[i] = value;
        }
    }

    // 加载所有图片资源
    private void loadImages() {
        // Loads each image only if its slot is still null. Each column of the cell grid is filled
        // from the top until the loop meets an existing sprite. The three Sprites are built last
        // because they need the images loaded above.
        int i;
        int j;
        for (i = 0; i < 2; ++i) {
            if (this.swapCursorImages[i] != null) continue;
            this.swapCursorImages[i] = MainCanvas.loadImage("a" + (i + 1));
        }
        for (i = 0; i < 2; ++i) {
            if (this.barImages[i] != null) continue;
            this.barImages[i] = MainCanvas.loadImage("bar" + (i + 1));
        }
        for (i = 0; i < 4; ++i) {
            if (this.u1Images[i] != null) continue;
            this.u1Images[i] = MainCanvas.loadImage("u" + (i + 1));
        }
        if (this.foodImage == null) {
            this.foodImage = MainCanvas.loadImage("food");
        }
        if (this.backgroundImage == null) {
            this.backgroundImage = MainCanvas.loadImage("bg4");
        }
        if (this.frozenCellImage == null) {
            this.frozenCellImage = MainCanvas.loadImage("bs");
        }
        if (this.panImage == null) {
            this.panImage = MainCanvas.loadImage("pan");
        }
        if (this.versusImage == null) {
            this.versusImage = MainCanvas.loadImage("vs");
        }
        if (this.clockImage == null) {
            this.clockImage = MainCanvas.loadImage("clock");
        }
        if (this.skillIconImage == null) {
            this.skillIconImage = MainCanvas.loadImage("dj");
        }
        if (this.bwImage == null) {
            this.bwImage = MainCanvas.loadImage("bw");
        }
        if (this.tortImage == null) {
            this.tortImage = MainCanvas.loadImage("tort");
        }
        if (this.hpBarImage == null) {
            this.hpBarImage = MainCanvas.loadImage("m");
        }
        if (this.winIconImage == null) {
            this.winIconImage = MainCanvas.loadImage("iwin");
        }
        if (this.loseIconImage == null) {
            this.loseIconImage = MainCanvas.loadImage("ilose");
        }
        if (this.winImage == null) {
            this.winImage = MainCanvas.loadImage("win");
        }
        if (this.loseImage == null) {
            this.loseImage = MainCanvas.loadImage("lose");
        }
        if (this.cursorImage == null) {
            this.cursorImage = MainCanvas.loadImage("s");
        }
        for (i = 0; i < 8; ++i) {
            for (j = 0; j < 8; ++j) {
                if (this.cells[i][j] != null) break;
                this.cells[i][j] = new ClippedSprite(this.foodImage, 12, 12);
            }
        }
        if (this.leftSprite == null) {
            this.leftSprite = new Sprite(this.swapCursorImages[0]);
        }
        if (this.rightSprite == null) {
            this.rightSprite = new Sprite(this.swapCursorImages[1]);
        }
        if (this.tortSprite != null) return;
        this.tortSprite = new Sprite(this.tortImage);
    }

    // 初始化游戏格子，保证初始没有三连
    private void initBoard() {
        // Fills the grid so that no run of three exists. The top-left 2x2 block is random. Rows 0
        // and 1 are then filled along x with re-rolls that avoid a triple ending at the new cell,
        // and columns 0 and 1 likewise along y. Every other cell re-rolls until neither the two
        // cells before it along y nor the two before it along x share its colour.
        int j;
        int i;
        for (i = 0; i < 4; ++i) {
            this.cells[i / 2][i % 2].selected = this.randomInt(this.colorCount);
        }
        for (i = 2; i < 8; ++i) {
            do {
                this.cells[i][0].selected = this.randomInt(this.colorCount);
            } while (this.cells[i - 2][0].selected == this.cells[i - 1][0].selected && this.cells[i - 1][0].selected == this.cells[i][0].selected);
        }
        for (i = 2; i < 8; ++i) {
            do {
                this.cells[i][1].selected = this.randomInt(this.colorCount);
            } while (this.cells[i - 2][1].selected == this.cells[i - 1][1].selected && this.cells[i - 1][1].selected == this.cells[i][1].selected);
        }
        for (i = 2; i < 8; ++i) {
            do {
                this.cells[0][i].selected = this.randomInt(this.colorCount);
            } while (this.cells[0][i - 2].selected == this.cells[0][i - 1].selected && this.cells[0][i - 1].selected == this.cells[0][i].selected);
        }
        for (i = 2; i < 8; ++i) {
            do {
                this.cells[1][i].selected = this.randomInt(this.colorCount);
            } while (this.cells[1][i - 2].selected == this.cells[1][i - 1].selected && this.cells[1][i - 1].selected == this.cells[1][i].selected);
        }
        for (i = 2; i < 8; ++i) {
            for (j = 2; j < 8; ++j) {
                boolean rowMatch;
                boolean colMatch;
                do {
                    this.cells[i][j].selected = this.randomInt(this.colorCount);
                    rowMatch = this.cells[i][j - 2].selected == this.cells[i][j - 1].selected && this.cells[i][j - 1].selected == this.cells[i][j].selected;
                    colMatch = this.cells[i - 2][j].selected == this.cells[i - 1][j].selected && this.cells[i - 1][j].selected == this.cells[i][j].selected;
                } while (rowMatch || colMatch);
            }
        }
    }

    // 检查棋盘是否有三连
    private boolean hasMatch() {
        // Uses the same scan pattern as initBoard, so every possible run of three is tested once,
        // and it returns at the first one. Cleared cells still keep their colour, so they can
        // still count as part of a match.
        int j;
        int i;
        for (i = 2; i < 8; ++i) {
            for (j = 0; j < 2; ++j) {
                if (this.cells[i - 2][j].selected == this.cells[i - 1][j].selected && this.cells[i - 1][j].selected == this.cells[i][j].selected) {
                    return true;
                }
            }
        }
        for (i = 2; i < 8; ++i) {
            for (j = 0; j < 2; ++j) {
                if (this.cells[j][i - 2].selected == this.cells[j][i - 1].selected && this.cells[j][i - 1].selected == this.cells[j][i].selected) {
                    return true;
                }
            }
        }
        for (i = 2; i < 8; ++i) {
            for (j = 2; j < 8; ++j) {
                boolean k = this.cells[i][j - 2].selected == this.cells[i][j - 1].selected && this.cells[i][j - 1].selected == this.cells[i][j].selected;
                boolean n = this.cells[i - 2][j].selected == this.cells[i - 1][j].selected && this.cells[i - 1][j].selected == this.cells[i][j].selected;
                if (!k && !n) continue;
                return true;
            }
        }
        return false;
    }

    // 交换两个格子（按方向，越界时与另一端交换），dir=0右1下2左3上
    private void swapCell(ClippedSprite[][] array, int x, int y, int dir) {
        // Exchanges the sprite at (x, y) with its neighbour in direction dir and wraps at the
        // edges, so dir 0 at x=7 swaps with column 0 of the same row. size comes from
        // array.length, which is 8 for the grid.
        int size = array.length;
        if (dir == 0) { // right
            if (x < size - 1) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[x + 1][y];
                array[x + 1][y] = tmp;
                this.needRedraw = true;
            } else if (x == size - 1) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[0][y];
                array[0][y] = tmp;
                this.needRedraw = true;
            }
        } else if (dir == 1) { // down
            if (y < size - 1) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[x][y + 1];
                array[x][y + 1] = tmp;
                this.needRedraw = true;
            } else if (y == size - 1) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[x][0];
                array[x][0] = tmp;
                this.needRedraw = true;
            }
        } else if (dir == 2) { // left
            if (x > 0) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[x - 1][y];
                array[x - 1][y] = tmp;
                this.needRedraw = true;
            } else if (x == 0) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[size - 1][y];
                array[size - 1][y] = tmp;
                this.needRedraw = true;
            }
        } else { // up
            if (y > 0) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[x][y - 1];
                array[x][y - 1] = tmp;
                this.needRedraw = true;
            } else if (y == 0) {
                ClippedSprite tmp = array[x][y];
                array[x][y] = array[x][size - 1];
                array[x][size - 1] = tmp;
                this.needRedraw = true;
            }
        }
    }

    // 方块消除后下落与补充
    private void dropCells(ClippedSprite[][] array) {
        // Scans each column from the top. A hidden cell is moved upward one swap at a time past
        // visible cells until it reaches row 0, which pulls the cells above it down by one. The
        // cell in row 0 is then replaced with a new random sprite that has a 10% chance of
        // carrying skill 1..8. Each refill adds comboBonus/2 points, capped at maxScore: with
        // comboBonus 3, clearing three cells adds 3.
        int size = array.length;
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < size; ++j) {
                if (array[i][j].visible) continue;
                // 把空格子逐格换到顶部
                while (j > 0) {
                    if (array[i][j - 1].visible) {
                        this.swapCell(this.cells, i, j, 3);
                        array[i][j].visible = true;
                        array[i][--j].visible = false;
                    }
                }
                this.myScore += this.comboBonus / 2;
                if (this.myScore >= this.maxScore) {
                    this.myScore = this.maxScore;
                }
                array[i][j] = null;
                array[i][j] = new ClippedSprite(this.foodImage, 12, 12);
                if (this.chance(10)) {
                    array[i][j].locked = true;
                    array[i][j].posY = this.randomInt(8) + 1;
                }
                array[i][j].selected = this.randomInt(this.colorCount);
            }
        }
        this.needRedraw = true;
        ++this.comboCount;
        // The new score goes out as "s <score>" after all refills in this call.
        MainCanvas.dispatchMessage("s " + this.myScore);
        MainCanvas.ticker.setCombo(this.comboCount);
    }

    // 判断是否没有被消除的格子
    private boolean allCleared() {
        // Returns true only when every cell is visible. While any cell is still cleared it also
        // clears needRedraw and returns false, and update then calls dropCells again.
        int i;
        for (i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                if (this.cells[i][j].visible) continue;
                this.needRedraw = false;
                return false;
            }
        }
        return true;
    }

    // 标记所有三连块
    private void markMatches() {
        // Marks every cell of every run of three as pressed, using the same scan as hasMatch. A
        // run of four is covered by two overlapping triples, and crossing runs share their common
        // cell.
        int j;
        int i;
        for (i = 2; i < 8; ++i) {
            for (j = 0; j < 2; ++j) {
                if (this.cells[i - 2][j].selected != this.cells[i - 1][j].selected || this.cells[i - 1][j].selected != this.cells[i][j].selected) continue;
                this.cells[i - 2][j].pressed = true;
                this.cells[i - 1][j].pressed = true;
                this.cells[i][j].pressed = true;
            }
        }
        for (i = 2; i < 8; ++i) {
            for (j = 0; j < 2; ++j) {
                if (this.cells[j][i - 2].selected != this.cells[j][i - 1].selected || this.cells[j][i - 1].selected != this.cells[j][i].selected) continue;
                this.cells[j][i - 2].pressed = true;
                this.cells[j][i - 1].pressed = true;
                this.cells[j][i].pressed = true;
            }
        }
        for (i = 2; i < 8; ++i) {
            for (j = 2; j < 8; ++j) {
                if (this.cells[i][j - 2].selected == this.cells[i][j - 1].selected && this.cells[i][j - 1].selected == this.cells[i][j].selected) {
                    this.cells[i][j - 2].pressed = true;
                    this.cells[i][j - 1].pressed = true;
                    this.cells[i][j].pressed = true;
                }
                if (this.cells[i - 2][j].selected != this.cells[i - 1][j].selected || this.cells[i - 1][j].selected != this.cells[i][j].selected) continue;
                this.cells[i - 2][j].pressed = true;
                this.cells[i - 1][j].pressed = true;
                this.cells[i][j].pressed = true;
            }
        }
    }

    // 返回 [0, bound) 内的随机数，bound 不大于0时不取模
    private int randomInt(int bound) {
        // The unsigned shift makes the value non-negative before the modulo, so a bound of 8 gives
        // 0..7. A bound of zero or less returns the raw non-negative value.
        int value = this.rng.nextInt() >>> 1;
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }

    // 技能：上下颠倒效果
    private void mirrorBoard(ClippedSprite[][] array) {
        // Reverses the row order in every column, turning the board upside down, then clears the
        // flag so the flip happens once per cast.
        if (this.mirrorActive) {
            this.needRedraw = true;
            for (int i = 0; i < array.length; ++i) {
                for (int j = 0; j < array.length / 2; ++j) {
                    ClippedSprite temp = array[i][j];
                    array[i][j] = array[i][array.length - j - 1];
                    array[i][array.length - j - 1] = temp;
                }
            }
            this.mirrorActive = false;
        }
    }

    // 技能：手雷抖动效果
    private void shuffleCells(int[][] shiftA, int[][] shiftB) {
        // For ticks 1 to 10 it gives every cell a random offset from -4 to 4 (Java's % keeps the
        // sign of nextInt) and moves the cursor to a random cell. On tick 11 it zeroes all offsets
        // and ends the effect.
        if (this.swapActive) {
            this.needRedraw = true;
            if (++this.swapTimer > 10) {
                this.swapTimer = 0;
                for (int i = 0; i < shiftA.length; ++i) {
                    for (int j = 0; j < shiftA.length; ++j) {
                        shiftA[i][j] = 0;
                        shiftB[i][j] = 0;
                    }
                }
                this.swapActive = false;
                return;
            }
            for (int i = 0; i < shiftA.length; ++i) {
                for (int j = 0; j < shiftA.length; ++j) {
                    shiftA[i][j] = this.rng.nextInt() % 5;
                    shiftB[i][j] = this.rng.nextInt() % 5;
                }
            }
            this.cursorX = this.randomInt(8);
            this.cursorY = this.randomInt(8);
        }
    }

    // 重置整个棋盘
    private void resetBoard() {
        // The new sprites start unlocked and uncleared, which drops any pending skill icons before
        // initBoard recolours them.
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.cells[i][j] = null;
                this.cells[i][j] = new ClippedSprite(this.foodImage, 12, 12);
            }
        }
        this.initBoard();
    }

    // 绘制入场动画及玩家头像
    private void drawIntro(Graphics g) {
        // In state 0 both avatars slide in by 5 px per frame from opposite sides. When the offset
        // reaches 134 (27 frames) the thread sleeps one second and state 1 begins. In state 1 they
        // move apart by 10 px per frame. At 64 (7 frames) the board is coloured and play starts in
        // state 2, with introPhase still set so growBoard reveals it. Other states draw the two
        // avatars in the bottom corners.
        if (this.state == 0) {
            this.drawBackground(g);
            this.drawBorder(g);
            g.setColor(0, 0, 0);
            this.introOffset += 5;
            MainCanvas.drawIcon(g, this.introOffset, (149 - this.versusImage.getHeight()) / 2 - 16 - 10, this.avatarIds[0]);
            g.drawString(this.playerNames[0], this.introOffset - Font.getDefaultFont().stringWidth(this.playerNames[0]), (149 - this.versusImage.getHeight()) / 2 - 16 - 10, 20);
            MainCanvas.drawIcon(g, 128 - this.introOffset, (149 + this.versusImage.getHeight()) / 2 + 10, this.avatarIds[1]);
            g.drawString(this.playerNames[1], 128 - this.introOffset + 16, (149 + this.versusImage.getHeight()) / 2 + 10, 20);
            g.drawImage(this.versusImage, (128 - this.versusImage.getWidth()) / 2, (149 - this.versusImage.getHeight()) / 2, 20);
            this.drawNames(g, this.introOffset, (149 - this.versusImage.getHeight()) / 2 - 16 - 10, (149 + this.versusImage.getHeight()) / 2 + 10);
            if (this.introOffset >= 134) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) {
                    // empty catch block
                }
                this.state = 1;
                this.introOffset = 0;
            }
        } else if (this.state == 1) {
            this.drawBackground(g);
            this.drawBorder(g);
            this.introOffset += 10;
            MainCanvas.drawIcon(g, 64 - this.introOffset + 20, (149 - this.versusImage.getHeight()) / 2 - 10 + this.introOffset - 10, this.avatarIds[0]);
            MainCanvas.drawIcon(g, 64 + this.introOffset * 2 / 3 - 20, (149 + this.versusImage.getHeight()) / 2 + this.introOffset * 2 / 3 - 2, this.avatarIds[1]);
            g.drawImage(this.versusImage, (128 - this.versusImage.getWidth()) / 2, (149 - this.versusImage.getHeight()) / 2 + this.introOffset, 20);
            if (this.introOffset >= 64) {
                this.state = 2;
                this.initBoard();
                this.needRedraw = true;
                this.introOffset = 0;
            }
        } else {
            if (this.playerNames[0] != null) {
                MainCanvas.drawIcon(g, 0, 133, this.avatarIds[0]);
            }
            if (this.playerNames[1] != null) {
                MainCanvas.drawIcon(g, 112, 133, this.avatarIds[1]);
            }
        }
    }

    private void collapseBoard(Graphics g) {
        // Counts down first, so the number of bottom rows drawn shrinks by one per redraw. At
        // zero, a new board is made and growBoard reveals it column by column; growBoard also
        // clears dropActive when it finishes.
        if (this.shakeCount > 0) {
            --this.shakeCount;
        } else {
            this.state = 2;
            this.resetBoard();
            this.introPhase = true;
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 8 - this.shakeCount; j < 8; ++j) {
                this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16, j * 12 + 6 + 16);
            }
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, so the image covers the screen from the origin.
     */
    private void drawBackground(Graphics g) {
        g.drawImage(this.backgroundImage, 0, 0, 20);
    }

    private void growBoard(Graphics g) {
        // Reveals one more column per redraw up to 8, then ends both the intro and any collapse.
        if (this.shakeCount < 8) {
            ++this.shakeCount;
        } else {
            this.introPhase = false;
            if (this.dropActive) {
                this.dropActive = false;
            }
        }
        for (int i = 0; i < this.shakeCount; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16, j * 12 + 6 + 16);
            }
        }
    }

    /**
     * blinkFrame cycles 0, 1, 2 on every paint, even when nothing else is drawn. During growth or
     * collapse this method only requests a redraw, because drawGame updates the buffer only when
     * needRedraw is set.
     */
    private void drawCells(Graphics g) {
        this.blinkFrame = (this.blinkFrame + 1) % 3;
        if (this.state == 8 || this.state == 0 || this.state == 1) {
            return;
        }
        if (this.introPhase) {
            this.needRedraw = true;
            return;
        }
        if (this.dropActive) {
            this.needRedraw = true;
            return;
        }
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                // Frozen cells get the ice backdrop, and the sprite is drawn again on top of it.
                if (this.flashTimers[i][j] != 0) {
                    g.drawImage(this.frozenCellImage, i * 12 + 16, j * 12 + 6 + 16, 20);
                    this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16 - this.shiftX[i][j], j * 12 + 6 + 16 - this.shiftY[i][j]);
                }
                if (this.cells[i][j].visible) {
                    // A marked cell shakes by one pixel in a different direction on each blink
                    // frame and hides the cursor. posX rises on every third frame, so after two
                    // full cycles the cell is hidden and state 4 is set to check the board again.
                    if (this.cells[i][j].pressed) {
                        g.setColor(255, 255, 255);
                        g.fillRect(i * 12 + 16, j * 12 + 6 + 16, 12, 12);
                        this.cursorVisible = false;
                        if (this.blinkFrame == 0) {
                            this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16 - this.shiftX[i][j] - 1, j * 12 + 6 + 16 - this.shiftY[i][j] - 1);
                        } else if (this.blinkFrame == 1) {
                            this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16 - this.shiftX[i][j] + 1, j * 12 + 6 + 16 - this.shiftY[i][j] - 1);
                        } else {
                            this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16 - this.shiftX[i][j] + 1, j * 12 + 6 + 16 - this.shiftY[i][j] + 1);
                            ++this.cells[i][j].posX;
                        }
                        if (this.cells[i][j].posX >= 2) {
                            this.cells[i][j].visible = false;
                            this.cells[i][j].pressed = false;
                            this.cells[i][j].posX = 0;
                            this.state = 4;
                        }
                    }
                    if (this.cells[i][j].locked) {
                        drawClipped(g, this.skillIconImage, i * 12 + 16, j * 12 + 6 + 16, 8, 8, 8 * (this.cells[i][j].posY - 1), 0);
                    }
                } else {
                    g.setColor(255, 255, 255);
                    g.fillRect(i * 12 + 16, j * 12 + 6 + 16, 12, 12);
                    // A cleared cell that carried a skill releases a flying icon and tells the
                    // opponent with "t <n>"; clearing locked makes this happen only once.
                    if (this.cells[i][j].locked) {
                        this.skillType[i][j] = this.cells[i][j].posY;
                        this.skillX[i][j] = i * 12 + 16;
                        this.skillY[i][j] = j * 12 + 6;
                        this.cells[i][j].locked = false;
                        MainCanvas.dispatchMessage("t " + this.skillType[i][j]);
                    }
                    if (this.state != 4) continue;
                    // Shows the points each refill will add: with comboBonus 4 it shows "+3"
                    // (4/2+1).
                    MainCanvas.drawNumber(g, i * 12 + 16 + 1, j * 12 + 3 + 6 + 16, "+" + (this.comboBonus / 2 + 1), 1);
                }
            }
        }
    }

    private void drawMinusScore(Graphics g) {
        // The penalty equals the colour index + 1 of the cursor cell, as update subtracts it, and
        // the label rises by turnCounter pixels.
        if (this.showHitMark) {
            MainCanvas.drawNumber(g, this.cursorX * 12 + 16 + 1, this.cursorY * 12 + 3 - this.turnCounter - 4 + 6, "-" + (this.cells[this.cursorX][this.cursorY].selected + 1), 2);
        }
    }

    private void drawTip(Graphics g) {
        // tipX moves the skill icon left by 10 px per frame. The name first rises 5 px per frame
        // until it is almost as high as the pan, then slides left 5 px per frame. Once its slide
        // exceeds the pan width minus the text width, the tip ends and tipX returns to its start
        // point.
        if (this.showTip) {
            this.tipX -= 10;
            if (this.tipOffsetY < this.panImage.getHeight() - 5) {
                this.tipOffsetY += 5;
            } else {
                this.tipOffsetX += 5;
            }
            if (this.panImage.getWidth() - this.tipOffsetX - Font.getDefaultFont().stringWidth(this.skillNames[this.skillIndex]) < 0) {
                this.tipOffsetX = 0;
                this.tipOffsetY = 0;
                this.showTip = false;
                this.tipX = (128 + this.panImage.getWidth()) / 2 - this.skillIconImage.getWidth() / 9 + 8;
            } else {
                g.setColor(128, 0, 0);
                g.setClip(0, 0, 128, 149);
                g.drawString(this.skillNames[this.skillIndex], (128 + this.panImage.getWidth()) / 2 - Font.getDefaultFont().stringWidth(this.skillNames[this.skillIndex]) - this.tipOffsetX, 149 - this.tipOffsetY - 3, 20);
                // The icon is shown only while it is to the right of the pan's left edge.
                if (this.tipX > (128 - this.panImage.getWidth()) / 2) {
                    drawClipped(g, this.skillIconImage, this.tipX, 129, 8, 8, 8 * this.skillIndex, 0);
                }
            }
        }
    }

    /**
     * Each flying icon falls 15 px per frame until y reaches 119, then moves right 20 px per
     * frame, and is cleared once x reaches the pan's right edge. comboX grows by 5 for each icon
     * on each frame, capped so the text ends inside the pan. The name of the last icon processed
     * is shown only while at least one icon is still in flight.
     */
    private void drawComboTips(Graphics g) {
        int i;
        int j = 0;
        boolean flag = true;
        for (i = 0; i < 8; ++i) {
            for (int k = 0; k < 8; ++k) {
                if (this.skillType[i][k] == 0) continue;
                this.comboX += 5;
                if (this.comboX > this.panImage.getWidth() - Font.getDefaultFont().stringWidth(this.skillNames[this.skillType[i][k] - 1])) {
                    this.comboX = this.panImage.getWidth() - Font.getDefaultFont().stringWidth(this.skillNames[this.skillType[i][k] - 1]);
                }
                if (this.skillY[i][k] < 119) {
                    this.skillY[i][k] = this.skillY[i][k] + 15;
                } else {
                    if (this.skillX[i][k] >= (128 + this.panImage.getWidth()) / 2 || this.skillY[i][k] < 119) {
                        this.skillType[i][k] = 0;
                        this.comboX = 0;
                        // Leaves only the inner loop, so the other columns are still processed in
                        // this frame.
                        break;
                    }
                    this.skillX[i][k] = this.skillX[i][k] + 20;
                }
                drawClipped(g, this.skillIconImage, this.skillX[i][k], this.skillY[i][k], 8, 8, 8 * (this.skillType[i][k] - 1), 0);
                j = this.skillType[i][k] - 1;
            }
        }
        for (i = 0; i < 8; ++i) {
            for (int n = 0; n < 8; ++n) {
                if (this.skillType[i][n] == 0) continue;
                flag = false;
                break;
            }
        }
        if (flag) return;
        g.setColor(128, 0, 0);
        g.drawString(this.skillNames[j], (128 - this.panImage.getWidth()) / 2 + this.comboX, 131, 20);
    }

    private void drawEndFrames(Graphics g) {
        // In state 7 this tiles endImages[1] down the middle, draws endImages[0] and the current
        // result frame over it, and shows the prompt in red on odd frame counts. Once frameIndex
        // reaches 3 it resets it and returns to state 2.
        if (this.state == 7) {
            if (this.frameIndex < 3) {
                int i = 0;
                while (i < 116 / this.endImages[1].getHeight()) {
                    g.drawImage(this.endImages[1], (128 - this.endImages[1].getWidth()) / 2, i * this.endImages[1].getHeight() + (149 - this.endImages[0].getWidth()) / 2, 20);
                    ++i;
                }
                g.drawImage(this.endImages[0], (128 - this.endImages[0].getWidth()) / 2, (149 - this.endImages[0].getWidth()) / 2 - 2, 20);
                g.drawImage(this.resultFrames[this.frameIndex], (128 - this.resultFrames[this.frameIndex].getWidth()) / 2, (149 - this.resultFrames[this.frameIndex].getHeight()) / 2, 20);
                g.setColor(255, 0, 0);
                if (MainCanvas.frameCounter % 2 == 1) {
                    g.drawString("\u6309\u952e\u7ee7\u7eed", (128 - Font.getDefaultFont().stringWidth("\u6309\u952e\u7ee7\u7eed")) / 2, 100, 20);
                }
            } else {
                this.frameIndex = 0;
                this.state = 2;
            }
        }
    }

    // 以 percent% 的概率返回 true
    private boolean chance(int percent) {
        // For example, chance(10) is true when randomInt(100) is 0..9, which is 10 of 100
        // outcomes.
        return this.randomInt(100) < percent;
    }

    /**
     * Advances the match state once per paint. Timers, the one-shot flip and the shake run after
     * the switch on every frame, in every state except 100.
     */
    private void update() {
        switch (this.state) {
            case 2: {
                this.comboCount = 1;
                this.comboBonus = 0;
                this.cursorVisible = true;
                break;
            }
            case 4: {
                // A swap that made a run waits four frames while markMatches flags it, raises
                // comboBonus and moves to state 5. Cells are hidden meanwhile by drawCells.
                if (this.hasMatch()) {
                    this.markMatches();
                    if (++this.turnCounter > 3) {
                        if (this.comboBonus < 16) {
                            ++this.comboBonus;
                        }
                        this.turnCounter = 0;
                        this.state = 5;
                    }
                } else {
                    this.needRedraw = true;
                    this.showHitMark = true;
                    // Without a run, turnCounter goes 3, 6, 9, 12, so the penalty applies on the
                    // fourth frame. It subtracts the cursor cell's colour index + 1, clamps the
                    // score at 0 and resets the combo display.
                    if ((this.turnCounter += 3) > 10) {
                        MainCanvas.ticker.setCombo(0);
                        this.turnCounter = 0;
                        this.showHitMark = false;
                        this.myScore -= this.cells[this.cursorX][this.cursorY].selected + 1;
                        if (this.myScore < 0) {
                            this.myScore = 0;
                        }
                        this.state = 2;
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Drops and refills until every cell is visible, then goes back to state 4 if the
                // refill formed new runs (a cascade), or to state 2 if not.
                if (this.allCleared()) {
                    if (this.hasMatch()) {
                        this.state = 4;
                        break;
                    }
                    this.needRedraw = true;
                    this.state = 2;
                    break;
                }
                this.dropCells(this.cells);
                break;
            }
        }
        this.tickTimers();
        this.mirrorBoard(this.cells);
        this.shuffleCells(this.shiftX, this.shiftY);
    }

    /**
     * Freeze ends when freezeTimer passes 50, after 51 ticks, and makes the cursor cell visible
     * again. The cross freeze stays active while any timer is still positive and loses one from
     * each per tick. Cursor confusion ends on its 51st tick.
     */
    private void tickTimers() {
        // Runs from update once per frame, so all durations here are counted in painted frames.
        int j;
        if (this.freezeActive) {
            ++this.freezeTimer;
            if (this.freezeTimer > 50) {
                this.cells[this.cursorX][this.cursorY].visible = true;
                this.freezeTimer = 0;
                this.freezeActive = false;
            }
        }
        if (this.flashActive) {
            this.flashActive = false;
            for (int i = 0; i < this.flashTimers.length; ++i) {
                for (j = 0; j < this.flashTimers.length; ++j) {
                    if (this.flashTimers[i][j] <= 0) continue;
                    this.flashActive = true;
                    --this.flashTimers[i][j];
                }
            }
        }
        if (!this.lockActive) return;
        if (++this.lockTimer <= 50) return;
        this.lockTimer = 0;
        this.lockActive = false;
    }

    private void drawFreezeEffect(Graphics g) {
        // Draws a 4-frame clock over the cursor cell, using 16-px frames, and blanks the cell
        // under it. handleKey refuses moves while this effect runs.
        if (this.freezeActive) {
            this.spinFrame = (this.spinFrame + 1) % 4;
            g.setColor(255, 255, 255);
            g.fillRect(16 + this.cursorX * 12, this.cursorY * 12 + 6 + 16, 12, 12);
            drawClipped(g, this.clockImage, 14 + this.cursorX * 12, this.cursorY * 12 + 4 + 16, 16, 16, this.spinFrame * 16, 0);
        }
    }

    // 在裁剪区域内绘制图片的一帧
    private static void drawClipped(Graphics g, Image image, int x, int y, int width, int height, int frameX, int frameY) {
        // Clips to the frame rectangle and shifts the image left by frameX, so only that part of a
        // strip shows; frame 3 of an 8-px strip uses frameX 24. Anchor 0 is treated as TOP|LEFT,
        // and the full-screen clip is restored afterwards.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - frameX, y - frameY, 0);
        g.setClip(0, 0, 128, 149);
    }

    private void drawAttackEffect(Graphics g) {
        int i;
        if (this.attackActive) {
            // The flag stays set only while some slot is not 500. Each slot's timer runs from 20
            // to -21 and then goes back to 500.
            this.attackActive = false;
            for (i = 0; i < this.attackTimers.length; ++i) {
                if (this.attackTimers[i] == 500) continue;
                this.attackActive = true;
                if (--this.attackTimers[i] < -20) {
                    this.attackTimers[i] = 500;
                }
                // Four turtles sit at offsets of timer*4 px on the four diagonals around the
                // target cell, so they close in as the timer falls to 0 and spread out again as it
                // goes negative. Each copy uses its own clip and Sprite transform, and the
                // animation frame is frameCounter % 3 in 17-px steps.
                drawClipped(g, this.tortImage, 16 + this.attackCols[i] * 12 + this.attackTimers[i] * 4, this.attackRows[i] * 12 + this.attackTimers[i] * 4 + 6 + 16, 17, 17, MainCanvas.frameCounter % 3 * 17, 0);
                int j = MainCanvas.frameCounter % 3;
                g.setClip(16 + this.attackCols[i] * 12 + this.attackTimers[i] * 4, this.attackRows[i] * 12 - this.attackTimers[i] * 4 + 6 + 16, 17, 17);
                paintSprite(g, this.tortSprite, 16 + this.attackCols[i] * 12 + this.attackTimers[i] * 4, this.attackRows[i] * 12 - this.attackTimers[i] * 4 + this.tortImage.getHeight() - 1 + j * 17 + 6 + 16, 4);
                g.setClip(16 + this.attackCols[i] * 12 - this.attackTimers[i] * 4, this.attackRows[i] * 12 - this.attackTimers[i] * 4 + 6 + 16, 17, 17);
                paintSprite(g, this.tortSprite, 16 + this.attackCols[i] * 12 - this.attackTimers[i] * 4 - j * 17 + this.tortImage.getWidth(), this.attackRows[i] * 12 - this.attackTimers[i] * 4 + this.tortImage.getHeight() + 6 + 16, 2);
                g.setClip(16 + this.attackCols[i] * 12 - this.attackTimers[i] * 4, this.attackRows[i] * 12 + this.attackTimers[i] * 4 + 6 + 16, 17, 17);
                paintSprite(g, this.tortSprite, 16 + this.attackCols[i] * 12 - this.attackTimers[i] * 4 + this.tortImage.getHeight(), this.attackRows[i] * 12 + this.attackTimers[i] * 4 - j * 17 + 6 + 16, 5);
                g.setClip(0, 0, 128, 149);
            }
        }
    }

    /**
     * Tiles barImages[1] 13 times down both edges from y=16 and puts barImages[0] caps at y 16 and
     * 116 on each side. The pan is drawn centred along the bottom edge.
     */
    private void drawBorder(Graphics g) {
        int i;
        for (i = 0; i < 13; ++i) {
            g.drawImage(this.barImages[1], 1, i * this.barImages[1].getHeight() + 16, 20);
            g.drawImage(this.barImages[1], 119, i * this.barImages[1].getHeight() + 16, 20);
        }
        g.drawImage(this.barImages[0], 1, 16, 20);
        g.drawImage(this.barImages[0], 1, 116, 20);
        g.drawImage(this.barImages[0], 119, 16, 20);
        g.drawImage(this.barImages[0], 119, 116, 20);
        g.drawImage(this.panImage, (128 - this.panImage.getWidth()) / 2, 149 - this.panImage.getHeight(), 20);
    }

    private void drawHpBars(Graphics g) {
        int i;
        // The bar's clip height is score*97/maxScore px, rising from y=116: a score of 150 out of
        // 300 gives 48 px starting at y=68. Above 15/18 of maxScore (a score over 250 of 300), the
        // image is shifted left by half its width, so its other half shows.
        g.setClip(1, 132 - this.myScore * 97 / this.maxScore - 16, 6, this.myScore * 97 / this.maxScore);
        for (i = 0; i < 17; ++i) {
            if (this.myScore * 18 > this.maxScore * 15) {
                g.drawImage(this.hpBarImage, 1 - this.hpBarImage.getWidth() / 2, i * this.hpBarImage.getHeight() - 16, 20);
                continue;
            }
            g.drawImage(this.hpBarImage, 1, i * this.hpBarImage.getHeight() - 16, 20);
        }
        g.setClip(0, 0, 128, 149);
        g.setClip(119, 132 - this.opponentScore * 97 / this.maxScore - 16, 6, this.opponentScore * 97 / this.maxScore);
        for (i = 0; i < 17; ++i) {
            if (this.opponentScore * 18 > this.maxScore * 15) {
                g.drawImage(this.hpBarImage, 119 - this.hpBarImage.getWidth() / 2, i * this.hpBarImage.getHeight() - 16, 20);
                continue;
            }
            g.drawImage(this.hpBarImage, 119, i * this.hpBarImage.getHeight() - 16, 20);
        }
        g.setClip(0, 0, 128, 149);
    }

    /**
     * Runs only in state 8 and waits until every skill effect has ended and the board has shrunk
     * away, one row per frame. The win and lose images then slide over 10 frames. After that,
     * every paint sleeps 500 ms, and the replay dialog opens once, because canRestart is reset
     * only by "<*>1".
     */
    private void drawResult(Graphics g) {
        int j;
        if (this.state != 8) return;
        this.needRedraw = true;
        if (this.freezeActive) return;
        if (this.flashActive) return;
        if (this.lockActive) return;
        if (this.dropActive) return;
        if (this.attackActive) return;
        if (this.mirrorActive) return;
        if (this.swapActive) return;
        if (this.shakeCount > 0) {
            --this.shakeCount;
            for (int i = 0; i < 8; ++i) {
                for (j = 8 - this.shakeCount; j < 8; ++j) {
                    this.cells[i][j].drawFrame(g, this.cells[i][j].selected, 0, i * 12 + 16, j * 12 + 6 + 16);
                }
            }
            return;
        }
        if (this.won) {
            g.drawImage(this.winIconImage, this.winOffset, 0, 20);
            g.drawImage(this.loseIconImage, 128 - this.winOffset - this.loseIconImage.getWidth(), 129 - this.loseIconImage.getHeight() - 14, 20);
            g.drawImage(this.winImage, (128 - this.winImage.getWidth()) / 2, 20 + this.winOffset * 3 - 15, 20);
        } else {
            g.drawImage(this.winIconImage, 128 - this.winOffset - this.winIconImage.getWidth(), 0, 20);
            g.drawImage(this.loseIconImage, this.winOffset, 129 - this.loseIconImage.getHeight() - 14, 20);
            g.drawImage(this.loseImage, (128 - this.loseImage.getWidth()) / 2, 20 + this.winOffset * 3 - 15, 20);
        }
        if (this.winOffset < 10) {
            ++this.winOffset;
            return;
        }
        try {
            Thread.sleep(500L);
        } catch (Exception exception) {
            // empty catch block
        }
        if (!this.canRestart) return;
        // Uses the "<*>score" text if one arrived, otherwise the default question.
        if (this.scoreText == null) {
            MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>\u662f\u5426\u518d\u73a9\u4e00\u5c40?");
        } else {
            MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]\u518d\u6765|[end]\u7ed3\u675f)>" + this.scoreText);
        }
        this.canRestart = false;
    }

    // 按方向编号设置Sprite的变换后绘制
    private static void paintSprite(Graphics g, Sprite sprite, int x, int y, int direction) {
        // Directions 0..5 pick a transform. Any other value keeps the Sprite's previous transform,
        // and the position is set through the reference pixel.
        if (direction == 0) {
            sprite.setTransform(Sprite.TRANS_MIRROR);
        } else if (direction == 1) {
            sprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
        } else if (direction == 2) {
            sprite.setTransform(Sprite.TRANS_ROT180);
        } else if (direction == 3) {
            sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
        } else if (direction == 4) {
            sprite.setTransform(Sprite.TRANS_ROT270);
        } else if (direction == 5) {
            sprite.setTransform(Sprite.TRANS_ROT90);
        }
        sprite.setRefPixelPosition(x, y);
        sprite.paint(g);
    }

    private void drawCursor(Graphics g) {
        // drawCells hides the cursor while cells are blinking, and state 2 shows it again.
        if (!this.cursorVisible) {
            return;
        }
        if (this.state == 8 || this.state == 0 || this.state == 1) {
            return;
        }
        // While choosing a swap direction, four animated arrows surround the cell: two frames cut
        // from the strips and two mirrored or rotated Sprite copies.
        if (this.state == 3 || this.state == 6 && this.mode == 3) {
            drawClipped(g, this.swapCursorImages[0], 16 + this.cursorX * 12 - this.swapCursorImages[0].getWidth() / 3 + 3, this.cursorY * 12 + this.swapCursorImages[0].getHeight() / 2 + 6 + 16, 9, 8, MainCanvas.frameCounter % 3 * 9, 0);
            drawClipped(g, this.swapCursorImages[1], 16 + this.cursorX * 12 + 3, this.cursorY * 12 - this.swapCursorImages[1].getWidth() / 3 + 5 + 6 + 16, 9, 8, MainCanvas.frameCounter % 3 * 8, 0);
            g.setClip(16 + this.cursorX * 12 - this.swapCursorImages[0].getWidth() / 3 + 12 + 8, this.cursorY * 12 + this.swapCursorImages[0].getHeight() / 2 + 6 + 16, 9, 8);
            paintSprite(g, this.leftSprite, 16 + this.cursorX * 12 - this.swapCursorImages[0].getWidth() / 3 - (2 - MainCanvas.frameCounter % 3) * 9 + 12 + 8 + this.swapCursorImages[0].getWidth(), this.cursorY * 12 + this.swapCursorImages[0].getHeight() / 2 + 6 + 16, 0);
            g.setClip(16 + this.cursorX * 12 + 3, this.cursorY * 12 - this.swapCursorImages[1].getWidth() / 3 + 5 + 12 + 6 + 16, 9, 8);
            paintSprite(g, this.rightSprite, 16 + this.cursorX * 12 + 3 - (2 - MainCanvas.frameCounter % 3) * 8 + this.swapCursorImages[1].getWidth(), this.cursorY * 12 - this.swapCursorImages[1].getWidth() / 3 + 5 + 12 + this.swapCursorImages[1].getHeight() + 6 + 16, 2);
            g.setClip(0, 0, 128, 149);
        } else {
            // Otherwise the cursor swaps between two 16-px frames on alternate paints; cursor
            // confusion uses the frames at 64 and 112, and normal play uses 0 and 48.
            if (MainCanvas.frameCounter % 2 == 0) {
                if (this.lockActive) {
                    drawClipped(g, this.cursorImage, 16 + this.cursorX * 12 - 1, this.cursorY * 12 - 1 + 6 + 16, 16, 16, 64, 0);
                } else {
                    drawClipped(g, this.cursorImage, 16 + this.cursorX * 12 - 1, this.cursorY * 12 - 1 + 6 + 16, 16, 16, 0, 0);
                }
            } else if (this.lockActive) {
                drawClipped(g, this.cursorImage, 16 + this.cursorX * 12 - 1, this.cursorY * 12 - 1 + 6 + 16, 16, 16, 112, 0);
            } else {
                drawClipped(g, this.cursorImage, 16 + this.cursorX * 12 - 1, this.cursorY * 12 - 1 + 6 + 16, 16, 16, 48, 0);
            }
        }
    }

    /**
     * Returns -1000 for presses that are handled or ignored. A refused move or selection, during a
     * time stop or on a frozen cell, returns the raw key instead. The left soft key (-21) opens
     * the in-game menu in any state.
     */
    public final int handleKey(int key) {
        if (key == -21) { // 左软键
            MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
            return -1000;
        }
        int gameActionKeyCode = MainCanvas.instance.getGameAction(key);
        // 光标混乱时上下、左右方向互换
        if (this.lockActive) {
            // Only game actions are reversed; the checks below also test the raw keys 2, 4, 6 and
            // 8, which are not affected.
            if (gameActionKeyCode == Canvas.DOWN) {
                gameActionKeyCode = Canvas.UP;
            } else if (gameActionKeyCode == Canvas.UP) {
                gameActionKeyCode = Canvas.DOWN;
            } else if (gameActionKeyCode == Canvas.RIGHT) {
                gameActionKeyCode = Canvas.LEFT;
            } else if (gameActionKeyCode == Canvas.LEFT) {
                gameActionKeyCode = Canvas.RIGHT;
            }
        }
        switch (this.state) {
            case 2: {
                // Arrows and 2/4/6/8 move the cursor with wraparound: down from row 7 goes to row
                // 0.
                if (gameActionKeyCode == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                    if (this.freezeActive) {
                        return key;
                    }
                    if (this.cursorY < 7) {
                        ++this.cursorY;
                    } else {
                        this.cursorY = 0;
                    }
                    return -1000;
                }
                if (gameActionKeyCode == Canvas.UP || key == Canvas.KEY_NUM2) {
                    if (this.freezeActive) {
                        return key;
                    }
                    if (this.cursorY > 0) {
                        --this.cursorY;
                    } else {
                        this.cursorY = 7;
                    }
                    return -1000;
                }
                if (gameActionKeyCode == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                    if (this.freezeActive) {
                        return key;
                    }
                    if (this.cursorX > 0) {
                        --this.cursorX;
                    } else {
                        this.cursorX = 7;
                    }
                    return -1000;
                }
                if (gameActionKeyCode != Canvas.RIGHT && key != Canvas.KEY_NUM6) {
                    // Fire or 5 enters swap mode unless time is stopped or the cursor cell is
                    // frozen.
                    if (key != Canvas.KEY_NUM5 && gameActionKeyCode != Canvas.FIRE) break;
                    if (this.freezeActive) {
                        return key;
                    }
                    if (this.flashTimers[this.cursorX][this.cursorY] != 0) {
                        return key;
                    }
                    this.state = 3;
                    return -1000;
                }
                if (this.freezeActive) {
                    return key;
                }
                if (this.cursorX < 7) {
                    ++this.cursorX;
                } else {
                    this.cursorX = 0;
                }
                return -1000;
            }
            case 3: {
                // A frozen cursor cell refuses every key here, including the cancel key.
                if (this.flashTimers[this.cursorX][this.cursorY] != 0) {
                    return key;
                }
                if (gameActionKeyCode == Canvas.UP || key == Canvas.KEY_NUM2) {
                    // The cursor follows the moved piece to its new cell, wrapping the same way
                    // swapCell does, and state 4 then checks for a match.
                    this.swapCell(this.cells, this.cursorX, this.cursorY, 3);
                    if (this.cursorY > 0) {
                        --this.cursorY;
                    } else {
                        this.cursorY = 7;
                    }
                    this.state = 4;
                    return -1000;
                }
                if (gameActionKeyCode == Canvas.DOWN || key == Canvas.KEY_NUM8) {
                    this.swapCell(this.cells, this.cursorX, this.cursorY, 1);
                    if (this.cursorY < 7) {
                        ++this.cursorY;
                    } else {
                        this.cursorY = 0;
                    }
                    this.state = 4;
                    return -1000;
                }
                if (gameActionKeyCode == Canvas.LEFT || key == Canvas.KEY_NUM4) {
                    this.swapCell(this.cells, this.cursorX, this.cursorY, 2);
                    if (this.cursorX > 0) {
                        --this.cursorX;
                    } else {
                        this.cursorX = 7;
                    }
                    this.state = 4;
                    return -1000;
                }
                if (gameActionKeyCode != Canvas.RIGHT && key != Canvas.KEY_NUM6) {
                    if (key != Canvas.KEY_NUM5 && gameActionKeyCode != Canvas.FIRE) break;
                    // Fire or 5 cancels swap mode without moving anything.
                    this.state = 2;
                    return -1000;
                }
                this.swapCell(this.cells, this.cursorX, this.cursorY, 0);
                if (this.cursorX < 7) {
                    ++this.cursorX;
                } else {
                    this.cursorX = 0;
                }
                this.state = 4;
                return -1000;
            }
        }
        return -1000;
    }

    /**
     * Expected form: six space-separated fields after an ignored first one: avatar code, own name,
     * maxScore, own score, opponent score and colour count. The avatar id is the first digit *9
     * plus the rest, so "x 23 Ann 300 0 0 6" gives avatar 21. A missing or non-numeric field
     * throws.
     */
    public final void parseState(String message) {
        Vector<String> fields = new Vector<String>();
        int start = 0;
        for (int i = 0; i < message.length(); ++i) {
            if (message.charAt(i) != ' ') continue;
            fields.addElement(message.substring(start, i));
            start = i + 1;
        }
        fields.addElement(message.substring(start));
        this.avatarIds[0] = Integer.parseInt(String.valueOf(fields.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(fields.elementAt(1)).substring(1));
        this.playerNames[0] = String.valueOf(fields.elementAt(2));
        this.maxScore = Integer.parseInt(String.valueOf(fields.elementAt(3)));
        this.myScore = Integer.parseInt(String.valueOf(fields.elementAt(4)));
        this.opponentScore = Integer.parseInt(String.valueOf(fields.elementAt(5)));
        this.colorCount = Integer.parseInt(String.valueOf(fields.elementAt(6)));
    }

    private void drawNames(Graphics g, int leftA, int topA, int topB) {
        // The left label is right-aligned so it ends at leftA, and the icons follow it, 16 px
        // apart.
        g.drawString("(" + this.leftScoreLabel + "\u5206", leftA - MainCanvas.font.stringWidth("(" + this.leftScoreLabel + "\u5206"), topA + 16, 20);
        int offsetLeft = 0;
        int offsetRight = 0;
        for (int i = 0; i < this.leftIconCodes.length; ++i) {
            char ch;
            if (this.leftIconCodes[i] != null) {
                // 首字符为十六进制数字，与第二位组合成图标编号
                if ((ch = this.leftIconCodes[i].charAt(0)) >= 'a') {
                    ch = (char)(ch - 87);
                } else {
                    ch = (char)(ch - 48);
                }
                MainCanvas.drawIcon(g, leftA + i * 16, topA + 16, ch * 9 + (this.leftIconCodes[i].charAt(1) - 48));
                offsetLeft = (i + 1) * 16;
            }
            if (this.rightIconCodes[i] == null) continue;
            if ((ch = this.rightIconCodes[i].charAt(0)) >= 'a') {
                ch = (char)(ch - 87);
            } else {
                ch = (char)(ch - 48);
            }
            // Right-hand icons start after the mirrored label at 128-leftA, 16 px apart.
            int x = 128 - leftA + MainCanvas.font.stringWidth("(" + this.rightScoreLabel + "\u5206") + i * 16;
            MainCanvas.drawIcon(g, x, topB + 16, ch * 9 + (this.rightIconCodes[i].charAt(1) - 48));
            offsetRight = (i + 1) * 16;
        }
        g.drawString(")", leftA + offsetLeft, topA + 16, 20);
        // A right label of "r" skips the right-hand text; any right-hand icons are still drawn.
        if (this.rightScoreLabel.equals("r")) return;
        g.drawString("(" + this.rightScoreLabel + "\u5206", 128 - leftA, topB + 16, 20);
        g.drawString(")", 128 - leftA + MainCanvas.font.stringWidth("(" + this.rightScoreLabel + "\u5206") + offsetRight, topB + 16, 20);
    }
}
