/*
 * Plays a round of mines, othello and five in a row against a second client through StandInServer,
 * and chats with an emoticon in five in a row. The three tests run in name order on one program
 * that logIn has logged in. Each test ends by leaving its table or returning to the hall. Phone
 * presses keys and reads fields by name, and the Opponent checks the program's lines and answers
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of each turn game between the program and a second client, and chat with an emoticon. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnGamesTest extends WithServer {
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.acceptTerms();
        Phone.quickStart();
    }

    /** Moves a wrapping cursor with the arrow keys until the field holds the value. */
    private static void moveTo(Object game, String field, int value, int back, int forward) throws InterruptedException {
        // The field is read again after each press, so a wrapping cursor still lands on the value;
        // 64 presses is the cap before the assert fails.
        for (int step = 0; (Integer) Phone.field(game, field) != value; step++) {
            assertTrue("the cursor does not reach " + value, step < 64);
            Phone.key((Integer) Phone.field(game, field) < value ? forward : back);
        }
    }

    /** Moves the board cursor (row * 8 + column) with up/down, then left/right. */
    private static void moveToCell(MineGame game, int cell) throws InterruptedException {
        // Cell 19 is row 19 / 8 = 2, column 3. Here -6 raises the row and -1 lowers it, then -5
        // and -2 raise and lower the cell, with at most 16 presses each.
        for (int step = 0; (Integer) Phone.field(game, "cursorCell") / 8 != cell / 8; step++) {
            assertTrue("the cursor does not reach row " + cell / 8, step < 16);
            Phone.key((Integer) Phone.field(game, "cursorCell") / 8 < cell / 8 ? -6 : -1);
        }
        for (int step = 0; (Integer) Phone.field(game, "cursorCell") != cell; step++) {
            assertTrue("the cursor does not reach " + cell, step < 16);
            Phone.key((Integer) Phone.field(game, "cursorCell") < cell ? -5 : -2);
        }
    }

    @Test
    public void mineRound() throws Exception {
        Opponent other = Opponent.enter(8, "mine", "<*>1 ");
        MineGame game = (MineGame) MainCanvas.gameScreen;
        Phone.waitFor("play", () -> game.phase == 3 && (Boolean) Phone.field(game, "myTurn"));
        int[] cells = (int[]) Phone.field(game, "cells");
        // The first cell holding -11 is the target, and after the bomb the same cell is expected
        // to hold 11.
        int mine = 0;
        while (cells[mine] != -11) {
            mine++;
        }
        moveToCell(game, mine);
        Phone.key(-20);
        // Selecting it sends d with the cell index to the other, and the program counts one flag
        // for itself and keeps the turn.
        assertEquals("<*>d" + mine, other.expect("<*>d"));
        assertEquals(1, ((int[]) Phone.field(game, "flagCounts"))[0]);
        assertTrue((Boolean) Phone.field(game, "myTurn"));
        // Key '1' sends a bomb line. The program's over follows, and the server answers both seats
        // with t2, the turn for seat 2.
        Phone.key('1');
        other.expect("<*>b");
        other.expect("<*>t2");
        assertEquals("the bomb keeps the claimed mine", 11, cells[mine]);
        Phone.waitFor("the other's turn", () -> !(Boolean) Phone.field(game, "myTurn"));
        int cell = 0;
        // The other digs the first cell holding -1, and the wait passes once the program stores 0
        // or more there.
        while (cells[cell] != -1) {
            cell++;
        }
        final int dug = cell;
        other.send("d" + dug);
        Phone.waitFor("the other's dig", () -> ((int[]) Phone.field(game, "cells"))[dug] >= 0);
        // The server turns the other's win into win2 for both seats, 2 being the winner's seat
        // counted from 1.
        other.send("win");
        other.expect("<*>win2");
        Opponent.againAndLeave(other);
    }

    @Test
    public void othelloRound() throws Exception {
        // the other sits down first and plays black
        Opponent other = new Opponent();
        other.send("hall bw");
        // Sitting first makes the other seat 0. Once the program fills the table, the other's
        // start line ends in 1 and the program's ends in -1.
        other.expect("<s>bw/");
        Phone.enterHall(3);
        other.expect("<*>1 ");
        Phone.waitFor("the game", () -> MainCanvas.gameScreen instanceof OthelloGame);
        OthelloGame game = (OthelloGame) MainCanvas.gameScreen;
        // nine moves (row, column) in which black takes every disc; black's client reports the result
        // before its last place, as this one does, and the place must still come
        int[][] theirs = {{2, 3}, {2, 1}, {0, 4}, {6, 3}, {3, 5}};
        int[][] mine = {{2, 2}, {1, 3}, {5, 3}, {2, 4}};
        for (int i = 0; i < theirs.length; i++) {
            boolean last = i == mine.length;
            if (last) {
                other.send("<*> win 1");
            }
            // Column comes first on the wire: {2, 3} goes out as place 3,2 and lands on cell 2 * 8
            // + 3 = 19.
            other.send("<*> place " + theirs[i][1] + "," + theirs[i][0]);
            // Until a result is reported, over makes the server send you to the program, which
            // gives it the turn.
            other.send("<*> over");
            int cell = theirs[i][0] * 8 + theirs[i][1];
            Phone.waitFor("the other's move", () -> game.board[cell] == 1 && (last || game.myTurn));
            if (i == 0) {
                moveTo(game, "cursorY", 0, -1, -6);
                moveTo(game, "cursorX", 0, -2, -5);
                Phone.key(-20);
                assertEquals(0, game.board[0]);
            }
            if (!last) {
                moveTo(game, "cursorY", mine[i][0], -1, -6);
                moveTo(game, "cursorX", mine[i][1], -2, -5);
                Phone.key(-20);
                assertEquals("<*> place " + mine[i][1] + "," + mine[i][0], other.expect("<*> place"));
                other.expect("<*> you");
                assertFalse(game.myTurn);
            }
        }
        other.expect("<*>win");
        Phone.waitFor("the loss", () -> (Boolean) Phone.field(game, "gameOver") && (Integer) Phone.field(game, "result") == 0);
        for (int cell = 0; cell < 64; cell++) {
            // 1 is the other's colour, black, so no -1 left means every disc ended black.
            assertTrue(game.board[cell] != -1);
        }

        // another round: black moves first, and white's keys do nothing until black has moved
        Phone.waitForButton("再来");
        Phone.key(-22);
        other.send("con");
        other.expect("<*>1 ");
        Phone.waitFor("the next round", () -> !(Boolean) Phone.field(game, "gameOver") && (Integer) Phone.field(game, "stage") == 3);
        Phone.key(-1);
        Phone.key(-5);
        Phone.key(-20);
        int discs = 0;
        for (int cell = 0; cell < 64; cell++) {
            discs += game.board[cell] != 0 ? 1 : 0;
        }
        assertEquals(4, discs);
        other.send("<*> place 3,2");
        other.send("<*> over");
        Phone.waitFor("the other's move", () -> game.board[19] == 1 && game.myTurn);
        moveTo(game, "cursorY", 2, -1, -6);
        moveTo(game, "cursorX", 2, -2, -5);
        Phone.key(-20);
        assertEquals("<*> place 2,2", other.expect("<*> place"));

        // the other leaves while the in-game menu is open: 结束 takes this player to the hall, without the table's panels
        Phone.key(-21);
        Phone.waitForPanel("聊天");
        // The server answers end by sending the other to the hall and Q to the program, whose menu
        // is still open.
        other.send("end");
        Phone.waitForButton("结束");
        Phone.key(-22);
        Phone.hallToGrid();
    }

    /** Light pixels (the white text, antialiased) in a row of the panel, painted alone on black. */
    private static int lightPixels(MenuPanel panel, int row) {
        // Painting on an all-black 128 x 149 image leaves only the panel's own light pixels, and y
        // is then moved down to the asked row by adding row heights.
        Image image = Image.createImage(128, 149);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        panel.paint(g);
        int y = panel.top;
        for (int i = 0; i < row; i++) {
            y += i < panel.scrollOffset || i >= panel.firstVisible ? ((TextBlock) panel.items.elementAt(i)).height : 0;
        }
        int[] rgb = new int[panel.width * ((TextBlock) panel.items.elementAt(row)).height];
        // Reads the row's box, panel.width wide from x = panel.margin, and counts pixels whose
        // red, green and blue are all 128 or more, so 0xFFFFFF counts and 0x7F7F7F does not.
        image.getRGB(rgb, 0, panel.width, panel.margin, y, panel.width, rgb.length / panel.width);
        int light = 0;
        for (int pixel : rgb) {
            light += (pixel & 0x808080) == 0x808080 ? 1 : 0;
        }
        return light;
    }

    @Test
    public void wzRoundAndChat() throws Exception {
        Opponent other = Opponent.enter(2, "wz", "<*>C");
        WzGame game = (WzGame) MainCanvas.gameScreen;
        Phone.waitFor("play", () -> (Integer) Phone.field(game, "state") == 2 && (Boolean) Phone.field(game, "myTurn"));

        // chat with an emoticon from the in-game menu
        Phone.key(-21);
        Phone.waitForPanel("聊天");
        // the row under the cursor frame shows its label, as the others do
        MenuPanel menu = MainCanvas.menuScreen.buildMenu(MainCanvas.getCacheValue("gameS1"), false);
        assertTrue(lightPixels(menu, menu.scrollOffset + menu.cursor) > 0);
        Phone.key(-6);
        Phone.key(-20);
        Phone.waitFor("the chat form", () -> MainCanvas.currentScreen instanceof Form);
        ((TextField) ((Form) MainCanvas.currentScreen).get(0)).setString("hi");
        Phone.command("表情");
        ((NumberInputScreen) MainCanvas.currentScreen).keyPressed('1');
        Phone.command("确定");
        // The server prefixes wz chat with o1, so the program sent hi followed by primaryList[0]
        // in braces.
        assertEquals("<*>o1hi{" + MainCanvas.primaryList[0] + "}", other.expect("<*>o"));
        other.send("chat yo{cool}");
        Phone.waitForPanel("yo{cool}");
        Phone.key(-20);

        // black places five in a row along row g while white answers along column a
        for (int i = 0; i < 5; i++) {
            Phone.waitFor("my turn", () -> (Boolean) Phone.field(game, "myTurn"));
            Phone.key(-20);
            // The program is seat 0, so its stone goes out with colour 1, and its stones fall at
            // columns g to k on row g.
            assertEquals("<*>A" + (char) ('g' + i) + "g1", other.expect("<*>A"));
            if (i < 4) {
                other.expect("<*>D1");
                other.send("Aa" + (char) ('a' + i));
                Phone.waitFor("white's stone", () -> !MainCanvas.messages.isEmpty() || (Boolean) Phone.field(game, "myTurn"));
                Phone.key(-5);
            }
        }
        other.expect("<*>F0");
        Phone.waitForButton("再来");
        Phone.key(-22);
        other.send("con");
        // The round restarts once both seats have sent con, and the other's start ends with E0.
        // Leaving then gives the other Q.
        other.expect("<*>E0");
        Phone.leaveTable();
        other.expect("<*>Q");
    }
}
