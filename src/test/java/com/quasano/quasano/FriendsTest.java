/*
 * Exercises friendly games between the app and a second account driven by a plain Socket.IO
 * client. It covers the app asking a friend who refuses, and the friend's request arriving on
 * Home, refused and then accepted. It also covers the friends picker's filtering and selection.
 * The helpers walk Home's menus to the friends dialog, wait for a titled dialog, read row names
 * and ticks, sign the socket in with a session, and poll the server until a phone shows online.
 * The @After method disconnects the client when a test made one.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quasano.quasano.screens.Home;
import com.quasano.quasano.screens.Play;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Play with friends (Bala in the app, Asha's side a plain Socket.IO client), and the friends dialog. */
@RunWith(HostRunner.class)
public class FriendsTest {

    /**
     * REJECTED is the toast the app shows when its game request is refused.
     */
    private static final String ASHA = "9000000001", BALA = "9000000002", REJECTED = "Game request rejected by friend";
    private Socket client;

    @After
    public void disconnect() {
        if (client != null) client.disconnect();
    }

    @Test
    public void playWithFriendsAndTheFriendRefuses() throws Exception {
        client = signIn(ASHA, "pass1");
        List<Object> request = new CopyOnWriteArrayList<>();
        // The client refuses each request at once and keeps the args after the request id for the
        // assertion below.
        client.on("fgr", a -> {
            request.addAll(Arrays.asList(a).subList(1, 5));
            client.emit("fgrj", a[0]);
        });
        Host host = Steps.home(BALA, "pass2");
        // Waits until the server lists the client's phone as online.
        waitOnline(host, client, ASHA);
        ListView friends = friendsDialog(host, "Select a friend", false).findViewById(R.id.searchResults);
        // Row 0 must show the online indicator before it is tapped.
        host.waitFor("Asha's online dot", () -> friends.getAdapter().getView(0, null, friends)
                .findViewById(R.id.friendOnline).getVisibility() == View.VISIBLE, 10);
        friends.performItemClick(null, 0, 0);
        host.waitFor("refusal", () -> REJECTED.equals(host.toast()) && host.screen() instanceof Home, 15);
        assertEquals(Arrays.asList(BALA, 1, 2, 0), request); // requester, bet, mode, coin mode
        // Comparing the first Searching with the last Home checks that the app passed through
        // Searching before it came back to Home.
        assertTrue(host.seen.toString(), host.seen.indexOf("screen: Searching") < host.seen.lastIndexOf("screen: Home"));
    }

    @Test
    public void friendsRequestOnHomeCancelThenPlay() throws Exception {
        Host host = Steps.home(BALA, "pass2");
        client = signIn(ASHA, "pass1");
        List<String> got = new CopyOnWriteArrayList<>();
        // Records fgrr and gra in arrival order, checked at the end as refusal then acceptance.
        for (String event : new String[]{"fgrr", "gra"}) client.on(event, a -> got.add(event));
        waitOnline(host, client, BALA);
        // sfgr takes the first two args as they stand, then the bet 10 and the target phone list;
        // the dialog text below shows the bet.
        client.emit("sfgr", 2, 0, 10, new JSONArray().put(BALA));
        Dialog request = dialog(host, "New Game Request");
        assertEquals("New Game Request | Game Request from " + ASHA + " to play for 10 coins.", Host.describe(request));
        ((AlertDialog) request).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The refusal from the negative button must reach the requester as fgrr before the second
        // request.
        host.waitFor("refusal at the requester", () -> got.contains("fgrr"), 10);

        // A second identical request, accepted this time, leads through Searching to Play.
        client.emit("sfgr", 2, 0, 10, new JSONArray().put(BALA));
        ((AlertDialog) dialog(host, "New Game Request")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("Play", () -> host.screen() instanceof Play, 15);
        assertTrue(host.seen.toString(), host.seen.contains("screen: Searching"));
        assertEquals(Arrays.asList("fgrr", "gra"), got);
        client.emit("lrg"); // Asha leaves, so the game ends on the server
        // The test ends once the Game Result dialog appears.
        dialog(host, "Game Result");
    }

    /** Asha's three friends: the search box filters by name; for four players the third pick closes it. */
    @Test
    public void friendsDialogFiltersAndTakesThreeForFourPlayers() throws Exception {
        Host host = Steps.home(ASHA, "pass1");
        Dialog dialog = friendsDialog(host, "Select friends", true);
        ListView friends = dialog.findViewById(R.id.searchResults);
        TextView search = dialog.findViewById(R.id.searchInput);
        // Filtering ignores surrounding spaces and letter case: " CHI " keeps only one name.
        search.setText(" CHI ");
        assertEquals(List.of("Chitra"), names(friends));
        search.setText("");
        // Clearing the search brings back all three names, in this order.
        assertEquals(List.of("Bala", "Chitra", "Dev"), names(friends));
        friends.performItemClick(null, 0, 0);
        friends.performItemClick(null, 1, 1);
        // Two picks leave the dialog open; for four players the third closes it.
        assertTrue(dialog.isShowing());
        friends.performItemClick(null, 2, 2);
        assertFalse(dialog.isShowing());
        // The friends are kept in pick order, as phones in a JSON array.
        assertEquals("[\"9000000002\",\"9000000003\",\"9000000004\"]", host.activity.getGameFriends().toString());
        // Searching asks them; they are offline, so the request is refused at once.
        host.waitFor("refusal", () -> REJECTED.equals(host.toast()) && host.screen() instanceof Home, 15);
        assertTrue(host.seen.toString(), host.seen.contains("screen: Searching"));
    }

    /** A pick made while the search filters ticks and asks the friend in the tapped row, once. */
    @Test
    public void friendsDialogPickThroughTheSearch() throws Exception {
        Host host = Steps.home(ASHA, "pass1");
        Dialog dialog = friendsDialog(host, "Select friends", true);
        ListView friends = dialog.findViewById(R.id.searchResults);
        TextView search = dialog.findViewById(R.id.searchInput);
        search.setText("dev");
        friends.performItemClick(null, 0, 0);
        // The pick ticks the filtered row, and the tick is still there when the full list returns.
        assertEquals(List.of("Dev ticked"), names(friends));
        search.setText("");
        assertEquals(List.of("Bala", "Chitra", "Dev ticked"), names(friends));
        // Rows 0 and 1 are now the other two friends; picked after the first, they follow it in
        // the array, and with three picks the dialog closes.
        friends.performItemClick(null, 0, 0);
        friends.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        // The order follows the picks, not the list positions.
        assertEquals("[\"9000000004\",\"9000000002\",\"9000000003\"]", host.activity.getGameFriends().toString());
        host.waitFor("refusal", () -> REJECTED.equals(host.toast()) && host.screen() instanceof Home, 15);
    }

    /** Home's friends button, "Play with friends", the mode dialog's Play (friendly), then the friends dialog. */
    private static Dialog friendsDialog(Host host, String title, boolean fourPlayers) throws Exception {
        Steps.tapHome(host, 1);
        ((ListView) dialog(host, "Choose an action").findViewById(R.id.actionsList)).performItemClick(null, 0, 0);
        Dialog mode = dialog(host, "Select Game Mode");
        // fourPlayers chooses the fpGame option, otherwise tpGame.
        mode.findViewById(fourPlayers ? R.id.fpGame : R.id.tpGame).performClick();
        ((AlertDialog) mode).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog(host, title);
    }

    /** The showing dialog with this title, waited for. */
    private static Dialog dialog(Host host, String title) {
        // The one-element array lets the lambda hand back the dialog it found.
        Dialog[] found = new Dialog[1];
        host.waitFor("dialog " + title, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Appending " |" to both sides matches the whole title, so a longer title with the
                // same start does not match; the last match in the list wins.
                if (d.isShowing() && (Host.describe(d) + " |").startsWith(title + " |")) found[0] = d;
            }
            return found[0] != null;
        }, 10);
        return found[0];
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CheckBox tick = row.findViewById(R.id.friendCheck);
            // A row with no checkbox, or an unticked one, gives the plain name.
            names.add(((TextView) row.findViewById(R.id.friendName)).getText() + (tick != null && tick.isChecked() ? " ticked" : ""));
        }
        return names;
    }

    private static Socket signIn(String phone, String password) throws Exception {
        Socket socket = IO.socket(Helper.serverHome);
        socket.connect();
        // Signs in with a session obtained from a login with the phone and password.
        socket.emit("si", Steps.session(Steps.login(phone, password)));
        return socket;
    }

    /** Asks the server (mof) until it lists the phone as online; the client must be signed in to be answered. */
    private static void waitOnline(Host host, Socket client, String phone) {
        AtomicBoolean online = new AtomicBoolean();
        // compareAndSet only turns false into true, so once the phone is seen online the flag
        // stays set even if a later reply lacks it.
        client.on("mofl", a -> online.compareAndSet(false, a[0].toString().contains(phone)));
        host.waitFor(phone + " online", () -> {
            // Asks again on each frame until a reply lists the phone.
            if (!online.get()) client.emit("mof", new JSONArray().put(phone));
            return online.get();
        }, 10);
    }
}
