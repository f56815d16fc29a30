import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The portal from the cover, then the nine-grid menu's pages, the avatar picker, the photo upload and leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest extends WithServer {
    @BeforeClass
    public static void toTheCover() throws Exception {
        Phone.acceptTerms();
    }

    private static long count(String command) {
        return server.received.stream().filter(command::equals).count();
    }

    private static void openFromGrid(char digit, String title) throws InterruptedException {
        Phone.key(digit);
        Phone.waitForPanel(title);
    }

    @Test
    public void a_portalThroughGateway() throws Exception {
        ((WelcomeScreen) MainCanvas.gameScreen).menuIndex = 2;
        Phone.key(-20);
        Phone.waitForPanel("设置信息");
        Phone.key(-22);
        Phone.waitForPanel("门户");
        assertTrue(Phone.top().contains("wap.portal.example/index.jsp"));
        Phone.key(-22);
        Phone.quickStart();
    }

    @Test
    public void b_cachedEntriesAskOnceWaitingEntriesShowStars() throws Exception {
        openFromGrid('1', "情趣道具");
        assertEquals(1, count("cache set"));
        Phone.key(-21);
        openFromGrid('1', "情趣道具");
        assertEquals(1, count("cache set"));
        Phone.key(-21);
        for (char digit : new char[] {'5', '6', '9'}) {
            Phone.key(digit);
            Phone.waitFor("a page", () -> !MainCanvas.menuScreen.screens.isEmpty());
            Phone.key(((MenuPanel) MainCanvas.menuScreen.screens.lastElement()).kind == 3 ? -21 : -22);
        }
        assertTrue(server.received.containsAll(List.of("cache fnd", "cache top", "cache xtr")));
        server.hold = true;
        MainCanvas.instance.keyPressed('3');
        Phone.waitFor("the waiting stars", () -> MainCanvas.state == 1);
        Thread.sleep(300);
        assertEquals(1, MainCanvas.state);
        server.hold = false;
        Phone.waitForPanel("更多精彩");
        Phone.key(-22);
        for (char digit : new char[] {'7', '8'}) {
            Phone.key(digit);
            Phone.waitFor("a page", () -> !MainCanvas.menuScreen.screens.isEmpty());
            Phone.key(-22);
        }
        assertTrue(server.received.containsAll(List.of("newact", "jb", "new1")));
    }

    @Test
    public void c_submenuStackAndHall() throws Exception {
        openFromGrid('1', "情趣道具");
        Phone.key(-6);
        Phone.key(-20);
        MenuPanel shop = (MenuPanel) MainCanvas.menuScreen.screens.lastElement();
        assertEquals(1, shop.subPanel.items.size());
        Phone.key(-21);
        Phone.key(-1);
        Phone.key(-20);
        assertEquals(2, shop.subPanel.items.size());
        Phone.key(-6);
        Phone.key(-20);
        Phone.waitForPanel("已购买5个");
        Phone.key(-22);

        openFromGrid('6', "游戏排行");
        Phone.key(-20);
        Phone.waitForPanel("账号排行");
        assertTrue(Phone.top().contains(MainCanvas.getCacheValue("usr")));
        Phone.key(-22);
        Phone.waitForPanel("游戏排行");
        Phone.key(-21);

        openFromGrid('5', "交友中心");
        MenuPanel page = (MenuPanel) MainCanvas.menuScreen.screens.lastElement();
        Phone.key(-6);
        assertEquals(page.scrollOffset + 1, page.firstVisible);
        Phone.key(-22);

        openFromGrid('2', "游戏大厅");
        assertTrue(((MenuPanel) MainCanvas.menuScreen.screens.lastElement()).listMode);
        Object grid = MainCanvas.gameScreen;
        Phone.key(-21);
        Phone.waitFor("the nine-grid menu again", () -> MainCanvas.gameScreen != grid && MainCanvas.gameScreen instanceof MainMenuScreen);
    }

    @Test
    public void d_avatarPicker() throws Exception {
        openFromGrid('4', "个人空间");
        Phone.key(-20);
        Phone.waitFor("the picker", () -> MainCanvas.menuScreen.screens.lastElement() instanceof AvatarPicker);
        Phone.key('3');
        Phone.key(-22);
        Phone.waitForPanel("头像已更换");
        assertTrue(server.received.contains("face12"));
        Phone.key(-22);
    }

    @Test
    public void e_photoUpload() throws Exception {
        openFromGrid('4', "个人空间");
        Phone.key(-1);
        Phone.key(-20);
        // back from the live camera releases it
        Phone.waitFor("the camera", () -> MainCanvas.currentScreen instanceof Form);
        javax.microedition.media.Player camera = ((PhotoCapture) Phone.listener(MainCanvas.currentScreen)).player;
        Phone.command("返回");
        assertEquals(javax.microedition.media.Player.CLOSED, camera.getState());
        openFromGrid('4', "个人空间");
        Phone.key(-1);
        Phone.key(-20);
        Phone.command("拍照");
        Phone.type("ab");
        assertEquals("您输入的名字太短了(4~16字)！！！", Phone.type("myphoto"));
        String photo = MainCanvas.getCacheValue("photo");
        MainCanvas.putCacheValue("photo", "http://127.0.0.1:1");
        send(1);
        Phone.waitFor("the network form again", () -> MainCanvas.currentScreen instanceof Form
                && ((ChoiceGroup) ((Form) MainCanvas.currentScreen).get(0)).getLabel().startsWith("发送失败"));
        MainCanvas.putCacheValue("photo", photo);
        send(1);
        Phone.waitForPanel("照片发送成功");
        byte[] payload = server.photos.get(0);
        MainCanvas.xorChain(payload, (byte) (payload.length & 255));
        String head = new String(payload, 0, 40, "UTF-8");
        assertTrue(head.startsWith(MainCanvas.getCacheValue("usr") + "\u001d" + MainCanvas.getCacheValue("pwd") + "\u001amyphoto\u0000"));
        Phone.key(-22);
    }

    private static void send(int network) throws Exception {
        Phone.waitFor("the network form", () -> MainCanvas.currentScreen instanceof Form
                && ((Form) MainCanvas.currentScreen).get(0) instanceof ChoiceGroup);
        ((ChoiceGroup) ((Form) MainCanvas.currentScreen).get(0)).setSelectedIndex(network, true);
        Phone.command("发送");
    }

    @Test
    public void f_leaving() throws Exception {
        Phone.key(-21);
        Phone.waitForPanel("您确定要退出游戏？");
        Phone.key(-21);
        assertTrue(MainCanvas.menuScreen.screens.isEmpty());
        Phone.key(-21);
        Phone.waitForPanel("您确定要退出游戏？");
        MainCanvas.instance.keyPressed(-22);
        Phone.waitFor("the program to end", () -> MIDletBridge.getCurrentMIDlet() != MainCanvas.midlet);
    }
}
