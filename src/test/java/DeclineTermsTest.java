/*
 * Starts the program and checks that key -21 on the first-start terms panel ends it, which shows
 * as the emulator's current MIDlet no longer being the program's.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Declining the terms on the first start ends the program. */
public class DeclineTermsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void declineEndsProgram() throws Exception {
        Phone.waitForPanel("服务条款");
        // keyPressed is called directly rather than through Phone.key, so nothing waits for frames
        // after the press.
        MainCanvas.instance.keyPressed(-21);
        Phone.waitFor("the program to end", () -> MIDletBridge.getCurrentMIDlet() != MainCanvas.midlet);
        assertNotSame(MainCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
