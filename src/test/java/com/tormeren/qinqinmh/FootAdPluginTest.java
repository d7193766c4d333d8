/*
 * Exercises the foot ad through the Cordova plugin actions showFootFixedAD and hideFootFixedAD
 * using AdTestSupport.exec. The first show only fetches into slot 01. The second displays the ad,
 * which reports its shows, reveals its close button late, rotates, and opens its target on a tap;
 * hide then removes it. A second test has the server answer with no ads and checks that the foot
 * ad and the floating ad both cache those answers and display nothing.
 */
package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.advance;
import static com.tormeren.qinqinmh.AdTestSupport.closeViews;
import static com.tormeren.qinqinmh.AdTestSupport.exec;
import static com.tormeren.qinqinmh.AdTestSupport.received;
import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.startApp;
import static com.tormeren.qinqinmh.AdTestSupport.tapMovesOnOnce;
import static com.tormeren.qinqinmh.AdTestSupport.waitFor;
import static com.tormeren.qinqinmh.AdTestSupport.waitForCached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrotia.adlib.libs.floading.FloadingADManager;
import com.fenrotia.adlib.libs.floading.FloadingView;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The foot ad through the plugin's showFootFixedAD and hideFootFixedAD; and (with the
 * floating ad) an answer that has no ad list.
 */
@RunWith(RobolectricTestRunner.class)
public class FootAdPluginTest {

    @Test
    public void secondShowDisplaysTheFootAdThenHideClosesIt() throws Exception {
        AdServer server = server();
        server.adCount = 2;
        MainActivity activity = startApp();

        // The argument string is a JSON array holding one empty string, the form the plugin
        // accepts here; an empty array is answered with a JSON error (see HostAndSdkTest).
        exec(activity, "showFootFixedAD", "[\"\"]");
        waitForCached(activity, Constants.getFixedFootData01Key());
        assertTrue("the first call only fetches", closeViews().isEmpty());
        // Type id "2" marks a foot ad fetch.
        assertEquals("2", received("/code.php", null).get(0).get("adstypeid"));

        exec(activity, "showFootFixedAD", "[\"\"]");
        waitFor("the show report", () -> received("/report", "0").size() == 1);
        List<View> close = closeViews();
        assertEquals(1, close.size());
        assertEquals("21", received("/report", "0").get(0).get("adsid"));
        ImageView image = (ImageView) ((ViewGroup) close.get(0).getParent()).getChildAt(0);
        waitFor("the stand-in's image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, close.get(0).getVisibility());
        // 2100 ms passes show_closebtn_time; the button was INVISIBLE until then.
        advance(2100);
        assertEquals("close button after show_closebtn_time", View.VISIBLE, close.get(0).getVisibility());
        advance(1000);
        waitFor("rotation to the second ad", () -> received("/report", "0").size() == 2);
        assertEquals("22", received("/report", "0").get(1).get("adsid"));

        image.performClick();
        waitFor("the click report", () -> received("/report", "1").size() == 1);
        waitFor("the target opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The server's target URLs sit beside code.php with the ad id appended, so ad 22 opens
        // .../target/22.
        assertEquals(server.codeUrl().replace("code.php", "target/22"), opened.getDataString());
        tapMovesOnOnce(image);

        exec(activity, "hideFootFixedAD", "[\"\"]");
        // advance(100) lets the hide action's work run before checking that no close button is
        // left.
        advance(100);
        assertTrue(closeViews().isEmpty());
        assertNotNull(image);
    }

    @Test
    public void answersWithoutAnAdListAreCachedAndShowNothing() throws Exception {
        AdServer server = server();
        // An ad count of 0 makes every answer arrive without an ad list.
        server.adCount = 0;
        MainActivity activity = startApp();
        exec(activity, "showFootFixedAD", "[\"\"]");
        waitForCached(activity, Constants.getFixedFootData01Key());
        exec(activity, "showFootFixedAD", "[\"\"]");
        // Slot 02 is fetched and cached too, so the answer was stored rather than rejected, yet no
        // close button appeared.
        waitForCached(activity, Constants.getFixedFootData02Key());
        assertTrue(closeViews().isEmpty());

        FloadingADManager.getInstance().showFloadingAD(activity, null);
        waitForCached(activity, Constants.getFloadingData01Key());
        FloadingADManager.getInstance().showFloadingAD(activity, null);
        waitForCached(activity, Constants.getFloadingData02Key());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The floating ad also adds no overlay as the content view's last child when its answers
        // hold no ads.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof FloadingView);
    }
}
