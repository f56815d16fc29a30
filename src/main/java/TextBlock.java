/*
 * Lays out and draws one line of markup text. layout starts at a position in the string, removes a
 * leading [command], and measures characters with MainCanvas.font and icons at 16 pixels until
 * maxWidth is reached. It stores the visible slice with its starting colour and returns where the
 * next line begins. lastStyle carries the colour in effect at the break, so the caller can start
 * the next line with it. draw replays the stored slice, switching colours, drawing icons, and
 * optionally scrolling it sideways.
 */
import javax.microedition.lcdui.Graphics;

// 一行排好的文本：开头的 [命令]、{@XY} 图标、{名字} 表情、\u001b 加数字的颜色、\u001a 换行、\u0018 子菜单标记。
public final class TextBlock {
    // 各颜色数字对应的颜色，'9' 用绘制时传入的颜色
    private static final int[] PALETTE = {0, 16711680, 65280, 16776960, 255, 16711935, 65535, 16750848, 10066329};
    // 行末所用的颜色，接着排下一行
    public static char lastStyle = '9';

    public int height;
    public int width;
    public String command = "";
    public String source;
    // 本行要显示的部分和行首颜色
    private String line;
    private char style;

    // 从 pos 起排一行，宽度不超过 maxWidth，返回下一行的起点。
    public int layout(String text, int pos, int maxWidth, char startStyle) {
        // source keeps everything from pos to the end, including the command and the text of the
        // following lines.
        source = text.substring(pos);
        if (text.startsWith("[", pos) && text.indexOf(']', pos) > 0) {
            command = text.substring(pos + 1, text.indexOf(']', pos));
            pos = text.indexOf(']', pos) + 1;
        }
        style = startStyle;
        height = MainCanvas.fontHeight;
        int start = pos;
        int end = pos;
        char current = startStyle;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            // The line-break mark is consumed, so the next line starts just after it.
            if (ch == '\u001a') {
                pos++;
                break;
            }
            if (ch == '\u0018') {
                // The submenu mark ends all layout: returning text.length() hides the rest of the
                // text.
                pos = text.length();
                break;
            }
            if (ch == '\u001b' && pos + 1 < text.length()) {
                current = text.charAt(pos + 1);
                pos += 2;
                end = pos;
                continue;
            }
            int tokenEnd = pos + 1;
            int w = iconAt(text, pos);
            if (w >= 0) {
                tokenEnd = text.indexOf('}', pos) + 1;
                w = 16;
                height = Math.max(height, 16);
            } else {
                w = MainCanvas.font.charWidth(ch);
            }
            // The width > 0 test always lets the first token in, so even an over-wide character
            // makes progress. With maxWidth 20 and 8-pixel characters, two fit (16) and the third
            // (24) breaks the line.
            if (width + w > maxWidth && width > 0) {
                break;
            }
            width += w;
            pos = tokenEnd;
            end = pos;
        }
        // end also moves past colour escapes, so an escape just before the break stays in this
        // line's slice.
        line = text.substring(start, end);
        lastStyle = current;
        return pos;
    }

    // {@XY} 或 list 中的表情名对应的图标编号，不是图标时返回 -1
    private static int iconAt(String text, int pos) {
        int close = text.indexOf('}', pos);
        if (text.charAt(pos) != '{' || close < 0) {
            return -1;
        }
        String name = text.substring(pos + 1, close);
        if (name.length() == 3 && name.charAt(0) == '@') {
            char x = name.charAt(1);
            // The X character counts from 'a' as 10 and Y is a digit: "{@12}" gives 1*9+2 = 11 and
            // "{@a3}" gives 10*9+3 = 93; a name found at index i of primaryList gives 18+i.
            return (x >= 'a' ? x - 87 : x - 48) * 9 + name.charAt(2) - 48;
        }
        for (int i = 0; MainCanvas.primaryList != null && i < MainCanvas.primaryList.length; i++) {
            if (MainCanvas.primaryList[i].equals(name)) {
                return 18 + i;
            }
        }
        return -1;
    }

    public void draw(Graphics g, int colour, int x, int y, boolean scroll) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (scroll) {
            // The line moves 4 pixels per frame and wraps after width+16: with width 84 at frame
            // 30, 120 % 100 shifts it 20 pixels left.
            x -= MainCanvas.frameCounter * 4 % (width + 16);
        }
        char current = style;
        for (int pos = 0; pos < line.length(); pos++) {
            char ch = line.charAt(pos);
            if (ch == '\u001b' && pos + 1 < line.length()) {
                current = line.charAt(++pos);
                continue;
            }
            int icon = iconAt(line, pos);
            if (icon >= 0) {
                MainCanvas.drawIcon(g, x, y + (height - 16) / 2, icon);
                // The clip saved on entry is restored after each icon, so later characters are
                // clipped the same way as the first.
                g.setClip(clipX, clipY, clipW, clipH);
                pos = line.indexOf('}', pos);
                x += 16;
                continue;
            }
            g.setColor(current >= '0' && current < '9' ? PALETTE[current - '0'] : colour);
            // Text is centred vertically in the line height; anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            g.drawChar(ch, x, y + (height - MainCanvas.fontHeight) / 2, 20);
            x += MainCanvas.font.charWidth(ch);
        }
    }
}
