import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

    /** One connected client: the account it logged in with, its table, and its output. */
    static final class Client {
        final DataOutputStream out;
        String user;
        String avatar = "10";
        Table table;
        int score;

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
        } else if (command.startsWith("hall ") && GAMES.containsKey(command.substring(5))) {
            sit(client, GAMES.get(command.substring(5)));
        } else if (client.table != null) {
            client.table.play(client, command);
        } else if (command.startsWith("new\n")) {
            String[] account = newAccount();
            client.user = account[0];
            client.avatar = "1" + account[0].charAt(account[0].length() - 1) % 9;
            client.send("<cache usr>" + account[0]);
            client.send("<cache pwd>" + account[1]);
            client.send("<jgg>");
        } else if (command.contains("\u001e") && command.indexOf('\n') > 0) {
            // usr \u001f pwd \u001e qp \n version info
            String name = command.substring(0, command.indexOf('\u001f'));
            String password = command.substring(command.indexOf('\u001f') + 1, command.indexOf('\u001e'));
            if (password.equals(passwords.get(name))) {
                client.user = name;
                client.avatar = "1" + name.charAt(name.length() - 1) % 9;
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

    /**
     * A game as the stand-in seats it: the "<s>" path, seats per table, the fields after the
     * player's own avatar and name in the entry line and after the other's in the start line,
     * the commands relayed unchanged and those relayed with "<*>" in front, the command by which
     * a client reports its loss, and the score that wins (0: the clients report the result).
     */
    static final class Game {
        final String path;
        final int seats;
        final String entry;
        final String start;
        final String[] verbatim;
        final String[] prefixed;
        final String lose;
        final int target;

        Game(String path, int seats, String entry, String start, String[] verbatim, String[] prefixed, String lose, int target) {
            this.path = path;
            this.seats = seats;
            this.entry = entry;
            this.start = start;
            this.verbatim = verbatim;
            this.prefixed = prefixed;
            this.lose = lose;
            this.target = target;
        }
    }

    static final Map<String, Game> GAMES = new HashMap<>();

    static {
        GAMES.put("cube", new Game("cube/cube.g", 2, " 200", " 200 0 0", new String[] {"<*> add:", "<*>t "}, new String[] {"s "}, "<*>lose", 0));
        GAMES.put("ppl", new Game("ppl/ppl.g", 2, " 100 0 0 5", " 100", new String[0], new String[] {"f", "s", "t"}, "lose", 100));
        GAMES.put("food", new Game("food/food.g", 2, " 500 0 0 6", " 500", new String[0], new String[] {"s ", "t "}, null, 500));
        GAMES.put("llk", new Game("llk/llk.g", 2, " 96 0 0 16 0", " 96 0", new String[] {"<*>t "}, new String[] {"s "}, null, 96));
    }

    private final Map<Game, List<Table>> tables = new HashMap<>();

    /** Seats the client at the first table of the game with a free seat, or at a new one. */
    private synchronized void sit(Client client, Game game) {
        List<Table> open = tables.computeIfAbsent(game, g -> new ArrayList<>());
        Table table = null;
        for (Table t : open) {
            if (t.seats.size() < game.seats) {
                table = t;
            }
        }
        if (table == null) {
            table = new Table(game);
            open.add(table);
        }
        table.seats.add(client);
        client.table = table;
        table.enter(client);
        if (table.seats.size() == game.seats) {
            table.startRound();
        }
    }

    /** One table: its players in the order they sat down, and who asked for another round. */
    final class Table {
        final Game game;
        final List<Client> seats = new ArrayList<>();
        final Set<Client> again = new HashSet<>();
        boolean playing;

        Table(Game game) {
            this.game = game;
        }

        Client other(Client client) {
            return seats.get(seats.get(0) == client ? 1 : 0);
        }

        /** The entry line, then the bare start while the table waits. */
        void enter(Client client) {
            client.send("<s>" + game.path + " " + client.avatar + " " + client.user + game.entry);
            if (seats.size() < game.seats) {
                client.send("<*>1");
            }
        }

        void startRound() {
            again.clear();
            playing = true;
            for (Client c : seats) {
                c.score = 0;
                Client o = other(c);
                c.send("<*>1 " + o.avatar + " " + o.user + game.start);
            }
        }

        void end(Client loser) {
            playing = false;
            for (Client c : seats) {
                c.send("<*>score " + c.user + " " + c.score + " : " + other(c).user + " " + other(c).score);
                c.send(c == loser ? "<*>lose" : "<*>win");
            }
        }

        synchronized void play(Client client, String command) {
            if (command.equals("con")) {
                again.add(client);
                if (again.size() == game.seats && seats.size() == game.seats) {
                    startRound();
                }
            } else if (command.equals("end") || command.equals("exit") || command.equals("exit2")) {
                leave(client);
            } else if (command.equals("back2room")) {
                enter(client);
                if (seats.size() == game.seats) {
                    Client o = other(client);
                    client.send("<*>1 " + o.avatar + " " + o.user + game.start);
                }
            } else if (command.equals(game.lose) && playing) {
                end(client);
            } else {
                relay(client, command);
            }
        }

        private void relay(Client client, String command) {
            for (String prefix : game.verbatim) {
                if (command.startsWith(prefix) && seats.size() == game.seats) {
                    other(client).send(command);
                }
            }
            for (String prefix : game.prefixed) {
                if (command.startsWith(prefix) && seats.size() == game.seats) {
                    other(client).send("<*>" + command);
                    if (prefix.startsWith("s")) {
                        client.score = Integer.parseInt(command.substring(prefix.length()).trim());
                        if (game.target > 0 && client.score >= game.target && playing) {
                            end(other(client));
                        }
                    }
                }
            }
        }

        /** The player leaves the table for the hall; the others are told that it quit. */
        void leave(Client client) {
            seats.remove(client);
            client.table = null;
            client.send("<*>x");
            client.send(PAGES.get("room"));
            playing = false;
            for (Client c : seats) {
                c.send("<*>Q");
            }
            if (seats.isEmpty()) {
                tables.get(game).remove(this);
            }
        }
    }
}
