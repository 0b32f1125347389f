/*
 * Online-play tests, each signed in with the first test account and starting at Home. modeDialog
 * waits until the coin balance is loaded before opening the mode dialog from Home's first button.
 * toPlay then goes on through Searching to a started Play screen. The tests read Play's private
 * fields by reflection through Steps.get and follow the server's dice through a "dro" listener on
 * Helper.socket. PlayHandlersTest also uses the static helpers home, modeDialog, toPlay and press.
 */
package com.quasano.quasano;

import static com.quasano.quasano.Steps.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Texture;
import com.quasano.quasano.screens.Home;
import com.quasano.quasano.screens.Play;
import com.quasano.quasano.screens.Searching;
import com.quasano.quasano.sprites.Piece;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5, as Asha against the stand-in's bots: play online from Home, then the game itself. */
@RunWith(HostRunner.class)
public class OnlineTest {

    @Test
    public void modeDialogSearchesAndSeatsFourPlayers() throws Exception {
        Host host = home();
        Play play = toPlay(host, true);
        assertTrue(host.seen.toString(), host.seen.contains("screen: Searching"));
        // Four names in seat order, with the signed-in account first.
        assertArrayEquals(new String[]{"Asha", "Meena", "Kiran", "Latha"}, get(play, "usernames"));
    }

    @Test
    public void betAboveTheBalanceIsRefused() throws Exception {
        Host host = home();
        Dialog d = modeDialog(host);
        // The condition both refusals below depend on: coins under 10 thousand and exactly 50 from
        // getCoins(true).
        assertTrue(host.activity.getCoins(false) < 10000 && host.activity.getCoins(true) == 50);
        // Eleven presses take the dialog's starting bet up to the "10 thousand" the next line
        // expects.
        for (int i = 0; i < 11; i++) d.findViewById(R.id.betInc).performClick();
        assertEquals("10 thousand", ((TextView) d.findViewById(R.id.betAmount)).getText().toString());
        press(d);
        // Exactly one toast so far, so the refused press showed nothing else.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Not enough coins", host.toast());
        // 100 is within Asha's coins but above her 50 diamonds.
        ((Spinner) d.findViewById(R.id.coinModeChoose)).setSelection(1);
        // Two frames give the spinner's new selection time to be handled before the bet buttons
        // are pressed again.
        host.frames(2);
        // Four presses bring the bet down from 10 thousand to 100.
        for (int i = 0; i < 4; i++) d.findViewById(R.id.betDec).performClick();
        assertEquals("100", ((TextView) d.findViewById(R.id.betAmount)).getText().toString());
        press(d);
        // The second refusal raised exactly one more toast.
        assertEquals(2, ShadowToast.shownToastCount());
        // After half a second the dialog must still be open and Home still shown, so a refused bet
        // neither closes the dialog nor starts a search.
        host.runFor(0.5);
        assertTrue(d.isShowing());
        assertTrue(host.screen() instanceof Home);
    }

    @Test
    public void backKeyLeavesTheSearchAndReleasesItsTextures() throws Exception {
        Host host = home();
        // The count is taken on Home before Searching loads anything. Back on Home it must be
        // equal again, so every texture Searching added has been released.
        int textures = Texture.getNumManagedTextures();
        press(modeDialog(host));
        host.waitFor("Searching", () -> host.screen() instanceof Searching, 5);
        host.back();
        host.waitFor("Home", () -> host.screen() instanceof Home, 5);
        assertEquals(textures, Texture.getNumManagedTextures());
    }

    @Test
    public void rollMoveChatEmojiAndLeave() throws Exception {
        Host host = home();
        Play play = toPlay(host, false);
        // The listener runs on the socket's thread while the test thread reads the list, hence a
        // thread-safe list. Only the signed-in player's rolls are kept: a[0] is the seat and a[1]
        // the value.
        List<Integer> myRolls = new CopyOnWriteArrayList<>();
        Helper.socket.on("dro", a -> {
            if ((int) a[0] == Helper.myIndex) myRolls.add((int) a[1]);
        });
        // The stand-in's dice are random, and a piece leaves base only on a six.
        for (int roll = 0; ; roll++) {
            // Forty attempts bound the loop, so a run without a six fails instead of hanging.
            assertTrue("no six in 40 rolls", roll < 40);
            host.waitFor("my turn to roll", () -> get(play, "rollTurn"), 20);
            // The reference is kept so a later identity check can tell when the roll has put a new
            // movables object in place.
            Object movables = get(play, "movables");
            // The size before the tap is the index of this tap's roll, so myRolls.get(rolls) reads
            // exactly that roll.
            int rolls = myRolls.size();
            host.tap(get(play, "diceRect"));
            // The tap must clear rollTurn at once, so a second tap cannot roll again.
            assertFalse("the tap rolls", get(play, "rollTurn"));
            host.waitFor("my roll", () -> myRolls.size() > rolls, 5);
            // Any other number loops back to wait for the next turn to roll.
            if (myRolls.get(rolls) == 6) {
                host.waitFor("movable pieces", () -> get(play, "movables") != movables, 5);
                break;
            }
        }
        // The first piece has just been freed by the six; tapping it must bring it to waypoint 0.
        Piece piece = ((Player) get(play, "me")).pieces.get(0);
        host.tap(piece.getBoundingRectangle());
        host.waitFor("the move", () -> piece.positionIndex == 0, 5);

        host.tap(get(play, "redChatRect"));
        assertEquals("Send Message", host.dialogTitle());
        ((EditText) host.dialog().findViewById(R.id.message)).setText("Good luck");
        press(host.dialog());
        // Slot 0 of messages, and of emojis below, belongs to the signed-in player's own seat.
        host.waitFor("my bubble", () -> "Good luck".equals(((String[]) get(play, "messages"))[0]), 5);
        host.tap(get(play, "redEmojiRect"));
        assertEquals("Send Emoji", host.dialogTitle());
        ((GridView) host.dialog().findViewById(R.id.gridview)).performItemClick(null, 4, 4);
        host.waitFor("my emoji", () -> ((int[]) get(play, "emojis"))[0] == 4, 5);

        // Back asks to leave, and the positive button must lead to Home.
        host.back();
        assertEquals("Leave Game", host.dialogTitle());
        press(host.dialog());
        host.waitFor("Home", () -> host.screen() instanceof Home, 5);
    }

    /** Asha signed in (today's reward already taken), on Home. */
    static Host home() throws Exception {
        return Steps.home("9000000001", "pass1");
    }

    /** Home's "play online" button, once the balances are in. */
    static Dialog modeDialog(Host host) {
        // getCoins(false) returns -1 until the balance has been loaded.
        host.waitFor("coins", () -> host.activity.getCoins(false) != -1, 10);
        Steps.tapHome(host, 0);
        assertEquals("Select Game Mode", host.dialogTitle());
        return host.dialog();
    }

    /** From Home through the mode dialog and Searching to Play, until the game has started. */
    static Play toPlay(Host host, boolean fourPlayers) {
        Dialog d = modeDialog(host);
        // Without this click the game has the signed-in player and one opponent, which
        // PlayHandlersTest relies on.
        if (fourPlayers) d.findViewById(R.id.fpGame).performClick();
        press(d);
        host.waitFor("Play", () -> host.screen() instanceof Play, 10);
        // No dialog left on Play is taken as the sign that the game has started.
        host.waitFor("game start", () -> host.dialog() == null, 10);
        return (Play) host.screen();
    }

    /**
     * Casts to AlertDialog, so this works only on dialogs built as AlertDialog.
     */
    static void press(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
