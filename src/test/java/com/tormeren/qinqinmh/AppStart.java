/*
 * Runs the app under Robolectric against a local AdServer and prints what each requested plugin
 * action produces, as a command-line driver rather than an assertion-based test. Each action name
 * from the -Dactions property goes through AdTestSupport.exec with a one-element argument array.
 * The loop then gives the app time to work and prints three things: the server requests that
 * arrived since that action, the ImageViews in every window, and any showing dialog or started
 * activity. Counters and queues carry over between actions, so output for one action lists only
 * what is new since the previous one.
 */
package com.tormeren.qinqinmh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrotia.adserver.AdServer;
import com.fenrotia.image.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The README's start command, not a test: starts the ad server stand-in and the app under
 * Robolectric, hands each plugin action named in -Dactions to Cordova's PluginManager as the
 * JavaScript bridge does, and prints what shows and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AdServer server = AdTestSupport.server();
        // The -Dads property sets how many ads the server hands out per answer; without it the
        // count is 2, enough for rotation to a second ad to show.
        server.adCount = Integer.getInteger("ads", 2);
        MainActivity activity = AdTestSupport.startApp();
        System.out.println("app: " + activity.getClass().getSimpleName() + " started, Cordova loaded Shengads");
        // An unset or blank property splits into a single empty string, which the check below
        // skips, so no action runs and the server is just stopped.
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            if (action.isEmpty()) {
                continue;
            }
            // The request count before the action is taken so the printout further down covers
            // only requests caused by this action.
            int before = server.received.size();
            System.out.println("app: exec Shengads." + action);
            AdTestSupport.exec(activity, action, "[\"\"]");
            // Fifty rounds of a 20 ms real sleep plus advance(100) give background work about 1 s
            // of wall time and the scheduler 5000 ms in total.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                AdTestSupport.advance(100);
            }
            for (Map<String, String> request : server.received.subList(before, server.received.size())) {
                System.out.println("app:   the stand-in received " + request.get("path")
                        + (request.containsKey("click") ? " click=" + request.get("click") + " adsid=" + request.get("adsid") : ""));
            }
            for (String name : AdTestSupport.windowNames()) {
                System.out.println("app:   window " + name);
                describe(AdTestSupport.rootView(name), "app:     ");
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("app:   dialog showing");
            }
            Intent started;
            // getNextStartedActivity removes each intent it returns, so this loop drains the queue
            // and the next action prints only its own starts.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("app:   started " + started);
            }
        }
        server.stop();
    }

    /**
     * Walks the view tree depth-first and prints one line per ImageView; other leaf views print
     * nothing, and groups only recurse.
     */
    private static void describe(View view, String indent) {
        if (view instanceof ImageView) {
            boolean close = view.getId() == R.id.ivClose;
            // ImageLoader's static TARGETS map is read by reflection to find the URL requested for
            // each image; an image absent from the map prints as null.
            Map<ImageView, String> urls = ReflectionHelpers.getStaticField(ImageLoader.class, "TARGETS");
            System.out.println(indent + (close ? "close button, " : "image " + urls.get(view) + ", ")
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                    + (((ImageView) view).getDrawable() != null ? ", shows a picture" : ", empty"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
