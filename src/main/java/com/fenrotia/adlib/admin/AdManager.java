/*
 * Holds the SDK's app credentials in one lazily created AdManager object. getInstance builds the
 * object on its first call and returns it afterwards, init checks its arguments and stores the
 * credentials and the current process name, and the getters read back what init stored. The
 * getters return null until an init call gets past all three checks. A failed check logs an error
 * and returns early, leaving any earlier values in place.
 */
package com.fenrotia.adlib.admin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.ProcessUtil;

public class AdManager {

    private static AdManager instance = null;

    private String appId;

    private String appSecret;

    private String processName;

    private static boolean initialized = false;

    private AdManager() {}

    public static AdManager getInstance() {
        if (null == instance) {
            // Created on the first call only; every later call returns this same object.
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * init needed information
     * @param context Context 
     * @param appId appId 
     * @param appSecret appSecret 
     * @param debugMode whether log output is enabled
     */
    public void init(Context context, String appId, String appSecret, boolean debugMode) {
        if (null == context) {
            Logger.log("AdManager Error:", "context can not be null!", Log.ERROR);
            return;
        }
        // TextUtils.isEmpty is true for both null and "", so an empty appId stops init just as
        // null does.
        if (TextUtils.isEmpty(appId)) {
            Logger.log("AdManager Error:", "appId can not be null!", Log.ERROR);
            return;
        }
        if (TextUtils.isEmpty(appSecret)) {
            Logger.log("AdManager Error:", "appSecret can not be null!", Log.ERROR);
            return;
        }
        // This runs before the success log below, so with debugMode false "init Success!" is not
        // written; the error logs above still follow whatever setting Logger had before.
        Logger.enabled = debugMode;
        this.appId = appId;
        this.appSecret = appSecret;
        initialized = true;
        // This is "" when the current pid is not in the running-process list (see ProcessUtil).
        this.processName = ProcessUtil.getCurrentProcessName(context);
        Logger.log("AdManager:", "init Success!", Log.INFO);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getProcessName() {
        return processName;
    }

}
