/*
 * Drives the insert ad dialog through the plugin's showInsertAD and directly through
 * InsertADManager. The first call fetches slot 01; the second caches slot 02 and shows a dialog
 * about 1000 ms later. The dialog holds a ViewPager with one page per ad, reports each ad's show,
 * auto-scrolls, and on a tap opens the target, dismisses itself and asks for the next ad. The
 * second test ties the dialog to its activity: a destroy drops a pending show and dismisses a
 * showing dialog. Called twice in a row, the manager keeps one dialog and reports one close on
 * destroy.
 */
package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.advance;
import static com.tormeren.qinqinmh.AdTestSupport.closeViews;
import static com.tormeren.qinqinmh.AdTestSupport.exec;
import static com.tormeren.qinqinmh.AdTestSupport.received;
import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.settle;
import static com.tormeren.qinqinmh.AdTestSupport.startApp;
import static com.tormeren.qinqinmh.AdTestSupport.waitFor;
import static com.tormeren.qinqinmh.AdTestSupport.waitForCached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenrotia.adlib.libs.insert.InsertADManager;
import com.fenrotia.adlib.libs.insert.OnInsertADListener;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The insert ad dialog through the plugin's showInsertAD. */
@RunWith(RobolectricTestRunner.class)
public class InsertAdPluginTest {

    @Test
    public void secondShowDisplaysTheDialogThenATapOpensTheTargetAndShowsTheNext() throws Exception {
        AdServer server = server();
        server.adCount = 2;
        MainActivity activity = startApp();

        exec(activity, "showInsertAD", "[\"\"]");
        waitForCached(activity, Constants.getInsertData01Key());
        // Type id "5" marks an insert ad fetch.
        assertEquals("5", received("/code.php", null).get(0).get("adstypeid"));
        assertNull("the first call only fetches", ShadowDialog.getLatestDialog());

        exec(activity, "showInsertAD", "[\"\"]");
        waitForCached(activity, Constants.getInsertData02Key());
        // 900 ms is short of the 1000 ms delay, so no dialog exists yet; 200 ms more, 1100 in
        // total, passes it.
        advance(900);
        assertNull("shown after the 1000 ms delay", ShadowDialog.getLatestDialog());
        advance(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor("both show reports", () -> received("/report", "0").size() == 2);
        // Both reports leave at once, so they may arrive in either order.
        assertEquals("5152", received("/report", "0").stream().map(r -> r.get("adsid")).sorted()
                .reduce("", String::concat));
        View close = closeViews().get(0);
        // The pager is the third child of the close button's parent.
        ViewPager pager = (ViewPager) ((ViewGroup) close.getParent()).getChildAt(2);
        assertEquals("one page per ad", 2, pager.getChildCount());
        assertEquals(View.INVISIBLE, close.getVisibility());
        advance(2100);
        assertEquals("close button after show_closebtn_time", View.VISIBLE, close.getVisibility());
        // The pager moves to page 1, the second ad, after about 5 s.
        waitFor("the auto scroll after 5 s", () -> pager.getCurrentItem() == 1);

        // instantiateItem returns the ImageView for the current page, so the tap goes to the ad on
        // screen, ad 52.
        ImageView shown = (ImageView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        shown.performClick();
        waitFor("the click report", () -> received("/report", "1").size() == 1);
        assertEquals("52", received("/report", "1").get(0).get("adsid"));
        waitFor("the target opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.codeUrl().replace("code.php", "target/52"), opened.getDataString());
        // The dismissal after a tap is posted, so 500 ms must pass before the dialog stops
        // showing.
        advance(500);
        assertFalse("a tap dismisses the dialog", dialog.isShowing());
        // A third code.php request shows the tap led to fetching the next ad.
        waitFor("the next ad asked for", () -> received("/code.php", null).size() == 3);

        // 1100 ms covers the show delay again, after which a new Dialog object is showing.
        advance(1100);
        Dialog next = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, next);
        assertTrue(next.isShowing());
        closeViews().get(0).performClick();
        assertFalse("the close button dismisses it", next.isShowing());
    }

    @Test
    public void destroyingTheActivityDismissesTheDialogAndDropsAPendingShow() throws Exception {
        server();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        exec(first.get(), "showInsertAD", "[\"\"]");
        waitForCached(first.get(), Constants.getInsertData01Key());
        exec(first.get(), "showInsertAD", "[\"\"]");
        waitForCached(first.get(), Constants.getInsertData02Key());
        // After 500 ms the show is still pending, so destroying the activity here must stop it
        // before the delay ends at 1000 ms.
        advance(500);
        first.destroy();
        // 600 ms more passes the original delay; no dialog may appear for the destroyed activity.
        advance(600);
        assertNull("no dialog after its activity is gone", ShadowDialog.getLatestDialog());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // With a new activity a single call is enough for a dialog to show after 1100 ms;
        // destroying that activity must dismiss it at once.
        exec(second.get(), "showInsertAD", "[\"\"]");
        advance(1100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        second.destroy();
        assertFalse(dialog.isShowing());

        // Called twice in a row, the manager keeps one dialog up and closes it once on a destroy.
        ActivityController<MainActivity> third = Robolectric.buildActivity(MainActivity.class).setup();
        // A one-element array lets the anonymous listener change the count.
        int[] closed = {0};
        OnInsertADListener listener = new OnInsertADListener() {
            @Override
            public void onShowSuccess() {
            }

            @Override
            public void onShowFailed(String error) {
            }

            @Override
            public void onInsertClicked() {
            }

            @Override
            public void onInsertClosed() {
                closed[0]++;
            }
        };
        // These calls go straight to the manager with null settings, without the plugin.
        InsertADManager.getInstance().showInsertAD(third.get(), null, listener);
        Dialog older = ShadowDialog.getLatestDialog();
        InsertADManager.getInstance().showInsertAD(third.get(), null, listener);
        assertFalse("the next dialog replaces the one still showing", older.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The count is reset so that only the close caused by the destroy is counted, not one from
        // the replaced dialog.
        closed[0] = 0;
        third.destroy();
        assertEquals("closed once on a destroy", 1, closed[0]);
        settle();
    }
}
