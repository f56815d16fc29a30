/*
 * The constructor sets MainCanvas.state to 1 and starts its own thread right away. That thread
 * waits delay milliseconds, then fetches each URL in order through PageLoader.fetch in the given
 * mode and queues each page. A failure stops the remaining URLs and queues a connection-error
 * dialog, and state returns to 0 either way.
 */
import java.util.Vector;

// 取回门户页面：在自己的线程里依次 GET 各个地址，把服务端返回的页面标记交给消息队列显示。
public final class HttpRequest implements Runnable {
    private final Vector urls;
    private final int mode;
    private final long delay;

    public HttpRequest(Vector urls, String unused, int mode, long delay) {
        this.urls = urls;
        this.mode = mode;
        this.delay = delay;
        MainCanvas.state = 1;
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(delay);
            for (int i = 0; i < urls.size(); i++) {
                MainCanvas.messages.addElement(PageLoader.fetch((String) urls.elementAt(i), mode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainCanvas.messages.addElement("<pmg> 无法建立网络连接");
        }
        MainCanvas.state = 0;
    }
}
