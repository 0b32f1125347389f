/*
 * Drives the add-friend flow on Home for one signed-in test account. It checks the toast and the
 * friends list for a known phone, an unknown phone, and a client whose every call fails. add taps
 * Home's friends button, picks the second entry of the actions list, types the phone and presses
 * the positive button. Each test then renders frames with waitFor until the expected toast
 * appears.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Adding a friend by phone: Home's friends button, "Add a friend", the phone, "Add Friend". Chitra only. */
@RunWith(HostRunner.class)
public class AddFriendTest {

    private static Host addAsChitra(String phone) throws Exception {
        return add(Steps.home("9000000003", "pass3"), phone);
    }

    private static Host add(Host host, String phone) {
        Steps.tapHome(host, 1);
        assertEquals("Choose an action", host.dialogTitle());
        ((ListView) host.dialog().findViewById(R.id.actionsList)).performItemClick(null, 1, 1);
        // Clicking position 1 of the actions list must have opened the add dialog.
        assertEquals("Add new friend", host.dialogTitle());
        AlertDialog dialog = (AlertDialog) host.dialog();
        ((EditText) dialog.findViewById(R.id.addFriendInput)).setText(phone);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return host;
    }

    @Test
    public void addsAFriendByPhone() throws Exception {
        Host host = addAsChitra("9000000004");
        host.waitFor("success toast", () -> "Friend added successfully!".equals(host.toast()), 10);
        // Besides the toast, the friend's phone must now be in the activity's list.
        assertTrue(host.activity.getAllFriends().toString().contains("9000000004"));
    }

    @Test
    public void unknownPhoneShowsTheServersError() throws Exception {
        Host host = addAsChitra("9000000099");
        host.waitFor("error toast", () -> "No player with that phone number".equals(host.toast()), 10);
        assertFalse(host.activity.getAllFriends().toString().contains("9000000099"));
    }

    @Test
    public void aRequestThatFailsIsNotShownAsAdded() throws Exception {
        // The reflection below swaps the private client in the activity's account helper for one
        // whose interceptor throws IOException.
        Host host = Steps.home("9000000003", "pass3");
        // The phone goes offline: every call of the signed-in client fails.
        Steps.set(Steps.get(host.activity, "accountHelper"), "okHttpAuthClient", new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    throw new IOException("offline");
                }).build());
        // The add goes through the replaced client and fails, so the failure toast must show.
        add(host, "9000000001");
        host.waitFor("error toast", () -> "Could not add friend. Please try again.".equals(host.toast()), 10);
    }
}
