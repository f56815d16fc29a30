/*
 * Drives the program from the terms panel to the cover and then opens the account form three
 * times. An empty entry returns to the cover. A non-alphanumeric account is refused and asked for
 * again, and a wrong password shows an error. That failed login drops the cached IM version of an
 * earlier account and sends version 0. The right account and password then reach the nine-grid
 * menu and cache the user name. Phone.type returns the title of the input screen it typed into,
 * which is how each prompt and error is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Account login from the cover: empty and non-alphanumeric entries, a wrong and the right password. */
public class AccountLoginTest extends WithServer {
    @BeforeClass
    public static void toTheCover() throws Exception {
        Phone.waitForPanel("服务条款");
        // On the terms panel, key -22 leads to the WelcomeScreen cover.
        Phone.key(-22);
        Phone.waitFor("the cover", () -> MainCanvas.gameScreen instanceof WelcomeScreen);
    }

    private static void openAccountForm() throws Exception {
        ((WelcomeScreen) MainCanvas.gameScreen).menuIndex = 1;
        Phone.key(-20);
        Phone.waitForPanel("设置信息");
        Phone.key(-20);
    }

    @Test
    public void accountLogin() throws Exception {
        String[] account = server.newAccount();
        // IM data of an earlier account, which a login with another account drops
        MainCanvas.putCacheValue("imver", "7");
        MainCanvas.menuScreen.imMenu = new ImMenu();
        openAccountForm();
        assertEquals("请输入账号（英文或数字）", Phone.type(""));
        Phone.waitForPanel("您没有输入任何信息。自动返回封面");
        Phone.key(-22);
        assertTrue(MainCanvas.gameScreen instanceof WelcomeScreen);

        openAccountForm();
        Phone.type("a-b");
        assertEquals("账号必须是英文或数字", Phone.type(account[0]));
        assertEquals("请输入密码（英文或数字）", Phone.type("wrong1"));
        Phone.waitForPanel("账号或密码错误");
        // The login attempt with a different account removed the "7" cached above.
        assertEquals(null, MainCanvas.getCacheValue("imver"));
        assertTrue(server.received.get(server.received.size() - 1).endsWith("\u001d0"));
        Phone.key(-22);
        assertTrue(MainCanvas.gameScreen instanceof WelcomeScreen);

        openAccountForm();
        Phone.type(account[0]);
        Phone.type(account[1]);
        Phone.waitFor("the nine-grid menu", () -> MainCanvas.gameScreen instanceof MainMenuScreen);
        // After a successful login, the account name is cached under "usr".
        assertEquals(account[0], MainCanvas.getCacheValue("usr"));
    }
}
