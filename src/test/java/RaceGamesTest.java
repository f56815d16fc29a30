import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of each race game between the program and a second client, from the hall to leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceGamesTest extends WithServer {
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.acceptTerms();
        Phone.quickStart();
    }

    private static int filled(int[][] board, int row) {
        int count = 0;
        for (int col = 1; col < 11; col++) {
            count += board[row][col] != 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void brickRound() throws Exception {
        Opponent other = Opponent.enter(4, "cube", "<*>1 ");
        BrickGame game = (BrickGame) MainCanvas.gameScreen;
        Phone.waitFor("play", () -> game.state == 1);
        int x = (Integer) Phone.field(game, "pieceX");
        Phone.key(-5);
        assertEquals(x + 1, Phone.field(game, "pieceX"));
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(x - 1, Phone.field(game, "pieceX"));
        // row 18 full but for the cells that the piece's lowest row fills when it drops
        int[][] shape = ((int[][][]) Phone.field(game, "currentPiece"))[(Integer) Phone.field(game, "rotation")];
        int bottom = 3;
        while (shape[bottom][0] + shape[bottom][1] + shape[bottom][2] + shape[bottom][3] == 0) {
            bottom--;
        }
        int[][] board = (int[][]) Phone.field(game, "board");
        for (int col = 1; col < 11; col++) {
            int inPiece = col - (x - 1);
            board[18][col] = inPiece >= 0 && inPiece < 4 && shape[bottom][inPiece] != 0 ? 0 : 1;
        }
        Phone.key(-20);
        other.expect("<*> add:0");
        assertEquals("<*>s 10", other.expect("<*>s "));
        other.send("<*> add:2");
        Phone.waitFor("the garbage rows", () -> filled((int[][]) Phone.field(game, "board"), 17) >= 5);
        other.send("<*>lose");
        other.expect("<*>lose");
        Phone.waitFor("the win", () -> game.state == 4);
        Opponent.againAndLeave(other);
    }

    private static int balls(int[][] board) {
        int count = 0;
        for (int[] row : board) {
            for (int cell : row) {
                count += cell >= 0 && cell < 9 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void bubbleRound() throws Exception {
        Opponent other = Opponent.enter(5, "ppl", "<*>1 ");
        BubbleGame game = (BubbleGame) MainCanvas.gameScreen;
        Phone.waitFor("play", () -> (Integer) Phone.field(game, "gameState") == 3);
        int angle = (Integer) Phone.field(game, "aimAngle");
        Phone.key(-2);
        assertEquals(angle + 6, Phone.field(game, "aimAngle"));
        // every ball one colour, so the shot pops the ones it touches
        int[][] board = (int[][]) Phone.field(game, "board");
        int[][] items = (int[][]) Phone.field(game, "itemTypes");
        for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[row].length; col++) {
                board[row][col] = board[row][col] >= 0 ? 0 : board[row][col];
                items[row][col] = -1;
            }
        }
        ((int[]) Phone.field(game, "currentBall"))[0] = 0;
        Phone.key(-20);
        other.expect("<*>f");
        other.expect("<*>s");
        int before = balls(board);
        other.send("f3");
        Phone.waitFor("the attack", () -> balls((int[][]) Phone.field(game, "board")) > before);
        other.send("lose");
        other.expect("<*>lose");
        Opponent.againAndLeave(other);
    }

    @Test
    public void gameBoardRound() throws Exception {
        Opponent other = Opponent.enter(6, "food", "<*>1 ");
        GameBoard game = (GameBoard) MainCanvas.gameScreen;
        Phone.waitFor("play", () -> game.state == 2);
        // no three in a row, but for the kind-5 tile at (2,1) that a swap up lines up with (0,0) and (1,0)
        ClippedSprite[][] cells = (ClippedSprite[][]) Phone.field(game, "cells");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y].selected = (x + 2 * y) % 5;
                cells[x][y].locked = false;
            }
        }
        cells[0][0].selected = 5;
        cells[1][0].selected = 5;
        cells[2][1].selected = 5;
        while ((Integer) Phone.field(game, "cursorX") != 2) {
            Phone.key((Integer) Phone.field(game, "cursorX") < 2 ? -5 : -2);
        }
        while ((Integer) Phone.field(game, "cursorY") != 1) {
            Phone.key((Integer) Phone.field(game, "cursorY") < 1 ? -6 : -1);
        }
        Phone.key(-20);
        Phone.key(-1);
        String score = other.expect("<*>s ");
        assertTrue(Integer.parseInt(score.substring(5)) > 0);
        // nine attacks at once, and two more after they have run: each run starts at the first slot
        for (int attack = 0; attack < 9; attack++) {
            other.send("t 7");
        }
        Phone.waitFor("the attacks", () -> (Boolean) Phone.field(game, "attackActive"));
        Phone.waitFor("the attacks' end", () -> !(Boolean) Phone.field(game, "attackActive"));
        other.send("t 7");
        other.send("t 7");
        Phone.waitFor("two more", () -> (Boolean) Phone.field(game, "attackActive"));
        other.send("t 6");
        int mine = game.myScore;
        Phone.waitFor("the skill", () -> game.myScore < mine);
        other.send("s 500");
        other.expect("<*>win");
        Opponent.againAndLeave(other);
    }

    @Test
    public void linkRound() throws Exception {
        Opponent other = Opponent.enter(7, "llk", "<*>1 ");
        LinkGame game = (LinkGame) MainCanvas.gameScreen;
        Phone.waitFor("play", () -> (Integer) Phone.field(game, "screenState") == 3);
        // no item goes off under the pairs taken before the bomb item's own case
        java.util.Arrays.fill((boolean[]) Phone.field(game, "itemEnabled"), false);
        // a pair side by side at the cursor
        game.board[game.cursor + 1] = game.board[game.cursor];
        Phone.key(-20);
        Phone.key(-5);
        Phone.key(-20);
        assertEquals("<*>s 3", other.expect("<*>s "));
        assertEquals(-1, game.board[game.cursor]);
        // a pair on a diagonal of a full part of the board has no path of two turns or fewer
        int first = game.cursor + 17;
        game.board[first + 9] = game.board[first];
        byte kind = game.board[first];
        Phone.key(-6);
        Phone.key(-6);
        Phone.key(-5);
        assertEquals(first, game.cursor);
        Phone.key(-20);
        Phone.key(-6);
        Phone.key(-5);
        Phone.key(-20);
        assertEquals(kind, game.board[first]);
        assertEquals(kind, game.board[first + 9]);
        // the other's cross freeze: two frozen cells side by side are no pair, and the refresh key
        // waits until the freeze is over, when every frozen cell gets its tile back
        other.send("<*>t 4");
        Phone.waitFor("the cross freeze", () -> game.board[game.crossCells[0]] == -4);
        game.cursor = game.crossCells[0];
        Phone.key(-20);
        Phone.key(game.cursor % 8 < 7 ? -5 : -2);
        Phone.key(-20);
        assertEquals(-4, game.board[game.crossCells[0]]);
        assertEquals(-4, game.board[game.cursor]);
        Phone.key('1');
        Phone.waitFor("the tiles back", () -> {
            for (byte cell : game.board) {
                if (cell == -4) {
                    return false;
                }
            }
            return true;
        });
        // the bomb item under a cleared cell takes the only pair left, at the board's start, away;
        // its 3 points reach the other once
        int[] items = (int[]) Phone.field(game, "propertyPairs");
        ((boolean[]) Phone.field(game, "itemEnabled"))[0] = true;
        int before = game.progress;
        java.util.Arrays.fill(game.board, (byte) -1);
        game.board[0] = kind;
        game.board[1] = kind;
        for (int item = 0; item < items.length; item += 4) {
            items[item] = 0;
        }
        Phone.waitFor("the bomb's progress", () -> game.progress > before && (Integer) Phone.field(game, "failedFirst") == -1);
        assertEquals(-1, game.board[0]);
        assertEquals(before + 3, game.progress);
        for (String sent = other.expect("<*>s "); !sent.equals("<*>s " + game.progress); sent = other.expect("<*>s ")) {
            assertTrue(Integer.parseInt(sent.substring(5)) < game.progress);
        }
        other.send("<*>t 5");
        Phone.waitFor("the confusion", () -> (Boolean) Phone.field(game, "confusionActive"));
        other.send("s 96");
        other.expect("<*>win");
        // with 20 kinds of tile the next board still holds every kind an even number of times
        game.cellCount = 20;
        Opponent.againAndLeave(other);
        int[] counts = new int[20];
        for (byte cell : game.board) {
            counts[cell]++;
        }
        for (int count : counts) {
            assertEquals(0, count % 2);
        }
    }
}
