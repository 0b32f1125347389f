package com.quasano.quasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quasano.quasano.screens.Home;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Start: Splash for 2 s, then the login dialog, or with a saved token its verification. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void withoutTokenSplashThenLoginDialog() {
        Host host = Host.start();
        assertEquals("Splash", host.screen().getClass().getSimpleName());
        host.waitFor("login dialog", () -> "Account Login".equals(host.dialogTitle()), 10);
        assertEquals("Splash", host.screen().getClass().getSimpleName());
    }

    @Test
    public void savedTokenIsVerifiedAndLeadsHome() throws Exception {
        saveToken(login("9000000001", "pass1"));
        Host host = Host.start();
        host.waitFor("Home", () -> host.screen() instanceof Home, 15);
        assertFalse(host.seen.toString(), host.seen.toString().contains("Account Login"));
    }

    @Test
    public void badTokenAsksToLogIn() {
        saveToken("not-a-token");
        Host host = Host.start();
        host.waitFor("login dialog", () -> "Account Login".equals(host.dialogTitle()), 15);
        assertEquals("Log in to continue", host.toast());
    }

    private static void saveToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quasano.quasano", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
    }

    /** A token from the stand-in server's REST login, as the login dialog would get it. */
    private static String login(String phone, String password) throws Exception {
        Host.startServer();
        String body = new JSONObject().put("phone", phone).put("password", password).toString();
        Request request = new Request.Builder().url(AccountHelper.serverHome + "users/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("token");
        }
    }
}
