/*
 * Runs a socket server and an HTTP server on 127.0.0.1. Each socket connection gets a daemon
 * reader thread that reads one UTF string at a time and passes it to handle. handle answers menu
 * pages from a fixed table, logs in or creates accounts, and seats clients at per-game tables. A
 * Table keeps its players in sitting order and starts a round once every seat is taken. It then
 * relays moves, with rule code for mines, othello, five in a row, a three-seat card game and
 * two-seat mahjong; other games relay by prefix and end on a target score or a loss command. Tests
 * can read received commands and photos, set hold to stall answers, and set deck to fix the next
 * mahjong wall.
 */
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
    /** While true, commands wait unanswered (a slow network, for a test to see the wait). */
    volatile boolean hold;
    /** Mahjong tiles in dealing order for the next round, in place of a shuffled wall. */
    volatile String deck;
    /** The pages of the nine-grid menu: "cache KEY" keys and "~" commands. */
    private static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("set", "<menu(g:1)>情趣道具|[buy ]玫瑰花\u0018z|[buy ]啤酒\u00180\u0018\u0018[1]一个|[5]五个");
        PAGES.put("room", "<menu(l)(bg)(g:1)>游戏大厅|[hall ddz]斗地主|[hall mj2]二人麻将|[hall wz]五子棋|[hall bw]黑白棋"
                + "|[hall cube]方块|[hall ppl]泡泡龙|[hall food]美食消消|[hall llk]连连看|[hall mine]扫雷");
        PAGES.put("fnd", "<pmg(i)>交友中心\u001d在游戏里结识的朋友会出现在这里。\u001a按上下键翻看。\u001a"
                + "和朋友同桌游戏，可以在游戏菜单里聊天。\u001a聊天时可以插入表情。\u001a"
                + "朋友上线时会收到提示。\u001a在大厅选同一个游戏，就能和朋友同桌。\u001a排行榜上也能找到朋友。\u001a祝您玩得愉快！");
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
        /** The seat at its table (0 for the first to sit), as the others were told it. */
        int seat;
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
        while (hold) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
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
     * player's own avatar and name in the race games' entry line and after the other's in their
     * start line, the commands relayed unchanged and those relayed with "<*>" in front, the
     * command by which a client reports its loss, and the score that wins (0: the clients report
     * the result).
     */
    static final class Game {
        final String key;
        final String path;
        final int seats;
        final String entry;
        final String start;
        final String[] verbatim;
        final String[] prefixed;
        final String lose;
        final int target;

        Game(String key, int seats, String entry, String start, String[] verbatim, String[] prefixed, String lose, int target) {
            this.key = key;
            this.path = key + "/" + key + ".g";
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
        String[] none = new String[0];
        GAMES.put("cube", new Game("cube", 2, " 200", " 200 0 0", new String[] {"<*> add:", "<*>t "}, new String[] {"s "}, "<*>lose", 0));
        GAMES.put("ppl", new Game("ppl", 2, " 100 0 0 5", " 100", none, new String[] {"f", "s", "t"}, "lose", 100));
        GAMES.put("food", new Game("food", 2, " 500 0 0 6", " 500", none, new String[] {"s ", "t "}, null, 500));
        GAMES.put("llk", new Game("llk", 2, " 96 0 0 16 0", " 96 0", new String[] {"<*>t "}, new String[] {"s "}, null, 96));
        GAMES.put("mine", new Game("mine", 2, "", "", none, new String[] {"d", "b"}, null, 0));
        GAMES.put("bw", new Game("bw", 2, "", "", new String[] {"<*> place "}, none, null, 0));
        GAMES.put("wz", new Game("wz", 2, "", "", none, none, "giveup", 0));
        GAMES.put("ddz", new Game("ddz", 3, "", "", none, none, null, 0));
        GAMES.put("mj2", new Game("mj2", 2, "", "", none, none, null, 0));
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
        client.seat = table.seats.size();
        table.seats.add(client);
        client.table = table;
        table.enter(client);
        if (table.seats.size() == game.seats) {
            table.startRound();
        }
    }

    /** One table: its players in the order they sat down, who asked for another round, and who reported a result. */
    final class Table {
        final Game game;
        final List<Client> seats = new ArrayList<>();
        final Set<Client> again = new HashSet<>();
        final Set<Client> results = new HashSet<>();
        boolean playing;
        /** Five-in-a-row stones by column and row: 0 empty, 1 black (seat 0), 2 white. */
        int[][] stones = new int[13][13];

        Table(Game game) {
            this.game = game;
        }

        Client other(Client client) {
            return seats.get(seats.get(0) == client ? 1 : 0);
        }

        /** The entry line, then the bare start while the table waits. */
        void enter(Client client) {
            int seat = seats.indexOf(client);
            String own = client.avatar + " " + client.user;
            switch (game.key) {
                case "mine":
                    client.send("<s>mine/mine.g " + (seat + 1) + " " + own);
                    break;
                case "wz":
                    client.send("<s>wz/wz.g " + seat + " " + client.avatar + "  " + client.user);
                    break;
                case "mj2":
                    client.send("<s>mj2/mj2.g " + client.avatar + " 0 " + client.user);
                    break;
                case "ddz":
                    client.send("<s>ddz/ddz.g " + (seat + 1));
                    client.send(seatLine(client));
                    for (Client c : seats) {
                        if (c != client) {
                            client.send(seatLine(c));
                            c.send(seatLine(client));
                        }
                    }
                    return;
                default:
                    client.send("<s>" + game.path + " " + own + game.entry);
            }
            if (seats.size() < game.seats) {
                client.send("<*>1");
            }
        }

        /** A card-table seat: "<*>1", the seat (1..3), the name, a comma and the avatar. */
        String seatLine(Client client) {
            return "<*>1" + (seats.indexOf(client) + 1) + client.user + "," + client.avatar;
        }

        /** The start line that one player gets, naming the other. */
        void start(Client client) {
            Client o = other(client);
            if (game.key.equals("wz")) {
                client.send("<*>C" + client.avatar + "," + client.user + "," + o.avatar + "," + o.user + ",");
                client.send("<*>E0");
                if (seats.indexOf(client) == 0) {
                    client.send("<*>D0");
                }
                return;
            }
            String side = game.key.equals("bw") ? (seats.indexOf(client) == 0 ? " 1" : " -1") : "";
            client.send("<*>1 " + o.avatar + " " + o.user + game.start + side);
        }

        void startRound() {
            again.clear();
            results.clear();
            stones = new int[13][13];
            playing = true;
            for (Client c : seats) {
                c.score = 0;
                if (!game.key.equals("ddz")) {
                    start(c);
                }
            }
            if (game.key.equals("ddz")) {
                deal();
            }
            if (game.key.equals("mj2")) {
                dealTiles();
            }
            if (game.key.equals("mine")) {
                List<Integer> cells = new ArrayList<>();
                for (int i = 0; i < 64; i++) {
                    cells.add(i);
                }
                java.util.Collections.shuffle(cells);
                StringBuilder mines = new StringBuilder("<*>mine");
                for (int cell : cells.subList(0, 19)) {
                    mines.append(cell).append(',');
                }
                toAll(mines.toString());
                toAll("<*>t1");
            }
        }

        void toAll(String message) {
            for (Client c : seats) {
                c.send(message);
            }
        }

        /** The round is over: each player gets the score line, then its own result. */
        void end(Client loser) {
            playing = false;
            for (Client c : seats) {
                c.send("<*>score " + c.user + " " + c.score + " : " + other(c).user + " " + other(c).score);
                c.send(c == loser ? "<*>lose" : "<*>win");
            }
        }

        synchronized void play(Client client, String command) {
            if (command.equals("con") || command.equals("91")) {
                again.add(client);
                if (again.size() == game.seats && seats.size() == game.seats) {
                    startRound();
                }
            } else if (command.equals("end") || command.equals("exit") || command.equals("exit2") || command.equals("not")
                    || command.equals("92")) {
                leave(client);
            } else if (command.equals("back2room")) {
                enter(client);
                if (seats.size() == game.seats) {
                    start(client);
                }
            } else if (command.startsWith("chat ") && seats.size() == game.seats) {
                String text = command.substring(5);
                for (Client o : seats) {
                    if (o != client) {
                        o.send(game.key.equals("wz") ? "<*>o1" + text
                                : game.key.equals("ddz") ? "<*>o" + (seats.indexOf(client) + 1) + text
                                : game.key.equals("mj2") ? "<*>o" + client.user + "：" + text
                                : "<smg>" + client.user + "：" + text);
                    }
                }
            } else if (seats.size() < game.seats || !playing) {
                return;
            } else if (game.key.equals("mine")) {
                playMine(client, command);
            } else if (game.key.equals("bw")) {
                playOthello(client, command);
            } else if (game.key.equals("wz")) {
                playGomoku(client, command);
            } else if (game.key.equals("ddz")) {
                playCards(client, command);
            } else if (game.key.equals("mj2")) {
                playTiles(client, command);
            } else if (command.equals(game.lose)) {
                end(client);
            } else {
                relay(client, command);
            }
        }

        /** Mines: digs and bombs go to the other, "over" passes the turn, "win" ends the round. */
        private void playMine(Client client, String command) {
            relay(client, command);
            int player = seats.indexOf(client) + 1;
            if (command.equals("over")) {
                toAll("<*>t" + (3 - player));
            } else if (command.equals("win")) {
                playing = false;
                toAll("<*>score " + client.user + " 胜");
                toAll("<*>win" + player);
            }
        }

        /**
         * Othello: places go to the other, "over" gives it the turn until a result is reported, and the
         * reported colours decide once each player has reported: the mover reports before its last
         * place, which the other still gets.
         */
        private void playOthello(Client client, String command) {
            relay(client, command);
            if (command.equals("<*> over") && results.isEmpty()) {
                other(client).send("<*> you");
            } else if (command.startsWith("<*> win ") || command.equals("<*> ping")) {
                results.add(client);
                if (results.size() == game.seats) {
                    playing = false;
                    if (command.equals("<*> ping")) {
                        toAll("<*>ping");
                    } else {
                        end(seats.get(command.endsWith("-1") ? 0 : 1));
                    }
                }
            }
        }

        /** Five in a row: a stone goes to the other with its colour and the turn; five ends it. */
        private void playGomoku(Client client, String command) {
            int id = seats.indexOf(client);
            Client o = other(client);
            if (command.equals("giveup")) {
                playing = false;
                toAll("<*>F" + (1 - id) + id);
            } else if (command.length() == 3 && command.charAt(0) == 'A') {
                int col = command.charAt(1) - 'a';
                int row = command.charAt(2) - 'a';
                stones[col][row] = id + 1;
                o.send("<*>" + command + (id + 1));
                if (five(col, row)) {
                    playing = false;
                    toAll("<*>F" + id);
                } else {
                    o.send("<*>D" + (1 - id));
                }
            }
        }

        /** Each player's cards (sorted by character code), the bottom cards, the bids so far. */
        final Map<Client, StringBuilder> hands = new HashMap<>();
        String bottom;
        int bidder;
        int bids;
        int topBid;
        int landlord;

        /** Deals 17 cards to each seat and 3 to the bottom, and asks seat 1 to bid. */
        void deal() {
            List<Character> deck = new ArrayList<>();
            for (char card = 'A'; card <= 'v'; card++) {
                deck.add(card);
            }
            java.util.Collections.shuffle(deck);
            for (int i = 0; i < 3; i++) {
                char[] hand = new char[17];
                for (int j = 0; j < 17; j++) {
                    hand[j] = deck.get(i * 17 + j);
                }
                java.util.Arrays.sort(hand);
                hands.put(seats.get(i), new StringBuilder(new String(hand)));
                seats.get(i).send("<*>2" + new String(hand));
            }
            bottom = "" + deck.get(51) + deck.get(52) + deck.get(53);
            toAll("<*>3" + bottom);
            bidder = 1;
            bids = 0;
            topBid = 0;
            toAll("<*>419");
        }

        /** Bids ("3" + 0..3), then plays ("5" + cards, "6" + the last cards), relayed by seat. */
        private void playCards(Client client, String command) {
            int seat = seats.indexOf(client) + 1;
            if (command.length() == 2 && command.charAt(0) == '3' && seat == bidder) {
                int bid = command.charAt(1) - '0';
                bids++;
                if (bid > topBid) {
                    topBid = bid;
                    landlord = seat;
                }
                bidder = seat % 3 + 1;
                if (topBid == 3 || bids == 3) {
                    if (topBid == 0) {
                        playing = false;
                        toAll("<*>49");
                        return;
                    }
                    hands.get(seats.get(landlord - 1)).append(bottom);
                    toAll("<*>5" + landlord + topBid);
                    toAll("<*>8" + landlord);
                } else {
                    toAll("<*>4" + bidder + bid);
                }
            } else if (command.startsWith("5") || command.startsWith("6")) {
                String cards = command.substring(1);
                StringBuilder hand = hands.get(client);
                for (char card : cards.toCharArray()) {
                    int at = hand.indexOf(String.valueOf(card));
                    if (at >= 0) {
                        hand.deleteCharAt(at);
                    }
                }
                seats.get(seat % 3).send("<*>7" + cards);
                seats.get((seat + 1) % 3).send("<*>6" + cards);
                if (command.startsWith("6") || hand.length() == 0) {
                    playing = false;
                    boolean lordWon = seat == landlord;
                    for (Client c : seats) {
                        boolean lord = seats.indexOf(c) + 1 == landlord;
                        c.send("<*>score " + (lord == lordWon ? "+" : "-") + topBid * 20 + "分");
                    }
                    toAll("<*>9" + seat + hands.get(seats.get(0)) + "," + hands.get(seats.get(1)) + "," + hands.get(seats.get(2)) + "," + topBid);
                }
            }
        }

        /** Mahjong: the wall, each player's concealed tiles (sorted), drawn tile and melds. */
        final java.util.LinkedList<Character> wall = new java.util.LinkedList<>();
        final Map<Client, StringBuilder> tiles = new HashMap<>();
        final Map<Client, Character> drawn = new HashMap<>();
        final Map<Client, Character> offered = new HashMap<>();
        final Map<Client, String[]> melds = new HashMap<>();
        char discard;
        Client discarder;

        /** Builds the wall (34 kinds x 4, shuffled, or the given deck), deals 13 each, the dealer draws. */
        void dealTiles() {
            wall.clear();
            String given = deck;
            deck = null;
            if (given != null) {
                for (char tile : given.toCharArray()) {
                    wall.add(tile);
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    for (char tile = 'A'; tile <= '['; tile++) {
                        wall.add(tile);
                    }
                    for (char tile = 'b'; tile <= 'h'; tile++) {
                        wall.add(tile);
                    }
                }
                java.util.Collections.shuffle(wall);
            }
            for (Client c : seats) {
                StringBuilder hand = new StringBuilder();
                for (int i = 0; i < 13; i++) {
                    hand.append(wall.removeFirst());
                }
                tiles.put(c, sorted(hand));
                melds.put(c, new String[] {"", "", "", ""});
                drawn.remove(c);
                offered.remove(c);
                c.send("<*>" + tiles.get(c));
            }
            draw(seats.get(0), wall.removeFirst());
        }

        private StringBuilder sorted(CharSequence hand) {
            char[] chars = hand.toString().toCharArray();
            java.util.Arrays.sort(chars);
            return new StringBuilder(new String(chars));
        }

        /** The player draws a tile: "<*>i" with "h" when it completes the hand, "<*>+" to the other. */
        private void draw(Client client, char tile) {
            drawn.put(client, tile);
            client.send("<*>i" + tile + (complete(tiles.get(client) + "" + tile) ? "h" : ""));
            other(client).send("<*>+");
        }

        private String meldLine(Client client) {
            return String.join("|", melds.get(client));
        }

        private void playTiles(Client client, String command) {
            Client o = other(client);
            StringBuilder hand = tiles.get(client);
            if (command.startsWith("m\n")) {
                // the offered draw taken, then a discard or a win
                drawn.put(client, offered.remove(client));
                command = command.substring(2);
            }
            if (command.matches("\\d+")) {
                int index = Integer.parseInt(command);
                char tile = index == 13 || index >= hand.length() ? drawn.get(client) : hand.charAt(index);
                if (index < hand.length() && index != 13) {
                    hand.deleteCharAt(index);
                    if (drawn.containsKey(client)) {
                        hand.append(drawn.get(client));
                    }
                    tiles.put(client, hand = sorted(hand));
                }
                drawn.remove(client);
                discard = tile;
                discarder = client;
                o.send("<*>-" + tile);
                if (wall.isEmpty()) {
                    playing = false;
                    toAll("<*>t");
                    return;
                }
                offer(o, tile);
            } else if (command.equals("h")) {
                boolean selfDrawn = drawn.containsKey(client);
                String full = hand + "" + (selfDrawn ? drawn.get(client) : discard);
                if (complete(full)) {
                    playing = false;
                    client.send("<*>n" + tiles.get(o) + "|1,胡牌,1");
                    o.send("<*>z" + (selfDrawn ? String.valueOf(drawn.get(client)) : "z") + full + "|1,胡牌,1");
                }
            } else if (command.equals("p") || command.equals("g") || command.startsWith("c2")) {
                // a claim of the other's discard: the offered draw goes back to the wall
                wall.addFirst(offered.remove(client));
                String[] own = melds.get(client);
                String used = command.equals("p") ? "" + discard + discard
                        : command.equals("g") ? "" + discard + discard + discard
                        : command.substring(2).replaceFirst(java.util.regex.Pattern.quote(String.valueOf(discard)), "");
                for (char tile : used.toCharArray()) {
                    hand.deleteCharAt(hand.indexOf(String.valueOf(tile)));
                }
                if (command.equals("p")) {
                    own[1] += discard;
                } else if (command.equals("g")) {
                    own[2] += discard;
                } else {
                    own[0] += command.substring(2);
                }
                client.send("<*>v");
                client.send("<*>x" + meldLine(client));
                o.send("<*>w");
                o.send("<*>y" + meldLine(client));
                if (command.equals("g")) {
                    client.send("<*>" + hand);
                    draw(client, wall.removeFirst());
                } else {
                    // the last tile stands as the drawn one, for the discard that follows
                    char last = hand.charAt(hand.length() - 1);
                    hand.deleteCharAt(hand.length() - 1);
                    client.send("<*>" + hand);
                    drawn.put(client, last);
                    client.send("<*>i" + last);
                }
            }
        }

        /** After a discard: the next tile to draw, and the claims that the hand allows. */
        private void offer(Client client, char tile) {
            String hand = tiles.get(client).toString();
            char next = wall.removeFirst();
            offered.put(client, next);
            StringBuilder options = new StringBuilder("<*>m" + next + (complete(hand + next) ? "h" : ""));
            int same = hand.length() - hand.replace(String.valueOf(tile), "").length();
            if (same >= 2) {
                options.append(";p");
            }
            if (same == 3) {
                options.append(";g");
            }
            StringBuilder chows = new StringBuilder();
            if (tile <= '[') {
                int rank = (tile - 'A') % 9;
                for (int first = rank - 2; first <= rank; first++) {
                    if (first >= 0 && first + 2 < 9) {
                        char low = (char) (tile - rank + first);
                        String run = "" + low + (char) (low + 1) + (char) (low + 2);
                        String rest = run.replaceFirst(java.util.regex.Pattern.quote(String.valueOf(tile)), "");
                        if (hand.indexOf(rest.charAt(0)) >= 0 && hand.indexOf(rest.charAt(1)) >= 0) {
                            chows.append(run);
                        }
                    }
                }
            }
            if (chows.length() > 0) {
                options.append(";c").append(chows);
            }
            if (complete(hand + tile)) {
                options.append(";h");
            }
            client.send(options.toString());
        }

        /** A complete hand: the concealed tiles make sets (three of a kind, or a run in a suit) and one pair. */
        private boolean complete(String hand) {
            if (hand.length() % 3 != 2) {
                return false;
            }
            int[] counts = new int[128];
            for (char tile : hand.toCharArray()) {
                counts[tile]++;
            }
            for (int pair = 0; pair < 128; pair++) {
                if (counts[pair] >= 2) {
                    counts[pair] -= 2;
                    boolean sets = sets(counts);
                    counts[pair] += 2;
                    if (sets) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean sets(int[] counts) {
            int tile = 0;
            while (tile < 128 && counts[tile] == 0) {
                tile++;
            }
            if (tile == 128) {
                return true;
            }
            if (counts[tile] >= 3) {
                counts[tile] -= 3;
                boolean rest = sets(counts);
                counts[tile] += 3;
                if (rest) {
                    return true;
                }
            }
            if (tile <= '[' && (tile - 'A') % 9 <= 6 && counts[tile + 1] > 0 && counts[tile + 2] > 0) {
                counts[tile]--;
                counts[tile + 1]--;
                counts[tile + 2]--;
                boolean rest = sets(counts);
                counts[tile]++;
                counts[tile + 1]++;
                counts[tile + 2]++;
                return rest;
            }
            return false;
        }

        private boolean five(int col, int row) {
            int[][] directions = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
            for (int[] d : directions) {
                int count = 1;
                for (int sign = -1; sign <= 1; sign += 2) {
                    int c = col + sign * d[0];
                    int r = row + sign * d[1];
                    while (c >= 0 && c < 13 && r >= 0 && r < 13 && stones[c][r] == stones[col][row]) {
                        count++;
                        c += sign * d[0];
                        r += sign * d[1];
                    }
                }
                if (count >= 5) {
                    return true;
                }
            }
            return false;
        }

        private void relay(Client client, String command) {
            for (String prefix : game.verbatim) {
                if (command.startsWith(prefix)) {
                    other(client).send(command);
                }
            }
            for (String prefix : game.prefixed) {
                if (command.startsWith(prefix)) {
                    other(client).send("<*>" + command);
                    if (prefix.startsWith("s")) {
                        client.score = Integer.parseInt(command.substring(prefix.length()).trim());
                        if (game.target > 0 && client.score >= game.target) {
                            end(other(client));
                        }
                    }
                }
            }
        }

        /** The player leaves the table for the hall; the others are told that it quit. */
        void leave(Client client) {
            int seat = client.seat;
            seats.remove(client);
            client.table = null;
            client.send(game.key.equals("mj2") ? "<*>xx" : "<*>x");
            client.send(PAGES.get("room"));
            playing = false;
            toAll(game.key.equals("ddz") ? "<*>9" + (seat + 1) : game.key.equals("mj2") ? "<*>u" : "<*>Q");
            if (seats.isEmpty()) {
                tables.get(game).remove(this);
            }
        }
    }
}
