/*
 * Drives the fixed ad and the head ad end to end against the AdServer. Each ad is shown by calling
 * its manager directly. A shared helper checks the common cycle: the first call only fetches, the
 * second shows and reports, then the close button appears late, the ad rotates, and a tap opens
 * the target. The two position tests then check where the window sits. Two further tests cover a
 * slot whose first image comes back empty, and a fixed ad with one ad that moves to the other slot
 * after a tap.
 */
package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.advance;
import static com.tormeren.qinqinmh.AdTestSupport.closeViews;
import static com.tormeren.qinqinmh.AdTestSupport.received;
import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.settle;
import static com.tormeren.qinqinmh.AdTestSupport.startApp;
import static com.tormeren.qinqinmh.AdTestSupport.tapMovesOnOnce;
import static com.tormeren.qinqinmh.AdTestSupport.waitFor;
import static com.tormeren.qinqinmh.AdTestSupport.waitForCached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenrotia.adlib.libs.fixed.FixedADManager;
import com.fenrotia.adlib.libs.fixed.OnFixedADListener;
import com.fenrotia.adlib.libs.fixed.head.FixedHeadADManager;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The fixed ad, the head ad, a tap on a single fixed ad, and (head) an empty first image and an
 * activity destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedAndHeadAdTest {

    /**
     * JUnit makes a new instance per test, so this count starts at zero in each test;
     * showsRotatesAndOpens expects exactly 1 after its single tap.
     */
    private int clicks;
    private final OnFixedADListener listener = new OnFixedADListener() {
        @Override
        public void onShowSuccess() {
        }

        @Override
        public void onShowFailed(String error) {
        }

        @Override
        public void onFixedClicked() {
            clicks++;
        }

        @Override
        public void onFixedClosed() {
        }
    };

    @Test
    public void fixedAdShowsAtThePosition() throws Exception {
        AdServer server = server();
        // Two ads per answer are needed so the helper can see rotation from ad 1 to ad 2.
        server.adCount = 2;
        MainActivity activity = startApp();
        View close = showsRotatesAndOpens(activity,
                () -> FixedADManager.getInstance().showFixedAD(activity, listener, 300),
                "6", Constants.getFixedData01Key());
        // The window's y offset must equal the 300 passed to showFixedAD.
        assertEquals(300, ((WindowManager.LayoutParams) close.getRootView().getLayoutParams()).y);
        close.performClick();
        assertTrue(closeViews().isEmpty());
    }

    @Test
    public void headAdShowsAtTheTop() throws Exception {
        AdServer server = server();
        server.adCount = 2;
        MainActivity activity = startApp();
        View close = showsRotatesAndOpens(activity,
                () -> FixedHeadADManager.getInstance().showHeadFixedAD(activity, listener),
                "3", Constants.getFixedHeadData01Key());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) close.getRootView().getLayoutParams();
        // Masking keeps only the vertical part of the gravity, so any horizontal flags on the
        // window do not break the TOP check.
        assertEquals(Gravity.TOP, window.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(0, window.y);
        close.performClick();
        assertTrue(closeViews().isEmpty());
    }

    @Test
    public void emptyFirstImageMovesOnToTheOtherSlotAndDestroyCloses() throws Exception {
        AdServer server = server();
        MainActivity activity = startApp();
        FixedHeadADManager manager = FixedHeadADManager.getInstance();
        manager.showHeadFixedAD(activity, null);
        // The first call fills slot 01; the second, made after emptyFirstImage is set, fills slot
        // 02 with an answer whose first image is empty.
        waitForCached(activity, Constants.getFixedHeadData01Key());
        server.emptyFirstImage = true;
        manager.showHeadFixedAD(activity, null);
        waitForCached(activity, Constants.getFixedHeadData02Key());

        // Slot 02 is due, but its first image is empty: it closes and slot 01 shows instead.
        manager.showHeadFixedAD(activity, null);
        // Only one ad window may appear even though the due slot failed.
        assertEquals(1, closeViews().size());
        ImageView image = (ImageView) ((ViewGroup) closeViews().get(0).getParent()).getChildAt(0);
        waitFor("slot 01's image", () -> image.getDrawable() instanceof BitmapDrawable);
        // Four code.php requests: the two priming fetches plus one refetch for each slot after the
        // fallback show.
        waitFor("both slots refetched", () -> received("/code.php", null).size() == 4);
        waitFor("both show reports", () -> received("/report", "0").size() == 2);
        settle();

        // Another activity of the same class is destroyed.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(closeViews().isEmpty());
    }

    @Test
    public void fixedAdWithOneAdMovesOnToTheOtherSlotAfterATap() throws Exception {
        // The default ad count is used here, which this test treats as a single ad per slot.
        server();
        MainActivity activity = startApp();
        FixedADManager manager = FixedADManager.getInstance();
        manager.showFixedAD(activity, listener, 300);
        waitForCached(activity, Constants.getFixedData01Key());
        manager.showFixedAD(activity, listener, 300);
        waitForCached(activity, Constants.getFixedData02Key());
        waitFor("the show report", () -> received("/report", "0").size() == 1);

        ((ViewGroup) closeViews().get(0).getParent()).getChildAt(0).performClick();
        waitFor("the target opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // advance(500) lets the post-tap step run before waiting for slot 02's show report.
        advance(500);
        waitFor("slot 02's show report", () -> received("/report", "0").size() == 2);
        settle();
        // After settle, the show count is still 2, so slot 02 was displayed once and not shown
        // again by a later timer.
        assertEquals("slot 02 shown once", 2, received("/report", "0").size());
        assertEquals(1, closeViews().size());
    }

    /**
     * First call fetches; second shows, reports, reveals the close button, rotates; a tap is heard
     * once, opens the target and moves on.
     */
    private View showsRotatesAndOpens(MainActivity activity, Runnable show, String type, String slotKey)
            throws Exception {
        show.run();
        waitForCached(activity, slotKey);
        assertTrue("the first call only fetches", closeViews().isEmpty());
        // The ad type id sent in the first fetch identifies the ad kind: "6" for fixed and "3" for
        // head in the callers.
        assertEquals(type, received("/code.php", null).get(0).get("adstypeid"));

        show.run();
        waitFor("the show report", () -> received("/report", "0").size() == 1);
        // The server's ad ids are the type followed by the ad's index, so the first shown ad of
        // type 6 reports "61".
        assertEquals(type + "1", received("/report", "0").get(0).get("adsid"));
        assertEquals(1, closeViews().size());
        View close = closeViews().get(0);
        ImageView image = (ImageView) ((ViewGroup) close.getParent()).getChildAt(0);
        waitFor("the stand-in's image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, close.getVisibility());
        // At 2100 ms the close button's show_closebtn_time has passed; before it the button stays
        // INVISIBLE, not GONE.
        advance(2100);
        assertEquals("close button after show_closebtn_time", View.VISIBLE, close.getVisibility());
        // A further 1000 ms, 3100 ms after the show, brings rotation to ad 2, which sends the
        // second show report.
        advance(1000);
        waitFor("rotation to the second ad", () -> received("/report", "0").size() == 2);
        assertEquals(type + "2", received("/report", "0").get(1).get("adsid"));

        image.performClick();
        waitFor("the click report", () -> received("/report", "1").size() == 1);
        waitFor("the target opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened URL ends with the id of the ad showing at the tap, ad 2 after the rotation.
        assertTrue(opened.getDataString().endsWith("/target/" + type + "2"));
        assertEquals("one click heard per tap", 1, clicks);
        // tapMovesOnOnce checks what happens on a further tap of the same image before the view is
        // returned for the position checks.
        tapMovesOnOnce(image);
        return close;
    }
}
