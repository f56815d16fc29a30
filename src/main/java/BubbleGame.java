/*
 * Runs one side of a two-player bubble shooter on a 128 by 149 pixel canvas. Text commands fed to
 * processMessages start rounds, apply the other player's items and push extra balls in from below,
 * while paint both advances play and draws it on every call. Balls sit in an 11-row offset grid,
 * `board`, where odd rows hold seven cells shifted half a cell right. A fired ball is moved by
 * stepShot, placed by snapBall or the ceiling case, matched by markSameColor and popMatchedBalls,
 * and unsupported balls are then dropped by dropFloatingBalls. gameState steps through 0 waiting,
 * 1 and 2 intro, 3 playing and 4 end screen.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds every piece of state for a round; a "<*>x" command detaches it from
 * MainCanvas.gameScreen.
 */
public final class BubbleGame implements GameListener {

    // sine of 0..90 degrees in 6 degree steps, scaled by 100000
    private static final int[] sinTable =
            {0, 10453, 20791, 30902, 40674, 50000, 58779, 66913, 74314, 80902, 86603, 91358, 96593, 98769, 99863, 100000};
    /**
     * The board's top-left corner in pixels. The grid is 64 px wide (eight 8 px cells), rows are 7
     * px apart and odd rows sit 4 px to the right. closeGap is the vertical tolerance in pixels
     * that snapBall uses to decide whether a shot arrived level with the top of the ball it hit.
     */
    private static int boardOriginX = 32, boardOriginY = 27, closeGap = 3;
    private Random random = new Random();
    /**
     * Static, so every instance shares them. handleKey sets them and drawAimer keeps them only
     * while MainCanvas.keyHeld is true, so a held key turns the aimer on every paint.
     */
    private static boolean pressUpHeld = false, pressDownHeld = false;
    /**
     * topRow is the highest-numbered row known to hold balls. It bounds the collision scan,
     * sendBoardState and the row-removal commands, and drawBoard reassigns it while painting.
     * endSlide drives the end-screen animation from 0 to 10.
     */
    private int topRow, endSlide;
    private int itemLabelOffset;
    /**
     * introSlide is the pixel offset of the intro animation. targetScore divides both score bars,
     * so it must be non-zero once gameState leaves 0.
     */
    private int introSlide, targetScore;
    /**
     * Index 0 holds this side's score, which is reported as "s"+score; index 1 is the other
     * player's score, set by "<*>s".
     */
    private int[] scores = new int[2];
    private String[] playerNames = new String[2];
    /**
     * Each id is the first digit of a code times 9 plus the rest of the code, so "25" gives
     * 2*9+5=23. The ids are passed to MainCanvas.drawIcon.
     */
    private int[] avatarIds = new int[2];
    /**
     * pieceKinds is the number of colours. Math.abs(nextInt() % pieceKinds) yields
     * 0..pieceKinds-1, and a zero value throws ArithmeticException. gameState selects which
     * drawing and input paths run.
     */
    private int pieceKinds, gameState;
    /**
     * Indexed by item type 0..5. Labels are looked up by activeEffect for this side's items and by
     * activeEffect-6 for the other player's items.
     */
    private String[] itemNames = {"微型手雷", "冰冻术", "积分加倍术", "积分打折术", "增加泡泡", "迷失方向"};
    /**
     * Parallel to board: -1 means no item, and 0..5 is an item type drawn as a 5 px frame of
     * bubbleFrameImage.
     */
    private int[][] itemTypes = new int[11][8];
    /**
     * effectActive[0] flags an item this side triggered, and effectActive[1] flags one the other
     * player triggered.
     */
    private boolean[] effectActive = new boolean[2];
    /**
     * activeEffect holds 0..5 for this side's items, and 7, 9, 10 or 11 for the other player's
     * items 1, 3, 4 and 5. effectTimer is a frame stamp for effect 7 and a tick count for effect
     * 11.
     */
    private int activeEffect = -1, effectTimer;
    private boolean effectRunning;
    /**
     * timeoutTicks counts frames since the last shot, and updateGame auto-fires once it exceeds
     * 66. highestRow copies topRow after each placement and picks the row that item 0 clears in
     * drawBoard.
     */
    private int timeoutTicks, highestRow;
    /**
     * While true, gameOver blocks firing and aiming, and in state 4 it selects the winning layout.
     * "<*>win" sets it, and so does markSameColor when a ball lands in row 10.
     */
    private boolean gameOver;
    /**
     * aimAngle is in degrees from 42 to 138, with 90 pointing straight up. aimSin and aimCos are
     * captured at fire time, scaled by 100000, and aimCos is negated on each wall bounce.
     */
    private int aimAngle, aimSin, aimCos;
    /**
     * Each pair is [colour, item type or -1]. nextBalls is the preview, currentBall sits in the
     * launcher, and queuedBall is the ball in flight.
     */
    private int[] nextBalls = new int[2];
    private int[] currentBall = new int[2];
    private int[] queuedBall = new int[2];
    private boolean shotInFlight = false;
    /**
     * Distance multiplier per unit of shotTime. At 90 degrees the ball rises 2*8 = 16 px per
     * frame.
     */
    private static int shotSpeedScale = 8;
    /**
     * Time since the last launch or bounce, advanced by 2 each step. The position is recomputed
     * from shotX and shotY, not accumulated, so a bounce resets it to 0.
     */
    private int shotTime;
    /**
     * shotX and shotY are the origin of the current trajectory. snapX and snapY are the last drawn
     * centre while flying and become the landed cell's top-left corner after placement.
     */
    private int shotX, shotY, snapX, snapY, landedRow, landedCol;
    /**
     * poppingCount counts falling balls in flyingBalls slots 0 and up. clearingCount counts
     * incoming balls, and clearStep is their rise step. bonusTimer counts the frames left before
     * tagged balls are emptied.
     */
    private int scoreFloatY, comboX, bonusY, poppingCount, clearingCount, clearStep = 0, bonusTimer;
    /**
     * board values: -2 is empty, 0..8 a colour, 9..17 a colour tagged as part of a matched group,
     * and 18..26 a colour temporarily marked by reachesCeiling. flyingBalls rows are [colour, x,
     * y], except slot 49, which keeps the combo count, and the target slots described in
     * findLandingSlot.
     */
    private int[][] board, flyingBalls;
    /**
     * The images are loaded when the instance is built. ballImage is a horizontal strip of 8 px
     * frames; a negative x offset and an 8x8 clip pick one frame.
     */
    private Image bgImage = MainCanvas.loadImage("bg_ppl");
    private Image ballImage = MainCanvas.loadImage("ball");
    private Image bubbleFrameImage = MainCanvas.loadImage("dj_ppl");
    private Image pointerImage = MainCanvas.loadImage("pointer");
    private Image barImage = MainCanvas.loadImage("m");
    private Image vsImage = MainCanvas.loadImage("vs");
    private Image winIcon = MainCanvas.loadImage("iwin");
    private Image loseIcon = MainCanvas.loadImage("ilose");
    private Image winText = MainCanvas.loadImage("win");
    private Image loseText = MainCanvas.loadImage("lose");
    /**
     * Static and shared. findLandingSlot sets it when an incoming ball must go below an occupied
     * cell, and dropRandomBalls consumes it to grow topRow.
     */
    private static boolean rowAdded = false;
    /**
     * Lets drawEndScreen add its dialog only once per round; "<*>1" sets it back.
     */
    private boolean endPending = true;
    /**
     * Text from "<*>score"; when non-null it replaces the default end-of-round question.
     */
    private String scoreText;
    /**
     * x of the scrolling tip, which starts at the right edge (128) and moves left 5 px per paint.
     */
    public int tipX = 128;
    public Vector tips = new Vector();
    private String leftScoreLabel = "", rightScoreLabel = "";
    /**
     * Up to five two-character icon codes per side, filled by "<*>phiz" and decoded in
     * drawScoreLabels.
     */
    private String[] leftIcons = new String[5];
    private String[] rightIcons = new String[5];
    /**
     * Scratch text reused by drawStartHint for both of its lines.
     */
    public String message = null;

    /**
     * Expects at least seven space-separated fields: [1] avatar code, [2] own name, [3] target
     * score, [4] and [5] the two scores, and [6] the colour count. Field 0 is not read. Fewer
     * fields make elementAt throw.
     */
    public final void applyInitMessage(String text) {
        Vector fields = new Vector();
        int segStart = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                fields.addElement(text.substring(segStart, i));
                segStart = i + 1;
            }
        }
        fields.addElement(text.substring(segStart));

        String idStr = (String) fields.elementAt(1);
        avatarIds[0] = Integer.parseInt(idStr.substring(0, 1)) * 9 + Integer.parseInt(idStr.substring(1));

        playerNames[0] = (String) fields.elementAt(2);
        targetScore = Integer.parseInt(String.valueOf(fields.elementAt(3)));
        scores[0] = Integer.parseInt(String.valueOf(fields.elementAt(4)));
        scores[1] = Integer.parseInt(String.valueOf(fields.elementAt(5)));
        pieceKinds = Integer.parseInt(String.valueOf(fields.elementAt(6)));

        // Sets up a fresh board with the aim straight up. topRow is 2 because rows 0..2 are filled
        // below.
        board = new int[11][8];
        flyingBalls = new int[50][3];
        topRow = 2;
        aimAngle = 90;

        // Rows 0..2 get random colours and every other cell is empty. Odd rows stop at column 6
        // because 8 - row%2 is 7 there.
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 8 - row % 2; col++) {
                if (row < 3) {
                    board[row][col] = Math.abs(random.nextInt() % pieceKinds);
                } else {
                    board[row][col] = -2;
                }
                itemTypes[row][col] = -1;
            }
        }

        // A colour of -2 in column 0 marks every flying slot as unused.
        for (int i = 0; i < 50; i++) {
            flyingBalls[i][0] = -2;
        }

        // Launcher and preview balls start with random colours and no item. State 0 waits until a
        // "<*>1" command with player data arrives.
        currentBall[0] = Math.abs(random.nextInt() % pieceKinds);
        currentBall[1] = -1;
        nextBalls[0] = Math.abs(random.nextInt() % pieceKinds);
        nextBalls[1] = -1;
        gameState = 0;
    }

    /**
     * Called by fireBall after the trigonometry is captured, so queuedBall becomes the ball now in
     * flight. The old launcher ball moves up and a fresh preview without an item is drawn.
     * Resetting timeoutTicks restarts the auto-fire countdown.
     */
    private void advanceBallQueue() {
        queuedBall[0] = currentBall[0];
        queuedBall[1] = currentBall[1];

        currentBall[0] = nextBalls[0];
        currentBall[1] = nextBalls[1];

        nextBalls[0] = Math.abs(random.nextInt() % pieceKinds);
        nextBalls[1] = -1;
        timeoutTicks = 0;
    }

    /**
     * Walks the queue in order. A result of 0 leaves the message in place and moves on, and any
     * other result removes it. A negative result also stops the walk, so later messages wait for
     * the next call. i is not advanced after a removal because the Vector shifts the next message
     * into that index. The method returns 0 whatever it processed.
     */
    public final byte processMessages(Vector messages) {
        int i = 0;
        Object o = null;
        while (i < messages.size()) {
            byte result = handleMessage((String) messages.elementAt(i));
            if (result == 0) {
                i++;
                continue;
            }
            messages.removeElementAt(i);
            if (result < 0) break;
        }
        return 0;
    }

    /**
     * Returns 0 for unrecognised text, 1 when the message is consumed, and -1 when it is consumed
     * and processing should stop. The tests are ordered: "<*>score" must come before the broader
     * "<*>s", or score text would be parsed as a number.
     */
    private byte handleMessage(String text) {
        if (text.startsWith("<*>phiz ")) {
            Vector fields = new Vector();
            int segStart = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    fields.addElement(text.substring(segStart, i));
                    segStart = i + 1;
                }
            }
            fields.addElement(text.substring(segStart));
            // A short phiz message is still consumed, so it is not retried.
            if (fields.size() < 5) return 1;

            leftScoreLabel = String.valueOf(fields.elementAt(1));
            rightScoreLabel = String.valueOf(fields.elementAt(2));

            String leftIconList = String.valueOf(fields.elementAt(3));
            String rightIconList = String.valueOf(fields.elementAt(4));

            // Each icon list is split on '}'. The piece after the last '}' is dropped by size()-1,
            // segments shorter than 4 characters are skipped, and the kept code loses its first
            // two characters. For example, "{@a3}" splits into "{@a3" and "", which yields icon
            // "a3".
            fields.removeAllElements();
            segStart = 0;
            for (int i = 0; i < leftIconList.length(); i++) {
                if (leftIconList.charAt(i) == '}') {
                    fields.addElement(leftIconList.substring(segStart, i));
                    segStart = i + 1;
                }
            }
            fields.addElement(leftIconList.substring(segStart));
            for (int i = 0; i < fields.size() - 1 && i < leftIcons.length; i++) {
                String segment = String.valueOf(fields.elementAt(i));
                if (segment.length() >= 4) {
                    leftIcons[i] = segment.substring(2);
                }
            }

            // When the right list is exactly "{@rb}", the right icons keep their previous values.
            if (rightIconList.equals("{@rb}")) return 1;

            fields.removeAllElements();
            segStart = 0;
            for (int i = 0; i < rightIconList.length(); i++) {
                if (rightIconList.charAt(i) == '}') {
                    fields.addElement(rightIconList.substring(segStart, i));
                    segStart = i + 1;
                }
            }
            fields.addElement(rightIconList.substring(segStart));
            for (int i = 0; i < fields.size() - 1 && i < rightIcons.length; i++) {
                String segment = String.valueOf(fields.elementAt(i));
                if (segment.length() >= 4) {
                    rightIcons[i] = segment.substring(2);
                }
            }

            for (int i = 0; i < rightIcons.length; i++) {
                System.out.println(rightIcons[i]);
            }
            return 1;

        } else if (text.startsWith("<*> tip:")) {
            // substring(8) strips the eight-character "<*> tip:" prefix; paint scrolls queued tips
            // one at a time.
            tips.addElement(text.substring(8, text.length()));
            return 1;

        } else if (text.equals("con")) {
            // Forwards "con" and returns to the waiting state with both scores at zero.
            MainCanvas.dispatchMessage("con");
            scores[0] = 0;
            scores[1] = 0;
            gameState = 0;
            return 1;

        } else if (text.startsWith("<*>f")) {
            // The digits after "<*>f" give how many balls to push in from below; dropRandomBalls
            // caps this at 7.
            dropRandomBalls(Integer.parseInt(text.substring(4)));
            return 1;

        } else if (text.startsWith("<*>map") || text.startsWith("<*>mag")) {
            loadBoardState(text);
            return 1;

        } else if (text.equals("<*>lose") || text.equals("<*>win")) {
            // gameOver ends up true only for "<*>win", and drawEndScreen uses it to choose the
            // layout.
            gameOver = false;
            if (text.equals("<*>win")) {
                gameOver = true;
            }
            gameState = 4;
            scores[0] = 0;
            scores[1] = 0;
            return 1;

        } else if (text.startsWith("<*>1")) {
            // Resets the round like applyInitMessage and also clears all animation, effect and
            // shot state. Scores are reset only on the no-player branch below.
            board = new int[11][8];
            flyingBalls = new int[50][3];
            topRow = 2;
            aimAngle = 90;

            for (int row = 0; row < 11; row++) {
                for (int col = 0; col < 8 - row % 2; col++) {
                    if (row < 3) {
                        board[row][col] = Math.abs(random.nextInt() % pieceKinds);
                    } else {
                        board[row][col] = -2;
                    }
                    itemTypes[row][col] = -1;
                }
            }

            for (int i = 0; i < 50; i++) {
                flyingBalls[i][0] = -2;
            }

            currentBall[0] = Math.abs(random.nextInt() % pieceKinds);
            currentBall[1] = -1;
            nextBalls[0] = Math.abs(random.nextInt() % pieceKinds);
            nextBalls[1] = -1;
            scoreText = null;
            endSlide = 0;
            scoreFloatY = 0;
            itemLabelOffset = 0;
            introSlide = 0;
            effectActive = new boolean[2];
            activeEffect = -1;
            effectTimer = 0;
            effectRunning = false;
            timeoutTicks = 0;
            gameOver = false;
            queuedBall = new int[2];
            shotX = 0;
            shotY = 0;
            snapX = 0;
            snapY = 0;
            comboX = 0;
            bonusY = 0;
            clearingCount = 0;
            clearStep = 0;
            bonusTimer = 0;
            landedCol = 0;
            landedRow = 0;
            rowAdded = false;
            endPending = true;

            // Text longer than "<*>1" carries [1] the other player's avatar code, [2] name and [3]
            // target score, and starts the intro (state 1). Exactly "<*>1" returns to waiting, and
            // the null name makes drawStartHint show its text.
            if (text.length() != 4) {
                Vector fields = new Vector();
                int segStart = 0;
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == ' ') {
                        fields.addElement(text.substring(segStart, i));
                        segStart = i + 1;
                    }
                }
                fields.addElement(text.substring(segStart));

                String idStr = (String) fields.elementAt(1);
                avatarIds[1] = Integer.parseInt(idStr.substring(0, 1)) * 9 + Integer.parseInt(idStr.substring(1));
                playerNames[1] = (String) fields.elementAt(2);
                targetScore = Integer.parseInt((String) fields.elementAt(3));
                gameState = 1;
            } else {
                scores[0] = 0;
                scores[1] = 0;
                playerNames[1] = null;
                gameState = 0;
            }
            return 1;

        } else if (text.startsWith("<*>score")) {
            // substring(9) skips "<*>score" plus one separator character.
            scoreText = text.substring(9);
            return 1;

        } else if (text.equals("<*>end")) {
            MainCanvas.dispatchMessage("end");
            return 1;

        } else if (text.startsWith("<*>s")) {
            // The digits after "<*>s" are the other player's score, which drives the right-hand
            // bar.
            scores[1] = Integer.parseInt(text.substring(4));
            return 1;

        } else if (text.equals("<*>t2")) {
            // Item 1 from the other player: effect 7 makes drawBoard show every ball in one frame
            // until 33 frames after this stamp.
            effectActive[1] = true;
            effectRunning = true;
            activeEffect = 7;
            effectTimer = MainCanvas.frameCounter;
            return 1;

        } else if (text.equals("<*>t4")) {
            // Item 3: this side loses a quarter of its score with integer division, so 10 becomes
            // 10-2=8, and the new score is reported.
            effectActive[1] = true;
            effectRunning = true;
            scores[0] -= scores[0] / 4;
            activeEffect = 9;
            MainCanvas.dispatchMessage("s" + scores[0]);
            return 1;

        } else if (text.equals("<*>t5")) {
            // Item 4: effect 10 plus seven balls pushed in from below.
            effectActive[1] = true;
            effectRunning = true;
            activeEffect = 10;
            effectTimer = 0;
            dropRandomBalls(7);
            return 1;

        } else if (text.equals("<*>t6")) {
            // Item 5: effect 11 hides the aimer in drawAimer for about 35 paints.
            effectActive[1] = true;
            effectRunning = true;
            activeEffect = 11;
            effectTimer = 0;
            return 1;

        } else if (text.equals("<*>x")) {
            // Returning -1 stops processMessages, so this instance handles nothing more from the
            // queue.
            if (MainCanvas.gameScreen == this) {
                MainCanvas.gameScreen = null;
            }
            System.gc();
            return -1;

        } else if (text.equals("<*>b")) {
            // Shifts the grid up by 4 rows. An even shift keeps parity, so each moved row has the
            // same cell count. Going in ascending order means each destination row was already
            // cleared or vacated: row 4 lands on the cleared row 0, and row 8 on the row 4 just
            // emptied.
            for (int row = 0; row < 11; row++) {
                for (int col = 0; col < 8 - row % 2; col++) {
                    if (row < 4) {
                        board[row][col] = -2;
                        itemTypes[row][col] = -1;
                    } else if (board[row][col] != -2) {
                        board[row - 4][col] = board[row][col];
                        itemTypes[row - 4][col] = itemTypes[row][col];
                        board[row][col] = -2;
                        itemTypes[row][col] = -1;
                    }
                }
            }
            // topRow moves up with the balls and is kept at 0 or above.
            if (topRow > 4) {
                topRow -= 4;
            } else {
                topRow = 0;
            }
            return -1;

        } else if (text.equals("<*>xc")) {
            // Empties up to 10 balls, scanning from topRow up to row 0 and from right to left in
            // each row. topRow becomes the row where the tenth ball went. Reaching an empty row 0,
            // column 0 ends the scan with topRow 0.
            int remaining = 10;
            removal:
            while (remaining > 0) {
                for (int row = topRow; row >= 0; row--) {
                    for (int col = 8 - row % 2 - 1; col >= 0; col--) {
                        if (board[row][col] != -2) {
                            board[row][col] = -2;
                            itemTypes[row][col] = -1;
                            remaining--;
                            if (remaining <= 0) {
                                topRow = row;
                                break removal;
                            }
                        }
                        if (row == 0 && col == 0 && board[row][col] == -2) {
                            remaining = 0;
                            topRow = 0;
                            break removal;
                        }
                    }
                }
            }
            return -1;

        } else if (text.startsWith("<*>Q")) {
            MainCanvas.menuScreen.addDialog("<pmg(c:[exit2]结束|[\u001b])>对方退出,是否继续?");
            return 1;
        }
        return 0;
    }

    /**
     * Returns -1000 for every key. Firing and aiming work only in state 3 with gameOver false, and
     * firing also needs no shot in flight and no incoming balls. The guards (at most 132, at least
     * 48) let one more 6-degree step reach exactly 138 or 42. Key -21 builds the menu from the
     * cached "gameS1" value.
     */
    public final int handleKey(int keyCode) {
        if ((keyCode == -20 || keyCode == Canvas.KEY_NUM5) && !shotInFlight && gameState == 3 && !gameOver && clearingCount == 0) {
            fireBall();
            return -1000;
        }

        if ((keyCode == -2 || keyCode == Canvas.KEY_NUM4) && gameState == 3 && !gameOver) {
            pressUpHeld = true;
            if (aimAngle <= 132) {
                aimAngle += 6;
            }
            return -1000;
        }

        if ((keyCode == -5 || keyCode == Canvas.KEY_NUM6) && gameState == 3 && !gameOver) {
            pressDownHeld = true;
            if (aimAngle >= 48) {
                aimAngle -= 6;
            }
            return -1000;
        }

        if (keyCode == -21) {
            MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), true);
        }
        return -1000;
    }

    private void fireBall() {
        // The launch point is the launcher centre (originX+32, originY+96), which is (64, 123).
        // The trigonometry is fixed here; later bounces only negate aimCos.
        shotX = boardOriginX + 32;
        shotY = boardOriginY + 96;
        snapX = shotX;
        snapY = shotY;
        aimSin = sinScaled(aimAngle);
        aimCos = cosScaled(aimAngle);
        shotInFlight = true;
        shotTime = 0;
        advanceBallQueue();
    }

    /**
     * Moves each falling ball down 12 px per frame. Balls past y 100 are removed by shifting later
     * entries down, which keeps slots 0..poppingCount-1 packed, and the freed last slot gets
     * colour -2.
     */
    private void dropPoppingBalls() {
        if (poppingCount > 0) {
            for (int i = 0; i < poppingCount; i++) {
                flyingBalls[i][2] += 12;
            }
        }
        for (int i = 0; i < poppingCount; i++) {
            if (flyingBalls[i][2] > 100) {
                for (int j = i; j < poppingCount - 1; j++) {
                    flyingBalls[j][0] = flyingBalls[j + 1][0];
                    flyingBalls[j][1] = flyingBalls[j + 1][1];
                    flyingBalls[j][2] = flyingBalls[j + 1][2];
                }
                flyingBalls[poppingCount - 1][0] = -2;
                poppingCount--;
            }
        }
    }

    /**
     * One frame of flight. The candidate position is origin plus shotTime*8*trig/100000: at 90
     * degrees, shotTime 2 gives y 123-16=107. The checks run in order: left wall, right wall,
     * ceiling, then ball collisions.
     */
    private void stepShot() {
        int radius = 4;
        int row = 0, col = 0;

        shotTime += 2;
        int nextX = shotX + shotTime * shotSpeedScale * aimCos / 100000;
        int nextY = shotY - shotTime * shotSpeedScale * aimSin / 100000;

        // Hitting the left wall restarts the trajectory at the wall from the last drawn y with the
        // horizontal direction reversed; this step does not advance the ball vertically.
        if (nextX - radius <= boardOriginX) {
            shotX = boardOriginX + radius;
            shotY = snapY;
            snapX = boardOriginX + radius;
            shotTime = 0;
            aimCos = 0 - aimCos;
            return;
        }
        if (nextX + radius >= boardOriginX + 64) {
            shotX = boardOriginX + 64 - radius;
            shotY = snapY;
            snapX = boardOriginX + 64 - radius;
            shotTime = 0;
            aimCos = 0 - aimCos;
            return;
        }
        // At the ceiling, the column is (x-originX)/8, so x 50 gives column 2. If that cell is
        // occupied the ball snaps beneath it, using snapX, which equals a wall x right after a
        // bounce.
        if (nextY - radius <= boardOriginY) {
            if (board[0][(nextX - boardOriginX) / 8] != -2) {
                snapBall(0, (nextX - boardOriginX) / 8, snapX);
                return;
            }
            // An empty row-0 cell takes the ball directly, its item is copied, and matching runs
            // as in snapBall.
            board[0][(nextX - boardOriginX) / 8] = queuedBall[0];
            if (queuedBall[1] != -1) {
                itemTypes[0][(nextX - boardOriginX) / 8] = queuedBall[1];
            }
            snapX = nextX;
            snapY = boardOriginY + radius;
            markSameColor(0, (snapX - boardOriginX) / 8, queuedBall[0]);
            if (popMatchedBalls()) {
                dropFloatingBalls();
                MainCanvas.dispatchMessage("s" + scores[0]);
            }
            shotInFlight = false;
            return;
        }
        // Scans from topRow up toward row 0. Only colours 0..8 collide, so tagged balls waiting to
        // be cleared let the shot pass.
        for (int r = topRow; r >= 0; r--) {
            for (int c = 0; c < 8 - r % 2; c++) {
                // The cell centre is originX + parity*4 + col*8 + 4 and originY + row*7 + 4; row
                // 1, column 2 gives (56, 38).
                if (withinRadius(nextX, nextY, boardOriginX + r % 2 * radius + c * 8 + radius, boardOriginY + r * 7 + radius)
                        && board[r][c] >= 0 && board[r][c] < 9) {
                    snapBall(r, c, nextX);
                    return;
                }
                // Reaching the last cell of row 0 without a hit records the current position for
                // drawShot; the shot continues next frame.
                if (r == 0 && c == 7 - r % 2) {
                    snapX = nextX;
                    snapY = nextY;
                    return;
                }
            }
        }
    }

    /**
     * Counts cells tagged 9..17 in rows 0..9. With three or more, the tags are kept: drawBoard
     * highlights them and fires their items, and updateGame empties them after bonusTimer's 4
     * frames. The count is also added to the score, dispatched as "f"+count and stored in
     * flyingBalls[49][0] for drawCombo. With fewer, subtracting 9 restores the original colours.
     */
    private boolean popMatchedBalls() {
        int count = 0;
        int row = 0;
        while (row < 10) {
            int col = 0;
            while (col < 8 - row % 2) {
                if (board[row][col] > 8 && board[row][col] < 18) {
                    count++;
                }
                col++;
            }
            row++;
        }
        if (count >= 3) {
            scores[0] += count;
            MainCanvas.dispatchMessage("f" + count);
            flyingBalls[49][0] = count;
            bonusTimer = 4;
            return true;
        }
        row = 0;
        while (row < 10) {
            int col = 0;
            while (col < 8 - row % 2) {
                if (board[row][col] > 8 && board[row][col] < 18) {
                    board[row][col] -= 9;
                }
                col++;
            }
            row++;
        }
        return false;
    }

    // balls of the same colour connected to the given cell are tagged by adding 9
    private void markSameColor(int row, int col, int color) {
        int parity = row % 2;
        // A ball landing in row 10 ends the game instead of being matched.
        if (row == 10) {
            gameOver = true;
            MainCanvas.dispatchMessage("~lose");
            return;
        }
        if (board[row][col] == color) {
            board[row][col] = board[row][col] + 9;
        }
        // No neighbour shares the colour, so none of the recursive checks below could match.
        if (isFreeSlot(row, col, color)) {
            return;
        }
        // The col and row tests keep each index inside the grid; for example, row 0 has no row
        // above.
        if (col != 7 && row != 0 && board[row - 1][col + parity] == color) {
            markSameColor(row - 1, col + parity, color);
        }
        if (col != 7 && row != 9 && board[row + 1][col + parity] == color) {
            markSameColor(row + 1, col + parity, color);
        }
        if ((col == 0 && parity != 0 || col != 0) && row != 0 && board[row - 1][col + parity - 1] == color) {
            markSameColor(row - 1, col + parity - 1, color);
        }
        if (col != 0 && board[row][col - 1] == color) {
            markSameColor(row, col - 1, color);
        }
        if ((col == 0 && parity != 0 || col != 0) && row != 9 && board[row + 1][col + parity - 1] == color) {
            markSameColor(row + 1, col + parity - 1, color);
        }
        if (col != 7 - parity && board[row][col + 1] == color) {
            markSameColor(row, col + 1, color);
        }
    }

    /**
     * Scans rows 0..9. Any colour 0..8 ball with no path to row 0 through other colour 0..8 balls
     * falls. Tagged group cells count as gaps because reachesCeiling stops at values of 9 or more.
     * Each fallen ball scores 1 and enters flyingBalls at slot poppingCount-1.
     */
    private void dropFloatingBalls() {
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 8 - row % 2; col++) {
                int color = board[row][col];
                // Both branches undo the +18 visit marks, because reachesCeiling can return true
                // early with marks left behind; each search therefore starts clean.
                if (board[row][col] < 0 || board[row][col] >= 9 || reachesCeiling(row, col)) {
                    for (int r = 0; r < 10; r++) {
                        for (int c = 0; c < 8 - r % 2; c++) {
                            if (board[r][c] > 17 && board[r][c] < 27) {
                                board[r][c] -= 18;
                            }
                        }
                    }
                    continue;
                }
                poppingCount++;
                scores[0]++;
                board[row][col] = -2;
                itemTypes[row][col] = -1;
                flyingBalls[poppingCount - 1][0] = color;
                // x is the cell's left edge and y its vertical centre; drawFlyingBalls draws from
                // y-4.
                flyingBalls[poppingCount - 1][1] = boardOriginX + 8 * col + row % 2 * 4;
                flyingBalls[poppingCount - 1][2] = boardOriginY + 7 * row + 4;
                for (int rr = 0; rr < 10; rr++) {
                    for (int cc = 0; cc < 8 - rr % 2; cc++) {
                        if (board[rr][cc] > 17 && board[rr][cc] < 27) {
                            board[rr][cc] -= 18;
                        }
                    }
                }
            }
        }
    }

    // visited balls are tagged by adding 18 until the caller resets them
    private boolean reachesCeiling(int row, int col) {
        int parity = row % 2;
        if (row == 0 && board[row][col] >= 0 && board[row][col] < 9) {
            return true;
        }
        if (board[row][col] < 0 || board[row][col] >= 9) {
            return false;
        }
        board[row][col] += 18;
        if (col != 0 && reachesCeiling(row, col - 1)) {
            return true;
        }
        // The row != 9 guard keeps the search in rows 0..9, so balls in row 10 never form part of
        // a path.
        if (col != 7 && row != 9 && reachesCeiling(row + 1, col + parity)) {
            return true;
        }
        // No row test is needed here, because row 0 always returns at one of the first two checks.
        if (col != 7 && reachesCeiling(row - 1, col + parity)) {
            return true;
        }
        if ((col == 0 && parity != 0 || col != 0) && row != 9 && reachesCeiling(row + 1, col + parity - 1)) {
            return true;
        }
        if ((col == 0 && parity != 0 || col != 0) && reachesCeiling(row - 1, col + parity - 1)) {
            return true;
        }
        if (col != 7 - parity && reachesCeiling(row, col + 1)) {
            return true;
        }
        return false;
    }

    /**
     * True when none of the up to six neighbours holds exactly this colour. The lower neighbours
     * are read without a row test; markSameColor has already returned for row 10, so row+1 is at
     * most 10 and still inside the grid.
     */
    private boolean isFreeSlot(int row, int col, int color) {
        int parity = row % 2;
        if (col != 0 && board[row][col - 1] == color) {
            return false;
        }
        if ((col == 0 && parity != 0 || col != 0) && board[row + 1][col + parity - 1] == color) {
            return false;
        }
        if ((col == 0 && parity != 0 || col != 0) && row != 0 && board[row - 1][col + parity - 1] == color) {
            return false;
        }
        if (col != 7 && row != 0 && board[row - 1][col + parity] == color) {
            return false;
        }
        if (col != 7 && board[row + 1][col + parity] == color) {
            return false;
        }
        if (col != 7 - parity && board[row][col + 1] == color) {
            return false;
        }
        return true;
    }

    /**
     * Puts queuedBall in a free cell next to the ball hit at (row, col); x is the shot's x. A shot
     * resting against the right wall (originX+60) goes one row down and one column toward that
     * wall. One against the left wall (originX+4) goes to column 0 of the next row. Otherwise,
     * comparing snapX with the hit cell's left edge picks the left or the right approach, and each
     * approach tries up, then beside, then below.
     */
    private void snapBall(int row, int col, int x) {
        int parity = row % 2;
        if (x == boardOriginX + 64 - 4) {
            board[row + 1][col + parity * 2 - 1] = queuedBall[0];
            landedRow = row + 1;
            landedCol = col + parity * 2 - 1;
            markSameColor(row + 1, col + parity * 2 - 1, queuedBall[0]);
        } else if (x == boardOriginX + 4) {
            board[row + 1][0] = queuedBall[0];
            landedRow = row + 1;
            landedCol = 0;
            markSameColor(row + 1, 0, queuedBall[0]);
        } else if (snapX <= boardOriginX + col * 8 + parity * 4) {
            // Goes up-left only when x is within the left half of the hit ball and the last y is
            // less than closeGap (3 px) below the ball's top. The row must not be 0, and both the
            // up-left cell and the cell left of it must be empty.
            if (x <= boardOriginX + 4 + col * 8 + parity * 4 && snapY - (boardOriginY + row * 7) < closeGap
                    && row > 0 && col + parity > 1 && board[row - 1][col + parity - 2] == -2 && board[row - 1][col + parity - 1] == -2) {
                board[row - 1][col + parity - 1] = queuedBall[0];
                landedRow = row - 1;
                landedCol = col + parity - 1;
                markSameColor(row - 1, col + parity - 1, queuedBall[0]);
            } else if ((x > boardOriginX + 4 + col * 8 + parity * 4 && snapY - (boardOriginY + row * 7) > closeGap
                    || x < boardOriginX + 4 + col * 8 + parity * 4) && col > 0 && board[row][col - 1] == -2) {
                board[row][col - 1] = queuedBall[0];
                landedRow = row;
                landedCol = col - 1;
                markSameColor(row, col - 1, queuedBall[0]);
            } else if (board[row + 1][col + parity - 1] >= 0) {
                snapBall(row + 1, col + parity - 1, x - 8);
            } else {
                board[row + 1][col + parity - 1] = queuedBall[0];
                landedRow = row + 1;
                landedCol = col + parity - 1;
                markSameColor(row + 1, col + parity - 1, queuedBall[0]);
            }
        } else if (snapX > boardOriginX + col * 8 + parity * 4) {
            if (x <= boardOriginX + 4 + col * 8 + parity * 4 && snapY - (boardOriginY + row * 7) < closeGap
                    && row > 0 && col < 6 && board[row - 1][col + parity + 1] == -2 && board[row - 1][col + parity] == -2) {
                board[row - 1][col + parity] = queuedBall[0];
                landedRow = row - 1;
                landedCol = col + parity;
                markSameColor(row - 1, col + parity, queuedBall[0]);
            } else if ((x < boardOriginX + 4 + col * 8 + parity * 4 && snapY - (boardOriginY + row * 7) > closeGap
                    || x > boardOriginX + 4 + col * 8 + parity * 4) && col <= 6 - parity
                    && board[row][col + 1] == -2 && board[row + 1][col + parity] == -2) {
                board[row][col + 1] = queuedBall[0];
                landedRow = row;
                landedCol = col + 1;
                markSameColor(row, col + 1, queuedBall[0]);
            } else if (parity == 0 && col == 7 && board[row + 1][col - 1] == -2) {
                board[row + 1][col - 1] = queuedBall[0];
                landedRow = row + 1;
                landedCol = col - 1;
                markSameColor(row + 1, col - 1, queuedBall[0]);
            } else if (board[row + 1][col + parity] >= 0) {
                snapBall(row + 1, col + parity, x - 8);
            } else {
                board[row + 1][col + parity] = queuedBall[0];
                landedRow = row + 1;
                landedCol = col + parity;
                markSameColor(row + 1, col + parity, queuedBall[0]);
            }
        }
        // topRow grows to cover the landed row, and highestRow follows it.
        topRow = topRow < landedRow ? landedRow : topRow;
        highestRow = topRow;
        if (queuedBall[1] != -1) {
            itemTypes[landedRow][landedCol] = queuedBall[1];
        }
        // snapX and snapY now hold the landed cell's top-left corner, which drawCombo uses as the
        // start of the "+n" text.
        snapX = boardOriginX + landedCol * 8 + landedRow % 2 * 4;
        snapY = boardOriginY + 7 * landedRow;
        if (popMatchedBalls()) {
            dropFloatingBalls();
            MainCanvas.dispatchMessage("s" + scores[0]);
        }
        shotInFlight = false;
    }

    /**
     * Compares squared distance with 64, so anything within 8 px of a cell centre hits. Offsets
     * (5, 6) give 61 and hit; (6, 6) give 72 and miss.
     */
    private static boolean withinRadius(int x, int y, int cx, int cy) {
        if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= 64) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame logic, called by paint in every state except 0, so the game advances only as fast
     * as paints arrive.
     */
    private void updateGame() {
        timeoutTicks++;
        // Auto-fires after 67 frames without a shot, under the same conditions as the fire key.
        if (timeoutTicks > 66 && !shotInFlight && gameState == 3 && !gameOver && clearingCount == 0) {
            fireBall();
        }
        // Every 7th value of MainCanvas.frameCounter, the board and items are encoded and
        // dispatched.
        if (MainCanvas.frameCounter % 7 == 0) {
            sendBoardState();
        }
        // Every 400th frame the preview ball gains a random item 0..5; advanceBallQueue gives the
        // next preview no item again.
        if (MainCanvas.frameCounter % 400 == 0) {
            nextBalls[1] = Math.abs(random.nextInt() % 6);
        }
        if (shotInFlight) {
            stepShot();
        }
        dropPoppingBalls();
        // Four frames after a successful pop, tagged cells become empty and the combo count is
        // cleared, which ends drawCombo's text.
        if (bonusTimer > 0 && --bonusTimer == 0) {
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 8 - row % 2; col++) {
                    if (board[row][col] > 8 && board[row][col] < 18) {
                        board[row][col] = -2;
                        flyingBalls[49][0] = -2;
                    }
                }
            }
        }
    }

    /**
     * State 0 draws only the background, the bottom avatars and the waiting hint. The other states
     * advance the game once, then draw the layers. The first queued tip scrolls left 5 px per
     * paint on a white strip centred near y 74 until its whole width has passed x 0; a 60 px tip
     * takes about 38 paints. The next tip then starts at 128.
     */
    public final void paint(Graphics g) {
        if (gameState != 0) {
            updateGame();
            g.setClip(0, 0, 128, 149);
            g.drawImage(bgImage, 0, 0, 20);
            g.setClip(0, 0, 128, 149);
            drawGameLayer(g);
            drawIntro(g);
            drawScoreBars(g);
            drawEffectLabel(g);
            drawEndScreen(g);
        } else {
            g.setClip(0, 0, 128, 149);
            g.drawImage(bgImage, 0, 0, 20);
            drawIntro(g);
            drawStartHint(g);
        }
        if (!tips.isEmpty()) {
            if (tipX > -MainCanvas.font.stringWidth(tips.elementAt(0).toString())) {
                g.setClip(0, 0, 128, 149);
                g.setColor(16777215);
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
     * Shown only while there is no other player. Two lines are centred at x 64 just above and
     * below y 74, reusing the message field.
     */
    private void drawStartHint(Graphics g) {
        if (playerNames[1] == null) {
            message = "请等待别的朋友加入游戏";
            g.setColor(16777215);
            g.fillRect(64 - MainCanvas.font.stringWidth(message) / 2, 74 - MainCanvas.fontHeight, MainCanvas.font.stringWidth(message), MainCanvas.fontHeight);
            g.setColor(0);
            g.drawString(message, 64 - MainCanvas.font.stringWidth(message) / 2, 74 - MainCanvas.fontHeight, 20);
            message = "按左键小菜单可边打边聊";
            g.setColor(16777215);
            g.fillRect(64 - MainCanvas.font.stringWidth(message) / 2, 74, MainCanvas.font.stringWidth(message), MainCanvas.fontHeight);
            g.setColor(0);
            g.drawString(message, 64 - MainCanvas.font.stringWidth(message) / 2, 74, 20);
        }
    }

    private void drawScoreBars(Graphics g) {
        // Bar height is score*76/targetScore with its bottom at y 115, and a 6 px clip limits the
        // drawing to the bar. With target 120 and score 60 the bar is 38 px and starts at y 77.
        g.setClip(16, 115 - scores[0] * 76 / targetScore, 6, scores[0] * 76 / targetScore);
        for (int i = 0; i <= 8; i++) {
            // Above five sixths of the target (score*18 > target*15), the image is drawn shifted
            // left by half its width, so the clip shows its other half. Nine stacked copies from y
            // 39 cover the whole bar.
            if (scores[0] * 18 > targetScore * 15) {
                g.drawImage(barImage, 16 - barImage.getWidth() / 2, i * barImage.getHeight() + 39, 20);
            } else {
                g.drawImage(barImage, 16, i * barImage.getHeight() + 39, 20);
            }
        }
        g.setClip(106, 115 - scores[1] * 76 / targetScore, 6, scores[1] * 76 / targetScore);
        for (int i = 0; i <= 8; i++) {
            if (scores[1] * 18 > targetScore * 15) {
                g.drawImage(barImage, 106 - barImage.getWidth() / 2, i * barImage.getHeight() + 39, 20);
            } else {
                g.drawImage(barImage, 106, i * barImage.getHeight() + 39, 20);
            }
        }
        g.setClip(0, 0, 128, 149);
    }

    /**
     * While slot 49 holds a pop count above 2, "+n" starts at the landed cell and moves 10 px down
     * per paint, where n is the pop count plus the balls still falling. Once updateGame clears the
     * count, the offset resets to 0 for the next combo.
     */
    private void drawCombo(Graphics g) {
        int comboPlusFont;
        if (flyingBalls[49][0] > 2) {
            if (scoreFloatY == 0) {
                comboX = snapX - 4;
                bonusY = snapY;
            }
            scoreFloatY += 10;
            g.setColor(255, 255, 255);
            g.setClip(comboX, bonusY + scoreFloatY, 40, MainCanvas.fontHeight);
            comboPlusFont = flyingBalls[49][0] + poppingCount;
            g.drawString("+" + comboPlusFont, comboX, bonusY + scoreFloatY, 20);
        } else {
            scoreFloatY = 0;
        }
    }

    /**
     * itemLabelOffset grows 5 per paint, so a label lasts until it passes 90 (19 paints). Items 0
     * and 2 shake in place, other items of this side scroll right, and the other player's items
     * scroll left from x 97. On expiry, effects 9, 10 and 0..5 are cleared; 7 and 11 end on their
     * own timers in drawBoard and drawAimer.
     */
    private void drawEffectLabel(Graphics g) {
        if (effectRunning && gameState == 3) {
            itemLabelOffset += 5;
            g.setColor(0, 0, 0);
            if (effectActive[0] && activeEffect < 6) {
                if (activeEffect == 0 || activeEffect == 2) {
                    // frameCounter/4%2 is 0 or 1, so x switches between 41 and 36 every four
                    // frames.
                    g.setClip(41 + MainCanvas.frameCounter / 4 % 2 * -1 * 5, 138, 50, 18);
                    g.drawString(itemNames[activeEffect], 41 + MainCanvas.frameCounter / 4 % 2 * -1 * 5, 140, 20);
                } else {
                    g.setClip(31, 138, 66, 14);
                    g.drawString(itemNames[activeEffect], itemLabelOffset, 140, 20);
                }
            }
            if (activeEffect > 6) {
                g.setClip(31, 138, 66, 14);
                // activeEffect-6 maps codes 7..11 back to item indices 1..5.
                g.drawString(itemNames[activeEffect - 6], 97 - itemLabelOffset, 140, 20);
            }
            if (itemLabelOffset > 90) {
                if (activeEffect == 9 || activeEffect == 10) {
                    activeEffect = -1;
                    effectActive[1] = false;
                }
                if (activeEffect < 6 && activeEffect >= 0) {
                    activeEffect = -1;
                    effectActive[0] = false;
                }
                itemLabelOffset = 0;
                effectRunning = false;
            }
        }
    }

    /**
     * In state 1, introSlide grows 5 per paint and the two players slide in from opposite sides.
     * At 134 (27 paints) Thread.sleep pauses the painting thread for a second before state 2.
     * State 2 grows it 10 per paint and moves icons and the vs image apart for 5 paints before
     * play starts in state 3.
     */
    private void drawIntro(Graphics g) {
        if (gameState == 1) {
            g.setColor(0, 0, 0);
            introSlide += 5;
            MainCanvas.drawIcon(g, introSlide, (149 - vsImage.getHeight()) / 2 - 16 - 10, avatarIds[0]);
            // The name is drawn to the left of the icon, so its right end meets the icon's x.
            g.drawString(playerNames[0], introSlide - Font.getDefaultFont().stringWidth(playerNames[0]),
                    (149 - vsImage.getHeight()) / 2 - 16 - 10, 20);
            MainCanvas.drawIcon(g, 128 - introSlide, (149 + vsImage.getHeight()) / 2 + 10, avatarIds[1]);
            g.drawString(playerNames[1], 128 - introSlide + 18, (149 + vsImage.getHeight()) / 2 + 10, 20);
            g.drawImage(vsImage, (128 - vsImage.getWidth()) / 2, (149 - vsImage.getHeight()) / 2, 20);
            drawScoreLabels(g, introSlide, (149 - vsImage.getHeight()) / 2 - 16 - 10, (149 + vsImage.getHeight()) / 2 + 10);
            if (introSlide >= 134) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                gameState = 2;
                introSlide = 0;
            }
        } else if (gameState == 2) {
            introSlide += 10;
            MainCanvas.drawIcon(g, 64 - introSlide + 20, (149 - vsImage.getHeight()) / 2 - 10 + introSlide - 10, avatarIds[0]);
            MainCanvas.drawIcon(g, 64 + introSlide - 20, (149 + vsImage.getHeight()) / 2 + introSlide - 7, avatarIds[1]);
            g.drawImage(vsImage, (128 - vsImage.getWidth()) / 2, (149 - vsImage.getHeight()) / 2 + introSlide, 20);
            if (introSlide >= 50) {
                gameState = 3;
                introSlide = 0;
            }
        } else {
            // The left avatar shakes while an effect from the other player or this side's item 0
            // or 2 is active. The right avatar shakes while another item of this side is active.
            if (effectActive[1] || activeEffect == 0 || activeEffect == 2) {
                MainCanvas.drawIcon(g, 5 + MainCanvas.frameCounter / 4 % 2 * -1 * 3, 137, avatarIds[0]);
                MainCanvas.drawIcon(g, 109, 137, avatarIds[1]);
            } else if (effectActive[0]) {
                MainCanvas.drawIcon(g, 3, 137, avatarIds[0]);
                MainCanvas.drawIcon(g, 111 + MainCanvas.frameCounter / 4 % 2 * -1 * 3, 137, avatarIds[1]);
            } else {
                if (playerNames[0] != null) {
                    MainCanvas.drawIcon(g, 3, 137, avatarIds[0]);
                }
                if (playerNames[1] != null) {
                    MainCanvas.drawIcon(g, 109, 137, avatarIds[1]);
                }
            }
        }
    }

    /**
     * endSlide grows once per paint up to 10, and the headline moves from y 5 to 35
     * (20+endSlide*3-15). After that, endPending lets the replay dialog be added only once, with
     * scoreText replacing the default question.
     */
    private void drawEndScreen(Graphics g) {
        if (gameState == 4) {
            g.setClip(0, 0, 128, 149);
            if (gameOver) {
                g.drawImage(winIcon, endSlide, 0, 20);
                g.drawImage(loseIcon, 128 - endSlide - loseIcon.getWidth(), 129 - loseIcon.getHeight() - 14, 20);
                g.drawImage(winText, (128 - winText.getWidth()) / 2, 20 + endSlide * 3 - 15, 20);
            } else {
                g.drawImage(winIcon, 128 - endSlide - winIcon.getWidth(), 0, 20);
                g.drawImage(loseIcon, endSlide, 129 - loseIcon.getHeight() - 14, 20);
                g.drawImage(loseText, (128 - loseText.getWidth()) / 2, 20 + endSlide * 3 - 15, 20);
            }
            if (endSlide < 10) {
                endSlide++;
            } else if (endPending) {
                if (scoreText == null) {
                    MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
                } else {
                    MainCanvas.menuScreen.addDialog("<pmg(c:[\u001bcon]再来|[end]结束)>" + scoreText);
                }
                endPending = false;
            }
        }
    }

    /**
     * Draws the grid and also changes state. It keeps topRow at the last row holding a colour
     * ball, runs item 0 and the freeze timeout, and fires the items of tagged balls.
     */
    private void drawBoard(Graphics g) {
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 8 - row % 2; col++) {
                // Freeze effect 7 draws every ball 0..17 with frame 9 (offset -72), hiding
                // colours, until 33 frames after effectTimer's stamp. While frozen, topRow is not
                // updated here.
                if (activeEffect == 7 && effectActive[1]) {
                    if (board[row][col] >= 0 && board[row][col] < 18) {
                        g.setClip(boardOriginX + 8 * col + row % 2 * 4, boardOriginY + 7 * row, 8, 8);
                        g.drawImage(ballImage, boardOriginX + col * 8 + row % 2 * 4 - 72, boardOriginY + row * 7, 20);
                        g.setClip(0, 0, 128, 149);
                    }
                    if (MainCanvas.frameCounter - effectTimer >= 33) {
                        effectTimer = 0;
                        activeEffect = -1;
                        effectActive[1] = false;
                    }
                } else {
                    // Item 0 empties balls in highestRow one cell per loop pass, each for one
                    // point. Reaching the row's last column reports the score, ends the effect and
                    // moves topRow up one row.
                    if (effectActive[0] && activeEffect == 0 && row == highestRow && board[row][col] >= 0 && board[row][col] < 9) {
                        g.setClip(boardOriginX + 8 * col + row % 2 * 4, boardOriginY + 7 * row, 8, 8);
                        g.drawImage(ballImage, boardOriginX + col * 8 + row % 2 * 4 - 80, boardOriginY + row * 7, 20);
                        board[row][col] = -2;
                        scores[0]++;
                        if (itemTypes[row][col] != -1) {
                            itemTypes[row][col] = -1;
                        }
                        if (col == 7 - row % 2) {
                            MainCanvas.dispatchMessage("s" + scores[0]);
                            effectActive[0] = false;
                            activeEffect = -1;
                            topRow--;
                        }
                        g.setClip(0, 0, 128, 149);
                    }
                    if (board[row][col] >= 0 && board[row][col] < 9) {
                        topRow = row;
                        g.setClip(boardOriginX + 8 * col + row % 2 * 4, boardOriginY + 7 * row, 8, 8);
                        g.drawImage(ballImage, boardOriginX + col * 8 + row % 2 * 4 - board[row][col] * 8, boardOriginY + row * 7, 20);
                        g.setClip(0, 0, 128, 149);
                    } else if (board[row][col] > 8 && board[row][col] < 18) {
                        g.setClip(boardOriginX + 8 * col + row % 2 * 4, boardOriginY + 7 * row, 8, 8);
                        g.drawImage(ballImage, boardOriginX + col * 8 + row % 2 * 4 - 80, boardOriginY + row * 7, 20);
                        flyingBalls[49][1] = boardOriginX + col * 8 + row % 2 * 4;
                        flyingBalls[49][2] = boardOriginY + row * 7;
                        if (itemTypes[row][col] != -1) {
                            effectActive[0] = true;
                            effectRunning = true;
                            // Item 2 adds a quarter of this side's score. Items 1, 3, 4 and 5 are
                            // dispatched as "t2", "t4", "t5" and "t6", matching the "<*>t"
                            // handlers. Item 0 only sets effectActive[0].
                            if (itemTypes[row][col] == 2) {
                                scores[0] += scores[0] / 4;
                                activeEffect = itemTypes[row][col];
                                MainCanvas.dispatchMessage("s" + scores[0]);
                            }
                            if (itemTypes[row][col] != 0 && itemTypes[row][col] != 2) {
                                MainCanvas.dispatchMessage("t" + (itemTypes[row][col] + 1));
                                activeEffect = itemTypes[row][col];
                            }
                            itemTypes[row][col] = -1;
                        }
                        g.setClip(0, 0, 128, 149);
                    }
                    // The item badge is a 5x5 frame of bubbleFrameImage, selected by item type
                    // times 5.
                    if (itemTypes[row][col] != -1) {
                        g.setClip(boardOriginX + 8 * col + row % 2 * 4, boardOriginY + 7 * row, 5, 5);
                        g.drawImage(bubbleFrameImage, boardOriginX + col * 8 + row % 2 * 4 - itemTypes[row][col] * 5,
                                boardOriginY + row * 7, 20);
                        g.setClip(0, 0, 128, 149);
                    }
                }
            }
        }
    }

    /**
     * Launcher and preview come first, then the shot, then the board (only in state 3), then
     * overlays. Falling and incoming balls are drawn last, above the board.
     */
    private void drawGameLayer(Graphics g) {
        drawNextBall(g);
        drawQueuedBalls(g);
        drawShot(g);
        if (gameState == 3) {
            drawBoard(g);
        }
        drawCombo(g);
        drawAimer(g);
        drawClearingBalls(g);
        drawFlyingBalls(g);
    }

    /**
     * A held key keeps turning the aimer 6 degrees per paint, clamped to 42..138. The pointer
     * strip has frames 19 px tall chosen by (aimAngle-42)/6: 90 degrees is frame 8 and 138 is
     * frame 16.
     */
    private void drawAimer(Graphics g) {
        if (MainCanvas.keyHeld && pressUpHeld) {
            aimAngle += 6;
            if (aimAngle > 138) {
                aimAngle = 138;
            }
        } else {
            pressUpHeld = false;
        }
        if (MainCanvas.keyHeld && pressDownHeld) {
            aimAngle -= 6;
            if (aimAngle < 42) {
                aimAngle = 42;
            }
        } else {
            pressDownHeld = false;
        }
        // Effect 11 hides the pointer and counts effectTimer up to 34 before clearing itself;
        // aiming and firing still work meanwhile.
        if (activeEffect == 11 && effectActive[1]) {
            if (effectTimer > 33) {
                effectTimer = 0;
                effectActive[1] = false;
                activeEffect = -1;
            } else {
                effectTimer++;
            }
        } else {
            g.setClip(boardOriginX + 16, boardOriginY + 78, 32, 19);
            g.drawImage(pointerImage, boardOriginX + 16, boardOriginY + 78 - (aimAngle - 42) / 6 * 19, 20);
        }
    }

    private void drawShot(Graphics g) {
        // The ball stays hidden until its centre rises above originY+94-19*sin. At 90 degrees that
        // line is y 102: launched at 123 it is still hidden at 107, then first shown at 91.
        int growY = boardOriginY + 94 - 19 * aimSin / 100000;
        if (shotInFlight && snapY - 4 <= growY) {
            g.setClip(snapX - 4, snapY - 4, 8, 8);
            g.drawImage(ballImage, snapX - 4 - queuedBall[0] * 8, snapY - 4, 20);
            if (queuedBall[1] != -1) {
                g.setClip(snapX - 4, snapY - 4, 5, 5);
                g.drawImage(bubbleFrameImage, snapX - 4 - queuedBall[1] * 5, snapY - 4, 20);
            }
            g.setClip(0, 0, 128, 149);
        }
    }

    private void drawNextBall(Graphics g) {
        // currentBall, the next ball to fire, is drawn in the launcher at (60, 119) with its item
        // badge in the top-left 5x5 corner.
        g.setClip(boardOriginX + 28, boardOriginY + 92, 8, 8);
        g.drawImage(ballImage, boardOriginX + 28 - currentBall[0] * 8, boardOriginY + 92, 20);
        if (currentBall[1] != -1) {
            g.setClip(boardOriginX + 28, boardOriginY + 92, 5, 5);
            g.drawImage(bubbleFrameImage, boardOriginX + 28 - currentBall[1] * 5, boardOriginY + 92, 20);
        }
        g.setClip(0, 0, 128, 149);
    }

    private void drawQueuedBalls(Graphics g) {
        // The same preview ball is drawn in both side slots, at x originX+2 and originX+54.
        g.setClip(boardOriginX + 2, boardOriginY + 87, 8, 8);
        g.drawImage(ballImage, boardOriginX + 2 - nextBalls[0] * 8, boardOriginY + 87, 20);

        g.setClip(boardOriginX + 54, boardOriginY + 87, 8, 8);
        g.drawImage(ballImage, boardOriginX + 54 - nextBalls[0] * 8, boardOriginY + 87, 20);
        if (nextBalls[1] != -1) {
            g.setClip(boardOriginX + 2, boardOriginY + 87, 5, 5);
            g.drawImage(bubbleFrameImage, boardOriginX + 2 - nextBalls[1] * 5, boardOriginY + 87, 20);

            g.setClip(boardOriginX + 54, boardOriginY + 87, 5, 5);
            g.drawImage(bubbleFrameImage, boardOriginX + 54 - nextBalls[1] * 5, boardOriginY + 87, 20);
        }
        g.setClip(0, 0, 128, 149);
    }

    private void drawFlyingBalls(Graphics g) {
        // Falling balls are drawn only while no incoming balls are animating.
        if (poppingCount > 0 && clearingCount == 0) {
            for (int i = poppingCount; i >= 0; i--) {
                g.setClip(flyingBalls[i][1], flyingBalls[i][2] - 4, 8, 8);
                g.drawImage(ballImage, flyingBalls[i][1] - flyingBalls[i][0] * 8, flyingBalls[i][2] - 4, 20);
                g.setClip(0, 0, 128, 149);
            }
        }
    }

    /**
     * Angles must be multiples of 6 from 0 to 180; above 90 the table is mirrored, so 138 reads
     * index 7 (66913).
     */
    private static int sinScaled(int angle) {
        return sinTable[angle > 90 ? (180 - angle) / 6 : angle / 6];
    }

    /**
     * Negative past 90 degrees: 48 reads index 7 (66913), while 138 reads index 8 and gives
     * -74314.
     */
    private static int cosScaled(int angle) {
        return angle > 90 ? -sinTable[(angle - 90) / 6] : sinTable[(90 - angle) / 6];
    }

    /**
     * Writes one digit per cell, in row-major order for rows 0..topRow, with 9 for an empty cell
     * or no item. A single full row 0 of colour 1 with its last cell empty gives "map 11111119".
     * The same layout is what loadBoardState reads after a "<*>" prefix.
     */
    private void sendBoardState() {
        StringBuffer boardBuffer = new StringBuffer();
        StringBuffer itemBuffer = new StringBuffer();
        boardBuffer.append("map ");
        itemBuffer.append("mag ");
        for (int row = 0; row <= topRow; row++) {
            for (int col = 0; col < 8 - row % 2; col++) {
                if (board[row][col] == -2) {
                    boardBuffer.append(9);
                } else {
                    boardBuffer.append(board[row][col]);
                }
                if (itemTypes[row][col] == -1) {
                    itemBuffer.append(9);
                } else {
                    itemBuffer.append(itemTypes[row][col]);
                }
            }
        }
        MainCanvas.dispatchMessage(boardBuffer.toString());
        MainCanvas.dispatchMessage(itemBuffer.toString());
    }

    /**
     * Character 5 being 'g' (103) selects item mode, and substring(7) skips the seven-character
     * "<*>map " or "<*>mag " header. Digits fill cells in row-major order, and 9 maps back to
     * empty or no item. When the digits run out, the remaining board cells are emptied in either
     * mode. In board mode topRow becomes the last row that received a digit.
     */
    private void loadBoardState(String text) {
        int mode = 0;
        if (text.charAt(5) == 103) {
            mode = 1;
        }
        String rest = text.substring(7);
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 8 - row % 2; col++) {
                if (rest.length() != 0) {
                    if (mode == 0) {
                        board[row][col] = Integer.parseInt(rest.substring(0, 1));
                        topRow = row;
                    } else {
                        itemTypes[row][col] = Integer.parseInt(rest.substring(0, 1));
                    }
                    rest = rest.substring(1);
                    if (board[row][col] == 9) {
                        board[row][col] = -2;
                    }
                    if (itemTypes[row][col] == 9) {
                        itemTypes[row][col] = -1;
                    }
                } else {
                    board[row][col] = -2;
                }
            }
        }
    }

    private void drawClearingBalls(Graphics g) {
        // Incoming balls start 28 px below their target and move up 7 px per clearStep. At step 4,
        // which is 28 px, they are written into the board. This runs only while no shot is flying
        // and no balls are falling, and balls are drawn only for y between 0 and 105.
        if (clearingCount > 0 && !shotInFlight & poppingCount == 0) {
            for (int i = 0; i < clearingCount; i++) {
                g.setClip(flyingBalls[48 - i][1], flyingBalls[48 - i][2] - clearStep * 7, 8, 8);
                if (flyingBalls[48 - i][2] > 0 && flyingBalls[48 - i][2] < 105) {
                    g.drawImage(ballImage, flyingBalls[48 - i][1] - flyingBalls[48 - i][0] * 8, flyingBalls[48 - i][2] - clearStep * 7, 20);
                }
                if (clearStep == 4) {
                    int row = flyingBalls[48 - clearingCount - i][1];
                    int col = flyingBalls[48 - clearingCount - i][2];
                    // If the target cell was filled meanwhile, the row and column are recomputed
                    // from the ball's pixel position. Otherwise findLandingSlot runs again from
                    // that cell keeping the colour, but the write below uses the row and column
                    // read here.
                    if (board[row][col] != -2) {
                        row = (flyingBalls[48 - i][2] - 28 - boardOriginY) / 7;
                        col = (flyingBalls[48 - i][1] - row % 2 * 4 - boardOriginX) / 8;
                    } else {
                        findLandingSlot(i, row, col, flyingBalls[48 - i][0]);
                    }
                    board[row][col] = flyingBalls[48 - i][0];
                    flyingBalls[48 - i][0] = -2;
                    flyingBalls[48 - clearingCount - i][1] = -2;
                    flyingBalls[48 - clearingCount - i][2] = -2;
                    // After the last incoming ball is placed, both counters reset so that firing
                    // is allowed again.
                    if (i == clearingCount - 1) {
                        clearingCount = 0;
                        clearStep = 0;
                    }
                }
            }
            clearStep++;
            g.setClip(0, 0, 128, 149);
        }
    }

    /**
     * Takes count balls, capped at 7, and picks distinct columns from 0..6; a duplicate redraws
     * the same slot by stepping i back. Each ball searches upward from topRow and gets a random
     * colour. If any ball had to go below an occupied cell, topRow grows, and reaching row 10
     * dispatches "~lose".
     */
    private void dropRandomBalls(int count) {
        clearingCount = 1;
        if (count <= 7) {
            clearingCount = count;
        } else if (count > 7) {
            clearingCount = 7;
        }
        int[] slots = new int[clearingCount];
        for (int i = 0; i < clearingCount; i++) {
            slots[i] = Math.abs(random.nextInt() % 7);
            for (int j = 0; j < i; j++) {
                if (slots[j] == slots[i]) {
                    i--;
                    break;
                }
            }
        }
        for (int i = 0; i < clearingCount; i++) {
            findLandingSlot(i, topRow, slots[i], -2);
        }
        if (rowAdded) {
            topRow++;
            rowAdded = false;
            if (topRow >= 10) {
                MainCanvas.dispatchMessage("~lose");
            }
            highestRow = topRow;
        }
    }

    /**
     * Scans from startRow, clamped to 9, toward row 0. An occupied cell sends the ball to the row
     * below it. An empty cell keeps it in row 0, in an odd row with its left neighbour filled, or
     * in an even row with its right neighbour filled; otherwise the scan moves up. Slot 48-i gets
     * the pixel start 28 px below the target, and slot 48-clearingCount-i gets the target row and
     * column.
     */
    private void findLandingSlot(int i, int startRow, int col, int kind) {
        int row;
        row = startRow;
        while (row >= 0) {
            if (row >= 10) {
                row = 9;
            }
            // With kind -2 a fresh random colour is drawn on each pass, and the last one is kept.
            if (kind == -2) {
                flyingBalls[48 - i][0] = Math.abs(random.nextInt() % pieceKinds);
            }
            flyingBalls[48 - clearingCount - i][2] = col;
            if (board[row][col] != -2) {
                // With column 3 and row 2 occupied, the target is row 3, and the start pixel is x
                // 32+24+4=60, y 27+21+28=76.
                flyingBalls[48 - i][1] = boardOriginX + 8 * col + (row + 1) % 2 * 4;
                flyingBalls[48 - i][2] = boardOriginY + 7 * (row + 1) + 28;
                flyingBalls[48 - clearingCount - i][1] = row + 1;
                rowAdded = true;
                return;
            }
            if (board[row][col] == -2) {
                if (row == 0) {
                    flyingBalls[48 - i][1] = boardOriginX + 8 * col;
                    flyingBalls[48 - i][2] = boardOriginY + 28;
                    flyingBalls[48 - clearingCount - i][1] = 0;
                    return;
                } else if (row % 2 != 0 && col > 0 && board[row][col - 1] != -2) {
                    flyingBalls[48 - i][1] = boardOriginX + 8 * col + 4;
                    flyingBalls[48 - i][2] = boardOriginY + 7 * row + 28;
                    flyingBalls[48 - clearingCount - i][1] = row;
                    return;
                } else if (row % 2 == 0 && board[row][col + 1] != -2) {
                    flyingBalls[48 - i][1] = boardOriginX + 8 * col;
                    flyingBalls[48 - i][2] = boardOriginY + 7 * row + 28;
                    flyingBalls[48 - clearingCount - i][1] = row;
                    return;
                }
            }
            row--;
        }
    }

    /**
     * The left label is drawn right-aligned to end at slide, with icons following at 16 px steps
     * and ")" after the last one. An icon code's first character maps a letter from 'a' up to 10
     * or more and a digit to 0..9; that value times 9 plus the second digit is the icon id, so
     * "a3" gives 93 and "12" gives 11.
     */
    private void drawScoreLabels(Graphics g, int slide, int leftY, int rightY) {
        g.drawString("(" + leftScoreLabel + "分", slide
                - MainCanvas.font.stringWidth("(" + leftScoreLabel + "分"), leftY + 16, 20);
        int leftEndX = 0;
        int rightEndX = 0;
        for (int i = 0; i < leftIcons.length; i++) {
            char firstChar;
            char value;
            if (leftIcons[i] != null) {
                if ((firstChar = leftIcons[i].charAt(0)) >= 97) {
                    value = (char) (firstChar - 87);
                } else {
                    value = (char) (firstChar - 48);
                }
                MainCanvas.drawIcon(g, slide + i * 16, leftY + 16, value * 9 + (leftIcons[i].charAt(1) - 48));
                leftEndX = (i + 1) * 16;
            }
            if (rightIcons[i] != null) {
                if ((firstChar = rightIcons[i].charAt(0)) >= 97) {
                    value = (char) (firstChar - 87);
                } else {
                    value = (char) (firstChar - 48);
                }
                MainCanvas.drawIcon(g, 128 - slide + MainCanvas.font.stringWidth("(" + rightScoreLabel + "分") + i * 16, rightY + 16, value * 9 + (rightIcons[i].charAt(1) - 48));
                rightEndX = (i + 1) * 16;
            }
        }
        g.drawString(")", slide + leftEndX, leftY + 16, 20);
        // The right-hand label and its closing bracket are drawn only when rightScoreLabel is not
        // "r".
        if (!rightScoreLabel.equals("r")) {
            g.drawString("(" + rightScoreLabel + "分", 128 - slide, rightY + 16, 20);
            g.drawString(")",
                    128 - slide
                            + MainCanvas.font.stringWidth("(" + rightScoreLabel + "分")
                            + rightEndX, rightY + 16, 20);
        }
    }
}
