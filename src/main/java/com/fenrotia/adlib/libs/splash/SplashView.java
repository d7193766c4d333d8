/*
 * Overlays a full-screen, counting-down splash ad on an activity's content view, then either
 * starts a configured target or removes itself. show() builds the static instance and calls
 * showDelayed, which runs showSplash at once or after the configured delay. showSplash calls
 * initViews, hides the action bar and attaches the overlay. initViews queues index messages that
 * imageSwitchHandler routes to setImage, which loads each image and sends a signed show report.
 * Image taps send a signed click report and open the ad URL. The countdown runnable or the skip
 * button ends in jumpToTarget, which stops both static handlers.
 */
package com.fenrotia.adlib.libs.splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrotia.image.ImageLoader;
import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.DeviceId;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.model.ShowADModel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

public class SplashView extends FrameLayout {
    private static boolean isShowing = false;
    /**
     * The view most recently built by show(). The static image handler and the show-report
     * callbacks reach the view through it, so a later show() redirects them to the new view.
     */
    private static SplashView instance = null;
    /**
     * Shared static handler that carries both the delayed showSplash and the one-second countdown
     * ticks.
     */
    private static Handler countdownHandler = new Handler();
    /**
     * 图片轮播，按 show_time 切换
     */
    private static Handler imageSwitchHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // msg.what is the index into adInfos. The null check drops switches that arrive before
            // any instance exists.
            if (instance != null) {
                instance.setImage(msg.what);
            }
        }
    };
    TextView skipButton;
    ImageView imageView;
    /**
     * Seconds left on the skip button. initViews first adds up the total display time into it, so
     * it must start at 0.
     */
    private Integer countdown = 0;
    /**
     * When settings is null there is no show delay and no target, so closing only removes the
     * overlay.
     */
    private SplashADSettings settings = null;
    private OnSplashADListener listener = null;
    private Activity activity=null;
    private AdInfoDataModel adData = null;
    private GradientDrawable skipBackground = new GradientDrawable();
    /**
     * Records whether the action bar was showing before showSplash hid it; removeSplash shows it
     * again only when this is true.
     */
    private boolean actionBarVisible = true;
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Zero is checked before decrementing, so the label rests on 0 for a full tick.
            // Starting from 3, the button reads 2, 1 and 0 after one, two and three seconds, and
            // the jump comes at four.
            if (countdown == 0) {
                jumpToTarget(false);
                return;
            }

            setDuration(--countdown);
            // Reposting itself keeps one tick per second until jumpToTarget or release removes the
            // runnable.
            countdownHandler.postDelayed(countdownRunnable, 1000);
        }
    };
    private List<AdInfoDataModel.AdInfoModel> adInfos;

    public SplashView(Activity act){
        super(act);
        this.activity = act;
    }
    /**
     * 根据图片标签获取图片数据
     */
    private void setImage(int tag) {
        // 设置图片
        ImageLoader.with(activity).load(adInfos.get(tag).imgurl).into(imageView);
        // The click handler reads this tag to learn which ad is on screen when it is tapped.
        imageView.setTag(tag);

        // 发送展示请求
        String showed_queue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getSplashShowedQueueKey()), "0");
        int jfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getSplashJfnumKey()), 0);
        long cookie_expire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getSplashInfoCookieExpireKey()), 0l);

        // TreeMap keeps the parameters sorted by key, so SignUtil.sign iterates them in a fixed
        // order. The sign itself is added after signing and is not part of its input.
        Map<String , String> params = new TreeMap<>();
        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
        params.put(Constants.getAdsIdKey(), adInfos.get(tag).id);
        // This show code, against the click code in the tap handler, is the only parameter that
        // tells the two reports apart.
        params.put(Constants.getClickKey(), Constants.getCode0());
        params.put(Constants.getJfnumKey(), String.valueOf(jfnum));
        params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
        params.put(Constants.getCookieExpireAltKey(), String.valueOf(cookie_expire));
        params.put(Constants.getShowedQueueKey(), showed_queue);

        NetworkLoader.newRequestBuilder().url(adInfos.get(tag).link_url)
                .params(params)
                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                .responseType(ShowADModel.class)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onAfter(int id, boolean isCacheData) {

                    }

                    @Override
                    public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                        if (SplashView.instance.listener != null) {
                            try {
                                // The failure reason is the exception message when it is
                                // non-empty, else the response body. If building it throws, the
                                // fixed error message is passed instead.
                                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                                    SplashView.instance.listener.onShowFailed(e.getMessage());
                                } else {
                                    SplashView.instance.listener.onShowFailed(body);
                                }
                            } catch (Exception ex) {
                                SplashView.instance.listener.onShowFailed(Constants.getSplashAdErrorMessage());
                            }
                        }
                        Logger.log(Constants.getSplashAdErrorTag(),Constants.getSplashAdErrorMessage(),Log.ERROR);
                    }

                    @Override
                    public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                        if (parsed == null) return;

                        // The show succeeds once the report is answered; a failed report reaches
                        // onShowFailed instead.
                        if (SplashView.instance.listener != null) {
                            SplashView.instance.listener.onShowSuccess();
                        }
                        ShowADModel result = (ShowADModel) parsed;
                        // Any ok value other than 1 leaves the stored queue, counter and expiry
                        // unchanged.
                        if (result.ok == 1) {
                            SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getSplashJfnumKey()),result.jfnum);
                            SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashShowedQueueKey()),result.showed_queue);
                            SharedPrefs.putLong2(activity,KeyEncoder.encode(Constants.getSplashInfoCookieExpireKey()), result.cookie_expire);
                        }
                    }
                });
    }


    /**
     * 初始化并显示控件
     */
    private void initViews() {

        // An oval on the square 36 dp button draws a circle behind the countdown text.
        skipBackground.setShape(GradientDrawable.OVAL);
        skipBackground.setColor(Color.parseColor("#66333333"));

        // The ImageView
        imageView = new ImageView(activity);
        // adinfo needs at least one entry, because even the single-image branch posts index 0 to
        // setImage.
        adInfos = adData.adinfo;

        if (adInfos != null && adInfos.size() > 1) {
            // 第一次发送消息数据为image的第一张图片
            imageSwitchHandler.sendEmptyMessage(0);

            for (int i = 0; i < adInfos.size(); i++) {

                // countdown becomes the running total of show_time, so image i+1 is scheduled at
                // (i+1)·show_time seconds. With three images and show_time 2, images 1 and 2
                // switch in at 2 s and 4 s, and countdown ends at 6.
                countdown += adData.show_time;

                Message message = new Message();
                // 如果不是最后一张图片，按累计的展示时间切换到下一张
                if (i != adInfos.size() - 1) {
                    message.what = i + 1;
                    imageSwitchHandler.sendMessageDelayed(message, countdown * 1000);
                }
            }
        } else {
            // 只有一个广告位时倒计时为 show_time
            countdown = adData.show_time;
            imageSwitchHandler.sendEmptyMessage(0);
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(imageView, layoutParams);
        imageView.setClickable(true);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 请求完成前禁止再次点击
                imageView.setClickable(false);

                if (listener != null) {
                    listener.onSplashClicked();
                }

                try {
                    // Unboxes the index set by setImage. Any exception while building or sending
                    // the report is swallowed by the catch below.
                    int tag = (int) imageView.getTag();
                    // 发送点击请求
                    String showed_queue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getSplashShowedQueueKey()), "0");
                    int jfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getSplashJfnumKey()), 0);
                    long cookie_expire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getSplashInfoCookieExpireKey()), 0l);

                    Map<String , String> params = new TreeMap<>();
                    params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                    params.put(Constants.getAdsIdKey(), adInfos.get(tag).id);
                    params.put(Constants.getClickKey(), Constants.getCode1());
                    params.put(Constants.getJfnumKey(), String.valueOf(jfnum));
                    params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
                    params.put(Constants.getCookieExpireAltKey(), String.valueOf(cookie_expire));
                    params.put(Constants.getShowedQueueKey(), showed_queue);

                    // Built like the show report but with the click code. The stored state is
                    // refreshed and the ad opened only when the server answers ok == 1.
                    NetworkLoader.newRequestBuilder().url(adInfos.get(tag).link_url)
                            .params(params)
                            .addParam(Constants.getSignKey(), SignUtil.sign(params))
                            .responseType(ShowADModel.class)
                            .build()
                            .execute(new ResponseCallback() {
                                @Override
                                public void onAfter(int id, boolean isCacheData) {
                                    if (imageView != null) {
                                        imageView.setClickable(true);
                                    }
                                }

                                @Override
                                public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                                    Logger.log(Constants.getSplashAdErrorTag(),e.getMessage(),Log.ERROR);
                                }

                                @Override
                                public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                                    if (parsed == null) return;

                                    ShowADModel result = (ShowADModel) parsed;
                                    if (result.ok == 1) {
                                        // Uses the tag captured at tap time, so an image switch
                                        // during the request does not change which URL opens.
                                        AdInfoDataModel.AdInfoModel adInfoModel = adInfos.get(tag);
                                        SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getSplashJfnumKey()), result.jfnum);
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getSplashShowedQueueKey()), result.showed_queue);
                                        SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getSplashInfoCookieExpireKey()), result.cookie_expire);

                                        // The configured action with the ad's target_url as data
                                        // is started from the host activity.
                                        Intent intent = new Intent();
                                        intent.setAction(Constants.getViewIntentAction());
                                        // 设置URL
                                        intent.setData(Uri.parse(adInfoModel.target_url));
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                } catch (Exception ex) {

                }
            }
        });

        skipButton = new TextView(activity);
        // 36 dp is converted to pixels for the screen density and used for both width and height.
        int diameter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, activity.getResources().getDisplayMetrics());
        layoutParams = new LayoutParams(diameter, diameter);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        int rightMargin = topMargin; // 16 dp
        layoutParams.setMargins(0, topMargin, rightMargin, 0);

        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextColor(activity.getResources().getColor(android.R.color.white));
        skipButton.setBackgroundDrawable(skipBackground);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        addView(skipButton, layoutParams);
        isShowing = true;

        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTarget(true);
            }
        });

        // 启动倒计时
        if (countdown == 0) {
            // When the summed time is 0, the countdown falls back to 3 seconds; otherwise the
            // first tick would close the splash at once.
            countdown = 3;
        }
        // Goes through the static instance, which is this view when it was created by show().
        instance.setDuration(countdown);
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    private void setDuration(Integer duration) {
        countdown = duration;
        // Also stores the value in countdown, so the runnable continues from the number shown.
        skipButton.setText(String.format("跳过\n%d s", duration));
    }


    public SplashView show(Activity activity, AdInfoDataModel adInfoDataModel,
                              SplashADSettings settings, OnSplashADListener listener) {
        // A fresh view is made the static instance on each call. The returned view is attached
        // only when showSplash runs.
        instance = new SplashView(activity);
        instance.settings = settings;
        instance.listener = listener;
        instance.adData = adInfoDataModel;
        instance.showDelayed();
        return instance;
    }


    private void showDelayed() {
        // Delays by getDelayedShowSplashTime milliseconds on the shared handler; without settings
        // the splash is built and attached immediately.
        if (settings != null) {
            countdownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSplash();
                }
            }, settings.getDelayedShowSplashTime());
        } else {
            showSplash();
        }
    }

    private void showSplash() {
        // Views are built and the countdown and image messages queued before the content check
        // below.
        initViews();

        ViewGroup rootViewGroup = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // setContentView must already have run. An absent or empty content view raises
        // IllegalStateException.
        if (rootViewGroup == null || rootViewGroup.getChildCount() == 0) {
            throw new IllegalStateException("You should call showSplashView() after setContentView() in Activity instance");
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Full screen is set here and cleared in removeSplash.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // Turning off the animation makes hide() take effect at once, before the overlay
                // appears.
                actionBar.setShowHideAnimationEnabled(false);
                instance.actionBarVisible = actionBar.isShowing();
                actionBar.hide();
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                instance.actionBarVisible = actionBar.isShowing();
                actionBar.hide();
            }
        }

        // Added as the last child of the content view, so it draws above the activity's own views
        // and fills them.
        rootViewGroup.addView(instance, lp);
    }


    /**
     * The target intent takes precedence over the target class. Either one replaces the activity
     * and finishes it. With neither, the overlay is removed and the activity stays. The listener
     * hears onSplashClosed once, and the countdown and the image switches are stopped in every
     * case.
     */
    private void jumpToTarget(boolean canceled) {

        if (listener != null) {
            listener.onSplashClosed();
        }

        if (settings != null) {
            Intent targetIntent = settings.getTargetIntent();

            if (targetIntent != null) {
                // Starting the target and finishing the activity ends the splash; the overlay is
                // not removed in this branch.
                activity.startActivity(targetIntent);
                activity.finish();

            } else {
                Class targetClazz = settings.getTargetClass();

                if (targetClazz != null) {
                    targetIntent = new Intent(activity, targetClazz);
                    activity.startActivity(targetIntent);
                    activity.finish();

                } else {
                    removeSplash();
                }
            }

        } else {
            removeSplash();
        }

        isShowing = false;
        // Runs after every path, so no tick or image switch fires on a finished activity or a
        // detached view.
        countdownHandler.removeCallbacks(countdownRunnable);
        imageSwitchHandler.removeCallbacksAndMessages(null);
    }

    private void removeSplash() {
        ((ViewGroup) getParent()).removeView(this);

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null && actionBarVisible) {
                actionBar.show();
            }
        } else {
            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null && actionBarVisible) {
                actionBar.show();
            }
        }
    }

    /**
     * Stops further countdown ticks and image switches and notifies the listener. It does not
     * detach the view.
     */
    public void release() {
        // Unlike jumpToTarget, this leaves the full-screen flag and the hidden action bar as they
        // are.
        if (countdownHandler != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        imageSwitchHandler.removeCallbacksAndMessages(null);

        if (listener != null) {
            listener.onSplashClosed();
        }
    }
}
