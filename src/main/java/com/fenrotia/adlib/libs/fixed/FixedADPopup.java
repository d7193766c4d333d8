/*
 * Shows a full-width banner popup that rotates through a list of ad images, reports each showing
 * and each tap to that ad's link_url with a signed parameter map, and closes on demand. display
 * builds a new popup, makes it the static current one and calls decide, which either asks the
 * manager for a replacement or builds the view. buildView sends message 0 to the shared static
 * handler, whose delivery calls showAt on current; showAt loads one image, queues the next index
 * after show_time seconds and posts the showing report. A tap posts a click report and, if the
 * server accepts it, opens the ad's target and moves on. Counters the server returns are kept in
 * shared preferences and sent with each later report, and close cancels the pending timers and
 * messages before dismissing the window.
 */
package com.fenrotia.adlib.libs.fixed;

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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fenrotia.image.ImageLoader;
import com.fenrotia.adlib.R;
import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.model.ShowADModel;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.DeviceId;
import com.fenrotia.adlib.util.DisplayUtil;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class FixedADPopup extends PopupWindow {
    @SuppressWarnings("unused")
	private static boolean showing = false;

    /**
     * The newest popup made by display; the static rotation handler and the click follow-up act on
     * it, and close clears it only when it still points at the closing popup.
     */
    private static FixedADPopup current = null;
    @SuppressWarnings("unused")
	private Integer countdown = Integer.MAX_VALUE;
    private FixedADManager fixedAdManager;
    /**
     * Used both as the y offset passed to showAtLocation and to choose the image margins, and
     * handed back to the manager when a replacement ad is requested.
     */
    private int position;
    /**
     * Built with no looper argument, so it runs on the looper of the thread that loads the class;
     * every popup posts its countdownTask here.
     */
    private static Handler timerHandler = new Handler();

    // 开始循环显示图片
    private static Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // The message reaches whichever popup is current when it is delivered, not the one
            // that queued it, and it is dropped once close has cleared current.
            if(current != null) {
                current.showAt(msg.what);
            }
        }
    };

    // 轮换图片
    private List<AdInfoDataModel.AdInfoModel> adInfos;
    /**
     * Index of the image on screen; the click follow-up increments it before calling showAt, which
     * wraps it back to 0.
     */
    private int currentIndex = 0;

    private ImageView closeButton;
    private FixedADSettings settings = null;
    private OnFixedADListener listener = null;

    public Activity activity = null;
    /**
     * Supplies the adinfo list plus show_time and show_closebtn_time, both in seconds.
     */
    private AdInfoDataModel adInfoData = null;

    public FixedADPopup(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Lowers countdown and reposts itself every second; at zero it calls dismissAd, which also
     * removes any further post.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown == 0) {
                dismissAd(false);
            }
            else {
                setCountdown(--countdown);
                timerHandler.postDelayed(countdownTask, 1000);
            }
        }
    };

    private void setCountdown(Integer countdown) {
        this.countdown = countdown;
    }

    // 显示指定位置的图片，并上报展示
    private void showAt(int index) {
        // Nothing happens until buildView has set adInfos. Only an index equal to the size is
        // wrapped to 0, which covers the click path passing the last index plus one.
        if (adInfos != null) {
            if (adInfos != null && index == adInfos.size()) {
                index = 0;
            }
            currentIndex = index;
            // The blink loop restarts here, so the first pulse comes one second after each new
            // image instead of following the old schedule.
            animHandler.removeCallbacks(blinkTask);
            ImageLoader.with(activity).load(adInfos.get(index).imgurl).into(adImage);
            animHandler.postDelayed(blinkTask, 1000);
            // A single image is never rotated. Example: with 3 images and show_time 5, showing
            // index 2 queues a message with what 0 after 5000 ms.
            if (adInfos.size() > 1) {
                // 定时显示下一张图片
                int next = index + 1;
                if (next == adInfos.size()) {
                    next = 0;
                }
                Message message = new Message();
                message.what = next;
                if (messageHandler != null) {
                    messageHandler.sendMessageDelayed(message, adInfoData.show_time * 1000);
                }
            }
            // The tag tells the click handler which ad is on screen when the image is tapped.
            adImage.setTag(index);

            // These hold the values the server returned with its last accepted report, or "0", 0
            // and 0L before there has been one.
            String showedQueue = SharedPrefs.getEncryptedString(activity
                    , KeyEncoder.encode(Constants.getFixedShowedQueueKey()), "0");
            int jfnum = SharedPrefs.getInt2(activity
                    , KeyEncoder.encode(Constants.getFixedJfnumKey()), 0);
            long cookieExpire = SharedPrefs.getLong2(activity
                    , KeyEncoder.encode(Constants.getFixedInfoCookieExpireKey()), 0L);
            // 生成请求参数
            Map<String, String> postParameters = new TreeMap<String, String>();
            // TreeMap keeps the keys sorted, so SignUtil.sign always sees the same key order; the
            // signature is computed over these seven entries before it is added as one more
            // parameter.
            postParameters.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
            postParameters.put(Constants.getAdsIdKey(), adInfos.get(index).id);
            // getCode0 goes under the click key for a showing; the tap report sends getCode1 under
            // the same key.
            postParameters.put(Constants.getClickKey(), Constants.getCode0());
            postParameters.put(Constants.getJfnumKey(), String.valueOf(jfnum));
            postParameters.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
            postParameters.put(Constants.getCookieExpireAltKey(), String.valueOf(cookieExpire));
            postParameters.put(Constants.getShowedQueueKey(), showedQueue);

            // Each report goes to the ad's own link_url, so different ads in the list can report
            // to different addresses.
            NetworkLoader.newRequestBuilder().url(adInfos.get(index).link_url)
                    .params(postParameters).addParam(Constants.getSignKey(), SignUtil.sign(postParameters))
                    .responseType(ShowADModel.class)
                    .build().execute(new ResponseCallback() {
                @Override
                public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                    // Errors are reported to the listener of the popup that sent this request. If
                    // reading the exception throws, the fixed error message is reported instead.
                    if (listener != null) {
                        try {
                            if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                                listener.onShowFailed(e.getMessage());
                            } else {
                                listener.onShowFailed(body);
                            }
                        } catch (Exception e1) {
                            listener.onShowFailed(Constants.getFixedAdErrorMessage());
                        }
                    }

                    Logger.log(Constants.getFixedAdErrorTag(), Constants.getFixedAdErrorMessage(), Log.ERROR);
                }

                @Override
                public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                    if (parsed != null) {
                        // The show succeeds once the report is answered; a failed report reaches
                        // onShowFailed instead.
                        if (listener != null) {
                            listener.onShowSuccess();
                        }
                        ShowADModel model = (ShowADModel)parsed;
                        // Stored counters change only when ok is 1; any other reply leaves the
                        // previous values to be sent again.
                        if (model.ok == 1) {
                            SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFixedJfnumKey()), model.jfnum);
                            SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedShowedQueueKey()), model.showed_queue);
                            SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFixedInfoCookieExpireKey()), model.cookie_expire);
                        }
                    }
                }

                @Override
                public void onAfter(int id, boolean isCacheData) {

                }
            });
        }
    }

    public FixedADPopup display(Activity activity, AdInfoDataModel adInfoData, FixedADSettings settings, OnFixedADListener listener, FixedADManager fixedAdManager, int position) {
        // Builds a fresh popup instead of configuring this one. The static current is pointed at
        // it so the shared static rotation handler always reaches the newest popup. It is null
        // when that popup closed at once and no other one was shown.
        current = new FixedADPopup(activity);
        current.settings = settings;
        current.listener = listener;
        current.adInfoData = adInfoData;
        current.fixedAdManager = fixedAdManager;
        current.position = position;
        // decide runs only after every field is copied, because it may pass listener and position
        // to the manager or read adInfoData while building the view.
        current.decide();
        return current;
    }

    private void decide() {
        // Only the first ad's image URL is checked, and adinfo must hold at least one entry or
        // get(0) throws. With an empty URL and no manager, nothing is built or shown.
        if(TextUtils.isEmpty(this.adInfoData.adinfo.get(0).imgurl)) {
            if(fixedAdManager != null) {
                // close runs first, so this popup leaves current and its listener hears
                // onFixedClosed before the manager creates a replacement.
                close();
                fixedAdManager.showFixedAD(activity, listener, position);
            }
        }
        else {
            buildView();
        }
    }

    // 定时任务
    Handler animHandler = new Handler();
    /**
     * Runs the FixedAnimator animation on the container, which plays once and repeats 3 more
     * times, then reposts itself every 5 seconds until showAt or close removes it.
     */
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator animator = FixedAnimator.createAnimator(container);
            animator.setRepeatCount(3);
            animator.start();
            animHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Both views are created in buildView; showAt and blinkTask use them, so they need buildView
     * to have run first.
     */
    ImageView adImage;
    FrameLayout container;
    // 初始化视图
    private void buildView() {
        adImage = new ImageView(activity);
        // Setting adInfos here is what lets showAt act on rotation messages from now on.
        adInfos = adInfoData.adinfo;

        // 发送第一条图片显示的消息
        if(messageHandler != null) {
            // The message is queued rather than handled at once, so when buildView runs on the
            // handler's thread it finishes building the views before showAt loads image 0.
            messageHandler.sendEmptyMessage(0);
        }

        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        adImage.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        // 构建用来容纳adImage的容器
        container = new FrameLayout(activity);
        // Height is scaled from screen width with integer division: on a 1080-pixel-wide screen,
        // 1080 * 100 / 640 gives 168 pixels.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , DisplayUtil.getScreenWidth(activity) * 100 / 640);
        int flag = DisplayUtil.getScreenHeight(activity); // 底部

        // A position equal to the screen height gets only a 50-pixel top margin, a position of 0
        // only a 50-pixel bottom margin, and any other position both.
        if(position == flag) {
            layoutParams.setMargins(0, 50, 0, 0);
        }
        else if(position == 0) {
            layoutParams.setMargins(0, 0, 0, 50);
        }
        else {
            layoutParams.setMargins(0, 50, 0, 50);
        }
        container.addView(adImage, layoutParams);

        // 关闭按钮，延时后显示
        closeButton = new ImageView(activity);
        closeButton.setId(R.id.ivClose);
        closeButton.setImageResource(R.mipmap.ic_tmclose);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;
        closeButton.setLayoutParams(lp);
        // lp is the same object already set on the button, so these margins still take effect when
        // the button is added below.
        lp.setMargins(0, 0, 0, 10);
        container.addView(closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // The button stays hidden until closeHandler gets MESSAGE_SHOWCLOSE; with
        // show_closebtn_time 3 that message arrives 3000 ms later.
        closeButton.setVisibility(View.INVISIBLE);
        // 设置定时器，adInfoData.show_closebtn_time秒后显示关闭按钮
        closeHandler.sendEmptyMessageDelayed(MESSAGE_SHOWCLOSE, adInfoData.show_closebtn_time * 1000);

        setContentView(container);
        // The window spans the full width and takes its height from the container's content.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));

        adImage.setClickable(true);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read from the current popup rather than from the view's own
                // popup.
                if (current.listener != null) {
                    current.listener.onFixedClicked();
                }

                // 禁止再次点击
                adImage.setClickable(false);
                Map<String, String> postParameters;
                try {
                    // The index comes from the tag showAt set, so the report names the ad shown at
                    // tap time. Any exception while reading the prefs or building the request ends
                    // the handler with no report.
                    final int index = (Integer)adImage.getTag();
                    String showedQueue = SharedPrefs.getEncryptedString(activity
                            , KeyEncoder.encode(Constants.getFixedShowedQueueKey()), "0");
                    int jfnum = SharedPrefs.getInt2(activity
                            ,KeyEncoder.encode(Constants.getFixedJfnumKey()), 0);
                    long cookieExpire = SharedPrefs.getLong2(activity
                            , KeyEncoder.encode(Constants.getFixedInfoCookieExpireKey()), 0L);
                    // 生成请求参数
                    postParameters = new TreeMap<String, String>();
                    postParameters.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                    postParameters.put(Constants.getAdsIdKey(), adInfos.get(index).id);
                    // getCode1 marks a tap where the showing report sends getCode0; the other six
                    // entries match that report.
                    postParameters.put(Constants.getClickKey(), Constants.getCode1());
                    postParameters.put(Constants.getJfnumKey(), String.valueOf(jfnum));
                    postParameters.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
                    postParameters.put(Constants.getCookieExpireAltKey(), String.valueOf(cookieExpire));
                    postParameters.put(Constants.getShowedQueueKey(), showedQueue);

                    NetworkLoader.newRequestBuilder().url(adInfos.get(index).link_url)
                            .params(postParameters).addParam(Constants.getSignKey(), SignUtil.sign(postParameters))
                            .responseType(ShowADModel.class)
                            .build().execute(new ResponseCallback() {
                        @Override
                        public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                            Logger.log(Constants.getFixedAdErrorTag(), Constants.getFixedAdErrorMessage(), Log.ERROR);
                        }

                        @Override
                        public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                            if (parsed != null) {
                                ShowADModel model = (ShowADModel)parsed;
                                // Only an accepted tap stores the new counters, opens target_url
                                // with a view intent and, 500 ms later, moves on to another ad.
                                if (model.ok == 1) {
                                    AdInfoDataModel.AdInfoModel adInfoModel = adInfos.get(index);
                                    SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFixedJfnumKey()), model.jfnum);
                                    SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedShowedQueueKey()), model.showed_queue);
                                    SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFixedInfoCookieExpireKey()), model.cookie_expire);

                                    Intent intent = new Intent();
                                    intent.setAction(Constants.getViewIntentAction());
                                    intent.setData(Uri.parse(adInfoModel.target_url));
                                    activity.startActivity(intent);

                                    // 关闭上一张广告，并打开下一张广告
                                    adImage.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(current != null) {
                                                // With several ads, the rotation advances to the
                                                // next one in place of the pending rotation
                                                // message, and showAt wraps an index equal to the
                                                // size back to 0. With a single ad, the manager is
                                                // asked for a replacement.
                                                if (adInfos != null && adInfos.size() > 1) {
                                                    currentIndex++;
                                                    messageHandler.removeCallbacksAndMessages(null);
                                                    current.showAt(currentIndex);
                                                }
                                                else if (fixedAdManager != null) {
                                                    close();
                                                    fixedAdManager.showFixedAD(activity, listener, position);
                                                }
                                            }
                                        }
                                    }, 500);
                                }
                            }
                        }

                        @Override
                        public void onAfter(int id, boolean isCacheData) {
                            // The report has ended either way, so the ad can be tapped again.
                            adImage.setClickable(true);
                        }
                    });

                    // onFixedClosed fires as soon as the tap report is sent, before any answer
                    // arrives, and fires again later if close runs.
                    if (listener != null) {
                        listener.onFixedClosed();
                    }
                } catch (Exception e) {
                    // 生成请求参数错误
                }
            }
        });

        // Gravity NO_GRAVITY places the window from the top-left of the decor view, so position is
        // the y offset in pixels.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, position);
        // 循环动画
        animHandler.postDelayed(blinkTask, 1000);
        showing = true;
        // Here current is this popup, so countdown is copied onto itself; the first countdown tick
        // comes one second later.
        current.setCountdown(countdown);
        timerHandler.postDelayed(countdownTask, 1000);
    }

    /**
     * Instance handler made with no looper argument, bound to the thread that creates the popup;
     * its only message is MESSAGE_SHOWCLOSE.
     */
    private Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_SHOWCLOSE:
                {
                    closeButton.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * Stops only the countdown before dismissing; current, rotation messages, blinkTask and the
     * close-button message are left as they are.
     */
    private void dismissAd(boolean wasCountdown) {
        if (listener != null) {
            listener.onFixedClosed();
        }
        showing = false;
        timerHandler.removeCallbacks(countdownTask);

        dismiss();
    }

    // 关闭定时任务并关闭视图
    public void close() {
        showing = false;
        // A closed popup is no longer current, so no rotation or click follow-up reaches it and
        // it does not keep its activity.
        if (current == this) {
            current = null;
        }
        // countdown and currentIndex go back to the values the fields start with.
        countdown = Integer.MAX_VALUE;
        currentIndex = 0;
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }

        if (timerHandler != null) {
            timerHandler.removeCallbacks(countdownTask);
        }

        if(animHandler != null) {
            animHandler.removeCallbacks(blinkTask);
        }

        // Rotation messages carry the image index in what, so removing 0 to size-1 clears this
        // popup's pending ones; the handler is static, so any message another popup queued with
        // the same indexes goes too.
        if(adInfos != null) {
            for(int i = 0; i < adInfos.size(); i++) {
                messageHandler.removeMessages(i);
            }
        }

        if(closeHandler != null) {
            closeHandler.removeMessages(MESSAGE_SHOWCLOSE);
        }

        // The listener also hears onFixedClosed from the tap handler and from dismissAd, so one
        // popup may report it more than once.
        if(this.listener != null) {
            this.listener.onFixedClosed();
        }

        dismiss();
    }

    /**
     * The what value closeHandler checks before making the close button visible.
     */
    private static final int MESSAGE_SHOWCLOSE = 0x01;
}
