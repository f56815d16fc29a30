/*
 * Collects text from the user and hands it to MainCanvas.dispatchMessage with a prefix. show
 * builds either a TextBox or a Form holding a TextField, chosen by useTextBox, and registers this
 * object as its command listener. Its emoticon command switches the display to this canvas, which
 * paints a 3×3 picker over two pages. A digit key appends the chosen code to the text and returns
 * to the input screen. show must run before any command or key arrives, because the handlers read
 * textBox or textField.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text input screen; the canvas itself is the emoticon picker.
 */
public final class NumberInputScreen extends Canvas implements CommandListener {
    public boolean useTextBox;
    public TextBox textBox;
    public String title;
    public String hint;
    public int maxLength;
    public int constraints;
    public boolean emojiEnabled = false;
    public String prefix = "";
    public Form form;
    public TextField textField;
    public int page;

    /**
     * maxLength is passed to TextBox or TextField as the maximum size in show; constraints stays 0
     * (TextField.ANY) unless set, which keeps the emoticon command possible.
     */
    public NumberInputScreen() {
        this.maxLength = 32;
        this.prefix = "";
    }

    /** Show the input screen, either as a TextBox or as a Form holding a TextField. */
    public final void show() {
        // useTextBox is read again in commandAction and keyPressed, so changing it after show
        // makes them read the other component, which may be null.
        if (this.useTextBox) {
            this.textBox = new TextBox(this.title, this.hint, this.maxLength, this.constraints);
            this.textBox.addCommand(new Command("确定", Command.OK, 1));
            // The emoticon command is offered only for unconstrained input (constraints 0,
            // TextField.ANY).
            if (this.constraints == 0 && this.emojiEnabled) {
                this.textBox.addCommand(new Command("表情", Command.BACK, 2));
            }
            this.textBox.setCommandListener(this);
            MainCanvas.setScreen(this.textBox);
            return;
        }
        this.textField = new TextField(this.title, this.hint, this.maxLength, this.constraints);
        this.form = new Form("");
        this.form.append(this.textField);
        this.form.addCommand(new Command("确定", Command.OK, 1));
        if (this.constraints == 0 && this.emojiEnabled) {
            this.form.addCommand(new Command("表情", Command.BACK, 2));
        }
        this.form.setCommandListener(this);
        MainCanvas.setScreen(this.form);
    }

    /** CommandListener dispatch — confirm sends the prefixed text, emoticon switches to the picker. */
    public final void commandAction(Command command, Displayable displayable) {
        // Commands from a form or text box that a later show call replaced are ignored.
        if (displayable != this.form && displayable != this.textBox) {
            return;
        }
        // Commands are told apart by label text, so these strings must match the labels created in
        // show.
        if ("确定".equals(command.getLabel())) {
            MainCanvas.setScreen(MainCanvas.instance);
            if (this.useTextBox) {
                MainCanvas.dispatchMessage(this.prefix + this.textBox.getString());
            } else {
                MainCanvas.dispatchMessage(this.prefix + this.textField.getString());
            }
            return;
        }
        if ("表情".equals(command.getLabel())) {
            MainCanvas.setScreen(this);
            this.repaint();
        }
    }

    /** Picker keys: 1-9 insert an emoticon, soft keys return, left/right switch between the two pages. */
    public final void keyPressed(int key) {
        if (key >= '1' && key <= '9') {
            // Example: key '3' on page 1 picks primaryList[2 + 9], that is primaryList[11], and
            // appends "{" + that entry + "}".
            String text = (this.useTextBox ? this.textBox.getString() : this.textField.getString()) + "{" + MainCanvas.primaryList[key - '1' + this.page * 9] + "}";
            // If the result exceeds the component's max size, the text is left unchanged and the
            // emoticon is dropped, but the input screen is still shown again.
            if (this.useTextBox && text.length() <= this.textBox.getMaxSize()) {
                this.textBox.setString(text);
            } else if (!this.useTextBox && text.length() <= this.textField.getMaxSize()) {
                this.textField.setString(text);
            }
            MainCanvas.setScreen(this.useTextBox ? this.textBox : this.form);
            return;
        }
        if (key == -21 || key == -22) {
            MainCanvas.setScreen(this.useTextBox ? this.textBox : this.form);
            return;
        }
        int action = this.getGameAction(key);
        // LEFT or RIGHT flips between the two pages.
        if (action == LEFT || action == RIGHT) {
            // page starts at 0, so toggling keeps it at 0 or 1, and picker indices stay within
            // 0..17.
            this.page = 1 - this.page;
            this.repaint();
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(MainCanvas.font);
        // The panel is at most 110 px tall. Example: with fontHeight 12, cellHeight = (110 - 12 -
        // 8) / 3 = 30.
        int height = 110 > this.getHeight() ? this.getHeight() : 110;
        int cellHeight = (height - MainCanvas.fontHeight - 8) / 3;
        int x = (this.getWidth() - 110) / 2;
        int y = (this.getHeight() - height) / 2;

        graphics.setColor(16777215);
        graphics.fillRect(x, y, 100, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, 99, height - 1);
        graphics.fillRect(x + 2, y + 2, 96, MainCanvas.fontHeight);
        graphics.setColor(16777215);
        graphics.drawString("按数字键选择", this.getWidth() / 2, y + 2, 17);
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + (height - MainCanvas.fontHeight), 96, MainCanvas.fontHeight);
        graphics.setColor(16777215);
        graphics.drawString("左右键翻页", this.getWidth() / 2 - 6, y + (height - MainCanvas.fontHeight), 17);
        graphics.setColor(0);

        int rowY = y + 4 + MainCanvas.fontHeight;
        for (int row = 0; row < 3; ++row) {
            int colX = x + 2;
            for (int col = 0; col < 3; ++col) {
                // Each cell is clipped to 33 px wide: the digit label sits at its left, and the
                // icon starts 10 px in and takes the remaining 23 px.
                graphics.setClip(colX, rowY, 33, cellHeight);
                graphics.drawString(String.valueOf(row * 3 + col + 1), colX, rowY, 20);
                colX += 10;
                // Icon frames run 18..26 on page 0 and 27..35 on page 1.
                MainCanvas.drawIcon(graphics, colX, rowY, (2 + this.page) * 9 + row * 3 + col);
                colX += 23;
            }
            rowY += cellHeight;
        }

        MainCanvas.drawStar(graphics, x + 2, y + height - 11, 0);
        MainCanvas.drawStar(graphics, x + 87, y + height - 11, 1);
    }
}
