package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.advance;
import static com.tormeren.qinqinmh.AdTestSupport.exec;
import static com.tormeren.qinqinmh.AdTestSupport.received;
import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.settle;
import static com.tormeren.qinqinmh.AdTestSupport.startApp;
import static com.tormeren.qinqinmh.AdTestSupport.waitFor;
import static com.tormeren.qinqinmh.AdTestSupport.waitForCached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotia.adlib.libs.splash.OnSplashADListener;
import com.fenrotia.adlib.libs.splash.SplashADManager;
import com.fenrotia.adlib.libs.splash.SplashADSettings;
import com.fenrotia.adlib.libs.splash.SplashView;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.network.util.JsonParser;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The splash ad through the plugin's showSplashAD (and its close on an activity destroy), and a
 * skip when no target is set.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAdPluginTest {

    /** The newest splash overlay over the content. */
    private static SplashView splash(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof SplashView) {
                return (SplashView) content.getChildAt(i);
            }
        }
        return null;
    }

    private static int cachedAds(Activity activity, String slotKey) throws Exception {
        String json = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(slotKey), "");
        return JsonParser.parseObject(json, AdInfoDataModel.class).adinfo.size();
    }

    @Test
    public void secondShowDisplaysTheSplashThenStartsTheTarget() throws Exception {
        AdServer server = server();
        MainActivity activity = startApp();

        exec(activity, "showSplashAD", "[\"\"]");
        waitForCached(activity, Constants.getSplashData01Key());
        assertEquals("1", received("/code.php", null).get(0).get("adstypeid"));
        advance(3100);
        assertNull("the first call only fetches", splash(activity));

        exec(activity, "showSplashAD", "[\"\"]");
        waitForCached(activity, Constants.getSplashData02Key());
        advance(2900);
        assertNull("not before the 3000 ms delay", splash(activity));
        advance(100);
        SplashView splash = splash(activity);
        ImageView image = (ImageView) splash.getChildAt(0);
        TextView skip = (TextView) splash.getChildAt(1);
        assertEquals("跳过\n3 s", skip.getText().toString());
        waitFor("the show report", () -> received("/report", "0").size() == 1);
        assertEquals("11", received("/report", "0").get(0).get("adsid"));
        waitFor("the stand-in's image", () -> image.getDrawable() instanceof BitmapDrawable);

        image.performClick();
        waitFor("the click report", () -> received("/report", "1").size() == 1);
        waitFor("the target opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.codeUrl().replace("code.php", "target/11"), opened.getDataString());

        advance(1000);
        assertEquals("跳过\n2 s", skip.getText().toString());
        assertFalse(activity.isFinishing());
        advance(3000);
        Intent target = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thirdShowDisplaysSlotTwoAndRefillsSlotOne() throws Exception {
        AdServer server = server();
        MainActivity activity = startApp();
        exec(activity, "showSplashAD", "[\"\"]");
        waitForCached(activity, Constants.getSplashData01Key());
        server.adCount = 2;
        exec(activity, "showSplashAD", "[\"\"]");
        waitForCached(activity, Constants.getSplashData02Key());
        assertEquals(2, cachedAds(activity, Constants.getSplashData02Key()));
        advance(3000);

        server.adCount = 3;
        exec(activity, "showSplashAD", "[\"\"]");
        waitFor("slot 1 refilled", () -> cachedAds(activity, Constants.getSplashData01Key()) == 3);
        assertEquals(2, cachedAds(activity, Constants.getSplashData02Key()));
        advance(3000);
        assertEquals("slot 2's two ads", "跳过\n6 s", ((TextView) splash(activity).getChildAt(1)).getText().toString());
    }

    @Test
    public void skipWithoutATargetRemovesTheSplashOnceAndStopsItsImages() throws Exception {
        AdServer server = server();
        server.adCount = 2;
        MainActivity activity = startApp();
        int[] closed = {0};
        OnSplashADListener listener = new OnSplashADListener() {
            @Override
            public void onShowSuccess() {
            }

            @Override
            public void onShowFailed(String error) {
            }

            @Override
            public void onSplashClicked() {
            }

            @Override
            public void onSplashClosed() {
                closed[0]++;
            }
        };
        SplashADManager.getInstance().showSplashAD(activity, new SplashADSettings(), listener);
        waitForCached(activity, Constants.getSplashData01Key());
        SplashADManager.getInstance().showSplashAD(activity, new SplashADSettings(), listener);
        waitFor("the show report", () -> received("/report", "0").size() == 1);

        splash(activity).getChildAt(1).performClick();
        assertNull(splash(activity));
        assertFalse(activity.isFinishing());
        assertEquals(1, closed[0]);
        advance(4000);
        settle();
        assertEquals("no image after the skip", 1, received("/report", "0").size());
    }

    @Test
    public void destroyingTheActivityStopsTheCountdown() throws Exception {
        server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        exec(activity, "showSplashAD", "[\"\"]");
        waitForCached(activity, Constants.getSplashData01Key());
        exec(activity, "showSplashAD", "[\"\"]");
        advance(3000);
        assertTrue(splash(activity) != null);

        controller.pause().stop().destroy();
        advance(5000);
        assertNull("no target started after the destroy", shadowOf(activity).getNextStartedActivity());
    }
}
