package javax.microedition.media;

import java.io.IOException;

/**
 * Camera stand-in: the phone's camera is a device the emulator lacks (its Manager returns no
 * player). This Manager, ahead of the emulator's on the class path, hands PhotoCapture a
 * CameraPlayer for "capture://video"; no other player is offered.
 */
public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new CameraPlayer();
    }
}
