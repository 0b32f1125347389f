// Stand-in for the game's own server, which is not part of the app: the Socket.IO side, which
// signs sockets in, sets up games against bots or friends and runs them.
package com.quasano.quasano.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.quasano.quasano.stubs.GameServer.Account;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Online games over Socket.IO. A game's state changes only under the game's lock; a handler
 * locks one game at a time.
 */
class OnlineGames {

    // A search takes a moment, as finding players would: the search screen asks before it listens.
    static final long SEARCH_MS = 1000, START_DELAY_MS = 3000, ROLL_TIMEOUT_MS = 10_000, MOVE_TIMEOUT_MS = 15_000;
    static final int LIVES = 3, HOME = 56, LAST_TRACK_PLACE = 50;
    static final Set<Integer> SAFE_SQUARES = Set.of(0, 8, 13, 21, 26, 34, 39, 47);
    static final String[] BOT_NAMES = {"Ravi", "Meena", "Kiran", "Latha"};

    enum Phase { INVITING, STARTING, ROLL, MOVE, OVER }

    static class Seat {
        final int index, color;
        final String phone, username, bot; // bot: avatar name, null for a human
        final int[] pieces = {-1, -1, -1, -1}; // -1 in base, 0..56 along the seat's path, 56 home
        int lives = LIVES;
        boolean out, left;

        Seat(int index, int color, String phone, String username, String bot) {
            this.index = index;
            this.color = color;
            this.phone = phone;
            this.username = username;
            this.bot = bot;
        }

        boolean human() {
            return bot == null;
        }

        Map<String, Object> describe() {
            Map<String, Object> seat = GameServer.map("index", index, "color", color, "username", username, "phone", phone);
            if (bot != null) {
                seat.put("bot", bot);
            }
            return seat;
        }
    }

    static class Game {
        final String id;
        final int mode, coinMode, bet;
        final List<String> joined = new ArrayList<>();  // humans in seat order, the requester first
        final List<String> invited = new ArrayList<>(); // friends asked who have not joined yet
        final List<Seat> seats = new ArrayList<>();
        Phase phase = Phase.INVITING;
        int turn, dice, timerStep;
        List<Integer> movable = List.of();
        ScheduledFuture<?> timer;

        Game(int mode, int coinMode, int bet) {
            this.id = "G" + ids.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 8);
            this.mode = mode == 4 ? 4 : 2;
            this.coinMode = coinMode == 1 ? 1 : 0;
            this.bet = Math.max(bet, 0);
        }

        Seat seatOf(String phone) {
            for (Seat seat : seats) {
                if (seat.human() && seat.phone.equals(phone)) {
                    return seat;
                }
            }
            return null;
        }

        List<Seat> seatsIn() {
            List<Seat> in = new ArrayList<>();
            for (Seat seat : seats) {
                if (!seat.out) {
                    in.add(seat);
                }
            }
            return in;
        }

        int pot() {
            return bet * seats.size();
        }
    }

    private static final Map<UUID, String> socketPhones = new ConcurrentHashMap<>();   // socket -> phone
    private static final Map<String, SocketIOClient> online = new ConcurrentHashMap<>(); // phone -> socket
    private static final Map<String, Game> games = new ConcurrentHashMap<>();            // by id
    private static final Map<String, Game> gameOf = new ConcurrentHashMap<>();           // phone -> game
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Random random = new Random();
    private static final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "game-timers");
        thread.setDaemon(true);
        return thread;
    });

    interface Handler {
        void handle(String phone, List<Object> args);
    }

    static void start(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        // Long polling only: events sent while a client upgrades to a websocket can be lost.
        config.setTransports(Transport.POLLING);
        SocketIOServer server = new SocketIOServer(config);
        server.addMultiTypeEventListener("si", (client, data, ack) -> signIn(client, data.getArgs()), Object.class);
        on(server, "mof", OnlineGames::onlineFriends);
        on(server, "sgr", OnlineGames::searchGame);
        on(server, "sfgr", OnlineGames::searchFriendGame);
        on(server, "fgrx", OnlineGames::joinFriendGame);
        on(server, "fgrj", OnlineGames::refuseFriendGame);
        on(server, "lgs", OnlineGames::leaveSearch);
        on(server, "drr", (phone, args) -> inGame(phone, (game, seat) -> {
            if (game.phase == Phase.ROLL && game.turn == seat.index) {
                roll(game, seat);
            }
        }));
        on(server, "mr", (phone, args) -> inGame(phone, (game, seat) -> {
            if (game.phase == Phase.MOVE && game.turn == seat.index && game.movable.contains(integer(args, 0))) {
                move(game, seat, integer(args, 0));
            }
        }));
        on(server, "scm", (phone, args) -> inGame(phone, (game, seat) -> send(game, null, "ncm", seat.index, String.valueOf(arg(args, 0)))));
        on(server, "se", (phone, args) -> inGame(phone, (game, seat) -> send(game, null, "ne", seat.index, integer(args, 0))));
        on(server, "lrg", (phone, args) -> inGame(phone, OnlineGames::leave));
        server.addDisconnectListener(OnlineGames::disconnected);
        server.start();
    }

    /** Listens for an event from a signed-in socket; up to four arguments of any JSON type. */
    private static void on(SocketIOServer server, String event, Handler handler) {
        server.addMultiTypeEventListener(event, (client, data, ack) -> {
            String phone = socketPhones.get(client.getSessionId());
            if (phone != null) {
                handler.handle(phone, data.getArgs());
            }
        }, Object.class, Object.class, Object.class, Object.class);
    }

    private static Object arg(List<Object> args, int i) {
        return i < args.size() ? args.get(i) : null;
    }

    private static int integer(List<Object> args, int i) {
        return GameServer.number(arg(args, i));
    }

    private static void send(String phone, String event, Object... args) {
        SocketIOClient client = online.get(phone);
        if (client != null) {
            client.sendEvent(event, args);
        }
    }

    /** Sends to every human still watching the game, except one seat (or none). */
    private static void send(Game game, Seat except, String event, Object... args) {
        for (Seat seat : game.seats) {
            if (seat.human() && !seat.left && seat != except) {
                send(seat.phone, event, args);
            }
        }
    }

    // ---- sign-in and friends ----

    private static void signIn(SocketIOClient client, List<Object> args) {
        Account account = GameServer.accountBySession(String.valueOf(arg(args, 0)));
        if (account != null) {
            socketPhones.put(client.getSessionId(), account.phone);
            online.put(account.phone, client);
        }
    }

    private static void disconnected(SocketIOClient client) {
        String phone = socketPhones.remove(client.getSessionId());
        SocketIOClient current = phone == null ? null : online.get(phone);
        if (current != null && current.getSessionId().equals(client.getSessionId())) {
            online.remove(phone);
            Game game = gameOf.get(phone);
            if (game != null) {
                synchronized (game) {
                    if (game.phase == Phase.INVITING) {
                        cancelInvitation(game, phone);
                    }
                }
            }
        }
    }

    private static void onlineFriends(String phone, List<Object> args) {
        List<String> found = new ArrayList<>();
        if (arg(args, 0) instanceof List<?> phones) {
            for (Object friend : phones) {
                if (online.containsKey(String.valueOf(friend))) {
                    found.add(String.valueOf(friend));
                }
            }
        }
        send(phone, "mofl", found);
    }

    // ---- finding a game ----

    private static void searchGame(String phone, List<Object> args) {
        leaveCurrent(phone);
        Game game = new Game(integer(args, 0), integer(args, 1), integer(args, 2));
        synchronized (game) {
            game.joined.add(phone);
            games.put(game.id, game);
            gameOf.put(phone, game);
            send(phone, "gid", game.id);
            schedule(game, SEARCH_MS, () -> arrange(game));
        }
    }

    private static void searchFriendGame(String phone, List<Object> args) {
        leaveCurrent(phone);
        Game game = new Game(integer(args, 0), integer(args, 1), integer(args, 2));
        synchronized (game) {
            game.joined.add(phone);
            if (arg(args, 3) instanceof List<?> phones) {
                for (Object friend : phones) {
                    String f = String.valueOf(friend);
                    if (!f.equals(phone) && !game.invited.contains(f) && game.invited.size() < game.mode - 1) {
                        game.invited.add(f);
                    }
                }
            }
            games.put(game.id, game);
            gameOf.put(phone, game);
            send(phone, "gid", game.id);
            for (String friend : game.invited) {
                if (!online.containsKey(friend)) { // a friend who is not online cannot answer
                    cancelInvitation(game, friend);
                    return;
                }
            }
            for (String friend : game.invited) {
                send(friend, "fgr", game.id, phone, game.bet, game.mode, game.coinMode);
            }
            if (game.invited.isEmpty()) {
                arrange(game);
            }
        }
    }

    private static void joinFriendGame(String phone, List<Object> args) {
        String id = String.valueOf(arg(args, 0));
        Game game = games.get(id);
        if (game == null || gameOf.get(phone) != game) {
            leaveCurrent(phone);
        }
        if (game != null) {
            synchronized (game) {
                if (game.phase == Phase.INVITING && game.invited.remove(phone)) {
                    game.joined.add(phone);
                    gameOf.put(phone, game);
                    send(phone, "gid", id);
                    if (game.invited.isEmpty()) {
                        arrange(game);
                    }
                    return;
                }
            }
        }
        send(phone, "gid", id); // the request is gone: tell the joiner's search screen so
        send(phone, "fgrr", id);
    }

    private static void refuseFriendGame(String phone, List<Object> args) {
        Game game = games.get(String.valueOf(arg(args, 0)));
        if (game != null) {
            synchronized (game) {
                if (game.phase == Phase.INVITING && game.invited.contains(phone)) {
                    cancelInvitation(game, phone);
                }
            }
        }
    }

    /** lgs(gameId or null): drops a search, or leaves the game if it is already set up. */
    private static void leaveSearch(String phone, List<Object> args) {
        Game game = gameOf.get(phone);
        if (game != null && (arg(args, 0) == null || game.id.equals(arg(args, 0)))) {
            leaveCurrent(phone);
        }
    }

    /** Leaves the search or game a player is in, as before a new one. */
    private static void leaveCurrent(String phone) {
        Game game = gameOf.get(phone);
        if (game != null) {
            synchronized (game) {
                if (game.phase == Phase.INVITING) {
                    cancelInvitation(game, phone);
                } else if (game.phase != Phase.OVER && game.seatOf(phone) != null) {
                    leave(game, game.seatOf(phone));
                }
            }
        }
    }

    /** Drops a friend game still gathering players; the other humans in it get fgrr. */
    private static void cancelInvitation(Game game, String byPhone) {
        game.phase = Phase.OVER;
        for (String phone : game.joined) {
            if (!phone.equals(byPhone)) {
                send(phone, "fgrr", game.id);
            }
        }
        forget(game);
    }

    private static void forget(Game game) {
        games.remove(game.id);
        for (String phone : game.joined) {
            gameOf.remove(phone, game);
        }
    }

    /** Seats the humans, fills the rest with bots, takes the bets and starts after a pause. */
    private static void arrange(Game game) {
        int humans = Math.min(game.joined.size(), game.mode);
        for (int i = 0; i < game.mode; i++) {
            int color = game.mode == 4 ? i : i * 2; // two players sit opposite, colours 0 and 2
            if (i < humans) {
                Account account = GameServer.account(game.joined.get(i));
                game.seats.add(new Seat(i, color, account.phone, account.username, null));
                account.add(game.coinMode, -game.bet);
            } else {
                game.seats.add(new Seat(i, color, "bot" + i, BOT_NAMES[i], "bot" + i));
            }
        }
        game.phase = Phase.STARTING;
        List<Map<String, Object>> described = new ArrayList<>();
        for (Seat seat : game.seats) {
            described.add(seat.describe());
        }
        for (Seat seat : game.seats) {
            if (seat.human()) {
                send(seat.phone, "gra", seat.index, described);
            }
        }
        schedule(game, START_DELAY_MS, () -> {
            send(game, null, "gs");
            giveTurn(game, game.seatsIn().get(0).index);
        });
    }

    // ---- playing ----

    interface SeatAction {
        void run(Game game, Seat seat);
    }

    /** Runs an action for the player's seat in the game they play, under the game's lock. */
    private static void inGame(String phone, SeatAction action) {
        Game game = gameOf.get(phone);
        if (game != null) {
            synchronized (game) {
                Seat seat = game.seatOf(phone);
                if (seat != null && game.phase != Phase.INVITING && game.phase != Phase.OVER) {
                    action.run(game, seat);
                }
            }
        }
    }

    /** Replaces the game's pending timer; a timer that has been replaced does nothing. */
    private static void schedule(Game game, long delayMs, Runnable action) {
        if (game.timer != null) {
            game.timer.cancel(false);
        }
        int step = ++game.timerStep;
        game.timer = timers.schedule(() -> {
            synchronized (game) {
                if (game.timerStep == step && game.phase != Phase.OVER) {
                    try {
                        action.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private static long botPause() {
        return 500 + random.nextInt(501);
    }

    private static void giveTurn(Game game, int index) {
        game.turn = index;
        game.phase = Phase.ROLL;
        send(game, null, "dt", index);
        Seat seat = game.seats.get(index);
        if (seat.human()) {
            schedule(game, ROLL_TIMEOUT_MS, () -> timedOut(game, seat));
        } else {
            schedule(game, botPause(), () -> roll(game, seat));
        }
    }

    private static int nextSeat(Game game) {
        int n = game.seats.size();
        for (int k = 1; k <= n; k++) {
            int index = (game.turn + k) % n;
            if (!game.seats.get(index).out) {
                return index;
            }
        }
        return game.turn;
    }

    private static void roll(Game game, Seat seat) {
        game.dice = 1 + random.nextInt(6);
        send(game, seat, "drs");
        send(game, null, "dro", seat.index, game.dice);
        game.movable = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int place = seat.pieces[i];
            if (place == -1 ? game.dice == 6 : place + game.dice <= HOME) {
                game.movable.add(i);
            }
        }
        if (game.movable.isEmpty()) {
            send(game, null, "pcm", seat.index);
            giveTurn(game, nextSeat(game));
            return;
        }
        game.phase = Phase.MOVE;
        send(game, null, "mt", seat.index, game.movable);
        if (seat.human()) {
            schedule(game, MOVE_TIMEOUT_MS, () -> timedOut(game, seat));
        } else {
            int piece = game.movable.get(random.nextInt(game.movable.size()));
            schedule(game, botPause(), () -> move(game, seat, piece));
        }
    }

    /** The board square (0..51) of a track place of a colour. */
    private static int square(int place, int color) {
        return (place + 13 * color) % 52;
    }

    private static void move(Game game, Seat seat, int piece) {
        int from = seat.pieces[piece];
        int to = from == -1 ? 0 : from + game.dice;
        seat.pieces[piece] = to;
        send(game, null, "mrc", GameServer.map("player", seat.index, "pieceIndex", piece,
                "newPlace", to == HOME ? -2 : to, "w", game.dice));
        boolean again = game.dice == 6 || to == HOME;
        if (to >= 1 && to <= LAST_TRACK_PLACE && !SAFE_SQUARES.contains(square(to, seat.color))) {
            Seat victim = null;
            int victimPiece = -1, count = 0;
            for (Seat other : game.seats) {
                for (int i = 0; other != seat && !other.out && i < 4; i++) {
                    int place = other.pieces[i];
                    if (place >= 0 && place <= LAST_TRACK_PLACE && square(place, other.color) == square(to, seat.color)) {
                        victim = other;
                        victimPiece = i;
                        count++;
                    }
                }
            }
            if (count == 1) {
                victim.pieces[victimPiece] = -1;
                send(game, null, "mrc", GameServer.map("player", victim.index, "pieceIndex", victimPiece,
                        "newPlace", -1, "w", game.dice));
                again = true;
            }
        }
        boolean allHome = true;
        for (int place : seat.pieces) {
            allHome &= place == HOME;
        }
        if (allHome) {
            finish(game, seat);
        } else {
            giveTurn(game, again ? seat.index : nextSeat(game));
        }
    }

    private static void timedOut(Game game, Seat seat) {
        seat.lives--;
        send(game, null, "plcu", seat.index, seat.lives);
        if (seat.lives <= 0) {
            send(game, null, "ppr", seat.index);
            retire(game, seat);
        }
        if (game.phase != Phase.OVER) {
            giveTurn(game, nextSeat(game));
        }
    }

    /** lrg: the leaver is out; if that leaves one seat, it wins and its human gets gom. */
    private static void leave(Game game, Seat seat) {
        seat.left = true;
        gameOf.remove(seat.phone, game);
        if (seat.out) {
            return; // already out of play, only watching
        }
        List<Seat> in = game.seatsIn();
        in.remove(seat);
        if (in.size() == 1) {
            seat.out = true;
            Seat winner = in.get(0);
            send(game, winner, "go", winner.index, (double) game.pot());
            if (winner.human()) {
                send(winner.phone, "gom", seat.username, (double) game.pot());
            }
            end(game, winner);
            return;
        }
        send(game, null, "ppr", seat.index);
        boolean onTurn = game.turn == seat.index && game.phase != Phase.STARTING;
        retire(game, seat);
        if (onTurn && game.phase != Phase.OVER) {
            giveTurn(game, nextSeat(game));
        }
    }

    /** Takes a seat out of play; ends the game if one seat, or no human, is left in. */
    private static void retire(Game game, Seat seat) {
        seat.out = true;
        Arrays.fill(seat.pieces, -1);
        List<Seat> in = game.seatsIn();
        boolean humanIn = false;
        Seat leader = in.isEmpty() ? seat : in.get(0);
        for (Seat s : in) {
            humanIn |= s.human();
            if (progress(s) > progress(leader)) {
                leader = s;
            }
        }
        if (in.size() <= 1 || !humanIn) {
            finish(game, leader);
        }
    }

    private static int progress(Seat seat) {
        int sum = 0;
        for (int place : seat.pieces) {
            sum += place + 1;
        }
        return sum;
    }

    private static void finish(Game game, Seat winner) {
        send(game, null, "go", winner.index, (double) game.pot());
        end(game, winner);
    }

    /** Credits the pot to a human winner and forgets the game. */
    private static void end(Game game, Seat winner) {
        game.phase = Phase.OVER;
        if (game.timer != null) {
            game.timer.cancel(false);
        }
        if (winner.human()) {
            GameServer.account(winner.phone).add(game.coinMode, game.pot());
        }
        forget(game);
    }
}
