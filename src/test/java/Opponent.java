import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second player: a client that speaks the client's protocol to the stand-in server. */
final class Opponent {
    private final DataOutputStream out;
    private final LinkedBlockingQueue<String> inbox = new LinkedBlockingQueue<>();

    Opponent() throws IOException, InterruptedException {
        Socket socket = new Socket("127.0.0.1", StandInServer.SOCKET_PORT);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    inbox.add(in.readUTF());
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("new\n1.0.0.0");
        expect("<jgg>");
    }

    synchronized void send(String command) throws IOException {
        out.writeUTF(command);
        out.flush();
    }

    /** Waits for a message that starts with the prefix, skipping the others; returns it. */
    String expect(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String message;
        do {
            message = inbox.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no message starting with " + prefix, message);
        } while (!message.startsWith(prefix));
        return message;
    }

    /** Enters the game from the hall, waits alone, and starts when the second client sits down. */
    static Opponent enter(int row, String game, String start) throws Exception {
        Phone.enterHall(row);
        Phone.waitFor("the game", () -> MainCanvas.gameScreen != null && !(MainCanvas.gameScreen instanceof MainMenuScreen));
        assertEquals(1, MainCanvas.menuScreen.level);
        Opponent other = new Opponent();
        other.send("hall " + game);
        other.expect("<s>" + game + "/");
        assertTrue(other.expect(start).contains(MainCanvas.getCacheValue("usr")));
        return other;
    }

    /** The result dialog, another round, and leaving the table. */
    static void againAndLeave(Opponent other) throws Exception {
        Phone.waitForButton("再来");
        Phone.key(-22);
        other.send("con");
        other.expect("<*>1 ");
        Phone.waitFor("the next start", () -> MainCanvas.messages.isEmpty());
        Phone.leaveTable();
        other.expect("<*>Q");
        assertEquals(0, MainCanvas.menuScreen.level);
    }
}
