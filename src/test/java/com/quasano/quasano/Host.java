package com.quasano.quasano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import com.quasano.quasano.stubs.GameServer;
import com.quasano.quasano.stubs.gl.FakeGl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part that Android plays on a device: creates the manifest's content providers,
 * builds {@link AndroidLauncher}, and does the GL thread's work (surface created and changed at
 * 1080x1920, then one frame at a time) on the main thread, so {@code runOnUiThread} runs inline.
 * Each frame waits a real frame and advances the main Looper by as much, since the game's timers run
 * on real time. Prints, and keeps in {@link #seen}, each screen, dialog and toast the app reaches.
 */
public final class Host {

    public static final int WIDTH = 1080, HEIGHT = 1920;
    private static final long FRAME_MS = 16;

    public final AndroidLauncher activity;
    public final AndroidGraphics graphics;
    public final List<String> seen = new ArrayList<>();
    private final GL10 gl = (GL10) FakeGl.create();
    private Screen screen;
    private int dialogs, toasts;

    /** Starts the stand-in server, then the app as Android starts it. */
    public static Host start() {
        startServer();
        settle();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo p : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class));
            }
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return new Host(Robolectric.buildActivity(AndroidLauncher.class).setup().get());
    }

    /**
     * Lets an earlier test's background calls (AsyncTask) finish and drops their results, which
     * belong to that test's activity and would otherwise reach this one's main Looper.
     */
    private static void settle() {
        try {
            FutureTask<Void> earlier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(earlier);
            earlier.get(30, TimeUnit.SECONDS);
            Method mainHandler = AsyncTask.class.getDeclaredMethod("getMainHandler");
            mainHandler.setAccessible(true);
            ((Handler) mainHandler.invoke(null)).removeCallbacksAndMessages(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in game server (stubs/), started once per JVM. */
    public static void startServer() {
        GameServer.start();
    }

    private Host(AndroidLauncher activity) {
        this.activity = activity;
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.setGL20((GL20) gl);
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, WIDTH, HEIGHT); // MyGame.create()
        frame();
    }

    public void frame() {
        try {
            Thread.sleep(FRAME_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        graphics.onDrawFrame(gl);
        report();
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    public void runFor(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) frame();
    }

    /** Renders frames until {@code done} holds; fails after {@code seconds}. */
    public void waitFor(String what, BooleanSupplier done, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("No " + what + " after " + seconds + " s; seen: " + seen);
            }
            frame();
        }
    }

    /** A touch at (x, y) in view pixels, DOWN then UP, each followed by a frame. */
    public void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            graphics.getView().dispatchTouchEvent(event);
            event.recycle();
            frame();
        }
    }

    /** A touch on the middle of a world rectangle (world y up, view y down). */
    public void tap(Rectangle r) {
        tap(r.x + r.width / 2, HEIGHT - (r.y + r.height / 2));
    }

    public void back() {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            frame();
        }
    }

    public Screen screen() {
        return ((Game) activity.getApplicationListener()).getScreen();
    }

    /** The latest dialog shown, if it still shows. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The title of {@link #dialog()}, or null. */
    public String dialogTitle() {
        Dialog d = dialog();
        return d == null ? null : text(((ShadowDialog) Shadow.extract(d)).getTitle());
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** "title | message" of a dialog, leaving out what it lacks. */
    public static String describe(Dialog d) {
        ShadowDialog s = Shadow.extract(d);
        CharSequence message = s instanceof ShadowAlertDialog ? ((ShadowAlertDialog) s).getMessage() : null;
        return Stream.of(s.getTitle(), message).filter(t -> t != null && t.length() > 0)
                .map(CharSequence::toString).collect(Collectors.joining(" | "));
    }

    private void report() {
        if (screen() != screen && (screen = screen()) != null) note("screen: " + screen.getClass().getSimpleName());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        while (dialogs < shown.size()) note("dialog: " + describe(shown.get(dialogs++)));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            note("toast: " + toast());
        }
    }

    private void note(String line) {
        seen.add(line);
        System.out.println(line);
    }

    private static String text(CharSequence s) {
        return s == null ? null : s.toString();
    }
}
