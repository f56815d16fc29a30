/*
 * Keeps one socket to a game server, chosen at random from MainCanvas.serverHosts, for as long as
 * this thread is MainCanvas.worker; assigning another worker ends the loop. Every 50 ms it writes
 * all pending commands in order, flushes, and appends each available message to
 * MainCanvas.messages, setting state to 0. On any exception, a thread that is still the worker
 * clears the pending commands, sets state -1, queues an error dialog and gives up the worker slot.
 * The connection is closed in every case.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// 与游戏服务端的连接线程：连上 serverHosts 中的一个地址，只要自己仍是 MainCanvas.worker，
// 就发出待发指令、收下到达的消息；每条指令或消息为一次 writeUTF / readUTF。
public final class ConnectTask extends Thread {
    public void run() {
        StreamConnection connection = null;
        try {
            String host = MainCanvas.serverHosts[Math.abs(MainCanvas.random.nextInt()) % MainCanvas.serverHosts.length];
            connection = (StreamConnection) Connector.open("socket://" + host);
            DataOutputStream output = connection.openDataOutputStream();
            DataInputStream input = connection.openDataInputStream();
            while (MainCanvas.worker == this) {
                while (MainCanvas.pendingCommands.size() > 0) {
                    // A command is removed only after it has been written, so a failed write
                    // leaves it queued until the catch clears the list.
                    output.writeUTF((String) MainCanvas.pendingCommands.elementAt(0));
                    MainCanvas.pendingCommands.removeElementAt(0);
                }
                output.flush();
                // Messages are read only while bytes are available, so the loop keeps returning to
                // send commands.
                while (input.available() > 0) {
                    MainCanvas.messages.addElement(input.readUTF());
                    MainCanvas.state = 0;
                }
                Thread.sleep(50L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A thread that has already been replaced leaves the shared queues and state alone.
            if (MainCanvas.worker == this) {
                MainCanvas.pendingCommands.removeAllElements();
                MainCanvas.state = -1;
                MainCanvas.messages.addElement("<pmg> 无法建立网络连接");
                MainCanvas.worker = null;
            }
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
