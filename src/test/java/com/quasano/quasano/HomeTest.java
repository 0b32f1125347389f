/*
 * Tests Home for one account in a fixed name order, because the first test relies on that
 * account's daily reward still being unclaimed. It checks that the reward dialog shows once, and
 * that the drawn balances match the server's balance as formatted. It also checks that each of the
 * four buttons opens its dialog or the share chooser.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.quasano.quasano.screens.Home;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;

/** Home, as Dev only: nobody else brings Dev Home, so Dev's daily reward is this class's. */
@RunWith(HostRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {

    @Test
    public void a_showsPlayerAndBalancesAndTheDailyRewardOnce() throws Exception {
        String token = Steps.login("9000000004", "pass4");
        // Saves the token before start, so the app launches with it.
        Steps.saveToken(token);
        Host host = Host.start();
        host.waitFor("Home", () -> host.screen() instanceof Home, 15);
        host.waitFor("reward", () -> "Daily Reward".equals(host.dialogTitle()), 10);
        assertEquals("Daily Reward | You got 100 coins as today's reward!", Host.describe(host.dialog()));
        // No Send Message dialog may have shown on the way to Home.
        assertFalse(host.seen.toString(), host.seen.contains("dialog: Send Message"));
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's balance after the reward is accepted is the reference for the numbers the
        // app shows.
        JSONObject balance = Steps.get(token, "coins"); // the reward is in it
        int coins = balance.getInt("coins");
        host.waitFor("balance with the reward", () -> host.activity.getCoins(false) == coins, 10);
        assertEquals(balance.getInt("diamonds"), host.activity.getCoins(true));
        assertEquals("Dev", host.activity.getUsername());
        // Calls Home's private coins method by reflection to compare the exact text it draws.
        Method drawn = Home.class.getDeclaredMethod("coins", boolean.class); // the text Home draws
        drawn.setAccessible(true);
        assertEquals(Helper.coolFormat(balance.getInt("coins"), 0), drawn.invoke(host.screen(), false));
        assertEquals(Helper.coolFormat(balance.getInt("diamonds"), 0), drawn.invoke(host.screen(), true));

        // Counting the dialogs so far means only those shown after the second start are searched
        // for a reward dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Host again = Host.start();
        again.waitFor("Home", () -> again.screen() instanceof Home, 15);
        again.waitFor("coins", () -> again.activity.getCoins(false) != -1, 10);
        // One more second gives a late reward dialog time to show.
        again.runFor(1);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertFalse(shown.subList(dialogs, shown.size()).stream().anyMatch(d -> Host.describe(d).startsWith("Daily")));
    }

    @Test
    public void b_buttonsOpenTheirDialogsAndTheChooser() throws Exception {
        Host host = Steps.home("9000000004", "pass4");
        String[] titles = {"Select Game Mode", "Choose an action", "Select Game Mode"};
        for (int i = 0; i < 3; i++) {
            Steps.tapHome(host, i);
            assertEquals(titles[i], host.dialogTitle());
            // Only the online button's dialog has the coin mode chooser.
            assertEquals(i == 0, host.dialog().findViewById(R.id.coinModeChoose) != null);
            host.dialog().dismiss();
        }
        Steps.tapHome(host, 3);
        // The share button starts a chooser activity instead of a dialog.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
