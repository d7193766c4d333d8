/*
 * Checks three things about startup and the SDK. The host start loads the Shengads plugin and
 * initialises AdManager with an app id and secret. A plugin call with empty arguments is answered
 * through Cordova's native-to-JS queue with a JSON error and sends nothing to the server.
 * AdManager.init with a missing context, an empty id or an empty secret leaves the SDK without id
 * and secret. Every ad manager then logs the init-required error and makes no request.
 */
package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.advance;
import static com.tormeren.qinqinmh.AdTestSupport.appView;
import static com.tormeren.qinqinmh.AdTestSupport.closeViews;
import static com.tormeren.qinqinmh.AdTestSupport.exec;
import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.libs.fixed.FixedADManager;
import com.fenrotia.adlib.libs.fixed.foot.FixedFootADManager;
import com.fenrotia.adlib.libs.fixed.head.FixedHeadADManager;
import com.fenrotia.adlib.libs.floading.FloadingADManager;
import com.fenrotia.adlib.libs.insert.InsertADManager;
import com.fenrotia.adlib.libs.insert.InsertADSettings;
import com.fenrotia.adlib.libs.splash.SplashADManager;
import com.fenrotia.adlib.libs.splash.SplashADSettings;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adserver.AdServer;

import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The host start, a plugin call without args, the SDK's init checks. */
@RunWith(RobolectricTestRunner.class)
public class HostAndSdkTest {

    @Test
    public void hostLoadsShengadsAndInitialisesTheSdk() {
        MainActivity activity = startApp();
        assertNotNull(appView(activity).getPluginManager().getPlugin("Shengads"));
        // These literal values are what AdManager holds after the host activity starts.
        assertEquals("YOUR_APP_ID", AdManager.getInstance().getAppId());
        assertEquals("YOUR_APP_SECRET", AdManager.getInstance().getAppSecret());
    }

    @Test
    public void emptyArgsAreAnsweredWithCordovasJsonErrorAndShowNothing() throws Exception {
        AdServer server = server();
        MainActivity activity = startApp();
        // The private queue of the CordovaWebView is read by reflection to inspect what the plugin
        // sends back to JavaScript.
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(appView(activity), "nativeToJsMessageQueue");
        // The bridge mode that the page's cordova.js sets when it starts.
        queue.setBridgeMode(0);

        exec(activity, "showFootFixedAD", "[]");
        advance(1000);

        // popAndEncode removes and encodes the pending message; with bridge mode 0 set above, the
        // message is present and holds the plugin's JSON error.
        String answer = queue.popAndEncode(false);
        assertTrue(answer, answer.contains("F08 ShengadsshowFootFixedAD sJSON error"));
        assertTrue(closeViews().isEmpty());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void initChecksLeaveTheSdkUnsetAndEveryManagerRefusesBeforeInit() throws Exception {
        AdServer server = server();
        MainActivity activity = startApp();
        // Clearing the singleton field makes getInstance build a fresh, uninitialised AdManager,
        // undoing the init from the host start.
        ReflectionHelpers.setStaticField(AdManager.class, "instance", null);
        AdManager.getInstance().init(null, "id", "secret", true);
        // A null context and then an empty app id must each leave the id and secret null.
        AdManager.getInstance().init(activity, "", "secret", true);
        assertNull(AdManager.getInstance().getAppId());
        assertNull(AdManager.getInstance().getAppSecret());

        // Clearing the log first means only messages from the six calls below are counted.
        ShadowLog.clear();
        SplashADManager.getInstance().showSplashAD(activity, new SplashADSettings(), null);
        InsertADManager.getInstance().showInsertAD(activity, new InsertADSettings(), null);
        FixedFootADManager.getInstance().showFootFixedAD(activity, null);
        FixedHeadADManager.getInstance().showHeadFixedAD(activity, null);
        FixedADManager.getInstance().showFixedAD(activity, null, 100);
        FloadingADManager.getInstance().showFloadingAD(activity, null);
        advance(1000);
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && Constants.getInitRequiredMessage().equals(item.msg)) {
                refused++;
            }
        }
        // Each of the six managers must log the init-required error once and none may send a
        // request.
        assertEquals(6, refused);
        assertTrue(server.received.isEmpty());

        // A valid context and id with an empty secret is refused too.
        AdManager.getInstance().init(activity, "id", "", true);
        assertNull("an empty secret is refused too", AdManager.getInstance().getAppId());
    }
}
