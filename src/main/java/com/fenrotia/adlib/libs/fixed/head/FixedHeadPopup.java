/*
 * Shows one cached ad response as a full-width image strip at the top of the activity window,
 * rotates through its ads, and reports each show and click to the ad's link URL. createAndShow
 * makes a new popup the static instance; buildView then lays out the views, queues rotation
 * message 0 and shows the window. The static messageHandler turns each message's what into a
 * showAd call on the current instance, but only while visible is set. showAd loads the image,
 * schedules the next index and sends the show report; a tap reads the index from the image's tag,
 * sends a click report and opens the target URL. close clears the shared state and all pending
 * tasks.
 */
package com.fenrotia.adlib.libs.fixed.head;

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

import com.fenrotia.adlib.R;
import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.libs.fixed.FixedADSettings;
import com.fenrotia.adlib.libs.fixed.FixedAnimator;
import com.fenrotia.adlib.libs.fixed.OnFixedADListener;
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
import com.fenrotia.image.ImageLoader;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * 图片所在的popupwindow
 */
public class FixedHeadPopup extends PopupWindow {

    /**
     * Shared by all popups; dispatchMessage drops rotation messages while it is false, buildView
     * sets it and close clears it.
     */
    private static boolean visible = false;
    /**
     * The popup that rotation messages reach; set by createAndShow and cleared by close only when
     * the closing popup is this one.
     */
    private static FixedHeadPopup instance = null;
    /**
     * Static handler that runs countdownTask once a second.
     */
    private static android.os.Handler handler = new Handler();

    ImageView adImage;
    FrameLayout container;
    private ImageView closeButton;
    /**
     * Seconds left before countdownTask closes the popup; close resets it to Integer.MAX_VALUE.
     */
    private Integer countdown = Integer.MAX_VALUE;
    /**
     * Used to ask for the next cached response when this popup gives way, either from an empty
     * image URL or after a click on a single ad.
     */
    private FixedHeadADManager manager;
    private FixedADSettings settings = null;
    private OnFixedADListener listener = null;
    /**
     * Public so the manager's lifecycle listener can clear it when the activity is destroyed.
     */
    public Activity activity = null;
    private AdInfoDataModel adModel = null;
    /**
     * The ads of adModel, rotated by showAd; null until buildView runs, so showAd does nothing
     * before then.
     */
    private List<AdInfoDataModel.AdInfoModel> adList;
    /**
     * Index of the ad on screen; the click handler's delayed task increments it to move to the
     * next ad.
     */
    private int currentIndex = 0;


    /**
     * Only stores the activity; createAndShow sets the remaining fields on the popup it creates.
     */
    public FixedHeadPopup(Activity context) {
        super(context);
        //设置成员变量
        activity = context;
    }

    //延时任务，动态几秒后通知
    private static android.os.Handler messageHandler = new android.os.Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // After close, instance is null or visible is false, so a message still queued shows
            // nothing.
            if (FixedHeadPopup.instance != null && visible) {
                instance.showAd(msg.what);
            }
        }
    };

    /**
     * 更换图片，及发起上报
     *
     * @param index 要展示的广告位置
     */
    private void showAd(int index) {
        // An index equal to the list size wraps to 0: with 3 ads, currentIndex 2 incremented by
        // the click handler becomes 3 and is shown as ad 0.
        if (adList != null) {
            if (index == adList.size()) {
                index = 0;
            }

            //开始抖动头像
            repeatHandler.removeCallbacks(animTask);
            ImageLoader.with(activity).load(adList.get(index).imgurl).into(adImage);
            repeatHandler.postDelayed(animTask, 1000);


            //定时刷新图片
            if (adList.size() > 1) {
                // With 3 ads and index 2, nextIndex becomes 3 and wraps to 0. A single ad queues
                // no message, so it stays on screen until the popup is closed or the ad is
                // clicked.
                int nextIndex = index + 1;
                if (nextIndex == adList.size()) {
                    nextIndex = 0;
                }
                Message message = new Message();
                message.what = nextIndex;
                if (messageHandler != null) {
                    // show_time is in seconds: a value of 5 waits 5000 ms before the next image.
                    messageHandler.sendMessageDelayed(message, adModel.show_time * 1000);//动态调整时间
                }
            }

            //记录展示位置
            currentIndex = index;

            //刷新，存储当前广告位置，方便点击返回时使用
            adImage.setTag(index);

            //发送展示上报
            String showedQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadShowedQueueKey()), "0");
            int jfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFixedHeadJfnumKey()), 0);
            long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFixedHeadInfoCookieExpireKey()), 0);

            Map<String, String> params = new TreeMap<>();
            params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
            params.put(Constants.getAdsIdKey(), adList.get(index).id);
            // code0 marks a show; the click report sends the same keys with code1.
            params.put(Constants.getClickKey(), Constants.getCode0());
            params.put(Constants.getJfnumKey(), String.valueOf(jfnum));
            params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
            params.put(Constants.getCookieExpireAltKey(), String.valueOf(cookieExpire));
            params.put(Constants.getShowedQueueKey(), showedQueue);

            //发起请求
            NetworkLoader.newRequestBuilder()
                    .url(adList.get(index).link_url)
                    .params(params)
                    .addParam(Constants.getSignKey(), SignUtil.sign(params))
                    .responseType(ShowADModel.class)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                            // Failures go to the listener of the popup that sent the request.
                            if (listener != null) {
                                try {
                                    if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                                        listener.onShowFailed(e.getMessage());
                                    } else {
                                        listener.onShowFailed(body);
                                    }
                                } catch (Exception e1) {
                                    listener.onShowFailed(Constants.getFixedHeadAdErrorMessage());
                                }
                            }
                            Logger.log(Constants.getFixedHeadAdErrorTag(), Constants.getFixedHeadAdErrorMessage(), Log.ERROR);

                        }

                        @Override
                        public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                            if (parsed != null) {
                                // The show succeeds once the report is answered; a failed report
                                // reaches onShowFailed instead.
                                if (listener != null) {
                                    listener.onShowSuccess();
                                }
                                // The stored values change only when ok is 1, while the success
                                // callback above runs for any answer that parsed.
                                ShowADModel model = (ShowADModel) parsed;
                                if (model.ok == 1) {
                                    SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFixedHeadJfnumKey()), model.jfnum);
                                    SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadShowedQueueKey()), model.showed_queue);
                                    SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFixedHeadInfoCookieExpireKey()), model.cookie_expire);
                                }
                            }
                        }

                        @Override
                        public void onAfter(int id, boolean isCacheData) {

                        }
                    });
        }
    }

    //手动倒计时部分
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the static handler: when the count is 0 it closes the popup, otherwise it
            // decrements the count and posts itself again one second later. close removes it, so
            // no tick runs after dismissal.
            if (countdown == 0) {
                close();
            } else {
                countdown--;
                setCountdown(countdown);
                handler.postDelayed(countdownTask, 1000);
            }
        }
    };
    /**
     * Separate from the rotation and countdown handlers, so showAd can restart the shake without
     * touching them.
     */
    Handler repeatHandler = new android.os.Handler();
    //间隔时间5秒手动抖动一次头像
    Runnable animTask = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator animator = FixedAnimator.createAnimator(container);
            // A repeat count of 3 plays the shake animation four times per run.
            animator.setRepeatCount(3);
            animator.start();

            //在执行5秒一次
            repeatHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Only assigns the field; the countdown is not rescheduled.
     */
    private void setCountdown(Integer countdown) {
        this.countdown = countdown;
    }


    /**
     * @param context  activity
     * @param model    广告实体对象
     * @param settings 广告设置
     * @param listener 广告监听器
     * @param manager  用于回调使用
     * @return 新建的弹窗实例
     */
    public FixedHeadPopup createAndShow(Activity context, AdInfoDataModel model, FixedADSettings settings, OnFixedADListener listener, FixedHeadADManager manager) {
        // Builds a new popup for the activity and returns it; the popup this is called on only
        // serves as the caller. The new popup becomes the static instance before checkAndShow, so
        // the rotation message queued by buildView is delivered to it.
        instance = new FixedHeadPopup(context);
        instance.settings = settings;
        instance.listener = listener;
        instance.adModel = model;
        instance.manager = manager;
        instance.checkAndShow();
        return instance;
    }

    private void checkAndShow() {
        // Only the first ad's image URL is checked, and adinfo must hold at least one element,
        // which the manager checks before calling. When the URL is empty, the popup closes and the
        // manager runs its slot selection again; without a manager, nothing is built or shown.
        if (TextUtils.isEmpty(adModel.adinfo.get(0).imgurl)) {
            if (manager != null) {
                this.close();
                manager.showHeadFixedAD(activity, listener);
            }
        } else {
            buildView();
        }
    }

    private void buildView() {
        adImage = new ImageView(activity);
        adList = adModel.adinfo;

        // The message is only queued here. dispatchMessage checks visible when the message is
        // handled, and visible is set at the end of this method, so showAd(0) then loads the first
        // image and sends its show report.
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(0);
        }
        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        adImage.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        container = new FrameLayout(activity);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtil.getScreenWidth(activity) * 100 / 640);
        // LayoutParams margins are in pixels, so the 80 px gap above the image varies with screen
        // density.
        containerParams.setMargins(0, 80, 0, 50);
        container.addView(adImage, containerParams);


        closeButton = new ImageView(activity);
        closeButton.setId(R.id.ivClose);
        closeButton.setImageResource(R.mipmap.ic_tmclose);

        //关闭按钮 add to parent
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeButtonParams.gravity = Gravity.RIGHT;
        closeButton.setLayoutParams(closeButtonParams);
        closeButtonParams.setMargins(0, 80, 0, 10);

        container.addView(closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // The close button stays hidden until closeHandler receives message 1, show_closebtn_time
        // seconds later; for example, 3 gives 3000 ms.
        closeButton.setVisibility(View.INVISIBLE);
        //使用handler 消息机制
        closeHandler.sendEmptyMessageDelayed(1, adModel.show_closebtn_time * 1000);
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT); // 设置Popup窗体的宽度
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT); // 设置Popup窗体的高度
        setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT)); // 设置透明背景
        //图片点击
        adImage.setClickable(true);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFixedClicked();
                }
                //防止重复点击
                adImage.setClickable(false);
                try {
                    // The index comes from the tag set by showAd and is captured in the callbacks
                    // below, so the report and the target URL belong to the ad that was on screen
                    // when it was tapped, even if rotation moves on before the answer arrives.
                    final int index = (int) v.getTag();
                    String showedQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadShowedQueueKey()), "0");
                    int jfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFixedHeadJfnumKey()), 0);
                    long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFixedHeadInfoCookieExpireKey()), 0);

                    Map<String, String> params = new TreeMap<>();
                    params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                    params.put(Constants.getAdsIdKey(), adList.get(index).id);
                    params.put(Constants.getClickKey(), Constants.getCode1());
                    params.put(Constants.getJfnumKey(), String.valueOf(jfnum));
                    params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
                    params.put(Constants.getCookieExpireAltKey(), String.valueOf(cookieExpire));
                    params.put(Constants.getShowedQueueKey(), showedQueue);

                    //发起请求
                    NetworkLoader.newRequestBuilder()
                            .url(adList.get(index).link_url)
                            .params(params)
                            .addParam(Constants.getSignKey(), SignUtil.sign(params))
                            .responseType(ShowADModel.class)
                            .build()
                            .execute(new ResponseCallback() {
                                @Override
                                public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                                    Logger.log(Constants.getFixedHeadAdErrorTag(), Constants.getFixedHeadAdErrorMessage(), Log.ERROR);
                                }

                                @Override
                                public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                                    if (parsed != null) {
                                        ShowADModel model = (ShowADModel) parsed;
                                        if (model.ok == 1) {
                                            // The item is read again at the captured index when
                                            // the answer arrives.
                                            AdInfoDataModel.AdInfoModel item = adList.get(index);
                                            SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFixedHeadJfnumKey()), model.jfnum);
                                            SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFixedHeadShowedQueueKey()), model.showed_queue);
                                            SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFixedHeadInfoCookieExpireKey()), model.cookie_expire);

                                            //跳转至web
                                            Intent intent = new Intent();
                                            // The ad's target_url is opened from the popup's
                                            // activity, using the intent action that Constants
                                            // supplies.
                                            intent.setAction(Constants.getViewIntentAction());
                                            intent.setData(Uri.parse(item.target_url));
                                            activity.startActivity(intent);

                                            // After 500 ms, unless the popup was closed meanwhile,
                                            // move to the next ad when there are several, in place
                                            // of the pending rotation message; showAd wraps
                                            // currentIndex back to 0 when it reaches the size.
                                            // With one ad, close and let the manager show the
                                            // next cached response.
                                            adImage.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (instance != null) {
                                                        if (adList != null && adList.size() > 1) {
                                                            currentIndex++;
                                                            messageHandler.removeCallbacksAndMessages(null);
                                                            instance.showAd(currentIndex);
                                                        } else {
                                                            if (manager != null) {
                                                                close();
                                                                manager.showHeadFixedAD(activity, listener);
                                                            }
                                                        }
                                                    }
                                                }
                                            }, 500);
                                        }
                                    }
                                }

                                @Override
                                public void onAfter(int id, boolean isCacheData) {
                                    // The click report has ended, so the ad can be tapped again.
                                    adImage.setClickable(true);
                                }
                            });
                } catch (Exception e) {

                }
            }
        });

        // 设置好参数之后再show
        if (activity != null) {
            // Anchored at the top of the activity's decor view so the popup overlays the window;
            // the view setup above must be complete before this call.
            showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        }

        //开始动画
        repeatHandler.postDelayed(animTask, 1000);
        //标记正在显示
        visible = true;
        //手动倒计时
        instance.setCountdown(countdown);
        // The first countdown tick runs one second after showing; instance.setCountdown above
        // writes to the static instance, which createAndShow set to this popup.
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * 进行关闭
     */
    public void close() {
        // Clearing visible first turns any rotation message still queued into a no-op. A closed
        // popup is no longer the instance, so it does not keep its activity.
        visible = false;
        if (instance == this) {
            instance = null;
        }
        // Resetting the count and the index keeps no leftover value on this object after it is
        // dismissed.
        countdown = Integer.MAX_VALUE;
        currentIndex = 0;

        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
        if (adList != null) {
            // Rotation messages carry the ad index in what, so removing 0 through size-1 clears
            // every rotation message this list could have queued on the shared handler.
            for (int i = 0; i < adList.size(); i++) {
                messageHandler.removeMessages(i);
            }
        }
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
        if (repeatHandler != null) {
            repeatHandler.removeCallbacks(animTask);
        }

        // onFixedClosed runs on every close, including the closes that come before the manager is
        // asked for another response.
        if (listener != null) {
            listener.onFixedClosed();
        }
        // dismiss comes last, after every scheduled task has been removed.
        this.dismiss();
    }

    /**
     * Handles only message 1, which makes the close button visible; any other what is ignored.
     */
    private android.os.Handler closeHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    closeButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

}
