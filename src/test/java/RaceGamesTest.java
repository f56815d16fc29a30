import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of each race game between the program and a second client, from the hall to leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceGamesTest {
    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandInServer();
        server.start(StandInServer.SOCKET_PORT, StandInServer.HTTP_PORT);
        Phone.start();
        Phone.acceptTerms();
        Phone.quickStart();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Enters the game from the hall, waits alone, and starts when the second client sits down. */
    private static Opponent enter(int row, String game) throws Exception {
        Phone.enterHall(row);
        Phone.waitFor("the game", () -> MainCanvas.gameScreen != null && !(MainCanvas.gameScreen instanceof MainMenuScreen));
        assertEquals(1, MainCanvas.menuScreen.level);
        Opponent other = new Opponent();
        other.send("hall " + game);
        other.expect("<s>" + game + "/");
        assertTrue(other.expect("<*>1 ").contains(MainCanvas.getCacheValue("usr")));
        return other;
    }

    /** The result dialog, another round, and leaving the table. */
    private static void againAndLeave(Opponent other, String startLine) throws Exception {
        Phone.waitForButton("再来");
        Phone.key(-22);
        other.send("con");
        other.expect("<*>1 ");
        Phone.waitFor("the next start", () -> MainCanvas.messages.isEmpty());
        Phone.leaveTable();
        other.expect("<*>Q");
        assertEquals(0, MainCanvas.menuScreen.level);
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
        Opponent other = enter(4, "cube");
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
        againAndLeave(other, "<*>1 ");
    }
}
