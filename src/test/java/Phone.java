import static org.junit.Assert.assertEquals;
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
        waitFor("the canvas to take keys (state " + MainCanvas.state + ", " + MainCanvas.currentScreen + ")", () -> MainCanvas.state == 0 && MainCanvas.currentScreen == MainCanvas.instance);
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

    /** Waits for a top panel whose right soft key reads this label. */
    static void waitForButton(String label) throws InterruptedException {
        waitFor("a button " + label, () -> !MainCanvas.menuScreen.screens.isEmpty()
                && MainCanvas.menuScreen.screens.lastElement() instanceof MenuPanel
                && label.equals(((MenuPanel) MainCanvas.menuScreen.screens.lastElement()).footerLabels[1]));
    }

    static void waitForPanel(String text) throws InterruptedException {
        waitFor("a panel with " + text, () -> top().contains(text));
    }

    /** Types into the input form that is shown and confirms it; returns the form's label. */
    static String type(String text) throws Exception {
        waitFor("an input form", () -> MainCanvas.currentScreen instanceof Form);
        TextField field = (TextField) ((Form) MainCanvas.currentScreen).get(0);
        field.setString(text);
        command("确定");
        return field.getLabel();
    }

    /** Runs the command with this label on the form that is shown. */
    static void command(String label) throws Exception {
        waitFor("a form with " + label, () -> MainCanvas.currentScreen instanceof Form);
        Form form = (Form) MainCanvas.currentScreen;
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(form);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                listener(form).commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The listener that the screen's commands go to. */
    static CommandListener listener(Displayable screen) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (CommandListener) listener.invoke(screen);
    }

    /** From the terms of a first start to the cover. */
    static void acceptTerms() throws InterruptedException {
        waitForPanel("服务条款");
        key(-22);
        waitFor("the cover", () -> MainCanvas.gameScreen instanceof WelcomeScreen);
    }

    /** A quick start from the cover, through the settings page, to the nine-grid menu. */
    static void quickStart() throws InterruptedException {
        ((WelcomeScreen) MainCanvas.gameScreen).menuIndex = 0;
        key(-20);
        waitForPanel("设置信息");
        key(-22);
        waitFor("the nine-grid menu", () -> MainCanvas.gameScreen instanceof MainMenuScreen);
    }

    /** A private field of a game screen, read as the test sees the game. */
    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the nine-grid menu through the hall to the table of the game at this hall row. */
    static void enterHall(int row) throws InterruptedException {
        key('2');
        waitForPanel("游戏大厅");
        for (int i = 0; i < row; i++) {
            key(-6);
        }
        key(-20);
    }

    /** The in-game menu's leave entry, back to the hall, and from there to the nine-grid menu. */
    static void leaveTable() throws InterruptedException {
        key(-21);
        waitForPanel("离开游戏");
        key(-1);
        key(-20);
        hallToGrid();
    }

    /** After leaving a table: the hall alone, nothing of the table left, and from there the nine-grid menu. */
    static void hallToGrid() throws InterruptedException {
        waitFor("the hall", () -> MainCanvas.gameScreen == null && top().contains("游戏大厅"));
        assertEquals(1, MainCanvas.menuScreen.screens.size());
        key(-21);
        waitFor("the nine-grid menu", () -> MainCanvas.gameScreen instanceof MainMenuScreen);
    }
}
