/*
 * Keeps a stack of overlay panels built from markup messages and drives them once per frame.
 * processQueue drains the shared message queue: it leaves other <*> messages in place while a game
 * screen exists, hands the start messages of two games to the next frame, and passes everything
 * else to handleMessage. handleMessage builds dialogs and menus through buildMenu, chat lines
 * through addPopup and input screens through PageLoader, writes cache entries or starts a game.
 * handleKey gives keys only to the last panel, while paint draws every panel in order and then the
 * note panel while MainCanvas.state is 2. The notes come from MainCanvas.secondaryList and are
 * laid out by layoutItems or showRandomNote.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 叠加层 MainCanvas.menuScreen：把标记文本（<pmg…>、<menu…>、<input…>、<smg>）做成面板叠在画面上，
// 按键交给最上层的面板；处理本地消息、<cache KEY>VALUE 与开局消息 <s>；载入画面上显示提示。
public final class ChatScreen {
    // 叠放的面板（MenuPanel、AvatarPicker），最后一个在最上层
    public Vector screens = new Vector();
    /**
     * Replaced by a fresh ImMenu in ImMenu.resetUser, so always read it through this field rather
     * than keeping a reference.
     */
    public ImMenu imMenu = new ImMenu();
    // 对话框打开时为 true
    public boolean busy;
    // 1 表示从游戏桌进入
    public int level;
    // 为 true 时新建的菜单以大厅列表的样式显示
    public boolean listMode;
    // 载入画面上的提示（标记文本）
    public Vector items = new Vector();
    /**
     * Built lazily by layoutNote and rebuilt from scratch by layoutItems and showRandomNote; while
     * null, nothing is painted for the loading notes.
     */
    private MenuPanel notePanel;
    /**
     * Created once in addPopup and reused, so chat lines accumulate in the same panel even after
     * it has been taken off the stack.
     */
    private MenuPanel popupPanel;

    /**
     * The null check runs in the loop condition, so a missing secondaryList leaves items empty
     * instead of throwing.
     */
    public ChatScreen() {
        for (int i = 0; MainCanvas.secondaryList != null && i < MainCanvas.secondaryList.length; i++) {
            items.addElement(MainCanvas.secondaryList[i]);
        }
    }

    /**
     * With no panel, the key comes back unchanged for the caller to use; otherwise the top panel's
     * return value is passed on, where -1000 means it was handled.
     */
    public int handleKey(int keyCode) {
        if (screens.isEmpty()) {
            return keyCode;
        }
        return ((GameListener) screens.lastElement()).handleKey(keyCode);
    }

    /**
     * Panels are drawn from first to last, so the last element added covers the others.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < screens.size(); i++) {
            ((GameListener) screens.elementAt(i)).paint(g);
        }
        if (MainCanvas.state == 2 && notePanel != null) {
            notePanel.paint(g);
        }
    }

    /**
     * Handled messages are removed in place, so i only advances past <*> messages kept for the
     * game screen; each early return leaves the rest of the queue for the next call.
     */
    public void processQueue(Vector queue) {
        if (MainCanvas.gameScreen == null) {
            // 离开了游戏桌：那一桌的对话框与菜单都不留
            if (level != 0) {
                screens.removeAllElements();
            }
            level = 0;
        }
        int i = 0;
        while (i < queue.size()) {
            String message = (String) queue.elementAt(i);
            if (message.equals("<*>x") || message.equals("<*>Q")) {
                // 游戏界面没有处理的离桌与对方退出
                queue.removeElementAt(i);
                if (message.equals("<*>x")) {
                    // 下一帧先收起那一桌的面板，再处理其后的消息
                    MainCanvas.gameScreen = null;
                    return;
                } else {
                    addDialog("<pmg(c:[exit2]结束|[\u001b等待])>对方退出");
                }
                continue;
            }
            // With a game screen present, this message stays in the queue for that screen, and
            // scanning moves past it.
            if (message.startsWith("<*>") && MainCanvas.gameScreen != null) {
                ++i;
                continue;
            }
            if (message.startsWith("<s>ddz/ddz.g") || message.startsWith("<s>mj2/mj2.g")) {
                // 这两个游戏自己读开局消息，下一帧先交给它
                level = 1;
                // The character after "<s>" tells the two apart: 'd' from "ddz" gives Doudizhu,
                // 'm' from "mj2" gives Mahjong; the message stays queued so the new screen reads
                // it.
                MainCanvas.gameScreen = message.charAt(3) == 'd' ? (GameListener) new DoudizhuGame() : new MahjongRoom();
                return;
            }
            // Removed before handling, so the next message moves down to index i and is checked on
            // the next pass.
            queue.removeElementAt(i);
            handleMessage(message);
        }
    }

    /**
     * Chooses a handler by prefix; a message that matches no prefix is removed and dropped without
     * effect.
     */
    private void handleMessage(String message) {
        if (message.startsWith("<pmg") || message.startsWith("<menu")) {
            MainCanvas.state = 0;
            buildMenu(message, true);
        } else if (message.startsWith("<input")) {
            PageLoader.parseInput(message);
        } else if (message.startsWith("<smg>")) {
            addPopup(message, '9');
        } else if (message.startsWith("<rule")) {
            // A rule answer ending in "1" moves on to the welcome screen; any other ending closes
            // the MIDlet.
            if (message.endsWith("1")) {
                MainCanvas.gameScreen = new WelcomeScreen();
            } else {
                MainCanvas.midlet.notifyDestroyed();
            }
        } else if (message.startsWith("<setting") && Character.isDigit(message.charAt(8))) {
            // Digit after "<setting": "<setting2" gives settingLevel 2; the text from that digit
            // on is cached under "setting" and saved at once.
            MainCanvas.settingLevel = message.charAt(8) - '0';
            MainCanvas.putCacheValue("setting", message.substring(8));
            MainCanvas.saveCache();
        } else if (message.equals("exit2")) {
            // 对话框里的本地 exit2 与其他游戏的 [exit2] 一样发给服务端
            MainCanvas.dispatchMessage(message);
        } else if (message.startsWith("<quitgame")) {
            MainCanvas.midlet.notifyDestroyed();
        } else if (message.startsWith("<jgg>")) {
            MainCanvas.gameScreen = new MainMenuScreen();
        } else if (message.startsWith("<cache ")) {
            // For "<cache imver>7", the key runs from index 7 to the '>' ("imver") and the value
            // is everything after it ("7").
            int end = message.indexOf('>');
            MainCanvas.putCacheValue(message.substring(7, end), message.substring(end + 1));
            MainCanvas.saveCache();
        } else if (message.startsWith("<s>")) {
            startGame(message);
        } else if (message.startsWith("<face")) {
            // <face(x:P)>T：头像选择，T 为 1 帅哥、2 美女，选定后发出 P + T + 序号
            AvatarPicker picker = new AvatarPicker(message.charAt(message.length() - 1) - '0');
            // Without an (x:…) option, the picker keeps its default prefix.
            int option = message.indexOf("(x:");
            if (option > 0) {
                picker.prefix = message.substring(option + 3, message.indexOf(')', option));
            }
            screens.addElement(picker);
        } else if (message.startsWith("<photo")) {
            new PhotoCapture().startCamera();
        }
    }

    // 开局消息：建立游戏界面，把消息交给它的读取方法
    private void startGame(String message) {
        level = 1;
        if (message.startsWith("<s>wz/wz.g")) {
            new WzGame().parseCommand(message);
        } else if (message.startsWith("<s>bw/bw.g")) {
            new OthelloGame().setLocalPlayerInfo(message);
        } else if (message.startsWith("<s>cube/cube.g")) {
            new BrickGame().readOpponentState(message);
        } else if (message.startsWith("<s>ppl/ppl.g")) {
            BubbleGame game = new BubbleGame();
            MainCanvas.gameScreen = game;
            game.applyInitMessage(message);
        } else if (message.startsWith("<s>food/food.g")) {
            new GameBoard().parseState(message);
        } else if (message.startsWith("<s>llk/llk.g")) {
            new LinkGame().applyStartMessage(message);
        } else if (message.startsWith("<s>mine/mine.g")) {
            MineGame game = new MineGame();
            MainCanvas.gameScreen = game;
            game.parseInit(message);
        }
    }

    // 由标记文本建立面板：<pmg> 为对话框（有 (i) 时为整页），<menu> 为菜单（有 (s) 时为子菜单）。
    public MenuPanel buildMenu(String markup, boolean show) {
        int end = markup.indexOf('>');
        String header = markup.substring(0, end);
        String body = markup.substring(end + 1);
        boolean menu = header.startsWith("<menu");
        // Kind 3 is a menu and kind 2 a dialog; the (i) and (s) options below change this to 4 or
        // 31. By default a menu gets OK and Back footers and a dialog gets only OK.
        MenuPanel panel = new MenuPanel(menu ? 3 : 2);
        panel.footerLabels = menu ? new String[] {"", "确定", "", "返回"} : new String[] {"", "确定", null, null};
        // Each '(' in the header starts an option; an option with no closing ')' runs to the end
        // of the header.
        for (int open = header.indexOf('('); open >= 0; open = header.indexOf('(', open + 1)) {
            int close = header.indexOf(')', open);
            String option = header.substring(open + 1, close < 0 ? end : close);
            if (option.equals("i")) {
                panel.kind = 4;
                panel.color = -1;
            } else if (option.equals("l")) {
                panel.listMode = true;
            } else if (option.equals("bg")) {
                panel.color = -1;
            } else if (option.equals("s")) {
                panel.kind = 31;
                panel.width = 80;
            } else if (option.startsWith("g:")) {
                panel.key = option.charAt(2);
                // The whole markup is registered with MainCanvas.pushState under the key
                // character, so it can be found again by that key.
                MainCanvas.pushState(markup, panel.key);
            } else if (option.startsWith("x:")) {
                panel.prefix = option.substring(2);
            } else if (option.startsWith("sel:")) {
                panel.cursor = Integer.parseInt(option.substring(4));
            } else if (option.startsWith("c:")) {
                panel.footerLabels = parseButtons(option.substring(2));
            }
        }
        // List style applies only to kind 3 menus, switched on by the screen-wide listMode or the
        // panel's own (l); dialogs, pages and submenus never get it.
        panel.listMode = panel.kind == 3 && (listMode || panel.listMode);
        if (menu) {
            // title|item|item…, then after \u0018\u0018 the items that \u0018 submenus pick from
            int sub = body.indexOf("\u0018\u0018");
            if (sub >= 0) {
                panel.menuItems = split(body.substring(sub + 2));
                body = body.substring(0, sub);
            }
            String[] rows = split(body);
            panel.appendText(rows[0], '9', panel.width);
            // The title wraps to the panel width, and scrollOffset marks the first item after the
            // title lines, so the item rows start there.
            panel.scrollOffset = panel.items.size();
            for (int i = 1; i < rows.length; i++) {
                // A width of 10000 keeps each item on one line unless it contains a line-break
                // mark.
                panel.appendText(rows[i], '9', 10000);
            }
        } else {
            int split = body.indexOf('\u001d');
            if (split >= 0) {
                panel.appendText(body.substring(0, split), '9', panel.width);
                panel.scrollOffset = panel.items.size();
                body = body.substring(split + 1);
            }
            panel.appendText(body, '9', panel.width);
            // Only dialogs mark the screen busy; building a menu leaves it as it was.
            busy = true;
        }
        panel.top = panel.listMode ? 42 : 6;
        panel.bottom = 120 - MainCanvas.paddingX2;
        if (panel.kind == 31) {
            panel.bottom = 120;
        }
        if (panel.kind == 2 || panel.kind == 31) {
            // Dialogs and submenus sit on the bottom edge: with bottom 120 and totalHeight 40, top
            // is 80; with totalHeight 200, top stops at 6.
            panel.top = Math.max(6, panel.bottom - panel.totalHeight);
        }
        panel.firstVisible = panel.scrollOffset;
        // layoutItems runs only when a sel: value points inside the items that follow the heading.
        if (panel.cursor > 0 && panel.cursor + panel.scrollOffset < panel.items.size()) {
            panel.layoutItems();
        }
        // With show false, the panel is returned without being stacked, so it receives no keys and
        // is not painted here.
        if (show) {
            screens.addElement(panel);
        }
        return panel;
    }

    private static String[] split(String text) {
        Vector parts = new Vector();
        int start = 0;
        // "a||b" splits into {"a", "", "b"}; text with no bar gives one element, and a trailing
        // bar gives a trailing empty string.
        for (int bar = text.indexOf('|'); bar >= 0; bar = text.indexOf('|', start)) {
            parts.addElement(text.substring(start, bar));
            start = bar + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // (c:[c0]l0|[c1]l1) 得到 {c0, l0, c1, l1}；没有 [命令] 的按钮命令为空串，空的一半为 null
    private static String[] parseButtons(String spec) {
        String[] labels = new String[4];
        int bar = spec.indexOf('|');
        // Only the first '|' splits the two buttons. A part that does not start with '[' becomes a
        // label with an empty command, and an empty second half leaves entries 2 and 3 null.
        String[] parts = {bar < 0 ? spec : spec.substring(0, bar), bar < 0 ? "" : spec.substring(bar + 1)};
        for (int i = 0; i < 2; i++) {
            int close = parts[i].indexOf(']');
            if (parts[i].length() > 0) {
                // "[exit2]结束" gives command "exit2" and label "结束".
                labels[i * 2] = parts[i].startsWith("[") ? parts[i].substring(1, close) : "";
                labels[i * 2 + 1] = parts[i].startsWith("[") ? parts[i].substring(close + 1) : parts[i];
            }
        }
        return labels;
    }

    // 显示一个对话框；不以 < 开头的文字作为 <pmg> 的内容
    public void addDialog(String markup) {
        buildMenu(markup.startsWith("<") ? markup : "<pmg>" + markup, true);
    }

    // 聊天与提示行：加到最下方的滚动面板里，面板不在时重新放上去
    public void addPopup(String text, char style) {
        if (text.startsWith("<smg>")) {
            // The <smg> prefix is removed, so only the text is added as a chat line.
            text = text.substring(5);
        }
        if (popupPanel == null) {
            popupPanel = new MenuPanel(5);
            popupPanel.top = 84;
            popupPanel.bottom = 120;
            popupPanel.color = 3158064;
        }
        if (!screens.contains(popupPanel)) {
            screens.addElement(popupPanel);
        }
        popupPanel.appendText(text, style, popupPanel.width);
        // The cursor moves to the newest line and layoutItems runs again, so the latest chat line
        // is the one kept in view.
        popupPanel.cursor = popupPanel.items.size() - 1;
        popupPanel.layoutItems();
    }

    // 把 items 中的提示排进载入画面的提示面板
    public void layoutItems() {
        // Every note is appended to one fresh panel, replacing whatever was shown before.
        notePanel = null;
        for (int i = 0; i < items.size(); i++) {
            layoutNote((String) items.elementAt(i));
        }
    }

    public void showRandomNote() {
        notePanel = null;
        // With no notes, notePanel stays null and the loading screen shows no note.
        if (items.size() > 0) {
            layoutNote((String) items.elementAt(Math.abs(MainCanvas.random.nextInt()) % items.size()));
        }
    }

    private void layoutNote(String note) {
        if (notePanel == null) {
            notePanel = new MenuPanel(6);
            // Unlike the other panels, the note panel is given footerState -1 and spans from 50 to
            // 145.
            notePanel.footerState = -1;
            notePanel.top = 50;
            notePanel.bottom = 145;
        }
        notePanel.appendText(note, '9', notePanel.width);
    }
}
