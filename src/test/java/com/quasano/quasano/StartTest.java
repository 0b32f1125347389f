/*
 * Checks the start path. Without a token, Splash is followed by the login dialog. A token saved
 * from a REST login is verified and leads to Home with no dialog. A token the server rejects
 * brings back the dialog with a toast.
 */
package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quasano.quasano.screens.Home;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start: Splash for 2 s, then the login dialog, or with a saved token its verification. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void withoutTokenSplashThenLoginDialog() {
        Host host = Host.start();
        assertEquals("Splash", host.screen().getClass().getSimpleName());
        host.waitFor("login dialog", () -> "Account Login".equals(host.dialogTitle()), 10);
        // The dialog opens over Splash; no other screen replaces it.
        assertEquals("Splash", host.screen().getClass().getSimpleName());
    }

    @Test
    public void savedTokenIsVerifiedAndLeadsHome() throws Exception {
        // The token is saved before Host.start, so the app finds it at startup.
        Steps.saveToken(Steps.login("9000000001", "pass1"));
        Host host = Host.start();
        host.waitFor("Home", () -> host.screen() instanceof Home, 15);
        // The dialog's title must never have been recorded during the whole start.
        assertFalse(host.seen.toString(), host.seen.toString().contains("Account Login"));
    }

    @Test
    public void badTokenAsksToLogIn() {
        Steps.saveToken("not-a-token");
        Host host = Host.start();
        host.waitFor("login dialog", () -> "Account Login".equals(host.dialogTitle()), 15);
        assertEquals("Log in to continue", host.toast());
    }
}
