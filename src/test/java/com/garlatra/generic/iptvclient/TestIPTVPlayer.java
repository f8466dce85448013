package com.garlatra.generic.iptvclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import apistub.ApiStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for Robolectric: each test gets a fresh process (StaticDataHolder's statics
 * cleared), the API stand-in runs on this machine, Google Play services' advertising-id service is
 * absent as on a device without them, and the media player accepts any stream and, as a device's,
 * goes to its error state on a call made in the wrong state.
 */
public class TestIPTVPlayer extends IPTVPlayer {

    @Override
    public void onCreate() {
        startApiStandIn();
        resetProcess();
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30 * 60 * 1000, 0));
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        super.onCreate();
    }

    private static void startApiStandIn() {
        try {
            ApiStub.start(Paths.get("stubs"), ApiStub.DEFAULT_PORT);
        } catch (BindException e) {
            // Already serving from an earlier test of this run.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process: StaticDataHolder's statics as at first load. */
    static void resetProcess() {
        try {
            Field instance = StaticDataHolder.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            StaticDataHolder previous = (StaticDataHolder) instance.get(null);
            if (previous != null) {
                // An answer for the previous test must not reach this one.
                previous.getRequestQueue().cancelAll(request -> true);
                previous.getRequestQueue().stop();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StaticDataHolder.currentAccountInfo = null;
        StaticDataHolder.setAdapterReady(false);
        StaticDataHolder.uiInForeground = false;
        StaticDataHolder.hasGuestAccount = false;
        StaticDataHolder.isGuest = false;
        StaticDataHolder.INIT_DONE = "INIT_DONE";
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A device's display for that many frames of 17 ms: Robolectric draws nothing by itself, and
     * the panel's slides advance only as it is drawn.
     */
    public static void drawFrames(View root, int frames) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < frames; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            root.draw(canvas);
        }
    }

    /** The app's start: the launcher SplashActivity, then the MainActivity that the app opens. */
    public static ActivityController<MainActivity> startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return awaitStarted(MainActivity.class);
    }

    /** Waits for the app to start an activity of the given class, and starts it as Android would. */
    public static <T extends Activity> ActivityController<T> awaitStarted(Class<T> activityClass) {
        final Intent[] started = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(activityClass.getName())) started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(activityClass, started[0]).setup();
    }
}
