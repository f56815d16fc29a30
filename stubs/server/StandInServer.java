import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the platform's game server, which can't be had. It is not a rebuild: it answers
 * what lets the client run on this machine. On 127.0.0.1 at the ports the client's list resource
 * names: the socket protocol (one writeUTF per command or message) on 18650 and the HTTP gateway
 * on 18680.
 */
public class StandInServer {
    public static final int SOCKET_PORT = 18650;
    public static final int HTTP_PORT = 18680;

    final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Every command received, and every upload the photo endpoint got, in order. */
    final List<String> received = new CopyOnWriteArrayList<>();
    final List<byte[]> photos = new CopyOnWriteArrayList<>();
    /** The pages of the nine-grid menu: "cache KEY" keys and "~" commands. */
    private static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("set", "<menu(g:1)>情趣道具|[buy ]玫瑰花\u0018z|[buy ]啤酒\u00180\u0018\u0018[1]一个|[5]五个");
        PAGES.put("room", "<menu(l)(g:1)>游戏大厅|[hall ddz]斗地主|[hall mj2]二人麻将|[hall wz]五子棋|[hall bw]黑白棋"
                + "|[hall cube]方块|[hall ppl]泡泡龙|[hall food]美食消消|[hall llk]连连看|[hall mine]扫雷");
        PAGES.put("fnd", "<pmg(i)>交友中心\u001d在游戏里结识的朋友会出现在这里。\u001a按上下键翻看。\u001a"
                + "和朋友同桌游戏，可以在游戏菜单里聊天。\u001a聊天时可以插入表情。\u001a祝您玩得愉快！");
        PAGES.put("top", "<menu(g:1)>游戏排行|[rank ]账号排行|[\u001b]返回");
        PAGES.put("xtr", "<pmg(i)>游戏帮助\u001d在游戏大厅选择游戏即可入座，人齐后自动开始。");
        PAGES.put("newact", "<pmg(i)>更多精彩\u001d新游戏即将推出。");
        PAGES.put("grkj", "<menu(g:1)>个人空间|[\u001b<face(x:face)>1]帅哥头像|[\u001b<face(x:face)>2]美女头像|[\u001b<photo>]上传照片");
        PAGES.put("jb", "<pmg>金币兑换暂未开放。");
        PAGES.put("new1", "<pmg(i)>酒吧活动\u001d本周暂无活动。");
    }
    private final AtomicInteger accounts = new AtomicInteger(1000);
    private final AtomicInteger phones = new AtomicInteger();
    private ServerSocket serverSocket;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        new StandInServer().start(SOCKET_PORT, HTTP_PORT);
        System.out.println("stand-in server on 127.0.0.1:" + SOCKET_PORT + " (socket) and :" + HTTP_PORT + " (http)");
    }

    public void start(int socketPort, int httpPort) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", socketPort));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> serve(socket));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        http.stop(0);
    }

    /** Creates an account as a "new" login does and returns {name, password}. */
    public String[] newAccount() {
        String name = "u" + accounts.incrementAndGet();
        String password = String.valueOf(100000 + (int) (Math.random() * 900000));
        passwords.put(name, password);
        return new String[] {name, password};
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Client client = new Client(new DataOutputStream(s.getOutputStream()));
            while (true) {
                handle(client, in.readUTF());
            }
        } catch (IOException gone) {
            // the client closed the connection
        }
    }

    /** One connected client: the account it logged in with, and its output. */
    static final class Client {
        final DataOutputStream out;
        String user;

        Client(DataOutputStream out) {
            this.out = out;
        }

        synchronized void send(String message) {
            try {
                out.writeUTF(message);
                out.flush();
            } catch (IOException gone) {
                // the client left; its reader ends the session
            }
        }
    }

    void handle(Client client, String command) {
        received.add(command);
        String page = PAGES.get(command.startsWith("cache ") ? command.substring(6) : command);
        if (command.startsWith("cache ") && page != null) {
            client.send("<cache " + command.substring(6) + ">" + page);
            client.send(page);
        } else if (page != null) {
            client.send(page);
        } else if (command.startsWith("rank ")) {
            client.send("<pmg(i)(g:2)(c:[\u001b]返回|)>账号排行\u001d" + String.join("\u001a", passwords.keySet()));
        } else if (command.startsWith("buy ")) {
            client.send("<pmg>已购买" + command.substring(4) + "个。");
        } else if (command.startsWith("face")) {
            client.send(command.equals("face-1") ? "<pmg>头像没有更换。" : "<pmg>头像已更换。");
        } else if (command.startsWith("hall ")) {
            client.send("<pmg>这个游戏暂时没有空桌。");
        } else if (command.startsWith("new\n")) {
            String[] account = newAccount();
            client.user = account[0];
            client.send("<cache usr>" + account[0]);
            client.send("<cache pwd>" + account[1]);
            client.send("<jgg>");
        } else if (command.contains("\u001e") && command.indexOf('\n') > 0) {
            // usr \u001f pwd \u001e qp \n version info
            String name = command.substring(0, command.indexOf('\u001f'));
            String password = command.substring(command.indexOf('\u001f') + 1, command.indexOf('\u001e'));
            if (password.equals(passwords.get(name))) {
                client.user = name;
                client.send("<jgg>");
            } else {
                client.send("<pmg>账号或密码错误，请重新登录。");
            }
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.equals("/photo")) {
            photos.add(exchange.getRequestBody().readAllBytes());
            body = "ok";
        } else if (path.equals("/ua")) {
            // Only the carrier's gateway (mode 0, which sends X-Online-Host) knows the phone's number.
            body = exchange.getRequestHeaders().containsKey("X-Online-Host")
                    ? String.valueOf(13800000000L + phones.incrementAndGet()) : "0";
        } else {
            body = "<pmg(i)>门户\u001d" + exchange.getRequestHeaders().getFirst("X-Online-Host") + path + "\u001a欢迎访问。";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
