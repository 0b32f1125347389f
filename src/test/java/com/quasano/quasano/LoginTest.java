/*
 * Drives the login dialog through Host and checks what each submission leaves behind. Each test
 * starts the app, waits up to 10 s for the dialog titled "Account Login", then fills the username
 * and password fields and presses the positive button. A good login must close the dialog, save a
 * non-empty token in the app's shared preferences, show Splash a second time and reach Home. Blank
 * or wrong input must keep the dialog open on Splash and show a toast.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.quasano.quasano.screens.Home;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Log in through the "Account Login" dialog. */
@RunWith(HostRunner.class)
public class LoginTest {

    /**
     * Set by openDialog; submit reads dialog, so openDialog must run first in every test.
     */
    private Host host;
    private AlertDialog dialog;

    /**
     * Puts the text in exactly as given, spaces included, so any trimming or blank check is left
     * to the app's own click handler.
     */
    private void submit(String phone, String password) {
        ((EditText) dialog.findViewById(R.id.username)).setText(phone);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void openDialog() {
        host = Host.start();
        host.waitFor("login dialog", () -> "Account Login".equals(host.dialogTitle()), 10);
        dialog = (AlertDialog) host.dialog();
    }

    @Test
    public void logsInSavesTokenAndGoesHomeThroughSplash() {
        openDialog();
        // The spaces around the number must not stop the login, since the test goes on to expect
        // Home.
        submit(" 9000000001 ", "pass1");
        host.waitFor("Home", () -> host.screen() instanceof Home, 20);
        assertFalse(dialog.isShowing());
        assertFalse(host.activity.getSharedPreferences("com.quasano.quasano", Context.MODE_PRIVATE)
                .getString("token", "").isEmpty());
        // lastIndexOf greater than indexOf means "screen: Splash" was recorded at least twice:
        // once at start and again after the login, on the way to Home.
        assertTrue(host.seen.toString(), host.seen.lastIndexOf("screen: Splash") > host.seen.indexOf("screen: Splash"));
        assertEquals("Asha", host.activity.getUsername());
    }

    @Test
    public void blankFieldsAndWrongPasswordKeepTheDialog() {
        openDialog();
        submit("  ", "pass1");
        // The blank checks are read straight after the click with no wait, so they must toast
        // without a server round trip. The wrong password waits for the reply instead.
        assertEquals("Phone number cannot be blank", host.toast());
        submit("9000000001", "");
        assertEquals("Password cannot be blank", host.toast());
        submit("9000000001", "wrong");
        host.waitFor("error toast", () -> "Invalid phone or password".equals(host.toast()), 10);
        // One more second lets a late reply or dismissal show before the dialog and screen are
        // checked.
        host.runFor(1);
        assertTrue(dialog.isShowing());
        assertEquals("Splash", host.screen().getClass().getSimpleName());
    }
}
