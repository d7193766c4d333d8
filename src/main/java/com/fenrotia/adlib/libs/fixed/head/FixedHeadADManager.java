/*
 * Picks one of two cached ad responses to show as a fixed banner at the top of an activity, and
 * refreshes the cache from the server after each pick. showHeadFixedAD checks the app credentials,
 * closes any popup still showing, and reads the two encrypted response slots and their alternating
 * "shown last" flags. It hands a parsed response to FixedHeadPopup and then calls requestAd, whose
 * answer overwrites one slot for the next call rather than the current one. The last activity and
 * popup are kept in fields shared with the lifecycle listener, which closes the popup when an
 * activity of the same class is destroyed.
 */
package com.fenrotia.adlib.libs.fixed.head;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.libs.fixed.FixedADSettings;
import com.fenrotia.adlib.libs.fixed.OnFixedADListener;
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

//顶部定屏广告管理类
public class FixedHeadADManager {

    /**
     * Last activity given to showHeadFixedAD; requestAd's callback reads preferences and loads
     * images through it, and the lifecycle listener compares destroyed activities against its
     * class.
     */
    private Activity activity;

    private static FixedHeadADManager instance = null;
    /**
     * Reset to null on every showHeadFixedAD call and passed to each popup created there.
     */
    private FixedADSettings adSettings;
    /**
     * Popup the manager currently holds; replaced each time a cached response is shown, and closed
     * by a later showHeadFixedAD call or by the lifecycle listener.
     */
    private FixedHeadPopup headPopup;
    private static android.os.Handler mainHandler = new Handler();


    private OnFixedADListener listener;

    /**
     * Lazily creates the one shared manager on the first call and returns that same object
     * afterwards; the private constructor leaves this as the only way to get one.
     */
    public static FixedHeadADManager getInstance() {
        if (instance == null) {
            instance = new FixedHeadADManager();
        }
        return instance;
    }

    private FixedHeadADManager() {

    }

    /**
     * Shows at most one cached response and starts one refresh. With a null activity, or before
     * AdManager holds an app id and secret, it only logs and returns, so nothing is shown or
     * requested.
     */
    public void showHeadFixedAD(Activity context, final OnFixedADListener listener) {

        //参数验证
        if (context == null) {
            Logger.log(Constants.getFixedHeadAdErrorTag(), "context can not be null!", Log.ERROR);
            return;
        }
        if (TextUtils.isEmpty(AdManager.getInstance().getAppId())) {
            Logger.log(Constants.getFixedHeadAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }
        if (TextUtils.isEmpty(AdManager.getInstance().getAppSecret())) {
            Logger.log(Constants.getFixedHeadAdErrorTag(), Constants.getInitRequiredMessage(), Log.ERROR);
            return;
        }

        // requestAd's callback and the lifecycle listener read these fields, so they are set
        // before either can run.
        this.activity = context;
        this.adSettings = null;
        this.listener = listener;

        // Only a popup that is still showing is closed here; its close runs onFixedClosed before
        // the new ad is chosen.
        if (headPopup != null && headPopup.isShowing()) {
            headPopup.close();
            headPopup = null;
        }
        //注册上下文生命周期监听器
        context.getApplication().unregisterActivityLifecycleCallbacks(lifecycleListener);
        // Unregistering first means repeated calls do not add the same listener object twice.
        context.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);

        //读取两条缓存数据及展示标志
        String data01 = SharedPrefs.getEncryptedString(context, KeyEncoder.encode(Constants.getFixedHeadData01Key()), "");
        // Empty strings are the defaults, so a slot never written counts as empty in the branches
        // below.
        String data02 = SharedPrefs.getEncryptedString(context, KeyEncoder.encode(Constants.getFixedHeadData02Key()), "");
        // The flags record which slot was shown last; the branches below flip them so successive
        // calls alternate between the two slots.
        boolean isShowFixedHead01Data = SharedPrefs.getBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead01DataKey()), false);
        boolean isShowFixedHead02Data = SharedPrefs.getBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead02DataKey()), false);


        //没有需要展示的数据，则请求网络数据
        if (TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {
            // Nothing cached: nothing is shown on this call, and code 201 saves the answer into
            // slot 01 for the next call.
            requestAd(201);
        } else if (!TextUtils.isEmpty(data01) && TextUtils.isEmpty(data02)) {

            //展示第一条，又请求一条数据更新
            try {
                // The slot holds the raw response text saved by requestAd, so it parses back into
                // the same model; a parse failure is only printed and the refresh below still
                // runs.
                AdInfoDataModel data01Model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (data01Model.adinfo != null && data01Model.adinfo.size() > 0) {
                    // The popup returned by createAndShow, not the one it is called on, is kept;
                    // an empty or missing ad list shows nothing.
                    headPopup = new FixedHeadPopup(context).createAndShow(context, data01Model, adSettings, listener, this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Slot 01 is marked as shown last and code 202 fills slot 02, so once that answer has
            // arrived the next call takes the branch that shows slot 02.
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead01DataKey()), true);
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead02DataKey()), false);
            requestAd(202);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && isShowFixedHead01Data && !isShowFixedHead02Data) {
            //展示第2条，在一次更新
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead02DataKey()), true);
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead01DataKey()), false);
            try {
                AdInfoDataModel data02Model = JsonParser.parseObject(data02, AdInfoDataModel.class);
                if (data02Model.adinfo != null && data02Model.adinfo.size() > 0) {
                    headPopup = new FixedHeadPopup(context).createAndShow(context, data02Model, adSettings, listener, this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Code 203 rewrites slot 01, the slot shown on the previous call, while slot 02 is on
            // screen.
            requestAd(203);
        } else if (!TextUtils.isEmpty(data01) && !TextUtils.isEmpty(data02) && !isShowFixedHead01Data && isShowFixedHead02Data) {
            //展示第1条，在一次更新
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead01DataKey()), true);
            SharedPrefs.putBoolean2(context, KeyEncoder.encode(Constants.getIsShowFixedHead02DataKey()), false);
            try {
                AdInfoDataModel data01Model = JsonParser.parseObject(data01, AdInfoDataModel.class);
                if (data01Model.adinfo != null && data01Model.adinfo.size() > 0) {
                    headPopup = new FixedHeadPopup(context).createAndShow(context, data01Model, adSettings, listener, this);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Code 204 rewrites slot 02 while slot 01 is on screen. Traced: the first call fills
            // 01; the second shows 01 and fills 02; the third shows 02 and refreshes 01; the
            // fourth shows 01 and refreshes 02; later calls alternate between these last two
            // branches. Any other state, such as slot 02 alone or both slots with equal flags,
            // shows nothing and sends no request.
            requestAd(204);
        }
    }

    /**
     * 请求网络数据，更新数据源
     */
    private void requestAd(final int requestCode) {
        // The queue, useYl value and cookie expiry stored from the previous successful answer are
        // sent back; before any answer has been stored, an empty string and zeros are sent.
        String userAdsQueueSp = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadUserAdsQueueKey()), "");
        int useYl = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFixedHeadUseYlKey()), 0);
        long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFixedHeadCookieExpireKey()), 0);

        // A TreeMap iterates its keys in sorted order, so SignUtil.sign sees a fixed key order;
        // the signature is computed before addParam adds it, so it is not part of its own input.
        Map<String, String> params = new TreeMap<>();
        params.put(Constants.getMarker(), Constants.getGetAdKey());
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        params.put(Constants.getAdsTypeIdKey(), Constants.getCode3());
        params.put(Constants.getUserAdsQueueKey(), userAdsQueueSp);
        params.put(Constants.getUseYlKey(), String.valueOf(useYl));
        params.put(Constants.getCookieExpireKey(), String.valueOf(cookieExpire));

        NetworkLoader.newRequestBuilder()
                .url(ServerUrls.getCodeUrl())
                .params(params)
                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                .responseType(AdInfoDataModel.class)
                .build()
                .execute(new ResponseCallback() {
                    // A failed refresh is only logged: the slots keep their previous content and
                    // the listener is not told.
                    @Override
                    public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                        Logger.log(Constants.getFixedHeadAdErrorTag(), Constants.getFixedHeadAdErrorMessage(), Log.ERROR);
                    }

                    @Override
                    public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                        Logger.log(Constants.getFixedHeadAdErrorMessage(), "response:" + response, Log.ERROR);
                        Log.e("splash","Headfixed:"+response);
                        // Nothing is saved when the body did not parse or ok is not 1, so the
                        // cached slots and values stay as they were.
                        if (parsed != null) {
                            AdInfoDataModel model = (AdInfoDataModel) parsed;

                            if (model.ok == 1) {
                                //预缓存定屏广告图片
                                // An answer without an ad list has nothing to load.
                                if (model.adinfo != null) {
                                    for (AdInfoDataModel.AdInfoModel info : model.adinfo) {
                                        ImageLoader.with(activity).load(info.imgurl).into(new ImageView(activity));
                                    }
                                }

                                //更新广告值
                                SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFixedHeadUseYlKey()), model.use_yl);
                                // These three values are sent back by the next requestAd call.
                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadUserAdsQueueKey()), model.user_ads_queue);
                                SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFixedHeadCookieExpireKey()), model.cookie_expire);

                                //按请求类型保存数据
                                switch (requestCode) {
                                    // The whole raw response text is stored, not the parsed model.
                                    // Codes 201 and 203 write slot 01, 202 and 204 write slot 02,
                                    // and any other code saves nothing.
                                    case 201:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadData01Key()), response);
                                        break;
                                    case 202:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadData02Key()), response);
                                        break;
                                    case 203:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadData01Key()), response);
                                        break;
                                    case 204:
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadData02Key()), response);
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
            // Matches by simple class name, not by instance, so the destruction of any activity
            // whose class has that name closes the popup.
            if (FixedHeadADManager.this.activity != null && headPopup != null) {
                if (FixedHeadADManager.this.activity.getClass().getSimpleName().equals(closingActivity.getClass().getSimpleName())) {
                    headPopup.close();
                    // Clears only the popup's reference to the activity; the manager's own
                    // activity field is kept.
                    headPopup.activity = null;
                    // Stays unregistered until the next showHeadFixedAD call registers it again.
                    FixedHeadADManager.this.activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleListener);
                }
            }
        }
    }

    /**
     * A single listener object per manager, so the unregister call in showHeadFixedAD removes the
     * same object that an earlier call registered.
     */
    private LifecycleListener lifecycleListener = new LifecycleListener();
}
