/*
 * Creates the MainCanvas and makes it current on startApp, skipping this when MainCanvas.instance
 * is already set; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：建立主画布并显示。
public final class LuckyBar extends MIDlet {
    protected void startApp() {
        if (MainCanvas.instance == null) {
            Display display = Display.getDisplay(this);
            display.setCurrent(new MainCanvas(this, display));
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
