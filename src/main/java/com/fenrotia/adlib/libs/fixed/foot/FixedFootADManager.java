/*
 * Shows a bottom banner ad from one of two cached server responses (slot 01 and slot 02) kept in
 * encrypted preferences, using two boolean flags to alternate between the slots. After each show
 * it fetches a fresh response into a slot. showFootFixedAD checks the activity and app
 * credentials, closes any popup still showing and registers the lifecycle listener. It then picks
 * a slot, hands the parsed ad list to FixedFootPopup, and calls requestAd with a code that tells
 * the response callback which slot to overwrite. The single instance holds the current activity,
 * listener and popup, and requestAd reads and writes preferences through that stored activity, so
 * it depends on showFootFixedAD having set it.
 */
package com.fenrotia.adlib.libs.fixed.foot;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.fenrotia.image.ImageLoader;
import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.config.ServerUrls;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.network.util.JsonParser;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.libs.fixed.FixedADSettings;
import com.fenrotia.adlib.libs.fixed.OnFixedADListener;
import com.fenrotia.adlib.model.AdInfoDataModel;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class FixedFootADManager {
    /**
     * Created on the first getInstance call and reused afterwards, so the activity, listener and
     * popup fields carry over from one show to the next.
     */
    private static FixedFootADManager instance = null;
    private FixedADSettings settings;
    private OnFixedADListener listener;
    /**
     * One listener object is made in the constructor, so the unregister before each register in
     * showFootFixedAD removes this same object and it is never added twice.
     */
    private ActivityLifecycleListener lifecycleListener;
    private Activity activity;
    private FixedFootPopup footPopup;
    private static Handler handler = new Handler();

    /**
     * Closes the popup when an activity is destroyed while a popup exists, as long as that
     * activity has the same simple class name as the one last passed to showFootFixedAD.
     */
    public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
        public void onActivityDestroyed(Activity activity) {
            // Matching is by simple class name, not by identity. For example, a destroyed
            // MainActivity closes a popup shown for any other MainActivity object.
            if ((FixedFootADManager.this.activity != null) && (FixedFootADManager.this.footPopup != null) && (FixedFootADManager.this.activity.getClass().getSimpleName().equals(activity.getClass().getSimpleName()))) {
                FixedFootADManager.this.footPopup.close();
                // Drops the popup's reference to the activity that is being destroyed.
                FixedFootADManager.this.footPopup.activity = null;

                // Unregisters through the stored activity's application. The next showFootFixedAD
                // registers the listener again.
                FixedFootADManager.this.activity.getApplication().unregisterActivityLifecycleCallbacks(FixedFootADManager.this.lifecycleListener);
            }
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    private FixedFootADManager() {
        this.lifecycleListener = new ActivityLifecycleListener();
    }

    public static FixedFootADManager getInstance() {
        if (instance == null) {
            instance = new FixedFootADManager();
        }
        return instance;
    }

    /**
     * Does nothing beyond logging an error when the activity is null or the app id or secret is
     * empty. Otherwise it shows at most one popup per call and starts at most one refresh request.
     */
    public void showFootFixedAD(Activity activity, OnFixedADListener listener) {
        if (activity == null) {
            Logger.log(Constants.getFixedFootAdErrorTag(),
                    "context can not be null!",
                    Log.ERROR);
        } else {
            if (TextUtils.isEmpty(AdManager.getInstance().getAppId())) {
                Logger.log(Constants.getFixedFootAdErrorTag(),
                        Constants.getInitRequiredMessage(),
                        Log.ERROR);
            } else {
                if (TextUtils.isEmpty(AdManager.getInstance().getAppSecret())) {
                    Logger.log(Constants.getFixedFootAdErrorTag(),
                            Constants.getInitRequiredMessage(),
                            Log.ERROR);
                } else {
                    this.activity = activity;
                    // Settings are cleared on every call, so each popup is created with null
                    // settings.
                    settings = null;
                    this.listener = listener;
                    // Only one popup stays open: a showing popup is closed before a new one is
                    // created.
                    if ((this.footPopup != null) && (this.footPopup.isShowing())) {
                        this.footPopup.close();
                        this.footPopup = null;
                    }
                    // Registered once, however often this is called. It is removed when a
                    // matching activity is destroyed while a popup exists.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleListener);
                    activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleListener);

                    // Two cached responses are shown in turn; the one not shown is refreshed from the server.
                    String footData01 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFixedFootData01Key()), "");
                    String footData02 = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFixedFootData02Key()), "");
                    boolean isShowFoot01 = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot01DataKey()), false);
                    boolean isShowFoot02 = SharedPrefs.getBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot02DataKey()), false);

                    // The four branches below are the only combinations that act. When only slot
                    // 02 holds data, or both slots are filled and both flags are equal, the call
                    // neither shows an ad nor requests one.
                    if ((TextUtils.isEmpty(footData01)) && (TextUtils.isEmpty(footData02))) {
                        // With nothing cached, this call shows no ad. Code 301 makes the response
                        // callback fill slot 01 for the next call.
                        requestAd(301);
                    } else {
                        if ((!TextUtils.isEmpty(footData01)) && (TextUtils.isEmpty(footData02))) {
                            try {
                                AdInfoDataModel footADModel = JsonParser.parseObject(footData01, AdInfoDataModel.class);
                                // A response whose ad list is null or empty shows nothing, but the
                                // flags below are still set and slot 02 is still requested.
                                if ((footADModel.adinfo != null) && (footADModel.adinfo.size() > 0)) {
                                    // create() may close at once and call showFootFixedAD again if
                                    // the first ad has no image URL. In that case it returns the
                                    // popup that call showed, or null.
                                    footPopup = new FixedFootPopup(activity).create(activity, footADModel, this.settings, this.listener, this);
                                }
                            } catch (Exception e) {
                                // A parse failure is only printed. The flag updates and request
                                // after the try still run.
                                e.printStackTrace();
                            }
                            // Marks slot 01 as the last shown. On the next call both slots are
                            // filled, with 01=true and 02=false, so slot 02 is shown.
                            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot01DataKey()), true);
                            SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot02DataKey()), false);

                            // Code 302 makes the response go into slot 02, which is empty here.
                            requestAd(302);
                        } else {
                            // Slot 01 was shown last, so slot 02 is shown now. The flags flip
                            // before create, so a nested showFootFixedAD call made by create sees
                            // 02 as shown and takes the slot 01 branch.
                            if ((!TextUtils.isEmpty(footData01)) && (!TextUtils.isEmpty(footData02)) && (isShowFoot01) && (!isShowFoot02)) {
                                SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot02DataKey()), true);
                                SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot01DataKey()), false);
                                try {
                                    AdInfoDataModel footADModel = JsonParser.parseObject(footData02, AdInfoDataModel.class);
                                    if ((footADModel.adinfo != null) && (footADModel.adinfo.size() > 0)) {
                                        this.footPopup = new FixedFootPopup(activity).create(activity, footADModel, this.settings, this.listener, this);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Code 303 refreshes slot 01, which was just passed over, while
                                // slot 02 is on screen.
                                requestAd(303);
                            } else {
                                // Slot 02 was shown last, so slot 01 is shown again, and code 304
                                // then refreshes slot 02.
                                if ((!TextUtils.isEmpty(footData01)) && (!TextUtils.isEmpty(footData02)) && (!isShowFoot01) && (isShowFoot02)) {
                                    SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot01DataKey()), true);
                                    SharedPrefs.putBoolean2(activity, KeyEncoder.encode(Constants.getIsShowFixedFoot02DataKey()), false);
                                    try {
                                        AdInfoDataModel footADModel = JsonParser.parseObject(footData01, AdInfoDataModel.class);
                                        if ((footADModel.adinfo != null) && (footADModel.adinfo.size() > 0)) {
                                            this.footPopup = new FixedFootPopup(activity).create(activity, footADModel, this.settings, this.listener, this);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    requestAd(304);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches one ad response and stores it raw in the slot chosen by requestCode. The queue,
     * use_yl and cookie expiry from the previous answer are sent back; when nothing is saved yet
     * they are "", 0 and 0.
     */
    private void requestAd(int requestCode) {
        String mainAdsQueue = SharedPrefs.getEncryptedString(this.activity, KeyEncoder.encode(Constants.getFixedFootUserAdsQueueKey()), "");
        int mainUseYl = SharedPrefs.getInt2(this.activity, KeyEncoder.encode(Constants.getFixedFootUseYlKey()), 0);
        long mainCookieExpire = SharedPrefs.getLong2(this.activity, KeyEncoder.encode(Constants.getFixedFootCookieExpireKey()), 0L);
        // A TreeMap keeps the keys sorted, so the map given to SignUtil.sign is iterated in key
        // order. The signature is added after signing and is not part of the signed map.
        Map<String, String> params = new TreeMap<>();
        params.put(Constants.getMarker(), Constants.getGetAdKey());
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        params.put(Constants.getAdsTypeIdKey(), Constants.getCode2());
        params.put(Constants.getUserAdsQueueKey(), mainAdsQueue);
        params.put(Constants.getUseYlKey(), String.valueOf(mainUseYl));
        params.put(Constants.getCookieExpireKey(), String.valueOf(mainCookieExpire));
        NetworkLoader.newRequestBuilder()
                .url(ServerUrls.getCodeUrl())
                .params(params)
                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                .responseType(AdInfoDataModel.class)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                        Log.e("splash", "Footfixed:" + response);
                        // A response that could not be parsed, or whose ok is not 1, changes
                        // nothing, and the target slot keeps its previous content.
                        if (parsed != null) {
                            AdInfoDataModel resultModel = (AdInfoDataModel) parsed;
                            if (resultModel.ok == 1) {
                                // Each image is loaded into a discarded ImageView before any popup
                                // displays it.
                                // An answer without an ad list has nothing to load.
                                if (resultModel.adinfo != null) {
                                    for (AdInfoDataModel.AdInfoModel adInfo : resultModel.adinfo) {
                                        ImageLoader.with(FixedFootADManager.this.activity)
                                                .load(adInfo.imgurl)
                                                .into(new ImageView(FixedFootADManager.this.activity));
                                    }
                                }
                                // These three values are saved before the slot so that the next
                                // requestAd sends them back.
                                SharedPrefs.putInt2(FixedFootADManager.this.activity,
                                        KeyEncoder.encode(Constants.getFixedFootUseYlKey()),
                                        resultModel.use_yl);
                                SharedPrefs.putEncryptedString(FixedFootADManager.this.activity,
                                        KeyEncoder.encode(Constants.getFixedFootUserAdsQueueKey()),
                                        resultModel.user_ads_queue);
                                SharedPrefs.putLong2(FixedFootADManager.this.activity,
                                        KeyEncoder.encode(Constants.getFixedFootCookieExpireKey()),
                                        resultModel.cookie_expire);
                                // Codes 301 and 303 write slot 01, and codes 302 and 304 write
                                // slot 02. The whole response string is stored and parsed again
                                // when that slot is shown.
                                switch (requestCode) {
                                    case 301:
                                        SharedPrefs.putEncryptedString(FixedFootADManager.this.activity,
                                                KeyEncoder.encode(Constants.getFixedFootData01Key()),
                                                response);
                                        break;
                                    case 302:
                                        SharedPrefs.putEncryptedString(FixedFootADManager.this.activity,
                                                KeyEncoder.encode(Constants.getFixedFootData02Key()),
                                                response);
                                        break;
                                    case 303:
                                        SharedPrefs.putEncryptedString(FixedFootADManager.this.activity,
                                                KeyEncoder.encode(Constants.getFixedFootData01Key()),
                                                response);
                                        break;
                                    case 304:
                                        SharedPrefs.putEncryptedString(FixedFootADManager.this.activity,
                                                KeyEncoder.encode(Constants.getFixedFootData02Key()),
                                                response);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                        // Failures are only logged. The slot keeps its old response, but the flags
                        // have already been switched for this call.
                        Logger.log(Constants.getFixedFootAdErrorTag(), Constants.getFixedFootAdErrorMessage(), Log.ERROR);
                    }

                    @Override
                    public void onAfter(int id, boolean isCacheData) {

                    }
                });
    }
}
