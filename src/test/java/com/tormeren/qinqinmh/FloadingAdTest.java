/*
 * Exercises the floating ad through FloadingADManager.showFloadingAD. It checks the
 * fetch-then-show sequence, show reports on each rotation, a tap on the ad that opens its target,
 * and dragging. It also checks that the countdown closes the ad and that a tap on the close mark
 * closes it early. The show helper primes the cache and returns the DragImageView inside the
 * FloadingView that the manager adds as the last child of the activity's content view. The touch
 * helper feeds raw MotionEvents through the activity so that both the image and the overlay's drag
 * handling see them.
 */
package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.advance;
import static com.tormeren.qinqinmh.AdTestSupport.received;
import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.settle;
import static com.tormeren.qinqinmh.AdTestSupport.startApp;
import static com.tormeren.qinqinmh.AdTestSupport.waitFor;
import static com.tormeren.qinqinmh.AdTestSupport.waitForCached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenrotia.adlib.libs.floading.DragImageView;
import com.fenrotia.adlib.libs.floading.FloadingADManager;
import com.fenrotia.adlib.libs.floading.FloadingView;
import com.fenrotia.adlib.libs.floading.OnFloadingADListener;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The floating ad through FloadingADManager.showFloadingAD. */
@RunWith(RobolectricTestRunner.class)
public class FloadingAdTest {

    /**
     * Counted by the listener; the first test expects one onShowSuccess per rotation and the
     * second expects exactly one onFloadingClosed.
     */
    private int shown;
    private int closed;
    private final OnFloadingADListener listener = new OnFloadingADListener() {
        @Override
        public void onShowSuccess() {
            shown++;
        }

        @Override
        public void onShowFailed(String error) {
        }

        @Override
        public void onFloadingClicked() {
        }

        @Override
        public void onFloadingClosed() {
            closed++;
        }
    };

    /** Primes the cache with a first call, shows the ad with a second and returns its image. */
    private DragImageView show(MainActivity activity) throws Exception {
        FloadingADManager.getInstance().showFloadingAD(activity, listener);
        waitForCached(activity, Constants.getFloadingData01Key());
        assertEquals("4", received("/code.php", null).get(0).get("adstypeid"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is looked for as the last child of the content view, where the second call
        // places it; after the first call it must not be there.
        assertFalse("the first call only fetches",
                content.getChildAt(content.getChildCount() - 1) instanceof FloadingView);

        FloadingADManager.getInstance().showFloadingAD(activity, listener);
        waitFor("the show report", () -> received("/report", "0").size() == 1);
        FloadingView overlay = (FloadingView) content.getChildAt(content.getChildCount() - 1);
        DragImageView image = (DragImageView) overlay.getChildAt(0);
        waitFor("the stand-in's image", () -> image.getDrawable() instanceof BitmapDrawable);
        // advance(100) lets layout and pending posts run so the image has a size and position
        // before the tests touch it.
        advance(100);
        return image;
    }

    /** Touches the window at (x, y) within the view, then at each further (dx, dy) from there. */
    private static void touch(MainActivity activity, View view, float x, float y, float... moves) {
        // Converts the view-relative point to window coordinates, because
        // Activity.dispatchTouchEvent takes coordinates relative to the window.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        x += at[0];
        y += at[1];
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves come in (dx, dy) pairs and add up: touch(a, v, 32, 16, -20, 0, -30, -30) presses
        // at (32, 16), then moves to (12, 16) and (-18, -14), and lifts at the last point.
        for (int i = 0; i < moves.length; i += 2) {
            x += moves[i];
            y += moves[i + 1];
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void floatingAdRotatesReportsTheShownAdDragsOpensAndClosesOnTheCountdown() throws Exception {
        AdServer server = server();
        server.adCount = 2;
        MainActivity activity = startApp();
        DragImageView image = show(activity);
        // "41" is type 4, ad 1: the first ad shown must be the one reported.
        assertEquals("the shown ad is reported", "41", received("/report", "0").get(0).get("adsid"));

        // 3000 ms is one show_time, which rotates to ad 42 and calls onShowSuccess a second time.
        advance(3000);
        waitFor("rotation to the second ad", () -> received("/report", "0").size() == 2);
        settle();
        assertEquals("one show per show_time", 2, shown);
        assertEquals("42", received("/report", "0").get(1).get("adsid"));

        // The tap lands 5 px in from the bottom-left corner, away from the close mark at the
        // top-right, so it counts as a click on the ad.
        touch(activity, image, 5, image.getHeight() - 5);
        waitFor("the click report", () -> received("/report", "1").size() == 1);
        assertEquals("the click goes to the shown ad", "42", received("/report", "1").get(0).get("adsid"));
        waitFor("the target opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.codeUrl().replace("code.php", "target/42"), opened.getDataString());

        // The overlay's drag helper takes a drag over from the image once it passes the touch slop.
        int left = image.getLeft();
        int top = image.getTop();
        // The moves add up to (-80, -60) from the press point, far past the touch slop, so the
        // overlay takes over the drag and the image moves.
        touch(activity, image, 32, 16, -20, 0, -30, -30, -30, -30);
        assertNotEquals("a drag moves it", left + "," + top, image.getLeft() + "," + image.getTop());

        // The further 4000 ms runs the countdown out; closing clears the drawable and calls
        // onFloadingClosed once.
        advance(4000);
        assertEquals("the countdown closes it", 1, closed);
        assertNull(image.getDrawable());
        // The report count after the close is the baseline; 3500 ms more, past a show_time, must
        // add none.
        int reports = received("/report", null).size();
        advance(3500);
        assertEquals("no reports after the close", reports, received("/report", null).size());
    }

    @Test
    public void closeMarkAfterShowClosebtnTimeClosesTheAd() throws Exception {
        server();
        DragImageView image = show(startApp());
        // 2000 ms is past show_closebtn_time, so the close mark at the top-right corner responds
        // to the touch 2 px in from that corner.
        advance(2000);
        touch((MainActivity) image.getContext(), image, image.getWidth() - 2, 2);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals("closed at once, not again by the countdown", 1, closed);
        advance(3000);
        assertEquals(1, closed);
        // Closing through the mark sends no click report.
        assertTrue(received("/report", "1").isEmpty());
    }
}
