package com.quasano.quasano;

import android.content.Context;

import com.badlogic.gdx.math.Rectangle;
import com.quasano.quasano.screens.Home;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared test steps: a REST login and saved token, the app started at Home, Home's buttons. */
public final class Steps {

    private Steps() {
    }

    /** Saves a token as the login dialog does, so the app starts logged in. */
    public static void saveToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quasano.quasano", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
    }

    /** A token from the stand-in server's REST login, as the login dialog would get it. */
    public static String login(String phone, String password) throws Exception {
        Host.startServer();
        String body = new JSONObject().put("phone", phone).put("password", password).toString();
        return call(new Request.Builder().url(AccountHelper.serverHome + "users/login")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).getString("token");
    }

    /** GET users/{path} with the token, as the app's authorised calls do. */
    public static JSONObject get(String token, String path) throws Exception {
        return call(new Request.Builder().url(AccountHelper.serverHome + "users/" + path)
                .header("Authorization", "Bearer " + token).build());
    }

    /** The Socket.IO session ("s") of the account's profile, which "si" signs a socket in with. */
    public static String session(String token) throws Exception {
        return get(token, "profile").getJSONObject("user").getString("s");
    }

    /** Logged in with a saved token, today's reward already taken (no reward dialog), at Home. */
    public static Host home(String phone, String password) throws Exception {
        String token = login(phone, password);
        get(token, "daily-reward");
        saveToken(token);
        Host host = Host.start();
        host.waitFor("Home", () -> host.screen() instanceof Home, 15);
        return host;
    }

    /** Taps Home's button i (0 online, 1 friends, 2 local, 3 share) at the middle of its world rect. */
    public static void tapHome(Host host, int i) {
        host.tap(Steps.<Rectangle[]>get(host.screen(), "buttonRects")[i]);
    }

    /** A field of an object, or a static one of a class. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a method of the object by name and argument count. */
    public static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static JSONObject call(Request request) throws Exception {
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
