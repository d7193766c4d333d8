package com.tormeren.qinqinmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenrotia.adlib.admin.AdManager;
import com.tormeren.cordova.Shengads;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void hostLoadsShengadsAndInitialisesTheSdk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertNotNull(appView.getPluginManager().getPlugin("Shengads"));
        assertEquals("YOUR_APP_ID", AdManager.getInstance().getAppId());
        assertEquals("YOUR_APP_SECRET", AdManager.getInstance().getAppSecret());
    }
}
