import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first start as a user runs it, from the splash to the nine-grid menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest extends WithServer {
    @Test
    public void a_termsThenCover() throws Exception {
        Phone.waitForPanel("服务条款");
        Phone.key(-22);
        Phone.waitFor("the cover", () -> MainCanvas.gameScreen instanceof WelcomeScreen);
        // The cover shows with no panel stacked over it.
        assertTrue(MainCanvas.menuScreen.screens.isEmpty());
    }

    @Test
    public void b_coverButtonsWrap() throws Exception {
        WelcomeScreen cover = (WelcomeScreen) MainCanvas.gameScreen;
        // The asserts expect -2 to reach entry 5, then '6' and -5 to reach 1 past the end, and '4'
        // to step back to 0.
        Phone.key(-2);
        assertEquals(5, cover.menuIndex);
        Phone.key('6');
        Phone.key(-5);
        assertEquals(1, cover.menuIndex);
        Phone.key('4');
        assertEquals(0, cover.menuIndex);
    }

    @Test
    public void c_networkSettingIsSaved() throws Exception {
        WelcomeScreen cover = (WelcomeScreen) MainCanvas.gameScreen;
        cover.menuIndex = 3;
        Phone.key(-20);
        Phone.waitForPanel("请选择网络");
        // the cursor starts on the current choice (2) and wraps to 网络A, then 网络B
        Phone.key(-6);
        Phone.key(-6);
        Phone.key(-22);
        // Choosing the second network stores "1" under "setting" and sets settingLevel to match.
        Phone.waitFor("the setting", () -> "1".equals(MainCanvas.getCacheValue("setting")));
        assertEquals(1, MainCanvas.settingLevel);
        // a restart reads the cache back from the record store
        MainCanvas.cacheEntries.removeAllElements();
        MainCanvas.loadCache();
        assertEquals("1", MainCanvas.getCacheValue("setting"));
        cover.menuIndex = 3;
        Phone.key(-20);
        Phone.waitForPanel("请选择网络");
        // -21 closes the chooser without a choice, leaving the saved level as it was.
        Phone.key(-21);
        Phone.waitFor("the menu to close", () -> MainCanvas.menuScreen.screens.isEmpty());
        assertEquals(1, MainCanvas.settingLevel);
    }

    @Test
    public void d_help() throws Exception {
        ((WelcomeScreen) MainCanvas.gameScreen).menuIndex = 4;
        Phone.key(-20);
        Phone.waitForPanel("帮助信息");
        assertTrue(Phone.top().contains("快速开始"));
        Phone.key(-22);
        assertTrue(MainCanvas.menuScreen.screens.isEmpty());
    }

    @Test
    public void e_networkTestThenSettingsInfo() throws Exception {
        ((WelcomeScreen) MainCanvas.gameScreen).menuIndex = 0;
        // With settingLevel at 0, the settings page after the network test names 网络A.
        MainCanvas.settingLevel = 0;
        Phone.key(-20);
        Phone.waitForPanel("设置信息");
        assertEquals("1", MainCanvas.getCacheValue("ua_finish"));
        assertTrue(MainCanvas.getCacheValue("ua_ed0").startsWith("138"));
        assertTrue(MainCanvas.instance.getVersion(null).startsWith("1.0.0.0.138"));
        assertTrue(Phone.top().contains("网络A"));
    }

    @Test
    public void f_quickStartGetsAccount() throws Exception {
        // -22 confirms the settings page the previous test left open.
        Phone.key(-22);
        Phone.waitFor("the nine-grid menu", () -> MainCanvas.gameScreen instanceof MainMenuScreen);
        String user = MainCanvas.getCacheValue("usr");
        assertNotNull(user);
        assertEquals(server.passwords.get(user), MainCanvas.getCacheValue("pwd"));
    }

    @Test
    public void g_nineGridFocus() throws Exception {
        MainMenuScreen grid = (MainMenuScreen) MainCanvas.gameScreen;
        // The asserts expect up from the starting cell to land on 7, right to go from 7 to 8 and
        // then wrap from 8 to 0, and left then down to end on 2.
        Phone.key(-1);
        assertEquals(7, grid.selected);
        Phone.key(-5);
        assertEquals(8, grid.selected);
        Phone.key(-5);
        assertEquals(0, grid.selected);
        Phone.key(-2);
        Phone.key(-6);
        assertEquals(2, grid.selected);
    }
}
