/*
 * Acts as both capture player and video control. Lifecycle calls only set the state, and other
 * settings are ignored.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

/**
 * Camera stand-in: a capture player with no lens. Its view is a label, and a snapshot is a
 * blank PNG of the width and height that the "encoding=png&width=W&height=H" request asks for.
 */
final class CameraPlayer implements Player, VideoControl {
    private int state = UNREALIZED;

    public Object initDisplayMode(int mode, Object arg) {
        return new StringItem(null, "[摄像头]");
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            // Unlike a real camera, the snapshot is an all-black PNG sized from the request, and
            // any parse or encode error becomes a MediaException.
            BufferedImage image = new BufferedImage(number(imageType, "width="), number(imageType, "height="), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
    }

    private static int number(String request, String key) {
        int start = request.indexOf(key) + key.length();
        int end = request.indexOf('&', start);
        return Integer.parseInt(end < 0 ? request.substring(start) : request.substring(start, end));
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public long setMediaTime(long time) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
