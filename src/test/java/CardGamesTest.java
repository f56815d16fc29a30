import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round of Doudizhu with two more clients, and of Mahjong with one more. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesTest extends WithServer {
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.acceptTerms();
        Phone.quickStart();
    }

    /** Seats the program (seat 1) and two clients at a Doudizhu table; returns them with the third's hand. */
    private static Object[] doudizhuTable() throws Exception {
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
        Phone.waitFor("the bid keys", () -> ((Number) Phone.field(game, "uiState")).intValue() == 1);
        assertEquals(17, ((String) Phone.field(game, "hand")).length());
        return new Object[] {game, right, left, leftHand};
    }

    @Test
    public void doudizhuRound() throws Exception {
        Object[] table = doudizhuTable();
        DoudizhuGame game = (DoudizhuGame) table[0];
        Opponent right = (Opponent) table[1];
        Opponent left = (Opponent) table[2];
        String leftHand = (String) table[3];

        // bid 3: landlord, with the bottom cards, and the lead
        Phone.key('3');
        assertEquals("<*>513", left.expect("<*>5"));
        Phone.waitFor("the lead", () -> ((Number) Phone.field(game, "uiState")).intValue() == 14);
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
        Phone.waitFor("the next deal", () -> ((Number) Phone.field(game, "uiState")).intValue() == 1);
        left.expect("<*>2");

        // chat reaches the others by seat
        right.send("chat hi");
        Phone.waitForPanel("hi");
        Phone.key(-20);
        Phone.leaveTable();
        assertEquals("<*>91", left.expect("<*>9"));
    }

    @Test
    public void doudizhuPlayRules() throws Exception {
        Object[] table = doudizhuTable();
        DoudizhuGame game = (DoudizhuGame) table[0];
        Opponent right = (Opponent) table[1];
        Opponent left = (Opponent) table[2];
        Phone.key('3');
        Phone.waitFor("the lead", () -> ((Number) Phone.field(game, "uiState")).intValue() == 14);
        String hand = (String) Phone.field(game, "hand");
        byte[] selected = (byte[]) Phone.field(game, "selected");

        // the strongest and the weakest card together are no combination
        selected[0] = 1;
        selected[hand.length() - 1] = 1;
        Phone.key('1');
        assertEquals("牌型不对", Phone.field(game, "statusText"));
        assertEquals(20, ((String) Phone.field(game, "hand")).length());
        Phone.key(-22);
        selected[hand.length() - 1] = 1;
        Phone.key('1');
        assertEquals("<*>7" + hand.charAt(hand.length() - 1), right.expect("<*>7"));

        // a 2 from the seat before: the weakest single is too small
        right.send("5");
        left.expect("<*>7");
        left.send("5C");
        Phone.waitFor("the turn", () -> ((Number) Phone.field(game, "uiState")).intValue() == 11);
        String rest = (String) Phone.field(game, "hand");
        ((byte[]) Phone.field(game, "selected"))[rest.length() - 1] = 1;
        Phone.key('1');
        assertEquals("牌面太小", Phone.field(game, "statusText"));
        assertEquals(19, ((String) Phone.field(game, "hand")).length());

        // the hint: a joker or a bomb beats the 2, or the hint passes
        Phone.key(-22);
        Phone.key('3');
        boolean beats = rest.indexOf('A') >= 0 || rest.indexOf('B') >= 0;
        for (char card = 'C'; card <= 's'; card += 4) {
            beats |= rest.indexOf(card) >= 0 && rest.indexOf(card + 1) >= 0 && rest.indexOf(card + 2) >= 0 && rest.indexOf(card + 3) >= 0;
        }
        int marked = 0;
        for (byte mark : (byte[]) Phone.field(game, "selected")) {
            marked += mark;
        }
        if (beats) {
            assertTrue(marked > 0);
        } else {
            assertEquals("<*>7", right.expect("<*>7"));
        }

        // the turn passes by without a play, as when the server passes for a late player: the hint in
        // the next turn answers the new play, a pair, and not the single that the last hint found
        right.send("5");
        Phone.waitFor("the pass", () -> ((Number) Phone.field(game, "uiState")).intValue() == 13);
        left.send("5s");
        Phone.waitFor("the single", () -> "s".equals(Phone.field(game, "rightCards")));
        Phone.key('3');
        right.send("5");
        Phone.waitFor("the pass", () -> ((Number) Phone.field(game, "uiState")).intValue() == 13);
        left.send("5st");
        Phone.waitFor("the pair", () -> "st".equals(Phone.field(game, "rightCards")));
        Phone.key('3');
        marked = 0;
        for (byte mark : (byte[]) Phone.field(game, "selected")) {
            marked += mark;
        }
        assertTrue(marked != 1 || ((Number) Phone.field(game, "uiState")).intValue() == 12);

        // the two others leave one after the other: a notice for each, naming the seat that left
        PlayerSprite[] seats = (PlayerSprite[]) Phone.field(game, "seats");
        right.send("92");
        Phone.waitForPanel("玩家“" + seats[1].text + "”强行退出");
        left.send("92");
        Phone.waitForPanel("玩家“" + seats[2].text + "”强行退出");
        Phone.key(-21);
        Phone.hallToGrid();
    }

    /** Tiles in dealing order: the given ones first, then every other tile of the 34 kinds x 4. */
    private static String deck(String first) {
        StringBuilder deck = new StringBuilder(first);
        for (int copy = 0; copy < 4; copy++) {
            for (char tile = 'A'; tile <= 'h'; tile++) {
                if ((tile <= '[' || tile >= 'b') && count(deck, tile) < 4) {
                    deck.append(tile);
                }
            }
        }
        return deck.toString();
    }

    private static int count(CharSequence text, char tile) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            n += text.charAt(i) == tile ? 1 : 0;
        }
        return n;
    }

    @Test
    public void mahjongRound() throws Exception {
        // the program's hand, the other's, then the wall: e (drawn and discarded), b (pong),
        // A (chow with B C), c (kong), S (the replacement that wins with J K L and S S)
        server.deck = deck("bbBCcccJKLSfg" + "DEFGHMNOPQTUV" + "ebAcS");
        Phone.enterHall(1);
        Phone.waitFor("the table", () -> MainCanvas.gameScreen instanceof MahjongRoom);
        MahjongRoom game = (MahjongRoom) MainCanvas.gameScreen;
        Opponent other = new Opponent();
        other.send("hall mj2");
        other.expect("<s>mj2/mj2.g");
        other.expect("<*>DEFGHMNOPQTUV");
        Phone.waitFor("the first draw", () -> (Integer) Phone.field(game, "selectedIndex") == 13);
        Phone.key(-20);
        assertEquals("<*>-e", other.expect("<*>-"));
        other.send("chat hi");
        Phone.waitForPanel("hi");
        Phone.key(-20);

        other.send("m\n13");
        Phone.waitFor("the pong offer", () -> ((String[]) Phone.field(game, "actionOptions")) != null);
        Phone.key(-5);
        assertEquals("<*>y|b||", other.expect("<*>y"));
        Phone.waitFor("the discard after the pong", () -> (Integer) Phone.field(game, "selectedIndex") == 13);
        Phone.key(-20);
        assertEquals("<*>-g", other.expect("<*>-"));

        other.send("m\n13");
        Phone.waitFor("the chow offer", () -> ((String[]) Phone.field(game, "actionOptions")) != null);
        Phone.key(-2);
        assertEquals("<*>yABC|b||", other.expect("<*>y"));
        Phone.waitFor("the discard after the chow", () -> (Integer) Phone.field(game, "selectedIndex") == 13);
        Phone.key(-20);
        assertEquals("<*>-f", other.expect("<*>-"));

        other.send("m\n13");
        Phone.waitFor("the kong offer", () -> ((String[]) Phone.field(game, "actionOptions")) != null);
        Phone.key(-1);
        assertEquals("<*>yABC|b|c|", other.expect("<*>y"));
        Phone.waitFor("the win offer", () -> ((String[]) Phone.field(game, "actionOptions")) != null);
        Phone.key(-6);
        assertEquals("<*>zSJKLSS|1,胡牌,1", other.expect("<*>z"));
        Phone.waitForButton("再来");

        // again, with a wall of two tiles: one draw each, then the wall is empty
        server.deck = "ABCDEFGHIJKLM" + "NOPQRSTUVWXYZ" + "bc";
        Phone.key(-22);
        other.send("con");
        other.expect("<*>NOPQRSTUVWXYZ");
        Phone.waitFor("the draw", () -> (Integer) Phone.field(game, "selectedIndex") == 13);
        Phone.key(-20);
        other.send("m\n13");
        other.expect("<*>t");
        Phone.waitForButton("再来");
        Phone.key(-21);
        other.expect("<*>u");
        Phone.hallToGrid();
    }
}
