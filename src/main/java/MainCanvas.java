/*
 * Runs the game's only canvas. A background thread draws into a fixed 128x149 off-screen image
 * about every 150 ms and copies it to the screen. Key events are latched into a pending key, which
 * that thread passes first to the menu screen and then to the game screen. Text commands enter
 * through dispatchMessage, which sends each one either to the local message queue that screens
 * consume or to a pending-command queue for a ConnectTask thread it starts. A key/value cache,
 * kept as one flat Vector, is seeded from the bundled list resource and the record store, and
 * saveCache writes it back. Most state is static and set up by the constructor, which must run
 * before any static helper is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 游戏主画布类：实现主循环，负责定时刷新渲染、输入分发、网络指令派发以及资源与缓存的管理。
public final class MainCanvas
        extends Canvas
        implements Runnable {
    // 全局绘制主缓冲区
    public static Image backBuffer;
    // 缓冲区对应的图形上下文
    public static Graphics backGraphics;
    // 全局主字体
    public static Font font;
    // “确定”二字的像素宽度
    public static int confirmWidth;
    // 当前主字体的行高
    public static int fontHeight;
    // 网络连接线程，为空表示当前没有连接任务
    public static Thread worker;
    // 界面状态：0 正常显示，1 等待应答，2 载入画面，-1 无法连接
    public static volatile byte state;
    public static volatile int phase = 1;
    // 帧计数器
    public static volatile int frameCounter;
    // 待界面处理的消息队列（Vector<String>）
    public static Vector   messages;
    // 待发往服务端的指令队列（Vector<String>）
    public static Vector   pendingCommands;
    // 当前选用的城市线路（来自 newcitys 配置，可带 # 后缀）
    public static String    proxyHost;
    // 从 newproxy 配置中解析出的 h 类与 s 类地址列表
    public static String[]  proxyHosts;
    public static String[]  serverHosts;
    // 按 (g:X) 层级管理的界面栈，以及 newcitys 中的城市线路列表
    public static Stack    stateStack;
    public static String[]  cityList;

    // 用户设置值（缓存键 setting），默认为 2
    public  static int      settingLevel;
    // 底部加载动画的帧序号
    public static int      animStep;
    // 发起登录时清零的计数
    public static int      retryCount;
    // 对话框下沿与底部按钮之间的留白
    public static int      paddingX2 = 20;

    // 已加载图片的缓存
    public static Hashtable imageCache;

    // 版本号中第一个点号之前的部分
    public  String          majorVersion;
    // 待处理的按键码，-1000 表示没有
    public static int      pendingKey;
    // 持久化缓存，键与值交替存放
    public static Vector   cacheEntries;

    // 按键是否处于按下状态
    public static boolean  keyHeld;

    // 当前显示的界面
    public static Displayable currentScreen;
    // 画布实例
    public static MainCanvas    instance;
    // 处理消息队列并叠加绘制的界面
    public static ChatScreen   menuScreen;
    // 当前游戏界面，尚未登录过时为空
    public static GameListener gameScreen;
    // 开局前的界面（大厅等），开局时置空
    public static Object lobby;
    // 宿主 MIDlet
    public  static MIDlet       midlet;
    // 显示器
    public  static Display      display;

    // 发起登录时清空的输入文本
    public static String   inputText = "";
    // list 资源中的第一段与第二段
    public static String[] primaryList;
    public static String[] secondaryList;
    public static GameTicker ticker = new GameTicker();
    // 随机选择代理线路用
    public static Random random = new Random();
    // 简单分词器的状态
    private String tokenText;
    /**
     * Index of the next unread character; it is moved past the end once the last token is
     * returned, so later calls return null.
     */
    private int tokenPos;
    private String tokenDelimiter;

    /**
     * Sets all static state before starting the loop thread, because run() uses backGraphics, the
     * queues and instance at once; the back buffer is 128x149 whatever the real screen size.
     */
    public MainCanvas(MIDlet midletInstance, Display displayInstance) {
        setFullScreenMode(true);
        midlet          = midletInstance;
        display         = displayInstance;
        // -1000 is the "no key" sentinel; run() forwards a key only while pendingKey differs from
        // it.
        pendingKey      = -1000;
        settingLevel    = 2;

        instance        = this;
        font            = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        confirmWidth    = font.stringWidth("确定");
        fontHeight      = font.getHeight();

        backBuffer      = Image.createImage(128, 149);
        backGraphics    = backBuffer.getGraphics();
        backGraphics.setFont(font);
        cacheEntries     = new Vector();
        pendingCommands = new Vector();
        messages        = new Vector();
        stateStack      = new Stack();
        currentScreen   = this;

        // Started last so the new thread sees every field already initialised.
        new Thread(this).start();
    }

    /**
     * Only copies the back buffer, since all drawing happens on the loop thread; anchor 20 is
     * TOP|LEFT.
     */
    public final void paint(Graphics g) {
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, 20);
        }
    }
    public final void keyPressed(int keyCode) {
        // Keys are ignored while waiting or loading (state not 0) and before the first frame; only
        // the latest press is kept, so a second press before the next frame replaces the first.
        if (state == 0 && frameCounter > 0) {
            pendingKey = keyCode;
            keyHeld = true;
        }
    }

    public final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    // 主循环：每帧至少间隔 150 毫秒，依次分发按键、处理消息队列并按状态绘制画面。
    public final void run() {
        // Any exception ends the loop for good, because the catch only prints the trace.
        try {
            backGraphics.setClip(0, 0, 128, 149);
            // The splash image is centred (anchor 3 is HCENTER|VCENTER) and pushed to the screen
            // before the slower loading steps below.
            backGraphics.drawImage(loadImage("first"), 64, 74, 3);
            repaint();
            serviceRepaints();
            // Order matters: loadLists seeds the cache from the bundled list, then loadCache
            // overlays stored values key by key, and only after that are usr and setting read.
            loadLists();
            loadCache();
            loadMajorVersion();
            menuScreen = new ChatScreen();
            
            String userName = getCacheValue("usr");
            
            // With no stored user, a terms page message is queued for menuScreen to show;
            // otherwise a WelcomeScreen becomes the game screen.
            if (userName == null) {
                messages.addElement("<pmg(i)(g:X)(c:[1]进入|[0]退出)(x:\u001b<rule))>服务条款\u001d{@46}欢迎进入《幸运酒吧十六合一》。\u001a" + "  《服务条款》已于官网\u001b3http://www.site.example\u001b9公布，进入游戏后即被默认阅读并同意此服务条款，请自觉遵守。" + "\u001b3每周一和周四上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。");
            } else {
                gameScreen = new WelcomeScreen();
            }
            
            String userSet = getCacheValue("setting");
            if (userSet != null) {
                // parseInt throws on a malformed stored value, which ends run() before the loop
                // starts.
                settingLevel = Integer.parseInt(userSet);
            }
            
            while (true) {
                frameCounter++;
                long now = System.currentTimeMillis();
                // consumed stays 0 when there is no game screen, so the menu then gets the queue.
                byte consumed = 0;
                if (pendingKey != -1000) {
                    // The menu sees the key first and returns what remains; the game screen gets
                    // that key only when it did not claim the messages this frame.
                    pendingKey = menuScreen.handleKey(pendingKey);
                }
                if (gameScreen != null) {
                    consumed = gameScreen.processMessages(messages);
                }
                if (consumed == 0 && gameScreen != null && pendingKey != -1000) {
                    pendingKey = gameScreen.handleKey(pendingKey);
                }
                if (consumed == 0) {
                    menuScreen.processQueue(messages);
                }
                // Drawing happens only while this canvas is the current displayable; showing
                // another screen through setScreen pauses rendering but not key or message
                // handling.
                if (currentScreen == this) {
                    if (state == 0) {
                        if (gameScreen != null) {
                            gameScreen.paint(backGraphics);
                        }
                        if (menuScreen != null) {
                            menuScreen.paint(backGraphics);
                        }
                    } else if (state == 1) {
                        // Waiting state draws three 9-pixel frames 8-11 from the "si" strip, each
                        // one frame apart so they cycle; at frameCounter 5 the left, middle and
                        // right use frames 10, 11 and 9.
                        drawStar(backGraphics, 60, 74, (frameCounter + 2) % 4 + 8);
                        drawStar(backGraphics, 45, 74, (frameCounter + 1) % 4 + 8);
                        drawStar(backGraphics, 75, 74, frameCounter % 4 + 8);
                    } else if (state == 2) {
                        drawBackground(backGraphics, -42);
                        drawHallButton(backGraphics, 15, 4);
                        backGraphics.setClip(0, 0, 128, 149);
                        backGraphics.setColor(16777215);
                        backGraphics.drawString("\u5e78\u8fd0\u9152\u5427", 64 - confirmWidth, 10, 20);
                        // progress loops from -2 to 99 every 3060 ms (102 steps of 30 ms);
                        // drawProgressBar skips the negative values, so the bar vanishes briefly
                        // before it restarts.
                        int progress = (int) (System.currentTimeMillis() / 30L % 102L - 2L);
                        drawProgressBar(backGraphics, 14, 37, progress);
                        if (menuScreen != null) {
                            menuScreen.paint(backGraphics);
                        }
                    }
                    repaint();
                    serviceRepaints();
                }
                // The loop sleeps for the rest of a 150 ms frame; a frame that overran still
                // sleeps 10 ms so other threads get time.
                now = System.currentTimeMillis() - now;
                if (now < 150L) {
                    Thread.sleep(150L - now);
                } else {
                    Thread.sleep(10L);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 发起登录：有缓存的账号密码时用其登录，否则申请新账号；附带版本信息发往服务端。
    public static void login(String extra) {
        // Clearing worker lets the dispatchMessage call below start a new ConnectTask.
        worker = null;
        menuScreen.showRandomNote();
        String usr = getCacheValue("usr");
        String pwd = getCacheValue("pwd");
        String info = instance.getVersion(null) + "." + getCacheValue("ver") + "\u001d" + menuScreen.imMenu.version;

        String command = "new";
        if (usr != null) {
            command = usr + "\u001f" + pwd + "\u001eqp";
        }

        if (extra != null) {
            info = info + "|" + extra;
        }

        // The command has no prefix character, so dispatchMessage queues it for the server
        // unchanged.
        dispatchMessage(command + "\n" + info);
        inputText = "";
        retryCount = 0;
    }

    /**
     * XOR-chains the array in place: the first byte is XORed with the low 8 bits of the length,
     * and each later byte with the previous result. For example, {1,2} with key 2 gives {3,1}.
     */
    public static void xorBytes(byte[] data) {
        byte key = (byte) (data.length & 255);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
            key = data[i];
        }

    }

    /**
     * Undoes xorBytes in place. Working from the end, each byte is XORed with its still-encoded
     * predecessor, and then the first byte with seed; {3,1} with seed 2 gives back {1,2}. Callers
     * pass the low byte of the length as seed, which matches xorBytes.
     */
    public static void xorChain(byte[] data, byte seed) {
        for (int i = data.length - 1; i > 0; i--) {
            data[i] ^= data[i - 1];
        }
        if (data.length > 0) {
            data[0] ^= seed;
        }
    }

    // 按 (g:X) 中的层级字符压栈：层级更高则压入，相同则替换栈顶，更低则继续弹出。
    public static void pushState(String entry, char level) {
        // An empty stack takes the entry whatever its level.
        if (stateStack.empty()) {
            stateStack.addElement(entry);
            return;
        }
        // Level 'a' resets the stack so that it holds only this entry.
        if (level == 'a') {
            stateStack.removeAllElements();
            stateStack.addElement(entry);
            return;
        }
        char topLevel;
        do {
            String top = (String) stateStack.peek();
            // Every stacked entry must contain "(g:" followed by its level character.
            topLevel = top.charAt(top.indexOf("(g:") + 3);
            if (level > topLevel) {
                stateStack.push(entry);
            } else if (level == topLevel) {
                stateStack.pop();
                stateStack.push(entry);
            } else {
                stateStack.pop();
                if (stateStack.empty()) {
                    // Every entry was higher, so the new one becomes the only entry.
                    stateStack.push(entry);
                    return;
                }
            }
        } while (level < topLevel);
    }

    public static void drawHallButton(Graphics g, int x, int y) {
        // The 98x34 clip shows only that area of the "hall" image.
        g.setClip(x, y, 98, 34);
        g.drawImage(getImage("hall"), x, y, 20);
    }

    public static void drawBackground(Graphics g, int y) {
        Image image = getImage("bg");
        g.setClip(0, 0, 128, 149);
        // Tiles the "bg" image every 15 pixels across the 128-pixel width, at vertical offset y.
        for (int x = 0; x < 128; x += 15) {
            g.drawImage(image, x, y, 20);
        }

    }

    /**
     * Uses the "bar" image as a strip: a 5-pixel left cap, then whole 40-pixel blocks, then the
     * remainder; values outside 0-100 draw nothing. At percent 90 it draws blocks at x and x+40,
     * then a 15-pixel window (10 plus 5) at x+80.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int percent) {
        if (percent < 0 || percent > 100) {
            return;
        }
        Image image = getImage("bar");
        g.setClip(x - 5, y, 5, 10);
        g.drawImage(image, x - 5, y, 20);

        int segment;
        for (segment = 0; segment < percent / 40; ++segment) {
            g.setClip(x + segment * 40, y, 40, 10);
            g.drawImage(image, x - 5 + segment * 40, y, 20);
        }

        g.setClip(x + segment * 40, y, percent % 40 + 5, 10);
        g.drawImage(image, x - 45 + segment * 40 + percent % 40, y, 20);
    }

    /**
     * Draws a 3-pixel border from the "shu" and "heng" strips by clipping small windows; x2 and y2
     * are the outer right and bottom edges.
     */
    public static void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
        Image vertical = getImage("shu");
        g.setClip(x1, y1, 3, y2 - y1);
        g.drawImage(vertical, x1, y1, 20);
        g.setClip(x2 - 3, y1, 3, y2 - y1);
        g.drawImage(vertical, x2 - 3, y1, 20);
        Image horizontal = getImage("heng");
        g.setClip(x1, y1, x2 - x1, 3);
        g.drawImage(horizontal, x1, y1, 20);
        g.setClip(x2 - 3, y1, 3, 3);
        g.drawImage(horizontal, x2 - 128, y1, 20);
        g.setClip(x1, y2 - 3, x2 - x1, 3);
        g.drawImage(horizontal, x1, y2 - 6, 20);
        g.setClip(x2 - 3, y2 - 3, x2 - x1, 3);
        g.drawImage(horizontal, x2 - 128, y2 - 6, 20);
    }

    /**
     * Same layout as drawFrame, but from the "shu2" and "heng2" images.
     */
    public static void drawAltFrame(Graphics g, int x1, int y1, int x2, int y2) {
        Image vertical = getImage("shu2");
        g.setClip(x1, y1, 3, y2 - y1);
        g.drawImage(vertical, x1, y1, 20);
        g.setClip(x2 - 3, y1, 3, y2 - y1);
        g.drawImage(vertical, x2 - 3, y1, 20);
        Image horizontal = getImage("heng2");
        g.setClip(x1, y1, x2 - x1, 3);
        g.drawImage(horizontal, x1, y1, 20);
        g.setClip(x2 - 3, y1, 3, 3);
        g.drawImage(horizontal, x2 - 128, y1, 20);
        g.setClip(x1, y2 - 3, x2 - x1, 3);
        g.drawImage(horizontal, x1, y2 - 6, 20);
        g.setClip(x2 - 3, y2 - 3, x2 - x1, 3);
        g.drawImage(horizontal, x2 - 128, y2 - 6, 20);
    }

    // 绘制左右两个软键标签：labels[3] 在左，labels[1] 在右。
    public static void drawLabelPair(
            Graphics g,
            String[] labels,
            int top,
            int height,
            int margin,
            int bgColor,
            int labelColor) {
        int labelWidth;
        g.setClip(margin, top, 128, height);
        // A bgColor or labelColor of 0 or less skips that fill, so only the text is drawn.
        if (bgColor > 0) {
            g.setColor(bgColor);
            g.fillRoundRect(margin, top, 128 - margin * 2, height, 2, 2);
        }

        // top moves down 2 pixels so the labels sit inside the bar.
        top += 2;
        if (labels[3] != null) {
            labelWidth = font.stringWidth(labels[3]);
            if (labelColor > 0) {
                g.setColor(labelColor);
                g.fillRoundRect(margin + 2, top, labelWidth + 10, fontHeight, 5, 5);
            }

            g.setColor(16777215);
            g.drawString(labels[3], margin + 8, top, 20);
        }

        if (labels[1] != null) {
            labelWidth = font.stringWidth(labels[1]);
            if (labelColor > 0) {
                g.setColor(labelColor);
                // The right label mirrors the left one: its rounded box ends at 128 - margin - 2
                // and the text starts 4 pixels inside it.
                g.fillRoundRect(128 - margin - 12 - labelWidth, top, labelWidth + 10, fontHeight, 5, 5);
            }

            g.setColor(16777215);
            g.drawString(labels[1], 128 - margin - 8 - labelWidth, top, 20);
        }

    }

    /**
     * "si" is a horizontal strip of 9x9 frames; index picks a frame by shifting the image left 9
     * pixels per frame inside a 9x9 clip.
     */
    public static void drawStar(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 9, 9);
        g.drawImage(getImage("si"), x - index * 9, y, 20);
    }

    /**
     * Icons are 16x16 cells, 9 per row: indices 0-53 come from "ico" (6 rows) and 54 or more from
     * "ico2". Index 60 becomes 6 in "ico2", which is column 6, row 0. The clip is reset to the
     * full buffer afterwards.
     */
    public static void drawIcon(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 16, 16);
        if (index < 54) {
            g.drawImage(getImage("ico"), x - index % 9 * 16, y - index / 9 * 16, 20);
        } else {
            index -= 54;
            g.drawImage(getImage("ico2"), x - index % 9 * 16, y - index / 9 * 16, 20);
        }
        g.setClip(0, 0, 128, 149);
        
    }

    public static void drawIconBack(Graphics g, int x, int y) {
        g.setClip(x, y, 20, 125);
        g.drawImage(getImage("iconback"), x, y, 20);
    }

    /**
     * Glyphs are 7x9 cells in the "num" image, with digits in columns 0-9, '-' in column 10 and
     * '+' in column 11; row chooses the glyph row, and each character advances x by 7 whether it
     * is drawn or not.
     */
    public static void drawNumber(Graphics g, int x, int y, String text, int row) {
        Image img = getImage("num");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            g.setClip(x, y, 7, 9);
            if (ch >= '0' && ch <= '9') {
                g.drawImage(img, x - 7 * (ch - 48), y - 9 * row, 20);
            } else if (ch == '-') {
                g.drawImage(img, x - 70, y - 9 * row, 20);
            } else if (ch == '+') {
                g.drawImage(img, x - 77, y - 9 * row, 20);
            } else if (ch == ':') {
                g.drawImage(img, x - 77, y - 9 * row, 20);
            }
            x += 7;
        }

    }

    /**
     * Resources are stored XOR-chained with the low byte of the file length as seed, so they are
     * unscrambled before decoding; a missing or undecodable resource returns null instead of
     * throwing.
     */
    public static Image loadImage(String name) {
        try {
            byte[] data = readResource(name);
            xorChain(data, (byte) (data.length & 255));
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // 分发一条消息：\u001b 开头直接进入消息队列，\u001c 开头先查缓存，其余加入指令队列并在需要时建立连接。
    public static void dispatchMessage(String cmd) {
        if (cmd.length() == 0) {
            return;
        }
        char first = cmd.charAt(0);
        if (first == '\u001b') {
            if (cmd.length() > 1) {
                messages.addElement(cmd.substring(1));
            }
            return;
        }
        if (first == '\u001c') {
            String cached;
            if ((cached = getCacheValue(cmd.substring(1))) != null) {
                messages.addElement(cached);
                return;
            }
            pendingCommands.addElement("cache " + cmd.substring(1));
            state = 1;
        } else if (first == '~') {
            pendingCommands.addElement(cmd.substring(1));
            state = 1;
        } else if (first == '_') {
            state = 2;
            pendingCommands.addElement(cmd.substring(1));
            menuScreen.showRandomNote();
        } else {
            pendingCommands.addElement(cmd);
        }
        // A connection starts only when none is set; commands added while worker is set stay
        // queued.
        if (worker == null && pendingCommands.size() > 0) {
            if (proxyHost == null) {
                String cities = getCacheValue("newcitys");
                Vector list = new Vector();
                // The city list is the newcitys cache value from character 10 on, split at '|';
                // one entry is chosen by the current time modulo the number of entries.
                instance.startTokens(cities, 10, "|");
                String tok;
                while ((tok = instance.nextToken()) != null) {
                    list.addElement(tok);
                }
                cityList = new String[list.size()];
                list.copyInto(cityList);
                proxyHost = cityList[(int) (System.currentTimeMillis() % cityList.length)];
            }
            int idx = proxyHost.indexOf("#");
            String vers = getCacheValue("newproxy");
            // With no '#' in the chosen city, or one at index 0, a random newproxy section is
            // used: three '#' characters give key 1, 2 or 3. This choice is made only while both
            // host arrays are still null.
            if (idx <= 0) {
                int count = 0;
                if (proxyHosts == null && serverHosts == null) {
                    for (int i = 0; i < vers.length(); i++) {
                        if (vers.charAt(i) == '#') {
                            ++count;
                        }
                    }
                    int rand = Math.abs(random.nextInt()) % count + 1;
                    instance.parseConfig(vers, String.valueOf(rand));
                }
                worker = new ConnectTask();
                worker.start();
            } else {
                // With a suffix, the text from '#' on (plus '_') selects the newproxy section and
                // the city keeps only the part before '#'; if none matches, queued commands are
                // dropped, state becomes -1 and an error message is queued.
                String suffix = proxyHost.substring(idx);
                if (instance.parseConfig(vers, suffix)) {
                    proxyHost = proxyHost.substring(0, idx);
                    worker = new ConnectTask();
                    worker.start();
                } else {
                    pendingCommands.removeAllElements();
                    state = -1;
                    messages.addElement("<pmg> 无法建立网络连接");
                }
            }
        }
    }

    // 读取 /csys/ 目录下的 .dat 资源，失败时返回 null
    public static byte[] readResource(String name) {
        InputStream input = null; ByteArrayOutputStream output = null;
        try {
            byte[] buffer = new byte[256];
            // getResourceAsStream returns null for a missing file, so the read throws and the
            // catch turns that into a null result.
            input = instance.getClass().getResourceAsStream("/csys/" + name + ".dat");
            output = new ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // 解析 list 资源：空行分段，第一段与第二段为列表，其后各段为缓存键值对。
    private static void loadLists() throws Exception {
        byte[] data = readResource("list");
        // If the list resource is missing, data is null and the exception leaves loadLists, ending
        // run() during setup.
        xorChain(data, (byte) (data.length & 255));
        int pos = 0;
        Vector lines = new Vector();
        int listIdx = 0;
        while (pos < data.length) {
            int end = pos;
            // Lines end at byte 10, and an empty line (end == pos) closes the current section.
            while (end < data.length && data[end] != 10) {
                ++end;
            }
            if (end == pos) {
                ++pos;
                String[] section = new String[lines.size()];
                for (int i = 0; i < section.length; i++) {
                    section[i] = (String) lines.elementAt(i);
                }
                lines.removeAllElements();
                if (listIdx == 0) {
                    primaryList = section;
                } else if (listIdx != 1) {
                    int i = 0;
                    while (i < section.length) {
                        putCacheValue(section[i], section[i + 1]);
                        i += 2;
                    }
                } else {
                    secondaryList = section;
                }
                ++listIdx;
                continue;
            }
            byte[] buf = new byte[end - pos];
            System.arraycopy(data, pos, buf, 0, buf.length);
            lines.addElement(new String(buf, "UTF-8"));
            pos = end + 1;
        }
    }

    // 从 RecordStore 中恢复缓存（每行一条 键:值）。
    public static void loadCache() {
        RecordStore rs = null;
        if (cacheEntries == null) {
            cacheEntries = new Vector();
        }
        try {
            // Opening with create set to true makes an empty store on first run, so getNumRecords
            // is 0 and nothing is loaded.
            rs = RecordStore.openRecordStore("kawa", true);
            if (rs.getNumRecords() > 0) {
                byte[] b = rs.getRecord(1);
                int pos = 0;
                for (int i = 0; i < b.length; i++) {
                    if (b[i] == 10) {
                        // Only record 1 is read; empty lines are skipped, and each line is split
                        // at its first ':', so values may contain ':' but keys may not.
                        if (i > pos) {
                            byte[] buf = new byte[i - pos];
                            System.arraycopy(b, pos, buf, 0, buf.length);
                            String s = new String(buf, "UTF-8");
                            putCacheValue(s.substring(0, s.indexOf(':')), s.substring(s.indexOf(':') + 1));
                        }
                        pos = i + 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the whole cache, in cacheEntries order, as key:value lines ending in byte 10 into
     * record 1, adding the record when the store is empty; it returns false if any step throws.
     */
    public static boolean saveCache() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("kawa", true);
            byte[] data = new byte[0];
            for (int i = 0; i < cacheEntries.size(); i += 2) {
                String s = cacheEntries.elementAt(i) + ":" + cacheEntries.elementAt(i + 1);
                byte[] buf;
                int len;
                // Grows the buffer by one line for each entry: it copies the bytes so far, then
                // the UTF-8 line, then the newline; data holds first the old buffer and then the
                // new line's bytes.
                System.arraycopy(data, 0, buf = new byte[(len = data.length) + (data = s.getBytes("UTF-8")).length + 1], 0, len);
                System.arraycopy(data, 0, buf, len, data.length);
                buf[buf.length - 1] = 10;
                data = buf;
            }
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Keeps currentScreen in step with the display, which run() checks before drawing.
     */
    public static void setScreen(Displayable screen) {
        display.setCurrent(screen);
        currentScreen = screen;
    }

    private static Image getImage(String name) {
        // Each image is loaded on first use and kept by name in imageCache, which is created when
        // first needed.
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        Image img;
        if ((img = (Image) imageCache.get(name)) == null) {
            img = loadImage(name);
            imageCache.put(name, img);
        }
        return img;
    }

    public static void removeCacheEntry(String key) {
        for (int i = 0; i < cacheEntries.size(); i += 2) {
            if (key.equals(cacheEntries.elementAt(i))) {
                // The value is removed before the key, so index i still points at the key when
                // that is removed.
                cacheEntries.removeElementAt(i + 1);
                cacheEntries.removeElementAt(i);
            }
        }
    }

    public static String getCacheValue(String key) {
        // Keys sit at even indices with their value at i+1; an absent key gives null.
        for (int i = 0; i < cacheEntries.size(); i += 2) {
            if (key.equals(cacheEntries.elementAt(i))) {
                return (String) cacheEntries.elementAt(i + 1);
            }
        }
        return null;
    }

    /**
     * Replaces an existing key's value in place, or else appends the key and then the value,
     * keeping the key/value alternation that the other cache methods rely on.
     */
    public static void putCacheValue(String key, String value) {
        for (int i = 0; i < cacheEntries.size(); i += 2) {
            if (key.equals(cacheEntries.elementAt(i))) {
                cacheEntries.setElementAt(value, i + 1);
                return;
            }
        }
        cacheEntries.addElement(key);
        cacheEntries.addElement(value);
    }

    /**
     * Returns the text up to the next delimiter and moves past it; the delimiter is taken as one
     * character wide. A delimiter right at the position returns null and skips one character, so
     * an empty field also ends a while-not-null loop. "a|b" from 0 gives "a", "b", then null.
     */
    public final String nextToken() {
        String token = null;
        int index;
        if ((index = this.tokenText.indexOf(this.tokenDelimiter, this.tokenPos)) == this.tokenPos) {
            ++this.tokenPos;
        } else if (index > this.tokenPos) {
            token = this.tokenText.substring(this.tokenPos, index);
            this.tokenPos = index + 1;
        } else if (this.tokenPos < this.tokenText.length()) {
            token = this.tokenText.substring(this.tokenPos);
            this.tokenPos = this.tokenText.length() + 1;
        }

        return token;
    }

    /**
     * Must be called before nextToken; the state belongs to the instance, so dispatchMessage and
     * parseConfig share it and each starts it again.
     */
    public final void startTokens(
            String text, int start, String delimiter) {
        this.tokenText = text;
        this.tokenPos = start;
        this.tokenDelimiter = delimiter;
    }

    // 在配置中查找 key_ 开头的段落，把其中 s 开头的项存入 serverHosts，h 开头的项存入 proxyHosts。
    boolean parseConfig(String config, String key) {
        // Keys are made to end in '_', so "2" becomes "2_" and "#x" becomes "#x_".
        if (!key.endsWith("_")) {
            key = key + "_";
        }

        int start;
        if ((start = config.indexOf(key)) < 0) {
            return false;
        } else {
            int end;
            // The section runs to the next '#' after the key, or else to the end of config.
            if ((end = config.indexOf("#", start + 2)) < 0) {
                end = config.length();
            }

            String section = config.substring(start + key.length(), end);
            Vector servers = new Vector();
            Vector hosts = new Vector();
            this.startTokens(section, 0, "|");

            String item;
            while ((item = this.nextToken()) != null) {
                // The first character of each item gives its kind, and items of other kinds are
                // dropped; an empty item stops parsing because nextToken returns null for it.
                char kind = item.charAt(0);
                item = item.substring(1);
                if (kind == 's') {
                    servers.addElement(item);
                } else if (kind == 'h') {
                    hosts.addElement(item);
                }
            }

            // Both arrays are replaced on each successful match, even when they come out empty.
            proxyHosts = new String[hosts.size()];
            hosts.copyInto(proxyHosts);
            serverHosts = new String[servers.size()];
            servers.copyInto(serverHosts);
            return true;
        }
    }

    /**
     * animStep cycles 1, 2, 0 over successive calls, raising the 9x12 clip 2 pixels each step; the
     * "si" strip is shifted 17 pixels left into that window.
     */
    public static void drawSpinner(Graphics g) {
        ++animStep;
        if (animStep > 2) {
            animStep = 0;
        }
        g.setClip(1, 140 - animStep * 2, 9, 12);
        g.drawImage(getImage("si"), -17, 140 - animStep * 2, 20);
    }

    /**
     * A stored uaver takes priority, and if it does not start with the current major version its
     * part before the first '.' is replaced, so 3.1.7 with major 4 gives 4.1.7. Otherwise the
     * bundled ver resource is used, and only a non-null suffix extends it and caches it as uaver;
     * login passes null, so login never stores it.
     */
    public final String getVersion(String suffix) {
        String version;
        if ((version = getCacheValue("uaver")) == null) {
            byte[] data;
            xorChain(data = readResource("ver"), (byte) (data.length & 255));
            version = new String(data).trim();
            if (suffix != null) {
                version = version + "." + suffix;
                putCacheValue("uaver", version);
            }
        } else if (!version.startsWith(this.majorVersion)) {
            version = this.majorVersion + version.substring(version.indexOf("."));
        }

        return version;
    }

    /**
     * Reads the same ver resource and keeps the text before its first '.'; the resource must
     * contain a '.', or substring throws.
     */
    private void loadMajorVersion() {
        byte[] data;
        xorChain(data = readResource("ver"), (byte) (data.length & 255));
        String version;
        this.majorVersion = (version = new String(data).trim()).substring(0, version.indexOf("."));
    }
}
