/*
 * Runs one side of a two-player falling-block match on a 20-row by 12-column int grid whose cells
 * hold 0 for empty, 1 to 7 for settled piece types, 8 for walls and frozen cells, 11 to 16 for
 * special effect bricks and 17 for a freeze marker. paint() is the frame driver: it advances a
 * state machine (100 waiting, 0 setup, 1 playing, 4 result), applies gravity every dropInterval
 * frames, locks landed pieces into the grid, clears full rows, compacts rows and redraws. String
 * commands fed to processMessages set flags such as bombPending, frozen, comboState or
 * clearBottomRequested, and the next paint in state 1 consumes them, while handleKey moves the
 * active piece through the same collision helpers. Events, heights and scores go out through
 * MainCanvas.dispatchMessage as strings, many in the same forms handleCommand parses, such as "<*>
 * map:" and "<*>t 1".
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrickGame implements GameListener {

    /** 当前状态 */
    public int state; // 0 初始化  1 进行中  4 结束  100 等待
    /**
     * Frames counted since the last gravity step; reset to 0 after every gravity step and during
     * the state 0 setup.
     */
    public int tickCount;
    /**
     * Number of frames between gravity steps; state 0 sets it to 8, so the piece is stepped on
     * every eighth frame of state 1.
     */
    public int dropInterval;

    /**
     * Copied from screenWidth and screenHeight in init(); the smaller of the two divided by 20
     * gives brickSize.
     */
    private static int canvasHeight;
    private static int canvasWidth;

    /**
     * Pixel origin of grid cell (0,0); cell (col,row) is drawn at boardX + col*brickSize, boardY +
     * row*brickSize. These are static, so every instance shares the values init() sets.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Side of one cell in pixels: min(128,160)/20 = 6 with the default screen size, which matches
     * the fixed 6x6 clip used by drawBrick.
     */
    public static int brickSize;

    /**
     * Logical screen size used for the full-screen clips; drawBrick, drawBackground and the tip
     * ticker clip to a literal 128x149 area instead.
     */
    public int screenWidth = 128;
    public int screenHeight = 160;

    /**
     * Loaded by init() on each reset. brickImage is a vertical strip of 6-pixel tiles that
     * drawBrick selects by index, bgImage is drawn at the origin as the backdrop, and
     * scoreBarImage is tiled into the score bars.
     */
    public static Image brickImage, bgImage, scoreBarImage;

    /**
     * Reset to 0 by "<*>1"; drawResult shifts the banners horizontally by this amount and the
     * headline image vertically by three times it.
     */
    public int resultOffset = 0;// 绘制结果时的位移初始量
    /**
     * Size of the last gap dropFloatingRows closed (1 to 4); after a clear, paint uses it as the
     * number of rows removed for points, mapHeight and the "<*> add:" count. It keeps its old
     * value when no row moves.
     */
    public int clearedRows = 0;
    /**
     * Fall-speed mode: 0 normal (two rows per gravity step); 1, set by "<*>t 3", stops gravity
     * until 33 frames after speedUpStart while a soft drop still steps one row per frame; -1, set
     * by "<*>t 4", moves one row only on gravity steps that fall on a frame divisible by 3 and
     * blocks soft drop until 33 frames after slowDownStart.
     */
    public int comboState;
    /**
     * Result of the latest clearCompletedRows call.
     */
    public boolean anyCleared;

    /**
     * Each shape table is [rotation][row][col] over a 4x4 box, indexed by rotation 0 to 3, with 1
     * marking a filled cell. spawnPiece picks a table by pieceType 1 to 7; this first one repeats
     * the same square in all four rotations, so rotating it never changes its cells.
     */
    public int[][][] shapesOne = new int[][][]{
            {
                    {0, 1, 1, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] shapesTwo = new int[][][]{
            {
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {1, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 1, 1},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {1, 1, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] shapesThree = new int[][][]{
            {
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 1},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 0, 1, 0},
                    {1, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    /**
     * Rotations 0 and 2, and rotations 1 and 3, are identical, so this piece only alternates
     * between a vertical column and a horizontal row.
     */
    public int[][][] shapesFour = new int[][][]{
            {
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0}
            },
            {
                    {0, 0, 0, 0},
                    {0, 0, 0, 0},
                    {1, 1, 1, 1},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0}
            },
            {
                    {0, 0, 0, 0},
                    {0, 0, 0, 0},
                    {1, 1, 1, 1},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] shapesFive = new int[][][]{
            {
                    {1, 1, 0, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 0, 1, 0},
                    {0, 1, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {1, 1, 0, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 0, 1, 0},
                    {0, 1, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] shapesSix = new int[][][]{
            {
                    {0, 1, 1, 0},
                    {1, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {1, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] shapesSeven = new int[][][]{
            {
                    {1, 1, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {1, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {1, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            }
    };

    /**
     * Working copy of the active piece built by loadPiece, [rotation][row][col]; special values 11
     * to 17 may appear in it next to 1.
     */
    private int[][][] currentPiece;
    /**
     * Rotation 0 of the next piece, always taken from the plain tables by loadNextPreview.
     */
    private int[][] nextPiece;
    /**
     * Grid column and row of the 4x4 box's top-left corner; pieceY can be negative just after a
     * spawn that had to shift upward.
     */
    private int pieceX, pieceY;
    /**
     * Position and rotation at which the piece was last painted, so eraseMovingPiece can black out
     * the old cells before drawing the new ones.
     */
    private int drawnX, drawnY;
    private int rotation, drawnRotation;

    /**
     * pieceType selects the shape table, the tile pieceType-1 for plain cells and the value
     * written to the grid on landing; nextType becomes pieceType on the next spawn.
     */
    private int pieceType, nextType;

    public Random random;
    /**
     * Grid addressed as board[row][col], 20 rows by 12 columns; buildWalls sets columns 0 and 11
     * and all of row 19 to 8.
     */
    public int[][] board;
    /**
     * Per-row flag set by setCell and cleared when a row is removed or moved. dropFloatingRows
     * treats a false row as a gap to fall into, and rowDirty[19] must stay true to stop that
     * search at the floor.
     */
    public boolean rowDirty[];

    public int score;
    public int opponentScore;
    /**
     * Divisor for both score bars; 200 by default, replaced by field 3 of "<*>1" and of
     * readOpponentState. It must not be 0.
     */
    public int scoreScale;

    /**
     * Set by "<*>win" and cleared by "<*>lose"; drawResult picks the banner layout from it.
     */
    public boolean won;

    /**
     * Result images, loaded on the first drawResult call and kept afterwards.
     */
    private Image winBanner;
    private Image loseBanner;
    private Image winText;
    private Image loseText;

    /**
     * Ids passed to MainCanvas.drawIcon for the two slots: [0] at x 13, filled by
     * readOpponentState, and [1] at x 99, filled by "<*>1".
     */
    public int[] avatarIds;
    /**
     * Twelve entries; init() puts 11 + i at each even index 2i, so slot zIndex*2 holds the special
     * code 11 to 16 that replaces the 20 marker in bonus shapes. Example: zIndex 3 gives
     * pieceColors[6] = 14.
     */
    private int[] pieceColors;
    /**
     * When true, the next spawnPiece loads from the bonus tables and then clears it; set on every
     * 400th frame of state 1 and by "<*>t 1".
     */
    private boolean useBonusShapes;
    /**
     * Copy of columns 0 to 10 of the frozen row, kept by applyFreeze until restoreFrozenRow writes
     * it back.
     */
    private int[] savedRow;
    /**
     * Row that received a freeze marker; 0 doubles as "none", so applyFreeze does nothing for a
     * marker locked in row 0.
     */
    private int freezeRow;
    /**
     * Raised by "<*>t 1"; while true, loadPiece turns 20 and 11 to 16 cells into the freeze marker
     * 17, and applyFreeze clears it once the marker lands.
     */
    public boolean frozen;
    /**
     * Set by "<*>bob" or by clearing a 12 cell; explodeBomb acts on it in the same frame or the
     * next state-1 frame.
     */
    public boolean bombPending;
    /**
     * Set by "<*>t 2"; the next state-1 frame takes 50 points off score, floored at 0.
     */
    public boolean penaltyPending;
    /**
     * pieceType recorded when a 17 cell is drawn; restoreFrozenRow paints the frozen cell back as
     * a brick of this type.
     */
    private int restoreColor;
    /**
     * frameCounter when the freeze was applied; the row thaws only after 33 more frames, and a new
     * "<*>t 1" is ignored inside that window.
     */
    private int freezeStartTick;
    /**
     * Raised with rowRestorePending by applyFreeze; the thaw runs once because restoreFrozenRow
     * clears rowRestorePending.
     */
    public boolean unfreezePending;
    /**
     * Chooses which special code, pieceColors[zIndex*2], replaces 20 markers; 0 until the first
     * 400th frame, then a random value from 0 to 5.
     */
    private int zIndex;
    public boolean rowRestorePending;
    /**
     * frameCounter at the start of the current comboState 1 or -1 period; each period lasts 33
     * frames from it.
     */
    public int speedUpStart;
    public int slowDownStart;
    /**
     * Destination row of the last move in dropFloatingRows; reset to 0 for each row examined.
     */
    public int nextRowIndex;
    /**
     * Set when a 17 cell is painted; while true a new "<*>t 1" is ignored, and restoreFrozenRow
     * clears it.
     */
    private boolean freezeDrawn;
    /**
     * Texts indexed by messageIndex 0 to 5; drawTimerMessages shows opponentEvents above msgY with
     * ownEventsEnd at the bottom for right-side events, and ownEventsStart alone for left-side
     * ones.
     */
    private String opponentEvents[] = {
            "对手方块冻结",
            "方块被炸并加分",
            "己方加分",
            "对手减分",
            "对手掉速加倍",
            "取消快速下落"
    };

    private String ownEventsStart[] = {
            "方块加倍",
            "炸弹",
            "加分",
            "减分",
            "掉速加倍",
            "减速"
    };
    private String ownEventsEnd[] = {
            "冻结",
            "炸弹",
            "加分",
            "减分",
            "加速",
            "减速"
    };
    /**
     * Which side's event text drawTimerMessages is showing; each lasts 11 frames from msgStartTick
     * and is drawn only while the other side's flag is false.
     */
    private boolean leftMsgActive;
    private boolean rightMsgActive;
    private int msgStartTick;
    /**
     * Horizontal shift added to the bottom event text; init() sets it to 0.
     */
    private int msgOffsetX;
    /**
     * Index into the event text arrays, -1 when nothing is showing; a new event takes it only when
     * it is -1.
     */
    public int messageIndex;
    /**
     * One-slot queue for a right-side event raised while another is showing; a later event
     * overwrites pendingMsgIndex before it is shown.
     */
    private boolean hasPendingRight;
    private int pendingMsgIndex;
    /**
     * Set after a scoring clear so the next drawScene prints the points text once.
     */
    private boolean justCleared;
    /**
     * One-frame requests to draw the left or right icon shifted left by msgFrames pixels;
     * drawMessages drops them after one call.
     */
    private boolean leftMsgFlag;
    private boolean rightMsgFlag;
    /**
     * Screen y of the topmost block as found by drawComboText; the right-side event text is drawn
     * 20 pixels above it.
     */
    private int msgY;
    private int msgFrames;
    /**
     * Set whenever score changes; drawHeightBars dispatches "s " plus the score and clears it.
     */
    private boolean scoreDirty;
    /**
     * Row where the last piece came to rest, or -10 when it stopped at row 0 or above; after each
     * spawn it holds the new pieceY, and a negative value makes paint return early in state 1.
     */
    public int landedHeight;
    /**
     * Stack height as a row index, starting at 20; lowered to a higher landing row, raised by
     * clearedRows after clears, lowered by received garbage and by explodeBomb, and dispatched as
     * "<*> map:" plus the value when play changes it.
     */
    public int mapHeight;
    /**
     * Bonus variants matching the plain shapes in outline, each with one cell set to 20, a marker
     * that loadPiece swaps for a special code, or for 17 while frozen, at load time.
     */
    public int[][][] bonusShapesOne = new int[][][]{
            {
                    {0, 1, 20, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 20, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 20, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 20, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] bonusShapesTwo = new int[][][]{
            {
                    {0, 0, 1, 0},
                    {0, 0, 1, 0},
                    {0, 1, 20, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 20, 1, 1},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 20, 1, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {1, 1, 20, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] bonusShapesThree = new int[][][]{
            {
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 20, 1, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 20, 1, 1},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 20, 0},
                    {0, 0, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 0, 1, 0},
                    {1, 1, 20, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] bonusShapesFour = new int[][][]{
            {
                    {0, 1, 0, 0},
                    {0, 20, 0, 0},
                    {0, 1, 0, 0},
                    {0, 1, 0, 0}
            },
            {
                    {0, 0, 0, 0},
                    {0, 0, 0, 0},
                    {1, 20, 1, 1},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 0, 0},
                    {0, 20, 0, 0},
                    {0, 1, 0, 0}
            },
            {
                    {0, 0, 0, 0},
                    {0, 0, 0, 0},
                    {1, 1, 20, 1},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] bonusShapesFive = new int[][][]{
            {
                    {1, 20, 0, 0},
                    {0, 1, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 0, 1, 0},
                    {0, 20, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {1, 1, 0, 0},
                    {0, 20, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 0, 1, 0},
                    {0, 1, 20, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] bonusShapesSix = new int[][][]{
            {
                    {0, 20, 1, 0},
                    {1, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 20, 1, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 1, 0},
                    {1, 20, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 1, 20, 0},
                    {0, 0, 1, 0},
                    {0, 0, 0, 0}
            }
    };
    public int[][][] bonusShapesSeven = new int[][][]{
            {
                    {1, 20, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {1, 20, 0, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {1, 20, 1, 0},
                    {0, 0, 0, 0},
                    {0, 0, 0, 0}
            },
            {
                    {0, 1, 0, 0},
                    {0, 20, 1, 0},
                    {0, 1, 0, 0},
                    {0, 0, 0, 0}
            }
    };
    /**
     * True until drawResult has queued the play-again dialog once; init() sets it back to true for
     * the next round.
     */
    private boolean needsResultPrompt;
    /**
     * Set by a soft-drop key; while it stays set and the key is held or comboState is 1, paint
     * moves the piece one extra row per frame.
     */
    private boolean pendingDrop;
    /**
     * Text from "<*>score "; when not null it replaces the default question in the result dialog.
     */
    private String scoreText;
    /**
     * [0] comes from readOpponentState and [1] from "<*>1"; a null [1] keeps the waiting text on
     * screen and hides the right icon.
     */
    public String[] playerNames;
    /**
     * Set by "<*>3r"; the next state-1 frame empties rows 16 to 18 and lets the rows above fall.
     */
    private boolean clearBottomRequested;

    public int tipX;
    /**
     * Queue of ticker texts from "<*> tip:"; paint scrolls the head element leftward from tipX.
     */
    public Vector tips;
    public String waitingText;


    /**
     * 构造棋盘
     */
    public BrickGame() {

        // Sets up fields, loads images through init(), seeds the first nextType and an empty grid,
        // then waits in state 100; the walls are added only when state 0 runs buildWalls.
        opponentScore = 0;
        scoreScale = 200;
        avatarIds = new int[2];
        // Allocated before init() because init() writes its even slots.
        pieceColors = new int[12];
        mapHeight = 20;
        playerNames = new String[2];
        init();
        useBonusShapes = false;
        tipX = 128;
        tips = new Vector();
        random = new Random();
        waitingText = null;
        // Chosen here so the first spawnPiece already has a type to promote to pieceType.
        nextType = Math.abs(random.nextInt()) % 7 + 1;
        this.board = new int[20][12];
        rowDirty = new boolean[20];

        MainCanvas.dispatchMessage("z");
        state = 100;

        // Registers this instance as MainCanvas.gameScreen; "<*>x" sets it back to null.
        MainCanvas.gameScreen = this;
    }

    /**
     * 初始化
     */
    private void init() {
        // Derives the cell size from the screen, fixes the board origin, reloads images and resets
        // message and prompt state; called by the constructor and by every "<*>1". Example:
        // 128x160 gives min 128, and 128/20 = 6 pixels per cell.
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        int nWidth = canvasHeight;
        if (canvasWidth < canvasHeight) {
            nWidth = canvasWidth;
        }
        brickSize = nWidth / 20;
        System.out.println("BRICK_WIDTH =" + brickSize + "......................");
        boardX = 28;
        boardY = 23;

        brickImage = MainCanvas.loadImage("cube");
        bgImage = MainCanvas.loadImage("cubebg");
        scoreBarImage = MainCanvas.loadImage("m");
        int iSeed = 11;
        // Fills only even slots: i runs 0 to 5, so pieceColors[0,2,4,6,8,10] become 11 to 16; odd
        // slots stay 0 until paint's 400-frame bonus sets one of them to 1.
        for (int i = 0; i < pieceColors.length / 2; i++) {
            pieceColors[i * 2] = iSeed + i;
        }
        for (int i = 0; i < pieceColors.length; i++) {
            System.out.print(pieceColors[i] + " ");
        }
        // Eleven slots, one per column 0 to 10, matching the copy loop in applyFreeze.
        savedRow = new int[11];
        comboState = 0;
        msgOffsetX = 0;
        messageIndex = -1;
        needsResultPrompt = true;
    }

    /**
     * Writes 8 into columns 0 and 11 of every row and across row 19, then flags row 19 dirty so
     * dropFloatingRows never treats the floor as a gap.
     */
    private void buildWalls() {
        for (int i = 0; i < 20; i++) {
            board[i][0] = 8;
            board[i][board[0].length - 1] = 8;
        }
        for (int i = 0; i < board[0].length; i++) {
            board[18 + 1][i] = 8;
        }
        rowDirty[18 + 1] = true;
    }


    /**
     * 从棋盘上方投下方块
     */
    private void spawnPiece() {
        // Promotes the previewed type, loads its shape (the bonus variant when requested),
        // refreshes the preview and places the piece at column 4, row 0, rotation 0.
        pieceType = nextType;
        nextType = Math.abs(random.nextInt()) % 7 + 1;

        if (useBonusShapes) {
            switch (pieceType) {
                case 1:
                    loadPiece(bonusShapesOne);
                    break;
                case 2:
                    loadPiece(bonusShapesTwo);
                    break;
                case 3:
                    loadPiece(bonusShapesThree);
                    break;
                case 4:
                    loadPiece(bonusShapesFour);
                    break;
                case 5:
                    loadPiece(bonusShapesFive);
                    break;
                case 6:
                    loadPiece(bonusShapesSix);
                    break;
                case 7:
                    loadPiece(bonusShapesSeven);
                    break;
            }
            // The bonus request is one-shot: only this spawn uses a bonus table.
            useBonusShapes = false;
        } else {
            switch (pieceType) {
                case 1:
                    loadPiece(shapesOne);
                    break;
                case 2:
                    loadPiece(shapesTwo);
                    break;
                case 3:
                    loadPiece(shapesThree);
                    break;
                case 4:
                    loadPiece(shapesFour);
                    break;
                case 5:
                    loadPiece(shapesFive);
                    break;
                case 6:
                    loadPiece(shapesSix);
                    break;
                case 7:
                    loadPiece(shapesSeven);
                    break;
            }
        }

        // The preview always comes from the plain tables, so a bonus piece is not shown in
        // advance.
        switch (nextType) {
            case 1:
                loadNextPreview(shapesOne);
                break;
            case 2:
                loadNextPreview(shapesTwo);
                break;
            case 3:
                loadNextPreview(shapesThree);
                break;
            case 4:
                loadNextPreview(shapesFour);
                break;
            case 5:
                loadNextPreview(shapesFive);
                break;
            case 6:
                loadNextPreview(shapesSix);
                break;
            case 7:
                loadNextPreview(shapesSeven);
                break;
        }

        pieceX = 4;
        pieceY = 0;
        rotation = 0;
        // Lifts the new piece while hasCollision reports an overlap, stopping at pieceY -5.
        // Example: if the box collides at rows 0 and -1 but not at -2, the piece starts at -2;
        // paint then copies this negative row into landedHeight and dispatches "<*>lose".
        while (hasCollision()) {
            pieceY--;
            if (pieceY < -4) {
                break;
            }
        }
        // Syncs the drawn position so the next eraseMovingPiece sees no change and does not black
        // out cells of the piece that just locked.
        drawnX = pieceX;
        drawnY = pieceY;
        drawnRotation = rotation;
    }

    /**
     * 键盘处理
     */
    public final int handleKey(int keyCode) {
        // -21 opens the menu in any state. Every path returns -1000. The number keys: 5 hard drop,
        // 8 one row down, 6 right, 2 rotate, 4 left. Each negative code repeats the action of the
        // number key that follows it.
        if (keyCode == -21) {
            MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
            MainCanvas.instance.repaint();// 重画
            return -1000;
        }
        if (state == 100) {// 等待对手时不处理按键
            return -1000;
        }

        switch (keyCode) {
            // Hard drop only moves pieceY to the resting row; the piece locks on the next gravity
            // step in paint, when canMoveDown fails.
            case -20:
                hardDrop(pieceY);
                return -1000;
            case Canvas.KEY_NUM5:
                hardDrop(pieceY);
                return -1000;

            // Arms pendingDrop for paint's extra step; in comboState -1 neither this move nor
            // paint's extra step happens.
            case -6:
                pendingDrop = true;
                if (comboState == -1) {
                    return -1000;
                }
                if (canMoveDown()) {
                    pieceY++;
                }
                return -1000;
            case Canvas.KEY_NUM8:
                pendingDrop = true;
                if (comboState == -1) {
                    return -1000;
                }
                if (canMoveDown()) {
                    pieceY++;
                }
                return -1000;

            // Direction 2 means right and 1 means left for both canMoveSideways and movePiece.
            case -5:
                if (canMoveSideways(2)) {
                    movePiece(2);
                }
                return -1000;
            case Canvas.KEY_NUM6:
                if (canMoveSideways(2)) {
                    movePiece(2);
                }
                return -1000;

            // The rotation is applied only when every 1 cell of the next rotation lands on an
            // empty cell.
            case -1:
                if (canRotate()) {
                    rotate();
                }
                return -1000;
            case Canvas.KEY_NUM2:
                if (canRotate()) {
                    rotate();
                }
                return -1000;

            case -2:
                if (canMoveSideways(1)) {
                    movePiece(1);
                }
                return -1000;
            case Canvas.KEY_NUM4:
                if (canMoveSideways(1)) {
                    movePiece(1);
                }
                return -1000;
        }
        return -1000;
    }

    /**
     * 信息处理
     */
    public final byte processMessages(Vector messages) {
        // Walks the queue in order: an unhandled command (result 0) stays for a later call, a
        // handled one is removed without advancing i because the removal shifts the next element
        // into slot i, and a negative result stops the walk. The return value is 0 in every case.
        int i = 0;
        byte result;

        while (i < messages.size()) {
            if ((result = this.handleCommand((String) messages.elementAt(i))) == 0) {
                i++;
                continue;
            }
            messages.removeElementAt(i);
            if (result < 0) {
                break;
            }
        }

        return 0;
    }

    /**
     * Matches one command by prefix or equality and returns 1 when handled, -1 for "<*>x" so
     * processMessages stops, and 0 otherwise. The "<*>t N" commands also fall through to 0 outside
     * state 1, so they stay queued until play is running.
     */
    private byte handleCommand(String command) {
        if (command.startsWith("<*> tip:")) {
            tips.addElement(command.substring("<*> tip:".length(), command.length()));
            return 1;
        }
        if (command.equals("<*>win")) {
            this.won = true;
            this.score = 0;
            opponentScore = 0;
            this.state = 4;
            return 1;
        } else if (command.endsWith("<*>lose")) {
            this.won = false;
            this.score = 0;
            opponentScore = 0;
            this.state = 4;
            return 1;
        } else if (command.equals("<*>x")) {
            MainCanvas.menuScreen.busy = false;
            MainCanvas.gameScreen = null;
            System.gc();
            return -1;
        } else if (command.startsWith("<*>s ")) {
            this.opponentScore = Integer.parseInt(command.substring("<*>s ".length()));
            return 1;

        } else if(command.startsWith("<*>score ")){
            scoreText = command.substring("<*>score ".length());
            
            return 1;
        }else if (command.startsWith("<*>1")) {//游戏开始信息模块
            pieceColors = new int[12];
            useBonusShapes = false;
            frozen = false;
            bombPending = false;
            penaltyPending = false;
            unfreezePending = false;
            rowRestorePending = false;

            resultOffset = 0;

            opponentScore = 0;
            scoreText = null;

            board = new int[20][12];
            rowDirty = new boolean[20];
            mapHeight = 18 + 2;
            landedHeight = 0;

            init();

            // A bare "<*>1" waits in state 100 with no right-side player; a longer one carries
            // space-separated fields and starts play through state 0.
            if (command.length() != "<*>1".length()) {
                Vector splitParts = new Vector();

                // Splits on single spaces and adds the tail when the last character is reached.
                // Example: "<*>1 23 P 200 10 5" yields "<*>1", "23", "P", "200", "10" and "5".
                for (int splitStart = 0,
                            splitEnd = 0; splitEnd < command.length();
                     splitEnd++) {
                    if (command.charAt(splitEnd) == ' ') {
                        splitParts.addElement(command.substring(splitStart,
                                splitEnd));
                        splitStart = splitEnd + 1;
                    }
                    if (splitEnd == command.length() - 1) {
                        splitParts.addElement(command.substring(splitStart));
                    }
                }
                // Id = first digit * 9 + the remaining digits, e.g. "23" gives 2*9 + 3 = 21; the
                // field needs at least two digits for both parses to succeed.
                avatarIds[1] = Integer.parseInt(String.valueOf(splitParts.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(splitParts.elementAt(1)).substring(1));
                playerNames[1] = String.valueOf(splitParts.elementAt(2));
                scoreScale = Integer.parseInt(String.valueOf(splitParts.elementAt(3)));

                // Fields 4 and 5 set both scores, so the bars can start from nonzero values.
                score = Integer.parseInt(String.valueOf(splitParts.elementAt(4)));
                opponentScore = Integer.parseInt(String.valueOf(splitParts.elementAt(5)));

                this.state = 0;
                return 1;
            } else {
                score = 0;
                this.state = 100;
                playerNames[1] = null;
                return 1;
            }
        } 
        
        else if (command.equals("<*>t 1")) {
            // Ignored within 33 frames of the last freeze or while a freeze marker is on screen;
            // otherwise the next spawn loads a bonus shape whose special cells loadPiece turns
            // into 17. The icon nudge is requested in both cases.
            if (state == 1) {
                if (MainCanvas.frameCounter < freezeStartTick + 33 || freezeDrawn) {
                    System.out.println("不执行冻结");
                } else {
                    System.out.println("执行冻结");
                    useBonusShapes = true;
                    frozen = true;
                    freezeDrawn = false;
                }
                leftMsgFlag = true;
                msgFrames = 2;
                return 1;
            }
        } else if (command.equals("<*>t 2")) {
            if (state == 1) {
                // Only flags the penalty; paint deducts it on the next state-1 frame.
                penaltyPending = true;
                leftMsgActive = true;
                msgStartTick = MainCanvas.frameCounter;
                messageIndex = 3;
                leftMsgFlag = true;
                msgFrames = 2;
                return 1;
            }
        } else if (command.equals("<*>t 3")) {
            if (state == 1) {
                // Starts a 33-frame comboState 1 period timed from speedUpStart.
                comboState = 1;

                speedUpStart = MainCanvas.frameCounter;
                leftMsgActive = true;
                msgStartTick = MainCanvas.frameCounter;
                messageIndex = 4;
                leftMsgFlag = true;
                msgFrames = 2;
                return 1;
            }
        } else if (command.equals("<*>t 4")) {
            if (state == 1) {
                // Starts a 33-frame comboState -1 period timed from slowDownStart.
                comboState = -1;

                slowDownStart = MainCanvas.frameCounter;
                leftMsgActive = true;
                msgStartTick = MainCanvas.frameCounter;
                leftMsgFlag = true;
                msgFrames = 2;
                messageIndex = 5;
                return 1;
            }
        }

        // 游戏结束命令
        if (command.equals("<*>end")) {
            MainCanvas.dispatchMessage("end");
            return 1;
        }
        // 再来一局
        if (command.equals("con")) {
            MainCanvas.dispatchMessage("con");
            // Returns to the waiting state 100 until the next "<*>1".
            this.state = 100;
            return 1;
        }
        if (command.startsWith("<*>Q")) {
            MainCanvas.menuScreen.addDialog("<pmg(c:[exit2]结束|[\u001b等待])>对方退出");
            return 1;
        }
        // The number is a start row: fillRandomRows fills from it down to the floor, and 0 is
        // ignored.
        if (command.startsWith("<*> map:")) {
            String subString = command.substring("<*> map:".length());

            int rows = Integer.parseInt(subString);
            if (rows != 0) {
                this.fillRandomRows(Integer.parseInt(subString));
                MainCanvas.instance.repaint();
            }
            return 1;
        }
        if (command.startsWith("<*> add:")) {
            String subString = command.substring("<*> add:".length());
            int addCnt = Integer.parseInt(subString);
            // At most 20 rows are pushed, but mapHeight drops by the full count before being
            // dispatched. Example: "<*> add:2" with mapHeight 15 pushes two rows and dispatches
            // "<*> map:13".
            int garbageRows = Math.min(addCnt, board.length);

            for (int i = 0; i < garbageRows; i++) {
                addGarbageRow();
            }

            mapHeight -= addCnt;
            MainCanvas.dispatchMessage("<*> map:" + mapHeight);
            return 1;
        }
        if (command.startsWith("<*>bob")) {
            bombPending = true;
            return 1;
        }
        // Handled in paint by clearBottomRows followed by dropFloatingRows.
        if (command.startsWith("<*>3r")) {
            clearBottomRequested = true;
            return 1;
        }

        return 0;
    }

    /**
     * 绘制函数
     */
    public final void paint(Graphics g) {
        // Per-frame driver: state 100 draws the waiting screen, state 0 builds the walls and the
        // first piece and moves to 1, state 1 runs effects, gravity, locking and clearing, and
        // state 4 draws the result. The tip ticker runs after every state except when state 1
        // returns early.
        switch (state) {
            case 100:
                drawBackground(g);
                drawHeightBars(g);
                drawMessages(g);


                drawWaitingText(g);
                break;
            default:
                g.setClip(0, 0, screenWidth, screenHeight);
                if (state == 0) {
                    buildWalls();
                    spawnPiece();
                    drawBackground(g);
                    drawMovingPiece(g);
                    drawNextPreview(g);
                    tickCount = 0;
                    dropInterval = 8;
                    state = 1;
                } else if (state == 1) {
                    // A negative landedHeight means the last spawn could not fit; the frame then
                    // draws nothing further, ticker included.
                    if (landedHeight < 0) {
                        return;
                    }
                    // On every 400th frame the next spawn gets a bonus shape, and zIndex picks
                    // which code, pieceColors[zIndex*2] from 11 to 16, replaces its 20 cell.
                    if (MainCanvas.frameCounter % 400 == 0) {
                        useBonusShapes = true;
                        zIndex = Math.abs(new Random().nextInt() % 6);
                        pieceColors[this.zIndex * 2 + 1] = 1;
                    }
                    drawMessages(g);

                    drawHeightBars(g);

                    g.setClip(0, 0, screenWidth, screenHeight);

                    this.tickCount += 1;
                    this.drawTimerMessages(g);
                    // Bottom clear, bomb and penalty are applied before gravity, so their grid and
                    // score changes are in place when this frame's landing and drawScene run.
                    if (clearBottomRequested) {
                        clearBottomRows();
                        dropFloatingRows(g);
                        clearBottomRequested = false;
                    }
                    if (bombPending) {
                        explodeBomb(g);
                    }
                    if (penaltyPending) {
                        // Example: score 30 becomes 0 rather than -20, while score 120 becomes 70.
                        if (score - 50 < 0) {
                            score = 0;
                        } else {
                            score -= 50;
                        }

                        scoreDirty = true;
                        g.setColor(0xffffff);
                        g.fillRect(18 + 55, 25, 6, 57);
                        this.drawHeightBars(g);
                        penaltyPending = false;

                    }
                    // Gravity step, taken when tickCount reaches dropInterval.
                    if (this.tickCount >= dropInterval) {

                        if (canMoveDown()) {
                            // Gives a due thaw its chance to run before the piece moves.
                            restoreFrozenRow(g);
                            // Slow mode moves one row only on frames divisible by 3 until 33
                            // frames after slowDownStart, then returns to mode 0 without moving on
                            // that step.
                            if (comboState == -1) {
                                if (MainCanvas.frameCounter % 3 == 0) {
                                    if (MainCanvas.frameCounter < slowDownStart + 33) {
                                        pieceY++;
                                    } else {
                                        comboState = 0;
                                    }
                                }
                            } else {
                                // Mode 1 makes no gravity move; it ends once frameCounter passes
                                // speedUpStart + 33.
                                if (comboState == 1) {
                                    if (MainCanvas.frameCounter > speedUpStart + 33) {
                                        comboState = 0;
                                    }
                                } else {
                                    // Normal mode falls two rows per step when there is room;
                                    // canMoveDown already held for the first row.
                                    pieceY++;
                                    if (canMoveDown()) {
                                        pieceY++;
                                    }
                                }
                            }
                            eraseMovingPiece(g);
                        } else {
                            // Landing: landedHeight is the resting row, or -10 when the piece
                            // stopped at row 0 or above, which skips both the height report and
                            // the row clear below.
                            if (this.pieceY > 0) {
                                this.landedHeight = this.pieceY;
                            } else {
                                this.landedHeight = -10;
                            }
                            // Only a landing above the current stack (a smaller row index) lowers
                            // mapHeight and is reported.
                            if (mapHeight > landedHeight) {
                                if (landedHeight >= 0) {
                                    mapHeight = landedHeight;
                                    //将高度通知对方
                                    MainCanvas.dispatchMessage("<*> map:" + mapHeight);
                                }
                            }
                            // Locking order: erase the moving image, write the cells into the
                            // grid, turn a freeze marker's row into wall cells, run a due thaw,
                            // then scan up to four rows from landedHeight for full rows.
                            eraseMovingPiece(g);
                            drawActivePiece();
                            applyFreeze(g);
                            restoreFrozenRow(g);
                            if (clearCompletedRows(g, this.landedHeight)) {
                                if (landedHeight >= 0) {
                                    restoreFrozenRow(g);
                                    dropFloatingRows(g);
                                    justCleared = true;
                                    // clearedRows comes from dropFloatingRows, the gap the rows
                                    // above fell through. Points are 10, 26, 39 and 52 for 1 to 4
                                    // rows, and "<*> add:" carries one row fewer. Example: two
                                    // rows cleared gives score +26, mapHeight +2 and "<*> add:1".
                                    mapHeight += clearedRows;
                                    MainCanvas.dispatchMessage("<*> map:" + mapHeight);
                                    if (clearedRows >= 1) {
                                        MainCanvas.dispatchMessage("<*> add:" + (clearedRows - 1));
                                    }
                                    if (clearedRows == 2) {
                                        score = score + 26;
                                    }
                                    if (clearedRows == 3) {
                                        score = score + 39;
                                    }
                                    if (clearedRows == 4) {
                                        score = score + 52;
                                    }
                                    if (clearedRows == 1) {
                                        score += 10;
                                    }
                                    scoreDirty = true;
                                    // Resolves a bomb raised by a 12 cell in the cleared rows
                                    // within the same landing.
                                    explodeBomb(g);
                                }
                            }
                            // Spawns the next piece and records its row; a negative start row
                            // means the stack reached the top, and "<*>lose" is dispatched.
                            spawnPiece();
                            this.landedHeight = this.pieceY;
                            if (landedHeight < 0) {
                                MainCanvas.dispatchMessage("<*>lose");
                            }
                            drawMovingPiece(g);
                            this.drawNextPreview(g);
                        }
                        this.tickCount = 0;
                    } else {
                        // Between gravity steps only movement made by the keys is redrawn.
                        this.eraseMovingPiece(g);
                    }
                    // drawScene blacks out and repaints the whole screen each state-1 frame, after
                    // the incremental drawing above.
                    drawScene(g);
                } else if (state == 4) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawResult(g);
                }
                // Extra soft-drop step, taken only while pendingDrop is set, comboState is not -1,
                // and the key is still held or comboState is 1; otherwise pendingDrop is cleared.
                if (!MainCanvas.keyHeld && comboState != 1 || comboState == -1 || !pendingDrop) {
                    pendingDrop = false;
                    break;
                }
                if (canMoveDown()) {
                    pieceY++;
                }
                break;
        }

        // 滚动显示提示消息
        if (!tips.isEmpty()) {

            // Scrolls the head tip 5 pixels left per frame on a white box centred on y 74 until
            // its right edge passes x 0, then drops it and starts the next at x 128. Example: a
            // 40-pixel-wide tip is drawn at x 128, 123, down to -37 (34 frames) and removed at
            // -42.
            if (tipX > -MainCanvas.font.stringWidth(tips.elementAt(0).toString())) {
                g.setClip(0, 0, 128, 149);
                g.setColor(0xffffff);
                g.fillRect(tipX, 74 - MainCanvas.fontHeight / 2, MainCanvas.font.stringWidth(tips.elementAt(0).toString()), MainCanvas.fontHeight);
                g.setColor(0);
                g.drawString(tips.elementAt(0).toString(), tipX, 74 - MainCanvas.fontHeight / 2, 20);
                tipX -= 5;
            } else {
                tipX = 128;
                tips.removeElementAt(0);
            }
        }
    }

    /**
     * Copies all four rotations into a fresh currentPiece, converting markers on the way: while
     * frozen, 20 and 11 to 16 become 17; otherwise 20 and 17 become pieceColors[zIndex*2]. The
     * converted value is also written back into the passed table, so later loads of that table
     * start from it instead of 20.
     */
    private void loadPiece(int[][][] piece) {
        currentPiece = new int[4][4][4];
        for (int z = 0; z < 4; z++) {
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    if (frozen) {
                        if (piece[z][y][x] != 0) {
                            if (piece[z][y][x] == 20
                                    || piece[z][y][x] == 11
                                    || piece[z][y][x] == 12
                                    || piece[z][y][x] == 13
                                    || piece[z][y][x] == 14
                                    || piece[z][y][x] == 15
                                    || piece[z][y][x] == 16) {
                                piece[z][y][x] = 17;
                            }
                        }
                    }
                    if (!frozen) {
                        if (piece[z][y][x] == 20 || piece[z][y][x] == 17) {
                            System.out.println("isfreeze =" + frozen);
                            piece[z][y][x] = pieceColors[this.zIndex * 2];
                        }
                    }
                    currentPiece[z][y][x] = piece[z][y][x];
                }
            }
        }
    }

    // 加载下一个预览
    private void loadNextPreview(int[][][] array) {
        // Only rotation 0 is previewed.
        nextPiece = new int[4][4];

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                nextPiece[y][x] = array[0][y][x];
            }
        }
    }

    /**
     * Cycles rotation 0, 1, 2, 3, 0; callers check canRotate first.
     */
    private void rotate() { // 转
        rotation++;
        if (rotation == 4) {
            rotation = 0;
        }
    }

    /**
     * Acts only when the piece moved or rotated since it was last drawn: blacks out the old cells
     * at drawnX, drawnY and drawnRotation, paints the new position and records it. Cells equal to
     * 1 or 11 to 17 count as filled.
     */
    private synchronized void eraseMovingPiece(Graphics g) {
        if (drawnRotation != rotation || drawnX != pieceX || drawnY != pieceY) {
            g.setColor(0x000000);

            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    if (currentPiece[drawnRotation][y][x] == 1
                            || currentPiece[drawnRotation][y][x] == 11
                            || currentPiece[drawnRotation][y][x] == 12
                            || currentPiece[drawnRotation][y][x] == 13
                            || currentPiece[drawnRotation][y][x] == 14
                            || currentPiece[drawnRotation][y][x] == 15
                            || currentPiece[drawnRotation][y][x] == 16
                            || currentPiece[drawnRotation][y][x] == 17) {
                        g.fillRect(boardX + (drawnX + x) * brickSize, boardY + (drawnY + y) * brickSize, brickSize, brickSize);
                    }

                }
            }
            drawMovingPiece(g);
            this.drawnRotation = rotation;
            this.drawnX = this.pieceX;
            this.drawnY = this.pieceY;

        }
    }

    // 移动帧绘制
    private void drawMovingPiece(Graphics g) {
        // Tile choice per cell: 1 uses tile pieceType-1, 11 to 16 use tiles 9 to 14, and 17 uses
        // tile 7 and records restoreColor and freezeDrawn for the freeze logic.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (currentPiece[rotation][y][x] == 1) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, pieceType - 1);
                } else if (currentPiece[rotation][y][x] == 11) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 9);
                } else if (currentPiece[rotation][y][x] == 12) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 10);
                } else if (currentPiece[rotation][y][x] == 13) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 11);
                } else if (currentPiece[rotation][y][x] == 14) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 12);
                } else if (currentPiece[rotation][y][x] == 15) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 13);
                } else if (currentPiece[rotation][y][x] == 16) {
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 14);
                } else if (currentPiece[rotation][y][x] == 17) {
                    restoreColor = pieceType;
                    drawBrick(boardX + (pieceX + x) * brickSize, boardY + (pieceY + y) * brickSize, g, 7);
                    freezeDrawn = true;
                }
            }
        }

    }

    // 判断是否碰撞
    private boolean hasCollision() {
        // Only cells equal to 1 are tested; grid values 0 and 8 count as free here, and rows above
        // the top are clamped to row 0. Because getCell reports anything outside columns 1 to 10
        // as 1, a cell over column 0 or 11 collides.
        for (int y = 3; y >= 0; y--) {
            for (int x = 0; x < 4; x++) {
                int boardX = pieceX + x;
                int boardY = pieceY + y;
                if (boardY < 0) {
                    boardY = 0;
                }
                if (currentPiece[rotation][y][x] == 1) {
                    if (getCell(boardX, boardY) != 8
                            && getCell(boardX, boardY) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows tile n of the vertical strip brickImage by clipping to one 6x6 cell and shifting the
     * image up 6*n pixels; e.g. n = 9 draws the image at brickY - 54. The clip is then reset to
     * the 128x149 area.
     */
    private static void drawBrick(int brickX, int brickY, Graphics g, int n) {
        g.setClip(brickX, brickY, 6, 6);
        g.drawImage(brickImage, brickX, brickY - 6 * n, 20);
        g.setClip(0, 0, 128, 149);
    }

    // 绘制下一个下落的方块
    private void drawNextPreview(Graphics g) {
        // With boardX 28, boardY 23 and brickSize 6 the base point is (99, 41), so 1 cells land at
        // (54 + 6x, 1 + 6y) after the -45 and -40 offsets; the other branches add 19 and no
        // vertical offset.
        g.setColor(0x000000);
        int nextPieceX = boardX + 12 * brickSize - 1;
        int nextPieceY = boardY + 2 * brickSize + 6;

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (nextPiece[y][x] == 1) {
                    drawBrick(nextPieceX + x * brickSize - 45, nextPieceY + y * brickSize - 40, g, nextType - 1);
                }
                if (nextPiece[y][x] == 11) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 9);
                }
                if (nextPiece[y][x] == 12) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 10);
                }
                if (nextPiece[y][x] == 13) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 11);
                }
                if (nextPiece[y][x] == 14) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 12);
                }
                if (nextPiece[y][x] == 15) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 13);
                }
                if (nextPiece[y][x] == 16) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 14);
                }
                if (nextPiece[y][x] == 17) {
                    drawBrick(nextPieceX + x * brickSize + 19, nextPieceY + y * brickSize, g, 7);
                }
            }
        }
    }

    /**
     * For each column only the lowest filled cell (1 or 11 to 17) is tested against the cell
     * below; setting y to -1 ends that column's scan. Any nonzero value below blocks the fall,
     * including wall 8 and the 1 that getCell reports past the grid.
     */
    private boolean canMoveDown() {
        boolean reValue = true;
        for (int x = 0; x < 4; ++x) {
            for (int y = 3; y >= 0; y--) {
                if (currentPiece[rotation][y][x] == 1
                        || currentPiece[rotation][y][x] == 11
                        || currentPiece[rotation][y][x] == 12
                        || currentPiece[rotation][y][x] == 13
                        || currentPiece[rotation][y][x] == 14
                        || currentPiece[rotation][y][x] == 15
                        || currentPiece[rotation][y][x] == 16
                        || currentPiece[rotation][y][x] == 17) {
                    if (getCell(pieceX + x, pieceY + y + 1) != 0) {
                        reValue = false;
                    }
                    y = -1;
                }
            }
        }
        return reValue;
    }

    /**
     * Tests the next rotation at the current position; only its 1 cells are checked, and any
     * nonzero grid cell blocks.
     */
    private boolean canRotate() {
        boolean reValue = true;
        int tmpRotation = rotation + 1;
        if (tmpRotation == 4) {
            tmpRotation = 0;
        }

        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (currentPiece[tmpRotation][y][x] == 1) {
                    if (getCell(pieceX + x, pieceY + y) != 0) {
                        reValue = false;
                    }
                }
            }
        }

        return reValue;

    }

    /**
     * Direction 1 tests the leftmost 1 cell of each row against the cell to its left, any other
     * direction the rightmost against the cell to its right; the loop index is pushed past its end
     * to stop at the first hit.
     */
    private boolean canMoveSideways(int nDirection) {
        boolean reValue = true;

        for (int y = 0; y < 4; y++) {
            if (nDirection == 1) {
                for (int x = 0; x <= 3; x++) {
                    if (currentPiece[rotation][y][x] == 1) {
                        if (getCell(pieceX + x - 1, pieceY + y) != 0) {
                            reValue = false;
                        }
                        x = 4;
                    }
                }
            } else {
                for (int x = 3; x >= 0; x--) {
                    if (currentPiece[rotation][y][x] == 1) {
                        if (getCell(pieceX + x + 1, pieceY + y) != 0) {
                            reValue = false;
                        }
                        x = -1;
                    }
                }
            }
        }
        return reValue;
    }

    private void movePiece(int nDirection) {
        if (nDirection == 1) {
            pieceX--;
        } else {
            pieceX++;
        }
    }

    /**
     * Locks the piece into the grid: 1 cells take pieceType, special cells 11 to 16 keep their
     * codes, and a 17 becomes wall value 8 with its row stored in freezeRow for applyFreeze.
     */
    private void drawActivePiece() {
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (currentPiece[rotation][y][x] == 1) {
                    setCell(pieceX + x, pieceY + y, pieceType);
                }
                if (currentPiece[rotation][y][x] == 17) {
                    setCell(pieceX + x, pieceY + y, 8);
                    freezeRow = pieceY + y;
                }
                if (currentPiece[rotation][y][x] == 11) {
                    setCell(pieceX + x, pieceY + y, 11);
                }
                if (currentPiece[rotation][y][x] == 12) {
                    setCell(pieceX + x, pieceY + y, 12);
                }
                if (currentPiece[rotation][y][x] == 13) {
                    setCell(pieceX + x, pieceY + y, 13);
                }
                if (currentPiece[rotation][y][x] == 14) {
                    setCell(pieceX + x, pieceY + y, 14);
                }
                if (currentPiece[rotation][y][x] == 15) {
                    setCell(pieceX + x, pieceY + y, 15);
                }
                if (currentPiece[rotation][y][x] == 16) {
                    setCell(pieceX + x, pieceY + y, 16);
                }

            }
        }
    }

    /**
     * Only columns 1 to 10 and rows 0 to 19 are read; anything else, including wall columns 0 and
     * 11, is reported as 1 so the movement checks treat it as solid.
     */
    private int getCell(int x, int y) {
        int nReValue = 1;
        if (x > 0 && x < 11 && y >= 0 && y < 20) {
            nReValue = board[y][x];
        }
        return nReValue;
    }

    /**
     * Negative coordinates are skipped, so a piece still partly above row 0 locks without writing
     * its hidden cells; each write marks its row dirty.
     */
    private void setCell(int x, int y, int value) {
        if ((x >= 0) && (y >= 0)) {
            board[y][x] = value;
            rowDirty[y] = true;
        }
    }

    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.drawImage(bgImage, 0, 0, 20);
    }

    // 绘制场景
    private void drawScene(Graphics g) {
        // Full repaint: backdrop, moving piece, preview, texts, bars, then every grid cell in rows
        // 0 to 18 and columns 1 to 10. Each nonzero cell is drawn with tile value-1, and codes 11
        // to 17 are then overdrawn with tiles 9 to 14 and 7, so 8 and 17 share tile 7.
        g.setColor(0x000000); // 用于绘制背景
        // 绘制背景
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(bgImage, 0, 0, 20);
        drawMovingPiece(g);
        drawNextPreview(g);
        drawTimerMessages(g);
        drawMessages(g);
        drawHeightBars(g);
        for (int row = 0; row < 18 + 1; row++) {
            for (int col = 1; col < 12 - 1; col++) {
                if (board[row][col] != 0) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, board[row][col] - 1);
                }
                if (board[row][col] == 11) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 9);
                }
                if (board[row][col] == 12) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 10);
                }
                if (board[row][col] == 13) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 11);
                }
                if (board[row][col] == 14) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 12);
                }
                if (board[row][col] == 15) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 13);
                }
                if (board[row][col] == 16) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 14);
                }
                if (board[row][col] == 17) {
                    drawBrick(boardX + col * brickSize, boardY + row * brickSize, g, 7);
                }
            }
        }
        // The points text appears once after a clear, using clearedRows.
        if (justCleared) {
            this.drawComboText(g, clearedRows);
            justCleared = false;
        }
    }

    /**
     * Scans rows from nStartRow up to the smaller of nStartRow+3 and 18; a row is full when none
     * of columns 1 to 10 holds 0 or 8, so a frozen row cannot clear. Each full row fires its
     * special cells' effects, is zeroed and marked not dirty so dropFloatingRows sees it as a gap.
     * Example: nStartRow 16 scans rows 16 to 18, and 0 or less scans nothing.
     */
    private boolean clearCompletedRows(Graphics g, int nStartRow) {
        anyCleared = false;
        if (nStartRow <= 0) {
            return anyCleared;
        } else {
            int endRow = (nStartRow + 4 >= 19) ? 19 : (nStartRow + 4);

            for (int row = nStartRow; row < endRow; row++) {
                boolean efilled = true;
                for (int col = 1; col < 11; col++) {
                    if (board[row][col] == 0 || board[row][col] == 8) {
                        efilled = false;
                    }
                }
                if (efilled) {
                    rowDirty[row] = false;
                    for (int k = 1; k < 11; k++) {
                        // 处理每个特殊方块的效果
                        switch (board[row][k]) {
                            // 11 dispatches "<*>t 1"; 14, 15 and 16 below dispatch "<*>t 2" to
                            // "<*>t 4", the commands handleCommand turns into the freeze, penalty,
                            // speed-up and slow-down effects.
                            case 11:
                                MainCanvas.dispatchMessage("<*>t 1");
                                // If a right-side message is already showing, this event goes into
                                // the single pending slot; messageIndex is taken only when free.
                                if (rightMsgActive) {
                                    hasPendingRight = true;
                                    pendingMsgIndex = 0;
                                }
                                rightMsgActive = true;
                                leftMsgActive = false;
                                rightMsgFlag = true;
                                msgStartTick = MainCanvas.frameCounter;
                                if (messageIndex == -1) {
                                    messageIndex = 0;
                                }
                                msgFrames = 2;
                                break;
                            // 12 raises bombPending, which explodeBomb resolves after this
                            // landing's clear.
                            case 12:
                                bombPending = true;
                                if (rightMsgActive) {
                                    hasPendingRight = true;
                                    pendingMsgIndex = 1;
                                }
                                rightMsgActive = true;
                                leftMsgActive = false;
                                leftMsgFlag = true;
                                msgStartTick = MainCanvas.frameCounter;
                                if (messageIndex == -1) {
                                    messageIndex = 1;
                                }
                                msgFrames = 2;
                                break;
                            // 13 adds 50 points, capped here at 300 and later at 200 by
                            // drawHeightBars.
                            case 13:
                                if (rightMsgActive) {
                                    hasPendingRight = true;
                                    pendingMsgIndex = 2;
                                }
                                rightMsgActive = true;
                                leftMsgActive = false;
                                msgStartTick = MainCanvas.frameCounter;
                                if (messageIndex == -1) {
                                    messageIndex = 2;
                                }
                                score += 50;
                                if(score > 300){
                                    score = 300;
                                }
                                leftMsgFlag = true;
                                msgFrames = 2;
                                System.out.println("成绩加倍");
                                break;
                            case 14:
                                MainCanvas.dispatchMessage("<*>t 2");
                                if (rightMsgActive) {
                                    hasPendingRight = true;
                                    pendingMsgIndex = 3;
                                }
                                rightMsgActive = true;
                                leftMsgActive = false;
                                rightMsgFlag = true;
                                msgStartTick = MainCanvas.frameCounter;
                                msgFrames = 2;
                                if (messageIndex == -1) {
                                    messageIndex = 3;
                                }
                                break;
                            case 15:
                                MainCanvas.dispatchMessage("<*>t 3");
                                if (rightMsgActive) {
                                    hasPendingRight = true;
                                    pendingMsgIndex = 4;
                                }
                                rightMsgFlag = true;
                                rightMsgActive = true;
                                leftMsgActive = false;
                                msgStartTick = MainCanvas.frameCounter;
                                if (messageIndex == -1) {
                                    messageIndex = 4;
                                }
                                msgFrames = 2;

                                break;
                            case 16:
                                MainCanvas.dispatchMessage("<*>t 4");
                                rightMsgFlag = true;
                                if (rightMsgActive) {
                                    hasPendingRight = true;
                                    pendingMsgIndex = 5;
                                }
                                rightMsgActive = true;
                                leftMsgActive = false;
                                msgStartTick = MainCanvas.frameCounter;
                                if (messageIndex == -1) {
                                    messageIndex = 5;
                                }
                                msgFrames = 2;
                                break;
                        }
                        board[row][k] = 0;
                    }
                    clearRow(g, row);
                    anyCleared = true;
                }

            }

            return anyCleared;
        }
    }

    /**
     * Blacks out columns 1 to 10 of one row on screen; the grid itself is not touched.
     */
    private static void clearRow(Graphics g, int row) {
        g.setColor(0x000000);
        g.fillRect(boardX + brickSize, boardY + row * brickSize, 10 * brickSize, brickSize);
    }

    // 下落所有浮行
    private void dropFloatingRows(Graphics g) {
        // Compacts the grid in one pass from row 18 up to 1: each dirty row drops across the run
        // of non-dirty rows directly below it, at most 4, and leaves a gap for the rows above.
        // rowDirty[19] being true stops the run at the floor. Example: after rows 17 and 18 clear,
        // row 16 drops to 18 and row 15 to 17, both with clearedRows 2.
        for (int row = 18; row > 0; row--) {
            nextRowIndex = 0;
            if (!rowDirty[row]) {
                continue;
            }
            if (!rowDirty[row + 1]) {
                nextRowIndex = row + 1;
                clearedRows = 1;
                if (!rowDirty[row + 2]) {
                    nextRowIndex = row + 2;
                    clearedRows = 2;
                    if (!rowDirty[row + 3]) {
                        nextRowIndex = row + 3;
                        clearedRows = 3;
                        if (!rowDirty[row + 4]) {
                            nextRowIndex = row + 4;
                            clearedRows = 4;
                        }

                    }
                }
                //消去当前行，而不是目标行

                clearRow(g, row);

                for (int k = 1; k < 11; k++) {
                    board[nextRowIndex][k] = board[row][k];
                    board[row][k] = 0;
                }
                rowDirty[row] = false;
                rowDirty[nextRowIndex] = true;
                drawRow(g, nextRowIndex);
              }
            }
    }

    /**
     * Same tile mapping as drawScene, for one row.
     */
    private void drawRow(Graphics g, int dropRow) {
        for (int k = 1; k < 11; k++) {
            if (board[dropRow][k] != 0) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, board[dropRow][k] - 1);
            }
            if (board[dropRow][k] == 11) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 9);
            }
            if (board[dropRow][k] == 12) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 10);
            }
            if (board[dropRow][k] == 13) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 11);
            }
            if (board[dropRow][k] == 14) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 12);
            }
            if (board[dropRow][k] == 15) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 13);
            }
            if (board[dropRow][k] == 16) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 14);
            }
            if (board[dropRow][k] == 17) {
                drawBrick(boardX + k * brickSize, boardY + dropRow * brickSize, g, 7);
            }
        }
    }

    /**
     * Loads the result images on first use, draws them by the won flag with resultOffset applied,
     * then sleeps 500 ms on the painting thread and queues the play-again dialog once per round.
     */
    private void drawResult(Graphics g) {
        drawBackground(g);
        if (winBanner == null) {
            winBanner = MainCanvas.loadImage("iwin");
        }
        if (loseBanner == null) {
            loseBanner = MainCanvas.loadImage("ilose");
        }
        if (winText == null) {
            winText = MainCanvas.loadImage("win");
        }
        if (loseText == null) {
            loseText = MainCanvas.loadImage("lose");
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (won) {
            g.drawImage(winBanner, this.resultOffset, 15, 20);
            // A y of 95 minus the banner height puts the banner's bottom edge at y 95.
            g.drawImage(loseBanner, 128 - this.resultOffset - loseBanner.getWidth(), 109 - loseBanner.getHeight() - 14, 20);
            g.drawImage(winText, (128 - winText.getWidth()) / 2, 20 + this.resultOffset * 3 - 15, 20);
        } else {
            g.drawImage(winBanner, 128 - this.resultOffset - winBanner.getWidth(), 15, 20);
            g.drawImage(loseBanner, this.resultOffset, 109 - loseBanner.getHeight() - 14, 20);
            g.drawImage(loseText, (128 - loseText.getWidth()) / 2, 20 + this.resultOffset * 3 - 15, 20);
        }
        try {
            Thread.sleep(500);
        } catch (Exception exception) {
        }

        // needsResultPrompt limits this to one dialog per round; scoreText, when received,
        // replaces the default question.
        if (needsResultPrompt) {
            if (scoreText == null) {
                MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
            } else {
                MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>" + scoreText);
            }
            needsResultPrompt = false;
        }
    }


    /**
     * 成绩绘制
     */
    private void drawHeightBars(Graphics g) {
        // Clamps score to 200, then draws each bar by clipping a column of 16 stacked
        // scoreBarImage tiles, (160-40)/8+1: top 140 - value*110/scoreScale, height
        // value*98/scoreScale. Example with scoreScale 200 and score 100: top 85, height 49. The
        // opponent bar at x 105 is not clamped.
        if (score > 200) {
            score = 200;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        if (score >= 200) {
            score = 200;
        }
        g.setClip(18, 140 - score * 110 / scoreScale, 4, score * 98 / scoreScale);
        for (int i = 0; i < (screenHeight - 40) / 8 + 1; i++) {
            g.drawImage(scoreBarImage, 18, i * scoreBarImage.getHeight(), 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setClip(105, 140 - opponentScore * 110 / scoreScale, 4, opponentScore * 98 / scoreScale);
        for (int i = 0; i < (screenHeight - 40) / 8 + 1; i++) {
            g.drawImage(scoreBarImage, 105, i * scoreBarImage.getHeight(), 20);
        }
        //如果score变化则发送消息
        if (scoreDirty == true) {
            MainCanvas.dispatchMessage("s " + score);
            scoreDirty = false;
        }
    }

    /**
     * A raised flag draws that side's icon once at its rest x minus msgFrames, uses up one of the
     * shared msgFrames, and drops the flag; otherwise the icon is drawn at rest x 13 or 99 when
     * that side has a name. Example: with both flags and msgFrames 2, the left icon goes to 11 and
     * the right to 98.
     */
    private void drawMessages(Graphics g) {
        if (leftMsgFlag) {
            if (msgFrames > 0) {
                MainCanvas.drawIcon(g, 13 - msgFrames, 7, avatarIds[0]);
                msgFrames -= 1;
            }
            leftMsgFlag = false;
        } else if (playerNames[0] != null) {
            MainCanvas.drawIcon(g, 13, 7, avatarIds[0]);
        }

        if (rightMsgFlag) {
            if (msgFrames > 0) {
                MainCanvas.drawIcon(g, 99 - msgFrames, 7, avatarIds[1]);
                msgFrames -= 1;
            }
            rightMsgFlag = false;
        } else if (playerNames[1] != null) {
            MainCanvas.drawIcon(g, 99, 7, avatarIds[1]);
        }

    }

    /**
     * Turns the locked freeze marker's row into wall value 8 across columns 0 to 10, saving the
     * old cells in savedRow and painting tile 7; frozen is cleared, the thaw is scheduled for 33
     * frames later and left message 0 starts. Until the thaw the row blocks falling pieces and
     * cannot clear.
     */
    private void applyFreeze(Graphics g) {
        if (freezeRow != 0) {
            if (frozen) {
                leftMsgActive = true;
                msgStartTick = MainCanvas.frameCounter;
                messageIndex = 0;
                leftMsgFlag = true;
                msgFrames = 2;
                freezeStartTick = MainCanvas.frameCounter;
                frozen = false;
                unfreezePending = true;
                rowRestorePending = true;
                for (int col = 0; col < savedRow.length; col++) {
                    if (col != 0) {
                        drawBrick(boardX + col * brickSize,
                                boardY + freezeRow * brickSize,
                                g, 7);
                    }
                    savedRow[col] = board[freezeRow][col];
                    board[freezeRow][col] = 8;
                }
            }
        }
    }

    /**
     * Thaws once 33 frames have passed: finds the frozen row again by its 8 cells, since garbage
     * rows or compaction may have moved it, restores savedRow, and rechecks that row and the three
     * below it for full rows. Saved 0s pass through 9 only to pick the blank tile 8, saved 8s
     * become restoreColor, and codes 11 to 16 use tile value-2 to match drawScene.
     */
    private void restoreFrozenRow(Graphics g) {
        if (unfreezePending) {
            if (MainCanvas.frameCounter > freezeStartTick + 33) {
                if (rowRestorePending) {
                    rowRestorePending = false;
                    // The scan runs top to bottom, so the lowest row with an inner 8 cell becomes
                    // freezeRow.
                    for (int h = 0; h < 20; h++) {
                        for (int k = 0; k < 12; k++) {
                            if (board[h][k] == 8 && k != 0 && k != 11
                                    && h != 19) {
                                System.out.println("i =" + h);
                                freezeRow = h;
                            }
                        }
                    }
                    for (int col = 0; col < savedRow.length; col++) {
                        if (savedRow[col] == 0) {
                            savedRow[col] = 9;
                        }
                        if (savedRow[col] == 8) {
                            savedRow[col] = restoreColor;
                        }
                        if (col != 0) {
                            if (savedRow[col] == 11
                                    || savedRow[col] == 12
                                    || savedRow[col] == 13
                                    || savedRow[col] == 14
                                    || savedRow[col] == 15
                                    || savedRow[col] == 16) {
                                drawBrick(boardX + col * brickSize,
                                        boardY + freezeRow * brickSize,
                                        g, savedRow[col] - 2);
                            } else {
                                drawBrick(boardX + col * brickSize,
                                        boardY + freezeRow * brickSize,
                                        g, savedRow[col] - 1);
                            }
                        }

                        if (savedRow[col] == 9) {
                            savedRow[col] = 0;
                        }
                        board[freezeRow][col] = savedRow[col];
                    }
                    if (this.clearCompletedRows(g, freezeRow)) {

                        dropFloatingRows(g);
                    }
                    freezeRow = 0;
                    freezeDrawn = false;
                }
            }
        }
    }

    /**
     * Removes the first ten cells that are neither 0 nor 8 in reading order from the top, drawing
     * the blank tile 8 over each. After the ninth it reports mapHeight as that cell's row, plus
     * one when that row still holds a 0 or 8 cell. score is flagged for resend whether or not
     * anything was removed.
     */
    private void explodeBomb(Graphics g) {
        if (bombPending) {
            System.out.println("bomb.................");
            bombPending = false;

            int removed = 0;
            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 12; col++) {
                    if (board[row][col] != 0 && board[row][col] != 8) {
                        if (removed < 9 + 1) {
                            board[row][col] = 0;
                            drawBrick(boardX + col * brickSize,
                                    boardY + row * brickSize, g, 8);
                            removed += 1;
                            if (removed == 9) {
                                mapHeight = row;
                                for (int c = 0; c < 12; c++) {
                                    if (board[row][c] == 0 || board[row][c] == 8) {
                                        mapHeight += 1;
                                        break;
                                    }
                                }
                                MainCanvas.dispatchMessage("<*> map:" + mapHeight);
                            }
                        }
                    }

                }
            }
            scoreDirty = true;
        }
    }

    /**
     * Left texts show ownEventsStart for 11 frames from msgStartTick; right texts show
     * opponentEvents above msgY and ownEventsEnd at the bottom for 11 frames, then switch to the
     * pending index if one is queued. Each side draws only while the other is inactive,
     * messageIndex must then be 0 to 5, and ending a message sets it back to -1.
     */
    private void drawTimerMessages(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (leftMsgActive) {
            if (!rightMsgActive) {
                if (MainCanvas.frameCounter < msgStartTick + 11) {
                    g.setColor(0x000000);
                    g.drawString(ownEventsStart[messageIndex], 14 + msgOffsetX, 143, 20);

                } else {
                    g.setColor(128, 0, 0);
                    g.setClip(0, 0, 128, 149);
                    leftMsgActive = false;
                    messageIndex = -1;
                }
            }
        }
        if (rightMsgActive) {
            if (!leftMsgActive) {
                if (MainCanvas.frameCounter < msgStartTick + 11) {
                    g.setColor(0xffffff);
                    g.drawString(opponentEvents[messageIndex], 34, msgY - 20, 20);
                    g.setColor(0x000000);
                    g.drawString(ownEventsEnd[messageIndex], 14 + msgOffsetX, 143, 20);
                } else {
                    if (hasPendingRight) {
                        rightMsgActive = true;
                        messageIndex = pendingMsgIndex;
                        msgStartTick = MainCanvas.frameCounter;
                        hasPendingRight = false;
                    } else {
                        g.setColor(128, 0, 0);
                        g.setClip(0, 0, 128, 149);
                        rightMsgActive = false;
                        messageIndex = -1;
                    }
                }
            }
        }
    }

    // 绘制加分文字
    private void drawComboText(Graphics g, int i) {
        // Points text matches paint's scoring: 1 to 4 rows give 10, 26, 39 and 52, and any other
        // count leaves only the plus sign.
        String nText = "";
        switch (i) {
            case 1:
                nText = String.valueOf(10);
                break;
            case 2:
                nText = String.valueOf(26);
                break;
            case 3:
                nText = String.valueOf(39);
                break;
            case 4:
                nText = String.valueOf(52);
                break;
        }
        // Finds the first grid cell that is neither 0 nor 8, scanning rows from the top, and draws
        // the text 10 pixels above that row; msgY keeps the row's screen y for the right-side
        // event text.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 12; x++) {
                if (board[y][x] != 0 && board[y][x] != 8) {
                    g.setColor(0xffffff);
                    g.drawString("+" + nText, 40, boardY + y * brickSize - 10, 20);
                    msgY = (boardY + y * brickSize);
                    return; // 只在找到的第一个方块（最上方）处绘制
                }
            }
        }
    }

    /**
     * Fills rows from nCol, with a negative value treated as 0, down to 19 in a checkerboard: even
     * rows fill even columns and odd rows odd columns, each with a random type 1 to 7. Five of ten
     * cells per row are filled, so these rows are never full when placed, and the walls and floor
     * are rewritten afterwards. Example: nCol 17 fills row 17 at columns 1,3,5,7,9 and row 18 at
     * 2,4,6,8,10.
     */
    private void fillRandomRows(int nCol) {
        for (int row = Math.max(nCol, 0); row < 20; row++) {
            for (int col = 1; col < 11; col++) {
                if (row % 2 == 0) {
                    if (col % 2 == 0) {
                        setCell(col, row, Math.abs(new Random().nextInt() % 7) + 1);
                    }
                } else {
                    if (col % 2 == 1) {
                        setCell(col, row, Math.abs(new Random().nextInt() % 7) + 1);
                    }
                }
            }
        }
        for (int i = 0; i < 20; i++) {
            board[i][0] = 8;
            board[i][board[0].length - 1] = 8;
        }
        for (int j = 0; j < board[0].length; j++) {
            board[19 + 1 - 1][j] = 8;
        }
    }

    /**
     * Shifts rows 1 to 18 up by one, dropping row 0's old content, then refills row 18 with random
     * types and zeroes five random column picks; picks can repeat, so the number of holes varies.
     */
    private void addGarbageRow() {

        for (int i = 1; i < 19; i++) {
            for (int j = 0; j < 12; j++) {
                board[i - 1][j] = board[i][j];
                rowDirty[i] = true;
            }
        }
        int tmpRow[] = new int[5];
        for (int i = 0; i < tmpRow.length; i++) {
            tmpRow[i] = Math.abs(new Random().nextInt() % 11) + 1;
        }

        for (int col = 1; col < 11; col++) {
            setCell(col, 18, Math.abs(new Random().nextInt() % 7) + 1);
        }
        for (int i = 0; i < tmpRow.length; i++) {
            setCell(tmpRow[i], 18, 0);
        }
    }

    /**
     * Sets pieceY to the smallest row from k to 20 at which canPlaceAt fails, the first row where
     * the piece rests on something; row 20 always fails because getCell reports past-grid cells as
     * 1. Example: from pieceY 3 with the first contact at row 12, pieceY becomes 12.
     */
    private void hardDrop(int k) {
        System.out.println("y = " + pieceY);
        for (int i = 20; i >= k; i--) {
            if (!canPlaceAt(i)) {
                pieceY = i;
            }
        }
    }

    /**
     * Same test as canMoveDown for a given row y: false when any column's lowest filled cell would
     * have a non-empty cell beneath it.
     */
    private boolean canPlaceAt(int y) {
        boolean canPlace = true;
        for (int x = 0; x < 4; ++x) {
            for (int dy = 3; dy >= 0; dy--) {
                if (currentPiece[rotation][dy][x] == 1
                        || currentPiece[rotation][dy][x] == 11
                        || currentPiece[rotation][dy][x] == 12
                        || currentPiece[rotation][dy][x] == 13
                        || currentPiece[rotation][dy][x] == 14
                        || currentPiece[rotation][dy][x] == 15
                        || currentPiece[rotation][dy][x] == 16
                        || currentPiece[rotation][dy][x] == 17) {
                    if (getCell(pieceX + x, y + dy + 1) != 0) {
                        canPlace = false;// block below is occupied
                    }
                    dy = -1;
                }
            }
        }
        return canPlace;
    }


    /**
     * Parses space-separated fields into slot 0: field 1 gives the id as first digit * 9 + the
     * rest, field 2 the name, field 3 scoreScale. Example: "x 23 A 150" gives avatarIds[0] = 21
     * and scoreScale 150. The text after the last space is always added as the final field.
     */
    public final void readOpponentState(String commands) {
        Vector splitParts = new Vector();

        int splitStart = 0;
        for (int splitEnd = 0; splitEnd < commands.length(); splitEnd++) {
            if (commands.charAt(splitEnd) == ' ') {
                splitParts.addElement(commands.substring(splitStart, splitEnd));
                splitStart = splitEnd + 1;
            }
        }
        splitParts.addElement(commands.substring(splitStart));
        avatarIds[0] = Integer.parseInt(String.valueOf(splitParts.elementAt(1)).substring(0, 1)) * 9 + Integer.parseInt(String.valueOf(splitParts.elementAt(1)).substring(1));
        playerNames[0] = String.valueOf(splitParts.elementAt(2));
        scoreScale = Integer.parseInt(String.valueOf(splitParts.elementAt(3)));
    }

    /**
     * Draws two lines centred on x 64 over white boxes, the first ending at y 74 and the second
     * starting there; waitingText is left holding the second line.
     */
    private void drawWaitingText(Graphics gfx) {
        if (playerNames[1] == null) {

            waitingText = "请等待别的朋友加入游戏";
            gfx.setColor(0xffffff);
            gfx.fillRect(64 - MainCanvas.font.stringWidth(waitingText) / 2, 74 - MainCanvas.fontHeight, MainCanvas.font.stringWidth(waitingText), MainCanvas.fontHeight);

            gfx.setColor(0x000000);
            gfx.drawString(waitingText, 64 - MainCanvas.font.stringWidth(waitingText) / 2, 74 - MainCanvas.fontHeight, 20);
            waitingText = "按左键小菜单可边打边聊";
            gfx.setColor(0xffffff);
            gfx.fillRect(64 - MainCanvas.font.stringWidth(waitingText) / 2, 74, MainCanvas.font.stringWidth(waitingText), MainCanvas.fontHeight);

            gfx.setColor(0x000000);
            gfx.drawString(waitingText, 64 - MainCanvas.font.stringWidth(waitingText) / 2, 74, 20);
        }
    }

    /**
     * Empties rows 16 to 18 whether or not they are full, firing each special cell's effect as
     * clearCompletedRows does; the rows are marked not dirty so the following dropFloatingRows
     * lets the stack fall into them.
     */
    private void clearBottomRows() {
        rowDirty[16] = false;
        rowDirty[17] = false;
        rowDirty[18] = false;
        for (int y = 16; y < 19; y++) {
            for (int x = 1; x < 11; x++) {
                switch (board[y][x]) {
                    case 11:
                        MainCanvas.dispatchMessage("<*>t 1");
                        if (rightMsgActive) {
                            hasPendingRight = true;
                            pendingMsgIndex = 0;
                        }
                        rightMsgActive = true;
                        leftMsgActive = false;
                        rightMsgFlag = true;
                        msgStartTick = MainCanvas.frameCounter;
                        if (messageIndex == -1) {
                            messageIndex = 0;
                        }
                        msgFrames = 2;
                        break;
                    case 12:
                        bombPending = true;
                        if (rightMsgActive) {
                            hasPendingRight = true;
                            pendingMsgIndex = 1;
                        }
                        rightMsgActive = true;
                        leftMsgActive = false;
                        leftMsgFlag = true;
                        msgStartTick = MainCanvas.frameCounter;
                        if (messageIndex == -1) {
                            messageIndex = 1;
                        }
                        msgFrames = 2;
                        break;
                    case 13:
                        if (rightMsgActive) {
                            hasPendingRight = true;
                            pendingMsgIndex = 2;
                        }
                        rightMsgActive = true;
                        leftMsgActive = false;
                        msgStartTick = MainCanvas.frameCounter;
                        if (messageIndex == -1) {
                            messageIndex = 2;
                        }
                        score += 50;
                        if (score > 300) {
                            score = 300;
                        }
                        leftMsgFlag = true;
                        msgFrames = 2;
                        System.out.println("成绩加倍");
                        break;
                    case 14:
                        MainCanvas.dispatchMessage("<*>t 2");
                        if (rightMsgActive) {
                            hasPendingRight = true;
                            pendingMsgIndex = 3;
                        }
                        rightMsgActive = true;
                        leftMsgActive = false;
                        rightMsgFlag = true;
                        msgStartTick = MainCanvas.frameCounter;
                        msgFrames = 2;
                        if (messageIndex == -1) {
                            messageIndex = 3;
                        }
                        break;
                    case 15:
                        MainCanvas.dispatchMessage("<*>t 3");
                        if (rightMsgActive) {
                            hasPendingRight = true;
                            pendingMsgIndex = 4;
                        }
                        rightMsgFlag = true;
                        rightMsgActive = true;
                        leftMsgActive = false;
                        msgStartTick = MainCanvas.frameCounter;
                        if (messageIndex == -1) {
                            messageIndex = 4;
                        }
                        msgFrames = 2;

                        break;
                    case 16:
                        MainCanvas.dispatchMessage("<*>t 4");
                        rightMsgFlag = true;
                        if (rightMsgActive) {
                            hasPendingRight = true;
                            pendingMsgIndex = 5;
                        }
                        rightMsgActive = true;
                        leftMsgActive = false;
                        msgStartTick = MainCanvas.frameCounter;
                        if (messageIndex == -1) {
                            messageIndex = 5;
                        }
                        msgFrames = 2;
                        break;
                }
                board[y][x] = 0;
            }
        }
    }
}
