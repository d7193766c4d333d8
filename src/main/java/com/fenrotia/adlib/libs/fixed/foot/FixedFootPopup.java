/*
 * A PopupWindow that shows a banner image at the bottom of the activity window. Its close button
 * only appears after a delay. create builds a new popup and stores it as the static instance. The
 * popup then either renders, or, if the first ad lacks an image URL, closes and asks the manager
 * for another show. showAd loads one image, reports the display to that ad's link_url and queues
 * the next index on the static messageHandler. A tap reports a click to the same URL and opens
 * target_url. Three handlers drive the rest: a one-second countdown, a blink animation every five
 * seconds and the close-button reveal. close cancels these and notifies the listener.
 */
package com.fenrotia.adlib.libs.fixed.foot;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenrotia.image.ImageLoader;
import com.fenrotia.adlib.R;
import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.DeviceId;
import com.fenrotia.adlib.util.DisplayUtil;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.libs.fixed.FixedADSettings;
import com.fenrotia.adlib.libs.fixed.FixedAnimator;
import com.fenrotia.adlib.libs.fixed.OnFixedADListener;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.model.ShowADModel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * A bottom-anchored popup that cycles through an ad list. It reports each display and each click
 * to the ad's link_url. The static instance refers to the most recently created popup while it is
 * open.
 */
public class FixedFootPopup  extends PopupWindow{
    private FixedADSettings settings;
    private OnFixedADListener listener;
    public Activity activity;
    /**
     * Static, so rotation messages and click follow-ups reach only the most recently created
     * popup. create sets it, and close clears it only when the closing popup is the current one.
     */
    private static FixedFootPopup instance = null;
    private static boolean shown = false;
    private AdInfoDataModel model;

    private ImageView closeButton;
    FrameLayout container;

    /**
     * Index of the ad shown now. A click follow-up advances it by one, and close resets it to 0.
     */
    private int currentIndex = 0;
    private List<AdInfoDataModel.AdInfoModel> adList;
    ImageView adImage;
    /**
     * Shared by all popups. Each popup removes only its own countdownTask from it.
     */
    private static Handler timerHandler = new Handler();
    /**
     * Starts at Integer.MAX_VALUE and render keeps that value. The countdown ticks it down by one
     * each second, and close restores it to MAX_VALUE.
     */
    private Integer remainingSeconds = Integer.MAX_VALUE;
    // Rotates to the ad whose index arrives as the message's what.
    private static Handler messageHandler = new Handler() {
        // Runs the normal dispatch, then shows the index in msg.what on whichever popup is the
        // instance at that moment. When no popup is open, the message is dropped.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (FixedFootPopup.instance != null) {
                FixedFootPopup.instance.showAd(msg.what);
            }
        }
    };

    /**
     * Closes the popup when remainingSeconds reaches 0. Otherwise it subtracts one and posts
     * itself again after 1000 ms.
     */
    private Runnable countdownTask = new Runnable() {
        public void run() {
            if (FixedFootPopup.this.remainingSeconds == 0) {
                FixedFootPopup.this.close();
            } else {
                FixedFootPopup.this.setRemainingSeconds(FixedFootPopup.this.remainingSeconds - 1);
                FixedFootPopup.timerHandler.postDelayed(countdownTask, 1000L);
            }
        }
    };
    /**
     * Set by create. Used to ask for another ad when the first ad has no image, or after a click
     * on a list with a single ad.
     */
    private FixedFootADManager adManager;

    public FixedFootPopup(Activity context) {
        super(context);
        this.activity = context;
    }

    /**
     * Each call loads the image, queues the next rotation and sends one display report. Automatic
     * rotations therefore report every time they show an ad.
     */
    private void showAd(int what) {
        if (adList == null) {
            return;
        }
        // A click follow-up can pass size, for example currentIndex 2 + 1 = 3 with three ads,
        // which wraps to 0.
        if (what == adList.size()) {
            what = 0;
        }
        // The pending blink is removed and reposted, so the animation plays one second after each
        // image change and only one blink chain stays queued.
        animHandler.removeCallbacks(blinkTask);
        ImageLoader.with(activity).load(adList.get(what).imgurl)
                .into(adImage);
        animHandler.postDelayed(blinkTask, 1000L);

        // Only lists with more than one ad rotate. For example, with 3 ads showing index 2, the
        // next index is 0, sent after show_time * 1000 ms (5000 ms for show_time 5).
        if (adList.size() > 1) {
            int newCode = what + 1;
            if (newCode == adList.size()) {
                newCode = 0;
            }
            Message msg = new Message();
            msg.what = newCode;
            if (messageHandler != null) {
                messageHandler.sendMessageDelayed(msg, model.show_time * 1000);
            }
        }
        currentIndex = what;
        // The click handler reads this tag to know which ad was on screen when tapped.
        adImage.setTag(what);
        // The showed queue defaults to "0", and jfnum and the cookie expiry default to 0, until a
        // report answer has saved them.
        String mainShowedQueue = SharedPrefs.getEncryptedString(activity,
                KeyEncoder.encode(Constants.getFixedFootShowedQueueKey()),
                "0");
        int mainJfnum = SharedPrefs.getInt2(activity,
                KeyEncoder.encode(Constants.getFixedFootJfnumKey()),
                0);
        long mainInfoCookieExpire = SharedPrefs.getLong2(activity,
                KeyEncoder.encode(Constants.getFixedFootInfoCookieExpireKey()),
                0L);
        Map<String, String> params = new TreeMap<>();
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        params.put(Constants.getAdsIdKey(), adList.get(what).id);
        // Marks this as a display report. The click report sends the code1 value under the same
        // key.
        params.put(Constants.getClickKey(), Constants.getCode0());
        params.put(Constants.getJfnumKey(), String.valueOf(mainJfnum));
        params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
        params.put(Constants.getCookieExpireAltKey(), String.valueOf(mainInfoCookieExpire));
        params.put(Constants.getShowedQueueKey(), mainShowedQueue);
        // The parameters are signed in sorted key order like requestAd, but the request goes to
        // the ad's own link_url.
        NetworkLoader.newRequestBuilder().url(adList.get(what).link_url).params(params).addParam(Constants.getSignKey(), SignUtil.sign(params)).responseType(ShowADModel.class).build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                if (parsed != null) {
                    // The show succeeds once the report is answered; a failed report reaches
                    // onShowFailed instead.
                    if (FixedFootPopup.this.listener != null) {
                        FixedFootPopup.this.listener.onShowSuccess();
                    }
                    ShowADModel resultModel = (ShowADModel) parsed;
                    // onShowSuccess has already fired for any parsed answer. The tracking values
                    // are saved only when ok is 1.
                    if (resultModel.ok == 1) {
                        SharedPrefs.putInt2(FixedFootPopup.this.activity,
                                KeyEncoder.encode(Constants.getFixedFootJfnumKey()),
                                resultModel.jfnum);
                        SharedPrefs.putEncryptedString(FixedFootPopup.this.activity,
                                KeyEncoder.encode(Constants.getFixedFootShowedQueueKey()),
                                resultModel.showed_queue);
                        SharedPrefs.putLong2(FixedFootPopup.this.activity,
                                KeyEncoder.encode(Constants.getFixedFootInfoCookieExpireKey()),
                                resultModel.cookie_expire);
                    }
                }
            }

            @Override
            public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                // The listener of the popup that sent the report hears of the failure.
                if (FixedFootPopup.this.listener != null) {
                    try {
                        // The failure text is the exception message when there is one, otherwise
                        // the body. If the listener throws, it is called again with the generic
                        // error message.
                        if ((e != null) && (!TextUtils.isEmpty(e.getMessage()))) {
                            FixedFootPopup.this.listener.onShowFailed(e.getMessage());
                        } else {
                            FixedFootPopup.this.listener.onShowFailed(body);
                        }
                    } catch (Exception ex) {
                        FixedFootPopup.this.listener.onShowFailed(Constants.getFixedFootAdErrorMessage());
                    }
                }
                Logger.log(Constants.getFixedFootAdErrorTag(), Constants.getFixedFootAdErrorMessage(), Log.ERROR);
            }

            @Override
            public void onAfter(int id, boolean isCacheData) {

            }
        });
    }

    private void setRemainingSeconds(Integer remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }


    /**
     * The popup this is called on is not used. A new popup is built from context, becomes the
     * instance and is returned, so callers must keep the returned object.
     */
    public FixedFootPopup create(Activity context, AdInfoDataModel model, FixedADSettings settings, OnFixedADListener listener, FixedFootADManager manager) {
        instance = new FixedFootPopup(context);
        instance.settings = settings;
        instance.listener = listener;
        instance.model = model;
        instance.adManager = manager;
        instance.decideShow();
        return instance;
    }

    /**
     * Checks only the first ad's image URL. If it is empty and there is a manager, the popup
     * closes and the manager shows the next choice. Without a manager nothing is shown. close
     * copes with this unrendered state because closeButton and adList are still null.
     */
    private void decideShow() {
        if (TextUtils.isEmpty(model.adinfo.get(0).imgurl)) {
            if (adManager != null) {
                close();
                adManager.showFootFixedAD(activity, listener);
            }
            return;
        }
        render();
    }

    private void render() {
        this.adImage = new ImageView(activity);

        // adList is set before the message is sent, because showAd returns at once while it is
        // null. The message is handled later from the queue, after adImage exists.
        adList = model.adinfo;
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(0);
        }
        this.adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.adImage.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        this.container = new FrameLayout(activity);
        // The banner height keeps a 640:100 ratio to the screen width, using integer math. For
        // example, a width of 1080 px gives 1080 * 100 / 640 = 168 px.
        FrameLayout.LayoutParams imgLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenWidth(activity) * 100 / 640);
        // The 50 px top margin lowers the image so the close button, which sits at the top right,
        // does not cover it.
        imgLayout.setMargins(0, 50, 0, 0);
        this.container.addView(this.adImage, imgLayout);

        this.closeButton = new ImageView(activity);
        this.closeButton.setId(R.id.ivClose);
        this.closeButton.setImageResource(R.mipmap.ic_tmclose);

        FrameLayout.LayoutParams closeButtonLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLayout.gravity = Gravity.RIGHT;
        this.closeButton.setLayoutParams(closeButtonLayout);
        // The margins are set after setLayoutParams, but on the same params object, so they still
        // apply when the button is added.
        closeButtonLayout.setMargins(0, 50, 0, 10);
        this.container.addView(this.closeButton);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FixedFootPopup.this.close();
            }
        });

        // The button stays hidden for show_closebtn_time seconds. Message what=1 is handled by
        // closeHandler, for example after 3000 ms when the value is 3.
        this.closeButton.setVisibility(View.INVISIBLE);
        closeHandler.sendEmptyMessageDelayed(1, this.model.show_closebtn_time * 1000);

        setContentView(this.container);
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
        adImage.setClickable(true);
        adImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (FixedFootPopup.this.listener != null) {
                    FixedFootPopup.this.listener.onFixedClicked();
                }
                // No second tap until the click report has ended (onAfter).
                FixedFootPopup.this.adImage.setClickable(false);
                try {
                    // The tag holds the index from showAd. Any exception while the report is built
                    // or sent is caught and dropped.
                    final int tag = (Integer) FixedFootPopup.this.adImage.getTag();
                    String mainShowedQueue = SharedPrefs.getEncryptedString(FixedFootPopup.this.activity,
                            KeyEncoder.encode(Constants.getFixedFootShowedQueueKey()), "0");
                    int mainJfnum = SharedPrefs.getInt2(FixedFootPopup.this.activity,
                            KeyEncoder.encode(Constants.getFixedFootJfnumKey()),
                            0);
                    long mainInfoCookieExpire = SharedPrefs.getLong2(FixedFootPopup.this.activity,
                            KeyEncoder.encode(Constants.getFixedFootInfoCookieExpireKey()),
                            0L);
                    Map<String, String> params = new TreeMap<>();
                    params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                    params.put(Constants.getAdsIdKey(), FixedFootPopup.this.adList.get(tag).id);
                    params.put(Constants.getClickKey(), Constants.getCode1());
                    params.put(Constants.getJfnumKey(), String.valueOf(mainJfnum));
                    params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(FixedFootPopup.this.activity));
                    params.put(Constants.getCookieExpireAltKey(), String.valueOf(mainInfoCookieExpire));
                    params.put(Constants.getShowedQueueKey(), mainShowedQueue);
                    NetworkLoader.newRequestBuilder().url(FixedFootPopup.this.adList.get(tag).link_url).params(params).addParam(Constants.getSignKey(), SignUtil.sign(params)).responseType(ShowADModel.class).build().execute(new ResponseCallback() {
                        @Override
                        public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                            if (parsed != null) {
                                ShowADModel resultModel = (ShowADModel) parsed;
                                if (resultModel.ok == 1) {
                                    // The ad is looked up by the tag captured at tap time, so a
                                    // rotation during the request does not change which target
                                    // opens.
                                    AdInfoDataModel.AdInfoModel adInfoModel = FixedFootPopup.this.adList.get(tag);
                                    SharedPrefs.putInt2(FixedFootPopup.this.activity,
                                            KeyEncoder.encode(Constants.getFixedFootJfnumKey()),
                                            resultModel.jfnum);
                                    SharedPrefs.putEncryptedString(FixedFootPopup.this.activity,
                                            KeyEncoder.encode(Constants.getFixedFootShowedQueueKey()),
                                            resultModel.showed_queue);
                                    SharedPrefs.putLong2(FixedFootPopup.this.activity,
                                            KeyEncoder.encode(Constants.getFixedFootInfoCookieExpireKey()),
                                            resultModel.cookie_expire);
                                    // Opens target_url with the view action from Constants, then
                                    // moves on half a second later.
                                    Intent intent = new Intent();
                                    intent.setAction(Constants.getViewIntentAction());
                                    intent.setData(Uri.parse(adInfoModel.target_url));
                                    FixedFootPopup.this.activity.startActivity(intent);
                                    FixedFootPopup.this.adImage.postDelayed(new Runnable() {
                                        public void run() {
                                            if (FixedFootPopup.instance != null) {
                                                // With several ads the popup skips to the next one
                                                // and replaces the queued rotation. With a single ad
                                                // it closes and asks the manager for the next cached
                                                // response.
                                                if ((FixedFootPopup.this.adList != null) && (FixedFootPopup.this.adList.size() > 1)) {
                                                    FixedFootPopup.this.currentIndex = (FixedFootPopup.this.currentIndex + 1);
                                                    // This replaces the pending rotation message.
                                                    messageHandler.removeCallbacksAndMessages(null);
                                                    FixedFootPopup.instance.showAd(FixedFootPopup.this.currentIndex);
                                                } else {
                                                    if (FixedFootPopup.this.adManager != null) {
                                                        FixedFootPopup.this.close();
                                                        FixedFootPopup.this.adManager.showFootFixedAD(FixedFootPopup.this.activity, FixedFootPopup.this.listener);
                                                    }
                                                }
                                            }
                                        }
                                    }, 500L);
                                }
                            }
                        }

                        @Override
                        public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                            Logger.log(Constants.getFixedFootAdErrorTag(), Constants.getFixedFootAdErrorMessage(), Log.ERROR);
                        }

                        @Override
                        public void onAfter(int id, boolean isCacheData) {
                            FixedFootPopup.this.adImage.setClickable(true);
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        // The popup is anchored to the bottom of the decor view at offset 0, 0.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        // showAd removes any pending blinkTask before posting it, so this post and one from showAd
        // do not both stay queued.
        animHandler.postDelayed(blinkTask, 1000L);
        shown = true;
        instance.setRemainingSeconds(this.remainingSeconds);
        // The countdown starts one second after the popup is shown.
        timerHandler.postDelayed(this.countdownTask, 1000L);
    }

    Handler animHandler = new Handler();
    // Replays the container animation every 5 seconds.
    Runnable blinkTask = new Runnable() {
        public void run() {
            ObjectAnimator anim = FixedAnimator.createAnimator(FixedFootPopup.this.container);
            // A repeat count of 3 plays the animation four times per run.
            anim.setRepeatCount(3);
            anim.start();

            FixedFootPopup.this.animHandler.postDelayed(this, 5000L);
        }
    };
    /**
     * Reveals the close button on what=1 and ignores other values.
     */
    private Handler closeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    FixedFootPopup.this.closeButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each close, including the one in decideShow before a refetch, calls onFixedClosed on the
     * listener.
     */
    public void close() {
        shown = false;
        // A closed popup is no longer the instance, so a click follow-up still pending does not
        // restart its rotation, and it does not keep its activity.
        if (instance == this) {
            instance = null;
        }
        this.remainingSeconds = Integer.MAX_VALUE;
        this.currentIndex = 0;

        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.INVISIBLE);
        }

        if (timerHandler != null) {
            timerHandler.removeCallbacks(this.countdownTask);
        }
        if (this.animHandler != null) {
            this.animHandler.removeCallbacks(this.blinkTask);
        }
        // Rotation messages only ever carry indexes from 0 to size-1, so this loop removes every
        // pending one. It does so on the shared static handler.
        if (this.adList != null) {
            for (int i = 0; i < this.adList.size(); i++) {
                messageHandler.removeMessages(i);
            }
        }
        if (this.listener != null) {
            this.listener.onFixedClosed();
        }
        dismiss();
    }
}
