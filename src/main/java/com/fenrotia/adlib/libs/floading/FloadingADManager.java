/*
 * Shows a floating ad over an activity from ad data cached in shared preferences, and refreshes
 * that cache over the network. showFloadingAD first checks that AdManager holds an app id and a
 * secret. It then hooks a lifecycle watcher into the application, dismisses any earlier view and
 * picks one of two cached slots to display. After that it calls requestAd, whose answer is stored
 * in a slot chosen by the request code. The two slots and their two show flags persist in
 * preferences, so successive calls alternate between the slots. The single manager from
 * getInstance keeps the last activity, listener and view, and requestAd's callback and
 * ActivityWatcher read them later.
 */
package com.fenrotia.adlib.libs.floading;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.config.ServerUrls;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.network.util.JsonParser;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.image.ImageLoader;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * Fields hold the state of the latest accepted showFloadingAD call, so a newer call changes what a
 * pending requestAd callback and ActivityWatcher work with.
 */
public class FloadingADManager {

    /**
     * Cleared to null on every accepted show call and passed to FloadingView.show as it is.
     */
    private FloadingADSettings settings;
    private OnFloadingADListener listener;
    /**
     * Activity of the latest show call; requestAd uses it as the context for preferences and image
     * loading, also inside its asynchronous callback, and ActivityWatcher compares destroyed
     * activities against it.
     */
    private Activity activity;
    /**
     * View returned by the latest FloadingView.show; dismissed before a new one is built and reset
     * when an activity of its activity's class is destroyed.
     */
    private FloadingView floadingView;

    /**
     * One watcher object for the manager's whole lifetime, so the unregister-then-register pair in
     * showFloadingAD always refers to the same instance.
     */
    private ActivityWatcher lifecycleWatcher = new ActivityWatcher();

    private static FloadingADManager instance = null;

    private static Handler handler = new Handler();

    private FloadingADManager() {

    }

    /**
     * Creates the shared manager on the first call and returns that same object on every later
     * call.
     */
    public static FloadingADManager getInstance() {
        if (instance == null) {
            instance = new FloadingADManager();
        }
        return instance;
    }

    /**
     * Logs and returns when the activity is null or AdManager lacks an app id or secret; nothing
     * is shown or requested then. Otherwise it shows from the cache when a slot fits and fires at
     * most one requestAd, whose code tells the callback which slot to refill.
     */
    public void showFloadingAD(Activity activity, OnFloadingADListener listener) {
        if (activity == null) {
            Logger.log(Constants.getFloadingAdErrorTag(), "context can not be null!", Log.ERROR);
        } else {
            if (TextUtils.isEmpty(AdManager.getInstance().getAppId())) {
                Logger.log(Constants.getFloadingAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            } else {
                if (TextUtils.isEmpty(AdManager.getInstance().getAppSecret())) {
                    Logger.log(Constants.getFloadingAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
                } else {
                    this.activity = activity;
                    this.settings = null;
                    this.listener = listener;

                    // Unregistering first means repeated calls leave a single registration of the
                    // watcher, so onActivityDestroyed does not run twice per event; removing a
                    // watcher that was never registered does nothing.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleWatcher);
                    activity.getApplication().registerActivityLifecycleCallbacks(lifecycleWatcher);

                    // Stops the earlier view's countdown and image rotation, and gives its
                    // listener onFloadingClosed before a new view replaces it.
                    if (floadingView != null) {
                        floadingView.dismiss();
                    }

                    // Each slot holds a raw JSON answer stored by requestAd; an empty string means
                    // the slot has not been filled yet.
                    String floadingData01 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingData01Key()), "");
                    String floadingData02 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingData02Key()), "");

                    // The flags record which slot was shown last; every branch below writes them
                    // as an opposite pair.
                    boolean isShowFloading01Data = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading01DataKey()), false);
                    boolean isShowFloading02Data = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading02DataKey()), false);
                    // Successive calls starting from an empty cache: the 1st shows nothing and
                    // fetches into slot 01 (501); the 2nd shows 01 and fetches into 02 (502); the
                    // 3rd, with flag 01 set, shows 02 and refetches 01 (503); the 4th, with flag
                    // 02 set, shows 01 and refetches 02 (504). From then on the 3rd and 4th cases
                    // alternate.
                    if (TextUtils.isEmpty(floadingData01) && TextUtils.isEmpty(floadingData02)) {
                        requestAd(501);
                    } else if (!TextUtils.isEmpty(floadingData01) && TextUtils.isEmpty(floadingData02)) {
                        try {
                            // The cached string is parsed again on each show. A parse failure is
                            // caught and printed, and the flag update and refresh below still run,
                            // so the rotation advances and the slot is fetched again in its turn.
                            AdInfoDataModel adInfoDataModel = JsonParser.parseObject(floadingData01, AdInfoDataModel.class);
                            // Only a non-empty ad list builds a view; with an empty list the slot
                            // still counts as shown.
                            if (adInfoDataModel.adinfo != null && adInfoDataModel.adinfo.size() > 0) {
                                floadingView = (new FloadingView(FloadingADManager.this.activity)).show(activity, adInfoDataModel, settings, FloadingADManager.this.listener, FloadingADManager.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading01DataKey()), true);
                        SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading02DataKey()), false);
                        requestAd(502);
                    } else if (!TextUtils.isEmpty(floadingData01) && !TextUtils.isEmpty(floadingData02) && isShowFloading01Data && !isShowFloading02Data) {
                        try {
                            AdInfoDataModel adInfoDataModel = JsonParser.parseObject(floadingData02, AdInfoDataModel.class);
                            if (adInfoDataModel.adinfo != null && adInfoDataModel.adinfo.size() > 0) {
                                floadingView = (new FloadingView(FloadingADManager.this.activity)).show(activity, adInfoDataModel, settings, FloadingADManager.this.listener, FloadingADManager.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading02DataKey()), true);
                        SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading01DataKey()), false);
                        requestAd(503);
                    } else if (!TextUtils.isEmpty(floadingData01) && !TextUtils.isEmpty(floadingData02) && !isShowFloading01Data && isShowFloading02Data) {
                        try {
                            AdInfoDataModel adInfoDataModel = JsonParser.parseObject(floadingData01, AdInfoDataModel.class);
                            if (adInfoDataModel.adinfo != null && adInfoDataModel.adinfo.size() > 0) {
                                floadingView = (new FloadingView(FloadingADManager.this.activity)).show(activity, adInfoDataModel, settings, FloadingADManager.this.listener, FloadingADManager.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading01DataKey()), true);
                        SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFloading02DataKey()), false);
                        requestAd(504);
                    }
                }
            }
        }
    }

    // fetches fresh ad data and caches it in the slot chosen by the request code
    private void requestAd(final int requestCode) {
        // The queue, use_yl and cookie expiry come from the last accepted answer, with defaults of
        // empty, 0 and 0 before the first one, and are sent back to the server in this request.
        String userAdsQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingUserAdsQueueKey()), "");
        int useYl = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFloadingUseYlKey()), 0);
        long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFloadingCookieExpireKey()), 0L);

        // TreeMap keeps the keys sorted, so SignUtil.sign walks them in a fixed order whatever the
        // order of the puts below.
        Map<String, String> values = new TreeMap<String, String>();

        values.put(Constants.getMarker(), Constants.getGetAdKey());
        values.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        values.put(Constants.getAdsTypeIdKey(), Constants.getCode4());
        values.put(Constants.getUserAdsQueueKey(), userAdsQueue);
        values.put(Constants.getUseYlKey(), String.valueOf(useYl));
        values.put(Constants.getCookieExpireKey(), String.valueOf(cookieExpire));

        // The signature is computed over values before addParam attaches it, so the sign entry
        // itself is not among the signed fields.
        NetworkLoader.newRequestBuilder()
                .url(ServerUrls.getCodeUrl())
                .params(values)
                .addParam(Constants.getSignKey(), SignUtil.sign(values))
                .responseType(AdInfoDataModel.class)
                .build()
                .execute(new ResponseCallback() {
                    // A failed fetch only logs; the slot keeps its previous data and the listener
                    // is not told.
                    @Override
                    public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                        Logger.log(Constants.getFloadingAdErrorTag(), Constants.getFloadingAdErrorMessage(), Log.ERROR);
                    }

                    @Override
                    public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                        Log.e("splash", "floading:" + response);
                        // A null parsed object or an ok other than 1 leaves both the cache and the
                        // stored server state untouched.
                        if (parsed != null) {
                            AdInfoDataModel adInfoDataModel = (AdInfoDataModel) parsed;
                            if (adInfoDataModel.ok == 1) {
                                // preload the images
                                // An answer without an ad list has nothing to load.
                                if (adInfoDataModel.adinfo != null) {
                                    for (AdInfoDataModel.AdInfoModel adInfoModel : adInfoDataModel.adinfo) {
                                        ImageLoader.with(FloadingADManager.this.activity).load(adInfoModel.imgurl)
                                                .into(new ImageView(FloadingADManager.this.activity));
                                    }
                                }
                                // Saved so the next requestAd sends these values back.
                                SharedPrefs.putInt2(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingUseYlKey()), adInfoDataModel.use_yl);
                                SharedPrefs.putEncryptedString(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingUserAdsQueueKey()), adInfoDataModel.user_ads_queue);
                                SharedPrefs.putLong2(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingCookieExpireKey()),
                                        adInfoDataModel.cookie_expire);
                                // The raw response, not the parsed object, is cached so
                                // showFloadingAD can parse it later; 501 and 503 refill slot 01,
                                // 502 and 504 refill slot 02, and no caller shown passes any other
                                // code.
                                switch (requestCode) {
                                    case 501:
                                        SharedPrefs.putEncryptedString(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingData01Key()), response);
                                        break;
                                    case 502:
                                        SharedPrefs.putEncryptedString(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingData02Key()), response);
                                        break;
                                    case 503:
                                        SharedPrefs.putEncryptedString(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingData01Key()), response);
                                        break;
                                    case 504:
                                        SharedPrefs.putEncryptedString(FloadingADManager.this.activity, KeyEncoder.encode(Constants.getFloadingData02Key()), response);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onAfter(int id, boolean isCacheData) {

                    }
                });
    }

    /**
     * Registered on the whole application, so it hears the lifecycle of every activity; only
     * destruction is acted on.
     */
    public class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity destroyedActivity) {
            // Nothing to do before the first show, or when the last call built no view.
            if (FloadingADManager.this.activity == null) {
                return;
            }
            if (floadingView == null) {
                return;
            }
            // Matching is by simple class name, so any destroyed activity of the same class, even
            // another instance, resets the view; reset stops its timers and calls
            // onFloadingClosed.
            String currentActivityName = FloadingADManager.this.activity.getClass().getSimpleName();
            String paramActivityName = destroyedActivity.getClass().getSimpleName();
            if (currentActivityName.equals(paramActivityName)) {
                floadingView.reset();
            }
        }
    }
}
