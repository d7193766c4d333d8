/*
 * Shows a splash ad from one of two cached, encrypted ad responses and refetches the other slot
 * through a signed network request. showSplashAD checks that AdManager has an app id and secret,
 * then stores the activity, settings and listener in the singleton and registers the lifecycle
 * handler. It picks the slot to show from the two cached strings and their shown flags.
 * requestSplashAd sends back the queue, yl and cookie-expire values saved from the previous
 * answer. On ok == 1 it preloads the images, saves the new values and writes the raw response into
 * the slot its request code names. The handler releases the splash view when an activity of the
 * stored class is destroyed.
 */
package com.fenrotia.adlib.libs.splash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.config.ServerUrls;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.network.util.JsonParser;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.image.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 开屏广告管理器
 */

public class SplashADManager {
    /**
     * Lazily created singleton, so the activity, settings, listener and current view are shared
     * by every showSplashAD call.
     */
    private static SplashADManager instance = null;
    /**
     * Activity from the latest showSplashAD call. requestSplashAd and its callback use it for
     * preferences and image loading, so a request started earlier writes through the newest
     * activity.
     */
    private Activity activity;
    /**
     * Stored from the latest call, while SplashView.show receives the parameter directly.
     */
    private SplashADSettings settings;
    /**
     * Stored from the latest call; show is also handed the parameter directly.
     */
    private OnSplashADListener listener;
    /**
     * One object is kept for the manager's lifetime, so every unregister call acts on the same
     * instance that was registered.
     */
    private ActivityLifecycleHandler lifecycleHandler = new ActivityLifecycleHandler();
    /**
     * View returned by the latest SplashView.show. It stays set after release, and a call that
     * shows nothing leaves the older view here.
     */
    private SplashView splashView;

    /**
     * 获得实例
     *
     * @return 返回实例
     */
    public static SplashADManager getInstance() {
        // Created on the first call and shared by every caller afterwards.
        if (instance == null) {
            instance = new SplashADManager();
        }
        return instance;
    }

    /**
     * 功能描述：私造函数，单例模式
     */
    private SplashADManager() {
    }

    /**
     * 显示开屏广告
     *
     * @param activity
     * @param settings 广告配置
     * @param listener 广告监听
     */
    public void showSplashAD(Activity activity, SplashADSettings settings, OnSplashADListener listener) {
        // Returns before any field changes, so the previous activity, listener and view stay in
        // place.
        if (activity == null) {
            Logger.log(Constants.getSplashAdErrorTag(), "context can not be null!", Log.ERROR);
            return;
        }

        String appId = AdManager.getInstance().getAppId();
        // No request is sent either, so the slots stay empty until initialization supplies both an
        // id and a secret.
        if (TextUtils.isEmpty(appId)) {
            Logger.log(Constants.getSplashAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }

        String appSecret = AdManager.getInstance().getAppSecret();
        if (TextUtils.isEmpty(appSecret)) {
            Logger.log(Constants.getSplashAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }

        // Overwritten on every call, including when this call ends up showing nothing.
        this.activity = activity;
        this.settings = settings;
        this.listener = listener;
        // Lets the handler release the view when an activity of the same class is destroyed. It is
        // registered once, however often this is called.
        this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleHandler);
        this.activity.getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);

        // Each slot holds a raw response string, and the flags record which slot was shown last.
        // The defaults, "" and false, apply until something is stored.
        String data01 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getSplashData01Key()), "");
        String data02 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getSplashData02Key()), "");
        boolean isShowSplash01Data = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash01DataKey()), false);
        boolean isShowSplash02Data = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash02DataKey()), false);

        // Example: the first call finds both slots empty, shows nothing and fills slot 01 with
        // code 101. The next call shows slot 01 and fills slot 02 with code 102.
        if (TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {
            // 没有缓存的显示。
            requestSplashAd(101);
        } else if (!TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {
            // 当前显示1，缓存显示2。
            try {
                // Any exception from parsing or showing is caught and printed, and the flag writes
                // and refetch below still run. An empty ad list shows nothing but still counts as
                // shown.
                AdInfoDataModel model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (model.adinfo != null && model.adinfo.size() > 0) {
                    splashView = new SplashView(activity).show(activity, model, settings, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 缓存显示2
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash01DataKey()), true);
            // Marking slot 01 as shown means that once slot 02 is filled, the next call takes the
            // branch that shows slot 02.
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash02DataKey()), false);
            // Code 102 fills slot 02, the slot that is empty now.
            requestSplashAd(102);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && isShowSplash01Data && !isShowSplash02Data) {
            // 当前显示2，缓存显示1。
            try {
                // Shows slot 02, and the flags then flip so the next call shows slot 01.
                AdInfoDataModel model = JsonParser.parseObject(data02, AdInfoDataModel.class);
                if (model.adinfo != null && model.adinfo.size() > 0) {
                    splashView = new SplashView(activity).show(activity, model, settings, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 缓存显示1
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash02DataKey()), true);
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash01DataKey()), false);
            // Code 103 refills slot 01, the slot not shown on this call, so the next call shows
            // fresher data.
            requestSplashAd(103);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && !isShowSplash01Data && isShowSplash02Data) {
            // 当前显示1，缓存显示2。
            try {
                // Shows slot 01 after slot 02 was shown last.
                AdInfoDataModel model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (model.adinfo != null && model.adinfo.size() > 0) {
                    splashView = new SplashView(activity).show(activity, model, settings, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 缓存显示2
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash01DataKey()), true);
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowSplash02DataKey()), false);
            // Code 104 refills slot 02. When both slots are filled and both flags hold the same
            // value, no branch matches, and nothing is shown or requested.
            requestSplashAd(104);
        }
    }

    /**
     * 加载广告
     */
    private void requestSplashAd(final int requestCode) {
        // Values saved from the last successful answer; the first request sends "", 0 and 0.
        String user_ads_queue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getSplashUserAdsQueueKey()), "");
        int use_yl = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getSplashUseYlKey()), 0);
        long cookie_expire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getSplashCookieExpireKey()), 0L);

        // A TreeMap iterates its keys in sorted order, and this same map is passed to
        // SignUtil.sign.
        Map<String, String> params = new TreeMap<>();
        params.put(Constants.getMarker(), Constants.getGetAdKey());
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        // getCode1 marks the splash ad type, where FixedADManager sends getCode6.
        params.put(Constants.getAdsTypeIdKey(), Constants.getCode1());
        params.put(Constants.getUserAdsQueueKey(), user_ads_queue);
        params.put(Constants.getUseYlKey(), String.valueOf(use_yl));
        params.put(Constants.getCookieExpireKey(), String.valueOf(cookie_expire));
        // SignUtil.sign runs on params before addParam adds its result under the sign key.
        NetworkLoader.newRequestBuilder()
                .url(ServerUrls.getCodeUrl())
                .params(params)
                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                .responseType(AdInfoDataModel.class)
                .build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                // A null parsed object, or ok other than 1, leaves every stored value unchanged.
                if (parsed != null) {
                    AdInfoDataModel model = (AdInfoDataModel) parsed;
                    if (model.ok == 1) {
                        // 预加载广告图片。
                        List<AdInfoDataModel.AdInfoModel> dataList = model.adinfo;
                        // An answer without an ad list has nothing to load.
                        if (dataList != null) {
                            for (AdInfoDataModel.AdInfoModel data : dataList) {
                                // Each image loads into a new, unattached ImageView, so the loader
                                // fetches it before the splash needs it.
                                ImageLoader.with(activity).load(data.imgurl).into(new ImageView(activity));
                            }
                        }

                        // 缓存
                        SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getSplashUseYlKey()), model.use_yl);
                        // These saved values go out with the next requestSplashAd call.
                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashUserAdsQueueKey()), model.user_ads_queue);
                        SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getSplashCookieExpireKey()), model.cookie_expire);
                        // Codes 101 and 103 fill slot 01, and codes 102 and 104 fill slot 02. Any
                        // other code stores only the values saved above.
                        switch (requestCode) {
                            case 101:
                                // The raw response text is stored, not the parsed model, so
                                // showSplashAD parses it again with JsonParser.
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashData01Key()), response);
                                break;
                            case 102:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashData02Key()), response);
                                break;
                            case 103:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashData01Key()), response);
                                break;
                            case 104:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashData02Key()), response);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                // Only logs: the slots, flags and saved values stay as they were, and the listener
                // is not called.
                Logger.log(Constants.getSplashAdErrorTag(), Constants.getSplashAdErrorMessage(), Log.ERROR);
            }

            @Override
            public void onAfter(int id, boolean isCacheData) {
            }
        });
    }

    public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

        /**
         * Of these callbacks, only onActivityDestroyed does any work.
         */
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
        public void onActivityDestroyed(Activity activity) {
            // There is nothing to release before a view has been shown.
            if (SplashADManager.this.activity == null || splashView == null) {
                return;
            }
            // Compares simple class names, so destroying any instance of the same activity class
            // stops the splash countdown and unregisters the handler.
            if (SplashADManager.this.activity.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                // The splashView field still refers to the released view after this.
                splashView.release();
                // The handler stays unregistered until the next showSplashAD call registers it
                // again.
                SplashADManager.this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleHandler);
            }
        }
    }

}
