import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A first start and a quick start with no server to reach. */
public class NoServerTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void loginWithoutServerShowsDialog() throws Exception {
        Phone.waitForPanel("服务条款");
        Phone.key(-22);
        Phone.waitFor("the cover", () -> MainCanvas.gameScreen instanceof WelcomeScreen);
        Phone.key(-20);
        Phone.waitForPanel("设置信息");
        Phone.key(-22);
        Phone.waitForPanel("无法建立网络连接");
        // No worker is left behind after the failed connection.
        assertTrue(MainCanvas.worker == null);
        Phone.key(-22);
        Phone.waitFor("the dialog to close", () -> MainCanvas.menuScreen.screens.isEmpty());
        assertTrue(MainCanvas.gameScreen instanceof WelcomeScreen);
    }
}
