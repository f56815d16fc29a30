import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Starts the program headless in the emulator, as the README does, and drives it through MainCanvas. */
final class Phone {
    private Phone() {
    }

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--device", "lucky/device.xml",
                "--appclassloader", "system", "LuckyBar"});
        waitFor("the main loop", () -> MainCanvas.frameCounter > 2);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses a key once the canvas takes keys, and waits two frames for the loop to handle it. */
    static void key(int code) throws InterruptedException {
        waitFor("the canvas to take keys", () -> MainCanvas.state == 0 && MainCanvas.currentScreen == MainCanvas.instance);
        MainCanvas.instance.keyPressed(code);
        MainCanvas.instance.keyReleased(code);
        int frame = MainCanvas.frameCounter;
        waitFor("the key", () -> MainCanvas.frameCounter > frame + 2);
        MainCanvas.pendingKey = -1000;
    }

    /** The top panel's text, all rows joined. */
    static String top() {
        Vector screens = MainCanvas.menuScreen.screens;
        StringBuilder text = new StringBuilder();
        if (!screens.isEmpty() && screens.lastElement() instanceof MenuPanel) {
            Vector items = ((MenuPanel) screens.lastElement()).items;
            for (int i = 0; i < items.size(); i++) {
                text.append(((TextBlock) items.elementAt(i)).source).append('\n');
            }
        }
        return text.toString();
    }

    static void waitForPanel(String text) throws InterruptedException {
        waitFor("a panel with " + text, () -> top().contains(text));
    }

    /** Types into the input form that is shown and confirms it; returns the form's label. */
    static String type(String text) throws Exception {
        waitFor("an input form", () -> MainCanvas.currentScreen instanceof Form);
        Form form = (Form) MainCanvas.currentScreen;
        TextField field = (TextField) form.get(0);
        field.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command ok = (Command) ((Vector) commands.invoke(form)).elementAt(0);
        ((CommandListener) listener.invoke(form)).commandAction(ok, form);
        return field.getLabel();
    }
}
