import static org.junit.Assert.assertNotNull;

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
}
