/*
 * Drives the welcome screen of a MIDP client: it paints a cover with a six-entry menu, moves the
 * selection on key presses, and acts on confirm. Confirming one of the first three entries may
 * first start a one-time network test; otherwise it posts a settings notice whose confirm button
 * sends a "setted" command back. processMessages hands each queued string to dispatchCommand,
 * which runs the chosen entry and the two-step account and password input. Cached values under
 * "usr" and "pwd" link the prompts, the login and the notice.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WelcomeScreen implements GameListener {
    /**
     * Holds the account between the "wel_usr" and "wel_pwd" steps, so a "wel_pwd" command needs an
     * earlier accepted "wel_usr" to leave this non-null.
     */
    public String userName;
    public Image coverImage;
    public Image buttonImage;
    /**
     * Selected entry, 0 to 5. It also picks the strip of buttonImage that is painted and decides
     * what a later "setted" command does.
     */
    public int menuIndex;
    /**
     * Indexed by MainCanvas.settingLevel in showIntro, so that level must stay in 0..2.
     */
    public String[] networkNames = {"网络A", "网络B", "高速"};
    public static boolean detailedInfo = false;

    public WelcomeScreen() {
        this.coverImage = MainCanvas.loadImage("cover");
        this.buttonImage = MainCanvas.loadImage("anniu");
        MainCanvas.loadImage("coverbg");
        String user = MainCanvas.getCacheValue("usr");
        // With no usable cached account, start on entry 0; otherwise start on entry 1.
        if (user == null || user.startsWith("\u001f")) {
            this.menuIndex = 0;
        } else {
            this.menuIndex = 1;
        }
    }

    public final int handleKey(int keyCode) {
        // The same -1000 is returned on every path of this method.
        if (keyCode == -20 || keyCode == Canvas.KEY_NUM5 || keyCode == -21 || keyCode == -22) {
            if (this.menuIndex < 3) {
                // The test runs only while "ua_finish" is uncached. A test started here returns
                // early, and the "<r>finish_getua" message later calls showIntro.
                if (MainCanvas.getCacheValue("ua_finish") == null) {
                    int testNet = -1;
                    MainCanvas.instance.startTokens(MainCanvas.instance.getVersion(null), 0, ".");
                    int tokenCount = 0;
                    String token;
                    // Advance to the fifth dot-separated token, if there is one
                    while ((token = MainCanvas.instance.nextToken()) != null && ++tokenCount != 5) {
                    }
                    // For example, a fifth token "123456789012" (12 characters, starting with "1")
                    // sets -2 and skips the test. With fewer than five tokens, token is null and
                    // tokenCount is below 5.
                    if (tokenCount == 5 && token.length() > 10 && token.startsWith("1")) {
                        testNet = -2;
                    }
                    if (testNet == -1) {
                        // "ua_ed0" is checked last, so when both keys are missing the test starts
                        // with 0.
                        if (MainCanvas.getCacheValue("ua_ed1") == null) {
                            testNet = 1;
                        }
                        if (MainCanvas.getCacheValue("ua_ed0") == null) {
                            testNet = 0;
                        }
                    }
                    if (testNet >= 0) {
                        MainCanvas.menuScreen.listMode = false;
                        MainCanvas.menuScreen.items.removeAllElements();
                        MainCanvas.menuScreen.items.addElement("{link}网络测试   第一次启动客户端需要做网络测试。整个测试可能需要1到2分钟。\u001a   {:-)}请耐心等待。");
                        MainCanvas.menuScreen.layoutItems();
                        PageLoader.requestUa(testNet, null);
                        return -1000;
                    }
                }
                this.showIntro();
            } else if (this.menuIndex == 3) {
                // Builds one line per network, e.g. "|[2]{@70}  高速" for the third, with the
                // current settingLevel preselected.
                String text = "<menu(bg)(sel:" + MainCanvas.settingLevel + ")(x:\u001b<setting)>请选择网络";
                for (int i = 0; i < this.networkNames.length; ++i) {
                    text = text + "|[" + i + "]{@70}  " + this.networkNames[i];
                }
                MainCanvas.messages.addElement(text);
            } else if (this.menuIndex == 4) {
                byte[] helpData = MainCanvas.readResource("help");
                // The key is the length's low byte: a 300-byte resource gives 44.
                MainCanvas.xorChain(helpData, (byte)(helpData.length & 255));
                try {
                    String text = new String(helpData, "UTF-8");
                    MainCanvas.menuScreen.addDialog("<pmg(i)>{@70}帮助信息\u001d" + text.trim());
                }
                catch (Exception exception) {}
            } else {
                MainCanvas.midlet.notifyDestroyed();
            }
            return -1000;
        }
        // 6 or -5 moves forward and 4 or -2 moves back, each wrapping around 0..5. Any other key
        // only returns.
        if (keyCode != -2 && keyCode != Canvas.KEY_NUM4) {
            if (keyCode == -5 || keyCode == Canvas.KEY_NUM6) {
                ++this.menuIndex;
                if (this.menuIndex > 5) {
                    this.menuIndex = 0;
                }
            }
        } else {
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = 5;
            }
        }
        return -1000;
    }

    /**
     * A positive result removes the message and retries the same index, which now holds the next
     * message. A negative result removes it and stops. Zero keeps it and moves on. The return
     * value is always 0.
     */
    public final byte processMessages(Vector messages) {
        int index = 0;
        while (index < messages.size()) {
            String message = (String)messages.elementAt(index);
            byte result = this.dispatchCommand(message);
            if (result > 0) {
                messages.removeElement(message);
                continue;
            }
            if (result < 0) {
                messages.removeElement(message);
                break;
            }
            ++index;
        }
        return 0;
    }

    private byte dispatchCommand(String message) {
        if (message.startsWith("wel_usr")) {
            // Drops the 7-character "wel_usr" prefix, leaving the typed text.
            this.userName = message.substring(7);
            if ("".equals(this.userName)) {
                MainCanvas.menuScreen.addDialog("<pmg>您没有输入任何信息。自动返回封面");
                this.userName = null;
            } else if (WelcomeScreen.isAlphanumeric(this.userName)) {
                String prompt = "<input(x:\u001bwel_pwd)(15)>请输入密码（英文或数字）";
                String savedPwd = MainCanvas.getCacheValue("pwd");
                if (savedPwd != null && !savedPwd.startsWith("\u001f")) {
                    prompt = prompt + "\u001d" + savedPwd;
                }
                PageLoader.parseInput(prompt);
            } else {
                PageLoader.parseInput("<input(x:\u001bwel_usr)(15)>账号必须是英文或数字\u001d" + this.userName);
                this.userName = null;
            }
            return 1;
        }
        if (message.startsWith("wel_pwd")) {
            String password = message.substring(7);
            if ("".equals(password)) {
                MainCanvas.menuScreen.addDialog("<pmg>您没有输入密码。自动返回封面");
                this.userName = null;
            } else if (WelcomeScreen.isAlphanumeric(password)) {
                // Switching to a different account calls ImMenu.resetUser before the new
                // credentials overwrite the cache and login starts.
                if (!this.userName.equals(MainCanvas.getCacheValue("usr"))) {
                    ImMenu.resetUser(null);
                }
                MainCanvas.putCacheValue("usr", this.userName);
                MainCanvas.putCacheValue("pwd", password);
                MainCanvas.login(null);
            } else {
                PageLoader.parseInput("<input(x:\u001bwel_pwd)(15)>密码必须是英文或数字\u001d" + password);
            }
            return 1;
        }
        // Acts on the entry that was selected when showIntro posted its notice. It returns 0, so
        // processMessages leaves this message in the queue.
        if (message.startsWith("setted")) {
            if (this.menuIndex == 0) {
                MainCanvas.removeCacheEntry("usr");
                MainCanvas.removeCacheEntry("pwd");
                // Reloads the cache after both entries are removed, before logging in.
                MainCanvas.loadCache();
                MainCanvas.login(null);
            } else if (this.menuIndex == 1) {
                String prompt = "<input(x:\u001bwel_usr)(15)>请输入账号（英文或数字）";
                String savedUser = MainCanvas.getCacheValue("usr");
                if (savedUser != null && !savedUser.startsWith("\u001f")) {
                    prompt = prompt + "\u001d" + savedUser;
                }
                PageLoader.parseInput(prompt);
                this.userName = null;
            } else if (this.menuIndex == 2) {
                String url;
                String user = MainCanvas.getCacheValue("usr");
                String pwd = MainCanvas.getCacheValue("pwd");
                String portal = "http://wap.portal.example";
                // Without a usable cached account, the index page is requested; otherwise a page
                // built from the cached account and password.
                if (user == null || user.charAt(0) == '\u001f') {
                    url = portal + "/index.jsp";
                } else {
                    url = portal + "/towap.jsp?username=" + user + "&password=" + pwd + "&type=1&game=xyjb";
                }
                Vector urls = new Vector();
                urls.addElement(url);
                // The connection mode passed is settingLevel % 2, so level 2 maps to 0.
                new HttpRequest(urls, null, MainCanvas.settingLevel % 2, 0L);
            }
        } else if (message.startsWith("<r>finish_getua")) {
            this.showIntro();
            return 1;
        }
        return 0;
    }

    /**
     * Accepts ASCII digits and letters only. An empty string returns true, but both callers reject
     * it before calling.
     */
    private static boolean isAlphanumeric(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if ((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'a' || chars[i] > 'z') && (chars[i] < 'A' || chars[i] > 'Z')) {
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        MainCanvas.drawBackground(graphics, 0);
        // Restricts drawing to the 128x149 cover area.
        graphics.setClip(0, 0, 128, 149);
        if (this.coverImage != null) {
            graphics.drawImage(this.coverImage, 0, 0, 20);
        }
        // The frame counter's low two bits shift each star 0 to 3 pixels, outward in opposite
        // directions.
        MainCanvas.drawStar(graphics, 28 - (MainCanvas.frameCounter & 3), 125, 0);
        MainCanvas.drawStar(graphics, 91 + (MainCanvas.frameCounter & 3), 125, 1);
        graphics.setClip(50, 123, 28, 14);
        // The image holds 14-pixel rows, one per entry, seen through a 28x14 window. For menuIndex
        // 2 the image is drawn at y 95, so image rows 28 to 41 appear. Anchor 20 is TOP|LEFT.
        graphics.drawImage(this.buttonImage, 50, 123 - this.menuIndex * 14, 20);
    }

    private void showIntro() {
        MainCanvas.menuScreen.items.removeAllElements();
        MainCanvas.menuScreen.items.addElement("{@03}棋牌交友，永久免费，幸运酒吧，成人时尚。");
        MainCanvas.menuScreen.layoutItems();
        // The detailed notice also shows the cached account and password. Both forms carry the
        // "setted" confirm command.
        if (WelcomeScreen.detailedInfo) {
            MainCanvas.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的用户名是:" + MainCanvas.getCacheValue("usr") + "\u001a您当前的密码是:" + MainCanvas.getCacheValue("pwd") + "\u001a您当前的连接方式是" + this.networkNames[MainCanvas.settingLevel] + "\u001b3每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。\u001a如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
        } else {
            MainCanvas.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的连接方式是" + this.networkNames[MainCanvas.settingLevel] + "，\u001b3每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
        }
    }
}
