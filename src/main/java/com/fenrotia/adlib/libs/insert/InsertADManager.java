/*
 * Shows an interstitial ad dialog from one of two cached server responses and, once a slot is
 * chosen, requests a fresh response to refill a slot. showInsertAD checks the activity and app
 * credentials, picks slot 1 or 2 from two stored strings and two flags, tries to show that cached
 * ad, flips the flags and calls requestInsertAd with a code from 401 to 404. The request callback
 * caches the response in the slot the code names and preloads the ad images. The singleton keeps
 * the latest activity, settings, listener and dialog, which the inner lifecycle handler reads to
 * dismiss the dialog when a same-named activity is destroyed.
 */
package com.fenrotia.adlib.libs.insert;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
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

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 插屏广告管理器
 */

public class InsertADManager {
    /**
     * Created lazily on the first getInstance call and then kept, so every caller shares these
     * fields.
     */
    private static InsertADManager instance = null;
    private Activity activity;
    private InsertADSettings settings;
    private OnInsertADListener listener;
    /**
     * One handler object for the manager's lifetime, so the unregister-then-register pair in
     * showInsertAD and the unregister in onActivityDestroyed all act on the same instance.
     */
    private ActivityLifecycleHandler lifecycleHandler = new ActivityLifecycleHandler();
    private InsertADDialog insertAd;

    /**
     * 获得实例
     *
     * @return 返回实例
     */
    public static InsertADManager getInstance() {
        if (instance == null) {
            instance = new InsertADManager();
        }
        return instance;
    }

    /**
     * 功能描述：私造函数，单例模式
     */
    private InsertADManager() {
    }

    /**
     * 显示插屏广告
     *
     * @param activity
     * @param settings 广告配置
     * @param listener 广告监听
     */
    public void showInsertAD(Activity activity, InsertADSettings settings, OnInsertADListener listener) {
        if (activity == null) {
            Logger.log(Constants.getInsertAdErrorTag(), "context can not be null!", Log.ERROR);
            return;
        }

        // Both credentials come from AdManager and must be set first; if either is empty the call
        // logs and returns before any field is replaced, so the previous activity, settings and
        // listener stay.
        String appId = AdManager.getInstance().getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.log(Constants.getInsertAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }

        String appSecret = AdManager.getInstance().getAppSecret();
        if (TextUtils.isEmpty(appSecret)) {
            Logger.log(Constants.getInsertAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }

        // These fields are overwritten on every call that gets this far; requestInsertAd and the
        // lifecycle handler read this latest activity.
        this.activity = activity;
        this.settings = settings;
        this.listener = listener;
        // A dialog still showing from an earlier call is closed before the next one is built, so
        // only one is up, and its close button closes it.
        if (insertAd != null && insertAd.isShowing()) {
            insertAd.dismissAd();
        }
        // Lets the handler dismiss the dialog when an activity of the same class is destroyed. It
        // is registered once, however often this is called.
        this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleHandler);
        this.activity.getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);

        String data01 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getInsertData01Key()), "");
        String data02 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getInsertData02Key()), "");
        // The two flags record which slot was shown last and read as false until first written.
        boolean isShowInsert01Data = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert01DataKey()), false);
        boolean isShowInsert02Data = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert02DataKey()), false);

        // Slots rotate: an empty cache sends 401 and shows nothing; the next call shows slot 1 and
        // sends 402, which fills slot 2; then slot 2 shows with 403 refilling slot 1, then slot 1
        // with 404 refilling slot 2, alternating. If both slots are set but the flags are equal,
        // or only slot 2 is set, no branch runs and no request is sent.
        if (TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {
            // 没有缓存的显示。
            requestInsertAd(401);
        } else if (!TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {
            // 当前显示1，缓存显示2。
            try {
                // If parsing throws or adinfo is empty no dialog is built, but the flags below
                // still flip and the refill request still goes out.
                AdInfoDataModel model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (model.adinfo != null && model.adinfo.size() > 0) {
                    // insertAd is replaced only when a dialog is shown; otherwise it keeps the
                    // earlier one.
                    insertAd = new InsertADDialog(activity).showInsertAd(activity, model, settings, listener, InsertADManager.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 缓存显示2
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert01DataKey()), true);
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert02DataKey()), false);
            requestInsertAd(402);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && isShowInsert01Data && !isShowInsert02Data) {
            // 当前显示2，缓存显示1。
            try {
                AdInfoDataModel model = JsonParser.parseObject(data02, AdInfoDataModel.class);
                if (model.adinfo != null && model.adinfo.size() > 0) {
                    insertAd = new InsertADDialog(activity).showInsertAd(activity, model, settings, listener, InsertADManager.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 缓存显示1
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert02DataKey()), true);
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert01DataKey()), false);
            requestInsertAd(403);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && !isShowInsert01Data && isShowInsert02Data) {
            // 当前显示1，缓存显示2。
            try {
                AdInfoDataModel model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (model.adinfo != null && model.adinfo.size() > 0) {
                    insertAd = new InsertADDialog(activity).showInsertAd(activity, model, settings, listener, InsertADManager.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 缓存显示2
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert01DataKey()), true);
            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowInsert02DataKey()), false);
            requestInsertAd(404);
        }
    }

    /**
     * 加载广告
     */
    private void requestInsertAd(final int requestCode) {
        // These three values are the ones saved from the last ok response and are sent back with
        // each request; before any, they default to an empty string, 0 and 0.
        String user_ads_queue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getInsertUserAdsQueueKey()), "");
        int use_yl = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getInsertUseYlKey()), 0);
        long cookie_expire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getInsertCookieExpireKey()), 0L);

        // A TreeMap iterates its keys in sorted order, so sign sees the parameters in a fixed
        // order whatever order they are put in.
        Map<String, String> params = new TreeMap<>();
        params.put(Constants.getMarker(), Constants.getGetAdKey());
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        params.put(Constants.getAdsTypeIdKey(), Constants.getCode5());
        params.put(Constants.getUserAdsQueueKey(), user_ads_queue);
        params.put(Constants.getUseYlKey(), String.valueOf(use_yl));
        params.put(Constants.getCookieExpireKey(), String.valueOf(cookie_expire));
        NetworkLoader.newRequestBuilder()
                .url(ServerUrls.getCodeUrl())
                .params(params)
                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                .responseType(AdInfoDataModel.class)
                .build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                Log.e("splash", "Insert:" + response);
                // A null parse or an ok other than 1 caches nothing, leaving both slots and the
                // saved values as they were.
                if (parsed != null){
                    AdInfoDataModel model = (AdInfoDataModel) parsed;
                    if (model.ok == 1) {
                        // 预加载广告图片。
                        List<AdInfoDataModel.AdInfoModel> dataList = model.adinfo;
                        // An answer without an ad list has nothing to load.
                        if (dataList != null) {
                            for (AdInfoDataModel.AdInfoModel data : dataList) {
                                // Each image is loaded into a new ImageView that is never
                                // attached, so it is fetched before the dialog needs it.
                                ImageLoader.with(activity).load(data.imgurl).into(new ImageView(activity));
                            }
                        }

                        // 缓存
                        SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getInsertUseYlKey()), model.use_yl);
                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertUserAdsQueueKey()), model.user_ads_queue);
                        SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getInsertCookieExpireKey()), model.cookie_expire);
                        // The raw response string is cached, and showInsertAD parses it later; 401
                        // and 403 write slot 1, 402 and 404 write slot 2, and any other code
                        // writes no slot.
                        switch (requestCode) {
                            case 401:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertData01Key()), response);
                                break;
                            case 402:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertData02Key()), response);
                                break;
                            case 403:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertData01Key()), response);
                                break;
                            case 404:
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertData02Key()), response);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                // Failures are only logged; the caches keep their old contents, while the flags
                // were already flipped by the caller.
                Logger.log(Constants.getInsertAdErrorTag(), Constants.getInsertAdErrorMessage(), Log.ERROR);
            }

            @Override
            public void onAfter(int id, boolean isCacheData) {
            }
        });
    }

    /**
     * Of its callbacks, only onActivityDestroyed does anything.
     */
    public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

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
            // Nothing to dismiss until a call has stored an activity and built a dialog.
            if (InsertADManager.this.activity == null || insertAd == null) {
                return;
            }
            // Activities match by simple class name, so any destroyed instance of a same-named
            // class, not only the stored one, closes the dialog and unregisters the handler until
            // the next showInsertAD registers it again.
            if (InsertADManager.this.activity.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                insertAd.dismissAd();
                InsertADManager.this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleHandler);
            }
        }
    }

}
