/*
 * Calls Play's socket listeners directly, with arguments the test builds, once the server's own
 * events can no longer reach the screen. start plays to a started two-player game and saves the
 * listeners of seven events in handlers. It then calls Helper.socket.off() to clear the socket. on
 * runs the saved listeners with the given arguments. at turns a waypoint index on a player's path
 * into board coordinates, so piece positions can be compared through getX and getY.
 */
package com.quasano.quasano;

import static com.quasano.quasano.Steps.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.quasano.quasano.screens.Home;
import com.quasano.quasano.screens.Play;
import com.quasano.quasano.sprites.Piece;

import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Play's socket handlers, called as the socket calls them on a Play screen reached online (Asha
 * against a bot, server index 1, seated opposite at placement 2), once the stand-in's own events
 * no longer reach it.
 */
@RunWith(HostRunner.class)
public class PlayHandlersTest {

    private Host host;
    private Play play;
    private Player me, bot;
    /**
     * Filled by start before the socket is cleared. on looks events up here, so only the seven
     * saved events can be called.
     */
    private final Map<String, List<Emitter.Listener>> handlers = new HashMap<>();

    @Test
    public void mrcSendsAPieceHomeOnMinusOneAndWalksItToTheEndOnMinusTwo() throws Exception {
        start();
        // Both players are covered, because each has a different placement and so a different
        // path.
        for (Player p : new Player[]{me, bot}) {
            Piece out = p.pieces.get(1), finish = p.pieces.get(2);
            // The base spot is read before place moves the piece away, and the end spot is
            // computed as waypoint 56.
            Vector2 base = new Vector2(out.getX(), out.getY()), end = at(p, finish, 56);
            place(p, out, 20);
            place(p, finish, 52);
            // With newPlace -1, positionIndex becomes -1 at once, but the piece still sits on
            // waypoint 20. The timed return to base is only awaited below, with w set to 3.
            on("mrc", new JSONObject().put("player", p.index).put("pieceIndex", 1).put("newPlace", -1).put("w", 3));
            // With newPlace -2 the piece must walk to waypoint 56's spot within the 3-second wait.
            on("mrc", new JSONObject().put("player", p.index).put("pieceIndex", 2).put("newPlace", -2).put("w", 4));
            assertEquals(-1, out.positionIndex);
            assertEquals(-2, finish.positionIndex);
            assertEquals("back only after w * 130 ms", at(p, out, 20), xy(out));
            host.waitFor("base and waypoint 56", () -> xy(out).equals(base) && xy(finish).equals(end), 3);
        }
    }

    @Test
    public void plcuAndPprSetLivesAndAreIgnoredOnceOut() throws Exception {
        start();
        // Indexed by placement, not server index. The bot has index 1 but its entry is at 2.
        int[] lives = get(play, "livesRemaining");
        for (Player p : new Player[]{me, bot}) {
            Piece piece = p.pieces.get(0);
            Vector2 base = new Vector2(piece.getX(), piece.getY());
            on("plcu", p.index, 2);
            assertEquals(2, lives[p.placement]);
            Vector2 square = place(p, piece, 10);
            // ppr drops the lives to 0 and puts the piece back on its base spot.
            on("ppr", p.index);
            assertEquals(0, lives[p.placement]);
            assertEquals(base, xy(piece));
            place(p, piece, 10);
            // Once lives are 0, plcu no longer changes them and ppr no longer moves the piece,
            // which stays on square.
            on("plcu", p.index, 1);
            assertEquals(0, lives[p.placement]);
            on("ppr", p.index);
            assertEquals(square, xy(piece));
        }
    }

    @Test
    public void chatAndEmojiOfAnUnknownSeatAreDropped() throws Exception {
        start();
        on("ncm", bot.index, "Hi");
        on("ne", bot.index, 7);
        on("ncm", 3, "Who?");
        on("ne", 3, 9);
        // The bot's index 1 lands in slot 2. Index 3 has no seat in a two-player game, so its chat
        // and emoji leave every other slot unchanged.
        assertArrayEquals(new String[]{null, null, "Hi", null}, get(play, "messages"));
        assertArrayEquals(new int[]{0, 0, 7, 0}, get(play, "emojis"));
    }

    @Test
    public void goAndGomShowTheResultAndLeadHome() throws Exception {
        start();
        // A "go" naming the bot's index with 2.0 is shown to the signed-in player as a loss.
        on("go", bot.index, 2.0);
        result("Game Result | You lost!");
        // A second game on the same host, reached again from Home, since result has pressed the
        // dialog's button and waited for Home.
        start(host);
        on("gom", "Ravi", 2.0);
        result("Game Result | Ravi has left the game. Yay! You won 2.0 coins.");
    }

    private void result(String expected) {
        // The describe text must start with the expected title and message, with "|" between them;
        // anything after is not checked.
        String shown = Host.describe(host.dialog());
        assertTrue(shown, shown.startsWith(expected));
        OnlineTest.press(host.dialog());
        host.waitFor("Home", () -> host.screen() instanceof Home, 5);
    }

    private void start() throws Exception {
        start(OnlineTest.home());
    }

    /** Plays online to a started game, then keeps Play's handlers and detaches them from the socket. */
    private void start(Host h) {
        host = h;
        play = OnlineTest.toPlay(host, false);
        me = get(play, "me");
        // The only opponent in a two-player game.
        bot = ((List<Player>) get(play, "opponents")).get(0);
        for (String event : new String[]{"mrc", "plcu", "ppr", "ncm", "ne", "go", "gom"}) {
            handlers.put(event, Helper.socket.listeners(event));
        }
        // off() with no arguments removes every listener, so from here only on reaches Play's
        // handlers.
        Helper.socket.off();
    }

    private void on(String event, Object... args) {
        for (Emitter.Listener listener : handlers.get(event)) listener.call(args);
    }

    /** Sets a piece on a waypoint of its player's path, as a move there would leave it. */
    private Vector2 place(Player p, Piece piece, int index) {
        // Sets both the index and the drawn position, so the handlers see the piece as if a move
        // had left it there.
        Vector2 v = at(p, piece, index);
        piece.positionIndex = index;
        piece.setPosition(v.x, v.y);
        return v;
    }

    private Vector2 at(Player p, Piece piece, int index) {
        Vector2 v = ((WayPoints) get(play, "wayPoints")).get(p.placement, index);
        // Waypoints are in board squares. For example, v.x of 3 gives boardXOffset plus three box
        // lengths.
        return new Vector2(Helper.boardXOffset + v.x * Helper.boardBoxLength, Helper.boardYOffset + v.y * Helper.boardBoxLength);
    }

    private static Vector2 xy(Piece piece) {
        return new Vector2(piece.getX(), piece.getY());
    }
}
