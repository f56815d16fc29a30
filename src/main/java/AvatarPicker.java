import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ===================================================================
//  AvatarPicker -- avatar selection dialog (9 choices)
// ===================================================================
public final class AvatarPicker implements GameListener {

    public int avatarType;
    public String title;
    public int selected;
    public String hint;
    public String[] buttons;
    public String prefix;

    public AvatarPicker(int type) {
        this.hint = "按数字键选择";
        this.prefix = "";
        this.avatarType = type;
        this.title = type == 1 ? "帅哥头像" : "美女头像";
        this.selected = -1;
        (this.buttons = new String[4])[1] = "确定";
    }

    public final void paint(Graphics graphics) {
        MainCanvas.drawBackground(graphics, -42);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(16777215);
        graphics.drawString(this.title,
                64 - MainCanvas.confirmWidth, 26, 20);
        int y = 14 + MainCanvas.paddingX2 + 8;

        int row;
        int x;
        int column;
        for (row = 0; row < 3; ++row) {
            x = 19;

            for (column = 0; column < 3; ++column) {
                graphics.setClip(x, y, 20, 20);
                graphics.drawString(String.valueOf(row * 3 + column + 1),
                        x, y, 20);
                MainCanvas.drawIcon(graphics, x + 10, y,
                        this.avatarType * 9 + row * 3 + column);
                x += 30;
            }

            y += 20;
        }

        int hintY = 14 + MainCanvas.paddingX2 + 76;
        graphics.setClip(0, 0, 128, 149);
        graphics.drawString(this.hint, 4, hintY, 20);
        if (this.selected >= 0) {
            x = 4 + MainCanvas.confirmWidth * 5 / 2;
            MainCanvas.drawIcon(graphics, x, hintY,
                    this.avatarType * 9 + this.selected);
        }

        MainCanvas.drawLabelPair(graphics, this.buttons, 129, 20,
                0, -1, 10027110);
    }

    public final int handleKey(int keyCode) {
        if (keyCode == -22) {
            if (this.selected > -1) {
                MainCanvas.dispatchMessage(this.prefix + this.avatarType
                        + this.selected);
            } else {
                MainCanvas.dispatchMessage(this.prefix + "-1");
            }

            MainCanvas.menuScreen.screens.removeElement(this);
        } else if (keyCode > Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            this.selected = keyCode - Canvas.KEY_NUM1;
            this.hint = "你选择了：";
        }

        return -1000;
    }

    public final byte processMessages(Vector vector) {
        return 0;
    }
}
