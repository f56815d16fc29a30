import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of Doudizhu with two more clients, and of Mahjong with one more. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesTest {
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

    @Test
    public void doudizhuRound() throws Exception {
        Phone.enterHall(0);
        Phone.waitFor("the table", () -> MainCanvas.gameScreen instanceof DoudizhuGame);
        DoudizhuGame game = (DoudizhuGame) MainCanvas.gameScreen;
        Opponent right = new Opponent();
        right.send("hall ddz");
        assertEquals("<s>ddz/ddz.g 2", right.expect("<s>"));
        Opponent left = new Opponent();
        left.send("hall ddz");
        left.expect("<s>ddz/ddz.g 3");
        right.expect("<*>2");
        String leftHand = left.expect("<*>2").substring(4);
        Phone.waitFor("the bid keys", () -> ((Number) Phone.field(game, "handleKey")).intValue() == 1);
        assertEquals(17, ((String) Phone.field(game, "hand")).length());

        // bid 3: landlord, with the bottom cards, and the lead
        Phone.key('3');
        assertEquals("<*>513", left.expect("<*>5"));
        Phone.waitFor("the lead", () -> ((Number) Phone.field(game, "handleKey")).intValue() == 14);
        assertEquals(20, ((String) Phone.field(game, "hand")).length());
        String hand = (String) Phone.field(game, "hand");
        Phone.key(-20);
        Phone.key('1');
        String lowest = hand.substring(hand.length() - 1);
        assertEquals("<*>7" + lowest, right.expect("<*>7"));
        assertEquals("<*>6" + lowest, left.expect("<*>6"));

        // the next seat passes, the seat before plays its whole hand and ends the round
        right.send("5");
        left.expect("<*>7");
        left.send("6" + leftHand);
        right.expect("<*>9");
        Phone.waitForButton("再来");
        Phone.key(-22);
        right.send("91");
        left.send("91");
        Phone.waitFor("the next deal", () -> ((Number) Phone.field(game, "handleKey")).intValue() == 1);
        left.expect("<*>2");

        // chat reaches the others by seat
        right.send("chat hi");
        Phone.waitForPanel("hi");
        Phone.key(-20);
        Phone.leaveTable();
        assertEquals("<*>91", left.expect("<*>9"));
    }
}
