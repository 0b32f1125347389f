// Stand-in for the game's own server, which is not part of the app: it answers the app's REST
// calls and serves avatars, so that tests and local runs work without the real server. The
// Socket.IO side is in OnlineGames.
package com.quasano.quasano.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * REST API on https://127.0.0.1:443 (game-server.example), avatars on http://127.0.0.2:80
 * (avatars.example) and, through OnlineGames, Socket.IO on 127.0.0.1:80. All state is in memory.
 * Paths are relative to the working directory, the project root.
 */
public class GameServer {

    static final String ACCOUNTS_FILE = "stubs/accounts.json";
    static final String KEY_STORE = "target/tls/server.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    static final int DAILY_REWARD = 100;

    static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by phone
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();     // token -> phone
    private static final Map<String, String> localGames = new ConcurrentHashMap<>(); // unreported local game -> phone
    private static final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private static final Object friendsLock = new Object();
    private static final Random random = new Random();
    private static boolean started;

    /** A player's account. Balances change under the account's lock. */
    static class Account {
        final String phone, password, username, referral;
        final String session = "s" + UUID.randomUUID().toString().replace("-", "");
        final Set<String> friends = Collections.synchronizedSet(new LinkedHashSet<>());
        int coins, diamonds;
        LocalDate lastReward;

        Account(Map<?, ?> data) {
            phone = (String) data.get("phone");
            password = (String) data.get("password");
            username = (String) data.get("username");
            referral = (String) data.get("referral");
            coins = number(data.get("coins"));
            diamonds = number(data.get("diamonds"));
            for (Object friend : (List<?>) data.get("friends")) {
                friends.add((String) friend);
            }
        }

        /** Balance for a coin mode: 0 coins, 1 diamonds. */
        synchronized int balance(int coinMode) {
            return coinMode == 1 ? diamonds : coins;
        }

        synchronized void add(int coinMode, int amount) {
            if (coinMode == 1) {
                diamonds += amount;
            } else {
                coins += amount;
            }
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Game server stand-in running");
    }

    /** Starts all three servers once; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            loadAccounts();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", GameServer::handleApi);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();

            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
            http.createContext("/", GameServer::handleAvatarOnly);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            OnlineGames.start("127.0.0.1", 80);
        } catch (Exception e) {
            throw new IllegalStateException("Game server stand-in could not start", e);
        }
        started = true;
    }

    private static void loadAccounts() throws IOException {
        List<?> list = JSON.readValue(new File(ACCOUNTS_FILE), List.class);
        for (Object data : list) {
            Account account = new Account((Map<?, ?>) data);
            accounts.put(account.phone, account);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static Account account(String phone) {
        return phone == null ? null : accounts.get(phone);
    }

    static Account accountBySession(String session) {
        for (Account account : accounts.values()) {
            if (account.session.equals(session)) {
                return account;
            }
        }
        return null;
    }

    // ---- HTTP plumbing ----

    private static void handleApi(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/userdata/")) {
                serveAvatar(exchange, path);
                return;
            }
            Map<String, Object> answer = answer(exchange.getRequestMethod(), path, exchange);
            if (answer == null) {
                reply(exchange, 404, "text/plain", "Not found".getBytes());
            } else {
                reply(exchange, 200, "application/json", JSON.writeValueAsBytes(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", "Server error".getBytes());
        } finally {
            exchange.close();
        }
    }

    private static void handleAvatarOnly(HttpExchange exchange) throws IOException {
        try {
            serveAvatar(exchange, exchange.getRequestURI().getPath());
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<?, ?> readBody(HttpExchange exchange) {
        try {
            Object body = JSON.readValue(exchange.getRequestBody(), Object.class);
            return body instanceof Map<?, ?> map ? map : Map.of();
        } catch (IOException e) {
            return Map.of();
        }
    }

    static int number(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> failure(String error) {
        return map("success", false, "error", error);
    }

    // ---- REST API ----

    /** The JSON answer for a request, or null for an unknown path. */
    private static Map<String, Object> answer(String method, String path, HttpExchange exchange) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (post && path.equals("/users/login")) {
            return login(readBody(exchange));
        }
        boolean known = get && (path.equals("/users/profile") || path.equals("/users/coins")
                || path.equals("/users/daily-reward") || path.startsWith("/users/add-friend/"))
                || post && (path.equals("/users/start-local") || path.equals("/users/local-result"));
        if (!known) {
            return null;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Account me = account(tokens.get(token));
        if (me == null) {
            return failure("Please log in again");
        }
        return switch (path) {
            case "/users/profile" -> profile(me);
            case "/users/coins" -> map("success", true, "coins", me.balance(0), "diamonds", me.balance(1));
            case "/users/daily-reward" -> dailyReward(me);
            case "/users/start-local" -> startLocal(me, readBody(exchange));
            case "/users/local-result" -> localResult(me, readBody(exchange));
            default -> addFriend(me, path.substring("/users/add-friend/".length()));
        };
    }

    private static Map<String, Object> login(Map<?, ?> body) {
        Account account = account(String.valueOf(body.get("phone")).trim());
        if (account == null || !account.password.equals(body.get("password"))) {
            return failure("Invalid phone or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.phone);
        return map("success", true, "token", token);
    }

    private static Map<String, Object> profile(Account me) {
        List<Map<String, Object>> friends = new ArrayList<>();
        synchronized (me.friends) {
            for (String phone : me.friends) {
                friends.add(map("phone", phone, "username", account(phone).username));
            }
        }
        // The app reads "virt" as its coins and "coins" as its diamonds.
        return map("success", true, "user", map("s", me.session, "username", me.username, "phone", me.phone,
                "role", 0, "virt", me.balance(0), "coins", me.balance(1), "friends", friends, "myr", me.referral));
    }

    private static Map<String, Object> dailyReward(Account me) {
        LocalDate today = LocalDate.now();
        synchronized (me) {
            if (today.equals(me.lastReward)) {
                return map("success", true, "msg", "");
            }
            me.lastReward = today;
            me.coins += DAILY_REWARD;
        }
        return map("success", true, "msg", "You got " + DAILY_REWARD + " coins as today's reward!");
    }

    private static Map<String, Object> addFriend(Account me, String phone) {
        Account friend = account(phone);
        if (friend == null) {
            return failure("No player with that phone number");
        }
        if (friend == me) {
            return failure("You cannot add yourself");
        }
        synchronized (friendsLock) {
            if (me.friends.contains(phone)) {
                return failure(friend.username + " is already your friend");
            }
            me.friends.add(phone);
            friend.friends.add(me.phone);
        }
        return map("success", true, "username", friend.username);
    }

    private static Map<String, Object> startLocal(Account me, Map<?, ?> body) {
        List<String> colors = new ArrayList<>();
        if (body.get("players") instanceof List<?> players) {
            for (Object player : players) {
                if (player instanceof Map<?, ?> p && p.get("colorString") instanceof String color) {
                    colors.add(color);
                }
            }
        }
        int bet = number(body.get("bet"));
        if (colors.size() < 2) {
            return failure("A local game needs at least two players");
        }
        if (bet < 0) {
            return failure("Invalid bet");
        }
        if (bet > me.balance(0)) {
            return failure("Not enough coins");
        }
        String gameId = "L" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        localGames.put(gameId, me.phone);
        // The local game weights the dice for this colour; "-" means no colour is favoured.
        int pick = random.nextInt(colors.size() + 1);
        return map("success", true, "gameId", gameId, "color", pick < colors.size() ? colors.get(pick) : "-");
    }

    private static Map<String, Object> localResult(Account me, Map<?, ?> body) {
        if (!localGames.remove(String.valueOf(body.get("gameId")), me.phone)) {
            return failure("Unknown game");
        }
        return map("success", true);
    }

    // ---- avatars ----

    private static void serveAvatar(HttpExchange exchange, String path) throws IOException {
        String name = path.startsWith("/userdata/") && path.endsWith(".jpg")
                ? path.substring("/userdata/".length(), path.length() - ".jpg".length()) : "";
        if (!exchange.getRequestMethod().equals("GET") || name.isEmpty() || name.contains("/")) {
            reply(exchange, 404, "text/plain", "Not found".getBytes());
            return;
        }
        reply(exchange, 200, "image/jpeg", avatars.computeIfAbsent(name, GameServer::placeholderJpeg));
    }

    /** A 64x64 square in one colour taken from the name's hash. */
    private static byte[] placeholderJpeg(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
