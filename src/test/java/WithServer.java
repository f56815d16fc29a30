/*
 * Starts StandInServer on its fixed ports and then the program once per test class, and stops the
 * server afterwards.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that start the stand-in server, then the program. */
abstract class WithServer {
    static StandInServer server;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        server = new StandInServer();
        server.start(StandInServer.SOCKET_PORT, StandInServer.HTTP_PORT);
        Phone.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }
}
