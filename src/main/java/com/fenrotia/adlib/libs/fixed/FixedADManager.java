/*
 * Shows a fixed ad popup at a given vertical position, using one of two cached, encrypted ad
 * responses, and refreshes one slot through a signed network request. showFixedAD checks that
 * AdManager holds an app id and secret, then stores the activity, listener and position in the
 * shared singleton and registers the lifecycle listener. It then picks a slot from the two cached
 * strings and their shown flags and hands it to FixedADPopup. requestAd sends back the queue, yl
 * and cookie-expire values saved from the previous answer. Its callback saves the new values and
 * writes the raw response into the slot its request code names. LifecycleListener closes the popup
 * when an activity whose class has the stored activity's simple name is destroyed.
 */
package com.fenrotia.adlib.libs.fixed;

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

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

//定屏广告管理类，广告显示在指定的纵坐标
public class FixedADManager {

    /**
     * Activity from the latest showFixedAD call. requestAd and its callback use it as the context
     * for preferences and image loading, so requestAd depends on showFixedAD having set it first.
     */
    private Activity activity;

    /**
     * Created on the first getInstance call, after which every caller shares the activity, popup,
     * listener and position held here.
     */
    private static FixedADManager instance = null;
    /**
     * Reset to null on every showFixedAD call and handed to the popup as it is.
     */
    private FixedADSettings adSettings;
    /**
     * Popup returned by the latest display call; it is closed before another show or when the
     * matching activity is destroyed.
     */
    private FixedADPopup fixedPopup;
    /**
     * Vertical coordinate handed to display for the popup.
     */
    private int position;

    /**
     * Stored from the latest call, while display receives the parameter directly.
     */
    private OnFixedADListener listener;

    public static FixedADManager getInstance() {
        if (instance == null) {
            instance = new FixedADManager();
        }
        return instance;
    }

    private FixedADManager() {

    }

    /**
     * Shows the fixed ad at y = position from one of two cached responses and refreshes one slot
     * in the background. The first call shows nothing: both slots are empty, so it only fetches
     * into slot 01. When both slots are filled but both flags are equal, no branch matches, and
     * nothing is shown or requested. A null context or an empty app id or secret only logs and
     * returns.
     */
    public void showFixedAD(Activity context, final OnFixedADListener listener, int position) {

        //参数验证
        if (context == null) {
            // Returns before any field changes, so an earlier popup, activity and listener stay in
            // place.
            Logger.log(Constants.getFixedAdErrorTag(), "context can not be null!", Log.ERROR);
            return;
        }
        // The same message is logged for a missing id or secret, and no request is sent, so the
        // slots stay empty until initialization supplies both.
        if (TextUtils.isEmpty(AdManager.getInstance().getAppId())) {
            Logger.log(Constants.getFixedAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }
        if (TextUtils.isEmpty(AdManager.getInstance().getAppSecret())) {
            Logger.log(Constants.getFixedAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }

        // Overwritten on every call, so the callback of a request still pending from an earlier
        // call writes through the newest activity.
        this.activity = context;
        this.adSettings = null;
        this.listener = listener;
        this.position = position;

        // A popup that exists but is no longer showing is left as it is and is simply replaced by
        // the next display.
        if (fixedPopup != null && fixedPopup.isShowing()) {
            fixedPopup.close();
            fixedPopup = null;
        }
        //注册上下文生命周期监听器
        context.getApplication().unregisterActivityLifecycleCallbacks(lifecycleListener);
        // Unregistering first keeps repeated calls from registering the same listener object
        // twice.
        context.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);

        //读取两条缓存数据及展示标志
        String data01 = SharedPrefs.getEncryptedString(context, KeyEncoder.encode(Constants.getFixedData01Key()), "");
        // The two slots alternate, and the flags record which slot was shown last. After one slot
        // is shown, the other slot is refetched, so the next call shows newer data. Example: 02 is
        // shown and 603 refills 01; the next call shows 01 and 604 refills 02.
        String data02 = SharedPrefs.getEncryptedString(context, KeyEncoder.encode(Constants.getFixedData02Key()), "");
        // Both flags default to false until one of the branches below writes them.
        boolean isShowFixed01Data = SharedPrefs.getBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed01DataKey()), false);
        boolean isShowFixed02Data = SharedPrefs.getBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed02DataKey()), false);


        //没有需要展示的数据，则请求网络数据
        if (TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {
            // Code 601 fills slot 01, so this call displays nothing and the next call takes the
            // branch that shows slot 01.
            requestAd(601);
        } else if (!TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {

            //展示第一条，又请求一条数据更新
            try {
                // Any exception from parsing or display is caught and printed, and the flag writes
                // and refetch below still run.
                AdInfoDataModel data01Model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (data01Model.adinfo != null && data01Model.adinfo.size() > 0) {
                    // display builds, shows and returns a popup of its own. The instance
                    // constructed here only serves as the receiver of that call.
                    fixedPopup = new FixedADPopup(context).display(context, data01Model, adSettings, listener, this, position);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Marking slot 01 as shown means that once slot 02 is filled, the next call takes the
            // branch that shows slot 02.
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed01DataKey()), true);
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed02DataKey()), false);
            // Code 602 fills slot 02, the slot that is empty now.
            requestAd(602);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && isShowFixed01Data && !isShowFixed02Data) {
            //展示第2条，在一次更新
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed02DataKey()), true);
            // The flags are written before parsing here, but they are written either way, even if
            // display throws.
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed01DataKey()), false);
            try {
                AdInfoDataModel data02Model = JsonParser.parseObject(data02, AdInfoDataModel.class);
                if (data02Model.adinfo != null && data02Model.adinfo.size() > 0) {
                    fixedPopup = new FixedADPopup(context).display(context, data02Model, adSettings, listener, this, position);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Code 603 refills slot 01, the slot not shown on this call.
            requestAd(603);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && !isShowFixed01Data && isShowFixed02Data) {
            //展示第1条，在一次更新
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed01DataKey()), true);
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixed02DataKey()), false);
            try {
                AdInfoDataModel data01Model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (data01Model.adinfo != null && data01Model.adinfo.size() > 0) {
                    fixedPopup = new FixedADPopup(context).display(context, data01Model, adSettings, listener, this, position);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Code 604 refills slot 02, the slot not shown on this call.
            requestAd(604);
        }
    }

    /**
     * 请求网络数据，更新数据源
     */
    private void requestAd(final int requestCode) {
        // These three values come from the last successful answer and are sent back with the next
        // request; the first request sends "", 0 and 0.
        String userAdsQueueSp = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFixedUserAdsQueueKey()), "");
        int useYl = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFixedUseYlKey()), 0);
        long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFixedCookieExpireKey()), 0);

        // A TreeMap iterates its keys in sorted order, and this same map is passed to
        // SignUtil.sign.
        Map<String, String> params = new TreeMap<>();
        params.put(Constants.getMarker(), Constants.getGetAdKey());
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        // getCode6 marks the fixed ad type, where SplashADManager sends getCode1.
        params.put(Constants.getAdsTypeIdKey(), Constants.getCode6());
        params.put(Constants.getUserAdsQueueKey(), userAdsQueueSp);
        params.put(Constants.getUseYlKey(), String.valueOf(useYl));
        params.put(Constants.getCookieExpireKey(), String.valueOf(cookieExpire));

        // SignUtil.sign runs on params before addParam adds its result under the sign key.
        NetworkLoader.newRequestBuilder()
                .url(ServerUrls.getCodeUrl())
                .params(params)
                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                .responseType(AdInfoDataModel.class)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                        // Only logs: the slots, flags and saved values stay unchanged, and the
                        // listener is not called.
                        Logger.log(Constants.getFixedAdErrorTag(), Constants.getFixedAdErrorMessage(), Log.ERROR);
                    }

                    @Override
                    public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                        // A null parsed object, or ok other than 1, leaves everything stored
                        // unchanged.
                        if (parsed != null) {
                            AdInfoDataModel model = (AdInfoDataModel) parsed;

                            if (model.ok == 1) {
                                //预缓存定屏广告图片
                                // An answer without an ad list has nothing to load.
                                if (model.adinfo != null) {
                                    for (AdInfoDataModel.AdInfoModel info : model.adinfo) {
                                        // Each image loads into a new, unattached ImageView, so
                                        // the loader fetches it before the popup needs it.
                                        ImageLoader.with(activity).load(info.imgurl).into(new ImageView(activity));
                                    }
                                }

                                //更新广告值
                                SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFixedUseYlKey()), model.use_yl);
                                // These saved values go out with the next requestAd call.
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedUserAdsQueueKey()), model.user_ads_queue);
                                SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFixedCookieExpireKey()), model.cookie_expire);

                                //按请求类型保存数据
                                switch (requestCode) {
                                    // The raw response string is stored, not the parsed model, and
                                    // showFixedAD parses it again. 601 and 603 fill slot 01;
                                    // 602 and 604 fill slot 02.
                                    case 601:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedData01Key()), response);
                                        break;
                                    case 602:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedData02Key()), response);
                                        break;
                                    case 603:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedData01Key()), response);
                                        break;
                                    case 604:
                                        // Any other request code stores only the three values
                                        // saved above.
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedData02Key()), response);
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
     * 上下文生命周期监听器
     */
    public class LifecycleListener implements Application.ActivityLifecycleCallbacks {
        /**
         * Of these callbacks, only onActivityDestroyed does any work.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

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
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity closingActivity) {
            // Nothing happens before a popup has been shown or after the activity reference is
            // cleared.
            if (FixedADManager.this.activity != null && fixedPopup != null) {
                // Simple class names are compared, so destroying any instance of the same activity
                // class closes the popup.
                if (FixedADManager.this.activity.getClass().getSimpleName().equals(closingActivity.getClass().getSimpleName())) {
                    fixedPopup.close();
                    // fixedPopup itself stays set after this; only the popup's activity reference
                    // is cleared.
                    fixedPopup.activity = null;
                    // The listener stays unregistered until the next showFixedAD call registers it
                    // again.
                    FixedADManager.this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleListener);
                }
            }
        }
    }

    /**
     * One object is kept for the manager's lifetime, so the unregister calls remove exactly the
     * object that was registered.
     */
    private LifecycleListener lifecycleListener = new LifecycleListener();
}
