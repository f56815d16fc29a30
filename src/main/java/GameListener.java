/*
 * Game screens and ChatScreen panels implement this: ChatScreen sends keys to its top panel and
 * paints every panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 游戏界面与叠加面板的公共接口：逐帧处理消息队列、处理按键、绘制画面。
public interface GameListener {
    // 非零表示本帧已处理完消息队列
    byte processMessages(Vector messages);

    // 返回未处理的按键码，-1000 表示已处理
    int handleKey(int keyCode);

    void paint(Graphics g);
}
