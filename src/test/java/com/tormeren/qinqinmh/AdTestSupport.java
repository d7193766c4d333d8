package com.tormeren.qinqinmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adserver.AdServer;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: the ad server stand-in, the app's start, plugin calls as the JavaScript
 * bridge makes them, and the main looper driven while the network answers.
 */
public final class AdTestSupport {

    private static AdServer server;

    private AdTestSupport() {
    }

    /** The stand-in, started once and reset for each test; the SDK's requests go to it. */
    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            server = AdServer.start();
            System.setProperty("adlib.codeUrl", server.codeUrl());
        }
        server.received.clear();
        server.adCount = 1;
        server.emptyFirstImage = false;
        return server;
    }

    public static MainActivity startApp() {
        // Animations end at once, as with animations off on a device: the ads' endless shake
        // would otherwise keep the looper busy.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaWebView appView(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "appView");
    }

    /** Calls the plugin as cordova.exec does from JavaScript. */
    public static void exec(MainActivity activity, String action, String rawArgs) {
        appView(activity).getPluginManager().exec("Shengads", action, "Shengads" + action, rawArgs);
    }

    /** Runs the main looper until the condition holds, while other threads answer. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets answers to requests already sent arrive and run, so that none lands in a later test. */
    public static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the ad list fetched for a slot is cached under that slot's key. */
    public static void waitForCached(final Context context, final String slotKey) throws Exception {
        waitFor("the ad list cached under " + slotKey, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SharedPrefs.getEncryptedString(context, KeyEncoder.encode(slotKey), "").isEmpty();
            }
        });
    }

    /** Moves the clock on, running what falls due on the main looper. */
    public static void advance(long millis) throws Exception {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * After an accepted tap on a rotating ad: it can be tapped again, and 500 ms on the next ad
     * shows in place of the pending rotation, so a single rotation goes on.
     */
    public static void tapMovesOnOnce(ImageView image) throws Exception {
        waitFor("tappable again once the click report ended", image::isClickable);
        final int shown = received("/report", "0").size();
        advance(500);
        waitFor("the next ad after the tap", () -> received("/report", "0").size() == shown + 1);
        advance(3100);
        waitFor("the next rotation", () -> received("/report", "0").size() >= shown + 2);
        settle();
        assertEquals("one rotation goes on", shown + 2, received("/report", "0").size());
    }

    /** The requests the stand-in received at a path, optionally only those with click=... . */
    public static List<Map<String, String>> received(String path, String click) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (server.received) {
            for (Map<String, String> request : server.received) {
                if (path.equals(request.get("path")) && (click == null || click.equals(request.get("click")))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The names of every window's root, as WindowManagerGlobal keeps them. */
    public static String[] windowNames() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        return (String[]) global.getClass().getMethod("getViewRootNames").invoke(global);
    }

    public static View rootView(String name) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        return (View) global.getClass().getMethod("getRootView", String.class).invoke(global, name);
    }

    /** The ad's close views (R.id.ivClose) in every window, as hideFootFixedAD looks for them. */
    public static List<View> closeViews() throws Exception {
        List<View> views = new ArrayList<>();
        for (String name : windowNames()) {
            View close = rootView(name).findViewById(R.id.ivClose);
            if (close != null) {
                views.add(close);
            }
        }
        return views;
    }
}
