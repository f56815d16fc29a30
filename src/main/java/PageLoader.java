/*
 * parseInput turns <input> markup into a NumberInputScreen and shows it. requestUa runs a one-shot
 * network test on a new thread whose run method uses fetch and records the result in the cache.
 * HttpRequest also calls fetch, which makes one GET, either through a gateway from
 * MainCanvas.proxyHosts with the real host in X-Online-Host, or directly. fetch returns the whole
 * body decoded as UTF-8 and closes its stream and connection whether it succeeds or fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// 页面与输入：解析 <input> 标记打开输入界面；首次启动的网络测试；经网关或直连取回 HTTP 页面。
public final class PageLoader implements Runnable {
    private final int net;

    private PageLoader(int net) {
        this.net = net;
    }

    // <input(x:P)(N)>label\u001ddefault
    public static void parseInput(String markup) {
        NumberInputScreen input = new NumberInputScreen();
        int end = markup.indexOf('>');
        for (int open = markup.indexOf('('); open >= 0 && open < end; open = markup.indexOf('(', open + 1)) {
            String option = markup.substring(open + 1, markup.indexOf(')', open));
            if (option.startsWith("x:")) {
                input.prefix = option.substring(2);
            } else if (option.equals("e")) {
                input.emojiEnabled = true;
            } else {
                input.maxLength = Integer.parseInt(option);
            }
        }
        String body = markup.substring(end + 1);
        int split = body.indexOf('\u001d');
        input.title = split < 0 ? body : body.substring(0, split);
        input.hint = split < 0 ? "" : body.substring(split + 1);
        input.show();
    }

    // 网络测试：net 为 0 经网关，1 直连；结果存为 ua_ed0 / ua_ed1，两种都试过或取得号码后存 ua_finish。
    public static void requestUa(int net, String unused) {
        // State 2 is the state in which ChatScreen paints the loading notes while the test runs.
        MainCanvas.state = 2;
        new Thread(new PageLoader(net)).start();
    }

    public void run() {
        // If the fetch fails, the answer stays "0", so ua_ed0 or ua_ed1 is always written.
        String answer = "0";
        try {
            answer = fetch(MainCanvas.getCacheValue("ua"), net).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainCanvas.putCacheValue("ua_ed" + net, answer);
        // Only an answer longer than 10 characters that starts with "1" counts as a number; it is
        // passed to getVersion, and the test is marked finished.
        if (answer.length() > 10 && answer.startsWith("1")) {
            MainCanvas.instance.getVersion(answer);
            MainCanvas.putCacheValue("ua_finish", "1");
        } else if (net == 1) {
            MainCanvas.putCacheValue("ua_finish", "1");
        }
        MainCanvas.saveCache();
        MainCanvas.state = 0;
        // The end of the test is signalled through the message queue, after the cache has been
        // saved.
        MainCanvas.messages.addElement("<r>finish_getua");
    }

    // GET 一个 http 地址：mode 0 经 newproxy 的 h 网关并以 X-Online-Host 带上真实主机，mode 1 直连。
    public static String fetch(String url, int mode) throws Exception {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            if (mode == 0) {
                int slash = url.indexOf('/', 8);
                String host = slash > 0 ? url.substring(7, slash) : url.substring(7);
                // The gateway list is parsed from the cached "newproxy" value the first time it is
                // needed.
                if (MainCanvas.proxyHosts == null) {
                    MainCanvas.instance.parseConfig(MainCanvas.getCacheValue("newproxy"), "1");
                }
                String gateway = MainCanvas.proxyHosts[Math.abs(MainCanvas.random.nextInt()) % MainCanvas.proxyHosts.length];
                connection = (HttpConnection) Connector.open("http://" + gateway + (slash > 0 ? url.substring(slash) : "/"));
                connection.setRequestProperty("X-Online-Host", host);
            } else {
                connection = (HttpConnection) Connector.open(url);
            }
            // Any status other than 200 throws with the code, and the finally block still closes
            // the connection.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            input = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int read;
            // The body is read in 256-byte chunks until end of stream before it is decoded.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
