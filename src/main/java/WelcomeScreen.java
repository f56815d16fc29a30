import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WelcomeScreen implements GameListener {
    public String userName;
    public Image coverImage;
    public Image buttonImage;
    public int menuIndex;
    public String[] networkNames = {"网络A", "网络B", "高速"};
    public static boolean detailedInfo = false;

    public WelcomeScreen() {
        this.coverImage = MainCanvas.loadImage("cover");
        this.buttonImage = MainCanvas.loadImage("anniu");
        MainCanvas.loadImage("coverbg");
        String string4 = MainCanvas.getCacheValue("usr");
        if (string4 == null || string4.startsWith("\u001f")) {
            this.menuIndex = 0;
        } else {
            this.menuIndex = 1;
        }
    }

    public final int handleKey(int n) {
        if (n == -20 || n == 53 || n == -21 || n == -22) {
            if (this.menuIndex < 3) {
                String string;
                if (MainCanvas.getCacheValue("ua_finish") == null) {
                    int n2 = -1;
                    String string2 = MainCanvas.instance.getVersion(null);
                    MainCanvas.instance.startTokens(string2, 0, ".");
                    int n3 = 0;
                    String string3 = null;
                    // Advance to the fifth dot-separated token, if there is one
                    while ((string3 = MainCanvas.instance.nextToken()) != null && ++n3 != 5) {
                    }
                    if (n3 == 5 && string3.length() > 10 && string3.startsWith("1")) {
                        n2 = -2;
                    }
                    if (n2 == -1) {
                        if (MainCanvas.getCacheValue("ua_ed1") == null) {
                            n2 = 1;
                        }
                        if (MainCanvas.getCacheValue("ua_ed0") == null) {
                            n2 = 0;
                        }
                    }
                    if (n2 >= 0) {
                        MainCanvas.menuScreen.listMode = false;
                        MainCanvas.menuScreen.items.removeAllElements();
                        MainCanvas.menuScreen.items.addElement("{link}网络测试   第一次启动客户端需要做网络测试。整个测试可能需要1到2分钟。\u001a   {:-)}请耐心等待。");
                        MainCanvas.menuScreen.layoutItems();
                        PageLoader.requestUa(n2, null);
                        return -1000;
                    }
                }
                this.showIntro();
            } else if (this.menuIndex == 3) {
                String string = "<menu(bg)(sel:" + MainCanvas.settingLevel + ")(x:\u001b<setting)>请选择网络";
                for (int i = 0; i < this.networkNames.length; ++i) {
                    string = string + "|[" + i + "]{@70}  " + this.networkNames[i];
                }
                MainCanvas.messages.addElement(string);
            } else if (this.menuIndex == 4) {
                byte[] arrn = MainCanvas.readResource("help");
                MainCanvas.xorChain(arrn, (byte)(arrn.length & 255));
                try {
                    String string = new String(arrn, "UTF-8");
                    MainCanvas.menuScreen.addDialog("<pmg(i)>{@70}帮助信息\u001d" + string.trim());
                }
                catch (Exception exception) {}
            } else {
                MainCanvas.midlet.notifyDestroyed();
            }
            return -1000;
        }
        if (n != -2 && n != 52) {
            if (n == -5 || n == 54) {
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

    public final byte processMessages(Vector vector) {
        int n = 0;
        while (n < vector.size()) {
            String string = (String)vector.elementAt(n);
            byte by = this.dispatchCommand(string);
            if (by > 0) {
                vector.removeElement(string);
                continue;
            }
            if (by < 0) {
                vector.removeElement(string);
                break;
            }
            ++n;
        }
        return 0;
    }

    private byte dispatchCommand(String string) {
        String string2;
        String string3;
        String string4;
        if (string.startsWith("wel_usr")) {
            this.userName = string.substring(7);
            if ("".equals(this.userName)) {
                MainCanvas.menuScreen.addDialog("<pmg>您没有输入任何信息。自动返回封面");
                this.userName = null;
            } else if (WelcomeScreen.isAlphanumeric(this.userName)) {
                string2 = "<input(x:\u001bwel_pwd)(15)>请输入密码（英文或数字）";
                string3 = MainCanvas.getCacheValue("pwd");
                if (string3 != null && !string3.startsWith("\u001f")) {
                    string2 = string2 + "\u001d" + string3;
                }
                PageLoader.parseInput(string2);
            } else {
                PageLoader.parseInput("<input(x:\u001bwel_usr)(15)>账号必须是英文或数字\u001d" + this.userName);
                this.userName = null;
            }
            return 1;
        }
        if (string.startsWith("wel_pwd")) {
            string2 = string.substring(7);
            if ("".equals(string2)) {
                MainCanvas.menuScreen.addDialog("<pmg>您没有输入密码。自动返回封面");
                this.userName = null;
            } else if (WelcomeScreen.isAlphanumeric(string2)) {
                string4 = MainCanvas.getCacheValue("usr");
                if (!this.userName.equals(string4)) {
                    ImMenu.resetUser(null);
                }
                MainCanvas.putCacheValue("usr", this.userName);
                MainCanvas.putCacheValue("pwd", string2);
                MainCanvas.login(null);
            } else {
                PageLoader.parseInput("<input(x:\u001bwel_pwd)(15)>密码必须是英文或数字\u001d" + string2);
            }
            return 1;
        }
        if (string.startsWith("setted")) {
            if (this.menuIndex == 0) {
                MainCanvas.removeCacheEntry("usr");
                MainCanvas.removeCacheEntry("pwd");
                MainCanvas.loadCache();
                MainCanvas.login(null);
            } else if (this.menuIndex == 1) {
                string2 = "<input(x:\u001bwel_usr)(15)>请输入账号（英文或数字）";
                string3 = MainCanvas.getCacheValue("usr");
                if (string3 != null && !string3.startsWith("\u001f")) {
                    string2 = string2 + "\u001d" + string3;
                }
                PageLoader.parseInput(string2);
                this.userName = null;
            } else if (this.menuIndex == 2) {
                String string5;
                string4 = MainCanvas.getCacheValue("usr");
                String string6 = MainCanvas.getCacheValue("pwd");
                String string7 = "http://wap.portal.example";
                if (string4 == null || string4.charAt(0) == '\u001f') {
                    string5 = string7 + "/index.jsp";
                } else {
                    string5 = string7 + "/towap.jsp?username=" + string4 + "&password=" + string6 + "&type=1&game=xyjb";
                }
                Vector vector = new Vector();
                vector.addElement(string5);
                new HttpRequest(vector, null, MainCanvas.settingLevel % 2, 0L);
            }
        } else if (string.startsWith("<r>finish_getua")) {
            this.showIntro();
            return 1;
        }
        return 0;
    }

    private static boolean isAlphanumeric(String string) {
        char[] arrc = string.toCharArray();
        for (int i = 0; i < arrc.length; ++i) {
            if ((arrc[i] < '0' || arrc[i] > '9') && (arrc[i] < 'a' || arrc[i] > 'z') && (arrc[i] < 'A' || arrc[i] > 'Z')) {
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        MainCanvas.drawBackground(graphics, 0);
        graphics.setClip(0, 0, 128, 149);
        if (this.coverImage != null) {
            graphics.drawImage(this.coverImage, 0, 0, 20);
        }
        MainCanvas.drawStar(graphics, 28 - (MainCanvas.frameCounter & 3), 125, 0);
        MainCanvas.drawStar(graphics, 91 + (MainCanvas.frameCounter & 3), 125, 1);
        graphics.setClip(50, 123, 28, 14);
        graphics.drawImage(this.buttonImage, 50, 123 - this.menuIndex * 14, 20);
    }

    private void showIntro() {
        MainCanvas.menuScreen.items.removeAllElements();
        MainCanvas.menuScreen.items.addElement("{@03}棋牌交友，永久免费，幸运酒吧，成人时尚。");
        MainCanvas.menuScreen.layoutItems();
        if (WelcomeScreen.detailedInfo) {
            MainCanvas.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的用户名是:" + MainCanvas.getCacheValue("usr") + "\u001a您当前的密码是:" + MainCanvas.getCacheValue("pwd") + "\u001a您当前的连接方式是" + this.networkNames[MainCanvas.settingLevel] + "\u001b3每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。\u001a如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
        } else {
            MainCanvas.messages.addElement("<pmg(i)(c:[\u001bsetted]确定|)>设置信息\u001d您当前的连接方式是" + this.networkNames[MainCanvas.settingLevel] + "，\u001b3每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。如果此连接无法进入游戏,请在网络设置中尝试更换其他连接方式。\u001a使用高速连接第一次需要同步更多资料，请耐心等待。");
        }
    }
}
