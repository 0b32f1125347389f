/*
 * Drives a two-player local game from Home through to its result, using Host to tap views, read
 * dialogs and toasts, and Steps.get to read private fields by reflection. The test first checks
 * two refusals in the Set Players dialog: missing names and a colour already taken. It then starts
 * the game and checks that the GameServer stub holds an unreported local game for the signed-in
 * phone. Next it sets piece positions directly so that one roll and one tap finish the game.
 * Finally it checks the result dialog, waits for the stub to drop the game, and returns Home. The
 * helpers must run in order: home, then setPlayers, then play.
 */
package com.quasano.quasano.screens;

import static com.quasano.quasano.Steps.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.badlogic.gdx.math.Rectangle;
import com.quasano.quasano.Host;
import com.quasano.quasano.HostRunner;
import com.quasano.quasano.Player;
import com.quasano.quasano.R;
import com.quasano.quasano.Steps;
import com.quasano.quasano.sprites.Piece;
import com.quasano.quasano.stubs.GameServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Local game: Home's local button, both local dialogs, the game by taps, its result, and Home again. */
@RunWith(HostRunner.class)
public class LocalGameTest {

    @Test
    public void localGameFromDialogsToResult() throws Exception {
        Host host = home();
        AlertDialog players = setPlayers(host, false);
        // The name fields are still empty, so the dialog refuses and stays open; the same dialog
        // object is used for every later step.
        players.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Missing player names", host.toast());
        pickColor(host, players, 0); // player 1's red
        assertEquals("Color already taken", host.toast());
        pickColor(host, players, 3);
        LocalGame game = play(host, players, "Ravi", "Mira");
        assertEquals("blue", ((String[]) get(game, "colorNames"))[2]);
        // localGames is a static map in the stub, keyed by game id with the phone as value, so it
        // is checked by value rather than by key.
        Map<?, ?> games = (Map<?, ?>) get(GameServer.class, "localGames");
        assertTrue(games.containsValue("9000000003"));

        // Back asks before leaving; the negative button keeps the game running.
        host.back();
        assertEquals("Leave Game", host.dialogTitle());
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Three pieces home and the fourth one roll away from 56 once the dice has spoken.
        Player player = player(game, (int) get(game, "currentTurnIndex"));
        // -2 is the home marker, as the assertion after the final tap expects.
        for (int i = 0; i < 3; i++) player.pieces.get(i).positionIndex = -2;
        Piece last = player.pieces.get(3);
        // This puts the last piece on the board before the roll; its exact place is set after the
        // roll, once the outcome is known.
        last.positionIndex = 50;
        host.tap((Rectangle) get(game, "diceRect"));
        // A move timer exists only once the game waits for a piece to be chosen after a roll.
        host.waitFor("move turn", () -> get(game, "moveTimer") != null, 5);
        // This puts the piece exactly one roll short of 55; for example, an outcome of 4 puts it
        // at 51, and 51 + 4 = 55, the end of the path.
        last.positionIndex = 55 - (int) get(game, "lastOutcome");
        host.tap(last.getBoundingRectangle());
        assertEquals(-2, last.positionIndex);
        host.waitFor("result dialog", () -> "Game Result".equals(host.dialogTitle()), 5);
        // A placement of 0 means this player finished first; otherwise the other player is named.
        String winner = player.placement == 0 ? "Ravi" : "Mira";
        assertEquals("Game Result | Game won by " + winner, Host.describe(host.dialog()));
        // Waiting for the stub to drop the game ensures the app reported the result before the
        // dialog is dismissed.
        host.waitFor("result accepted", () -> !games.containsValue("9000000003"), 5);
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("Home", () -> host.screen() instanceof Home, 5);
    }

    /** Home as Chitra, with the day's reward already collected so its dialog stays away. */
    static Host home() throws Exception {
        return Steps.home("9000000003", "pass3");
    }

    /** Home's local button, then dialog 1 with the mode; returns dialog 2. */
    static AlertDialog setPlayers(Host host, boolean four) {
        Steps.tapHome(host, 2);
        AlertDialog mode = (AlertDialog) host.dialog();
        assertEquals("Select Game Mode", host.dialogTitle());
        // fpGame selects four players and tpGame selects two.
        mode.findViewById(four ? R.id.fpGame : R.id.tpGame).performClick();
        mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Set Players", host.dialogTitle());
        return (AlertDialog) host.dialog();
    }

    /**
     * Fills the first names.length name fields, so at most four names fit. players must be the
     * dialog returned by setPlayers.
     */
    static LocalGame play(Host host, AlertDialog players, String... names) {
        int[] ids = {R.id.p1Name, R.id.p2Name, R.id.p3Name, R.id.p4Name};
        for (int i = 0; i < names.length; i++) ((EditText) players.findViewById(ids[i])).setText(names[i]);
        players.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("LocalGame", () -> host.screen() instanceof LocalGame, 10);
        return (LocalGame) host.screen();
    }

    /** Player 2's colour view, then a colour from the "Choose a color" list. */
    private static void pickColor(Host host, AlertDialog players, int color) {
        players.findViewById(R.id.p2Color).performClick();
        assertEquals("Choose a color", host.dialogTitle());
        ((ListView) host.dialog().findViewById(R.id.actionsList)).performItemClick(null, color, color);
    }

    /**
     * turnIndex indexes the game's private players list directly, with no bounds check.
     */
    static Player player(LocalGame game, int turnIndex) {
        return ((List<Player>) get(game, "players")).get(turnIndex);
    }
}
