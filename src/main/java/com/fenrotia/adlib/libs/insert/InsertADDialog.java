/*
 * Shows an interstitial ad dialog with a carousel of ad images. It reports an impression for each
 * ad when the dialog is built, reports a click when an image is tapped, and opens that ad's target
 * when the click succeeds. showInsertAd creates the dialog and stores it in the static instance,
 * then showWithDelay runs buildLayout either at once or after the configured delay. buildLayout
 * assembles the close button, the pager and the dots, sizes the window through layoutWindow and
 * shows the dialog. A daemon Timer and messageHandler drive auto scroll and the late close button,
 * and dismissAd stops both. Impression and click reports share three values stored in SharedPrefs:
 * each successful reply overwrites them, and the next request sends them back.
 */
package com.fenrotia.adlib.libs.insert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrotia.adlib.R;
import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.libs.insert.indicator.CircleIndicator;
import com.fenrotia.adlib.libs.insert.indicator.CircleNavigator;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.model.ShowADModel;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.DensityUtils;
import com.fenrotia.adlib.util.DeviceId;
import com.fenrotia.adlib.util.DisplayUtil;
import com.fenrotia.adlib.util.Logger;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.KeyEncoder;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.image.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import okhttp3.Call;

public class InsertADDialog extends Dialog {
    /**
     * Holds the most recent dialog built by showInsertAd, and each call replaces it. The tap
     * handlers read listener from it at tap time, not from the dialog that built them.
     */
    private static InsertADDialog instance;
    private Activity activity;
    private AdInfoDataModel adData;
    /**
     * Static handler tied to the Looper of the thread that first loads this class. dismissAd
     * drops a pending delayed show.
     */
    private static Handler delayHandler = new Handler();
    private InsertADSettings settings;
    private OnInsertADListener listener;
    private InsertADManager manager;

    public InsertADDialog(@NonNull Context context) {
        super(context);
    }

    private ImageView closeButton;
    private List<AdInfoDataModel.AdInfoModel> adInfos;
    private List<ImageView> imageViews;
    private ImagePagerAdapter adapter;
    private LockableViewPager viewPager;
    private CircleIndicator indicator;
    /**
     * Runs as a daemon thread, so it never keeps the process alive. Once dismissAd cancels it,
     * this Timer cannot schedule anything again.
     */
    private Timer timer = new Timer(true);
    //-------[消息句柄]
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1 advances the pager one page and comes from the auto-scroll timer. What 2
            // reveals the close button. The handler was created on the thread that built the
            // dialog, so both cases run there and not on the Timer thread.
            switch (msg.what) {
                case 1:
                    // No upper bound is needed, because the adapter reports Integer.MAX_VALUE
                    // pages and maps each position back by modulo. For example, position 7 with 3
                    // images shows image 1.
                    int currentPosition = viewPager.getCurrentItem();
                    currentPosition++;
                    viewPager.setCurrentItem(currentPosition);
                    break;
                case 2:
                    closeButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a fresh dialog for the activity instead of configuring this one, and the receiver
     * only makes the call. The returned dialog owns the timer and handlers that dismissAd stops.
     */
    public InsertADDialog showInsertAd(Activity activity, AdInfoDataModel data, InsertADSettings settings, OnInsertADListener listener, InsertADManager manager) {
        instance = new InsertADDialog(activity);
        instance.activity = activity;
        instance.adData = data;
        instance.settings = settings;
        instance.listener = listener;
        instance.manager = manager;
        instance.showWithDelay();
        return instance;
    }

    /**
     * 延时弹出插播广告
     */
    public void showWithDelay() {
        // showInsertAd calls this on the new dialog, so this and instance are the same object
        // inside buildLayout. With null settings the dialog is built at once on the caller's
        // thread. Otherwise buildLayout runs on delayHandler's thread after
        // getDelayedShowInsertTime() milliseconds, and a dismissAd call before then cancels it.
        if (settings != null) {
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                }
            }, settings.getDelayedShowInsertTime());
        } else {
            buildLayout();
        }
    }

    /**
     * 构建布局
     */
    private void buildLayout() {
        try {
            // Must come before setContentView below. A failure is swallowed and the layout is
            // still built.
            instance.requestWindowFeature(Window.FEATURE_NO_TITLE);

        } catch (Exception ignore) {
        }

        // The close button is pinned top right and the dots bottom center, and the BELOW and ABOVE
        // rules stretch the pager between them. Those rules are why both views need ids.
        RelativeLayout container = new RelativeLayout(activity);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // === 1.添加关闭按钮
        closeButton = new ImageView(activity); // 关闭按钮初始化
        closeButton.setId(R.id.ivClose); // 设置controlview id
        closeButton.setImageResource(R.mipmap.ic_tmclose); // 设置关闭按钮资源
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeButtonParams);
        // Changes the params object already attached to the button, so the 10px bottom margin
        // still applies.
        closeButtonParams.setMargins(0, 0, 0, 10);
        container.addView(closeButton);

        instance.setContentView(container);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAd(); // 手动关闭
            }
        });
        // Stays hidden until message 2 arrives show_closebtn_time seconds later (3 gives 3000 ms).
        // Until then the ad cannot be closed, because the dialog is also made non-cancelable
        // below.
        closeButton.setVisibility(View.INVISIBLE);
        //------ 延时显示关闭按钮
        messageHandler.sendEmptyMessageDelayed(2, adData.show_closebtn_time * 1000);
        // 添加指示器
        // ======
        indicator = new CircleIndicator(activity);
        indicator.setId(R.id.indicator); // 设置controlview id
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                DensityUtils.dp2px(getContext(), 30.0F));
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicator.setLayoutParams(indicatorParams);
        container.addView(indicator);
        // === 2.添加图片轮播
        viewPager = new LockableViewPager(activity);
        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        viewPagerParams.addRule(RelativeLayout.BELOW, R.id.ivClose);
        viewPagerParams.addRule(RelativeLayout.ABOVE, R.id.indicator);
        viewPager.setLayoutParams(viewPagerParams);
        container.addView(viewPager);
        // ======
        try {
            // Replaces ViewPager's private scroller by reflection so that every page change, each
            // auto-scroll step included, animates over 1000 ms with a decelerating curve. If the
            // field is missing or cannot be set, the stack trace is printed and the stock scroller
            // stays.
            Field mScroller;
            Class c = Class.forName("android.support.v4.view.ViewPager");
            mScroller = c.getDeclaredField("mScroller");
            Interpolator interpolator = new LinearOutSlowInInterpolator();
            DurationScroller scroller = new DurationScroller(activity,
                    interpolator);
            scroller.setDuration(1000);
            mScroller.setAccessible(true);
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ======
        adInfos = adData.adinfo;
        // A null ad list leaves the pager without an adapter and skips the navigator and auto
        // scroll, but the dialog is still shown.
        if (adInfos != null) {
            imageViews = new ArrayList<>();
            for (int i = 0; i < adInfos.size(); i++) {
                final AdInfoDataModel.AdInfoModel model = adInfos.get(i);
                final ImageView imageView = new ImageView(activity);
                // 2dp of padding over the white background gives each image a thin white frame.
                // FIT_XY stretches the image over the rest, whatever its aspect ratio.
                int padding = DensityUtils.dp2px(getContext(), 2.0F);
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundColor(Color.WHITE);
                ImageLoader.with(activity).load(model.imgurl).into(imageView);
                imageView.setClickable(true);
                // Captured so that a tap reports and opens this image's ad, not the last one the
                // loop reached.
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 点击广告
                        if (instance.listener != null) {
                            instance.listener.onInsertClicked();
                        }
                        // Blocks a second tap from sending a duplicate click report until this one
                        // has ended (onAfter).
                        imageView.setClickable(false);
                        // Reads the state saved by the last successful report. Before any reply
                        // has been stored, the defaults are "0", 0 and 0L.
                        String showedQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getInsertShowedQueueKey()), "0");
                        int jfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getInsertJfnumKey()), 0);
                        long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getInsertInfoCookieExpireKey()), 0L); // 缓存时间
                        // TreeMap keeps the keys sorted, so SignUtil.sign sees them in the same
                        // order on every call. The signature is computed over these seven entries
                        // and then added as a parameter of its own.
                        Map<String, String> params = new TreeMap<>();
                        params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                        params.put(Constants.getAdsIdKey(), adInfos.get(index).id);
                        params.put(Constants.getClickKey(), Constants.getCode1());
                        params.put(Constants.getJfnumKey(), String.valueOf(jfnum));
                        params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
                        params.put(Constants.getCookieExpireAltKey(), String.valueOf(cookieExpire));
                        params.put(Constants.getShowedQueueKey(), showedQueue);

                        // The tap is reported to the ad's link_url. The impression request below
                        // differs only in its click value, getCode1() here and getCode0() there.
                        NetworkLoader.newRequestBuilder()
                                .url(adInfos.get(index).link_url)
                                .params(params)
                                .addParam(Constants.getSignKey(), SignUtil.sign(params))
                                .responseType(ShowADModel.class)
                                .build()
                                .execute(new ResponseCallback() {
                                    @Override
                                    public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                                        if (instance.listener != null) {
                                            try {
                                                // The exception message is preferred and body is
                                                // the fallback. If reading either throws, the
                                                // generic insert error message is reported.
                                                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                                                    instance.listener.onShowFailed(e.getMessage());
                                                } else {
                                                    instance.listener.onShowFailed(body);
                                                }
                                            } catch (Exception ex) {
                                                instance.listener.onShowFailed(Constants.getInsertAdErrorMessage());
                                            }
                                        }
                                        Logger.log(Constants.getInsertAdErrorTag(), Constants.getInsertAdErrorMessage(), Log.ERROR);
                                    }

                                    @Override
                                    public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                                        if (parsed != null) {
                                            ShowADModel result = (ShowADModel) parsed;
                                            // Only an ok of 1 counts. The returned state is saved,
                                            // the ad's target_url is opened with an intent, and
                                            // 500 ms later the dialog closes and the manager is
                                            // asked for the next insert ad. Any other reply, or a
                                            // null parsed body, leaves the dialog open, and
                                            // onAfter re-enables the image either way.
                                            if (result.ok == 1) {
                                                AdInfoDataModel.AdInfoModel model = adInfos.get(index);
                                                SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getInsertJfnumKey()), result.jfnum);
                                                SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertShowedQueueKey()), result.showed_queue);
                                                SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getInsertInfoCookieExpireKey()), result.cookie_expire);
                                                Intent intent = new Intent();
                                                intent.setAction(Constants.getViewIntentAction());
                                                intent.setData(Uri.parse(model.target_url));
                                                activity.startActivity(intent);
                                                // 销毁自身，并且执行插播
                                                imageView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // dismissAd runs first, so this dialog's timer and
                                                        // pending messages are cleared before the manager
                                                        // builds the next one.
                                                        dismissAd();
                                                        if (InsertADDialog.this.manager != null) {
                                                            InsertADDialog.this.manager
                                                                    .showInsertAD(activity, settings, listener);
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAfter(int id, boolean isCacheData) {
                                        imageView.setClickable(true);
                                    }
                                });

                    }
                });
                // Fires once per ad inside the loop, so three ads produce three onShowSuccess
                // calls. All of them come before the dialog is actually shown.
                if (listener != null) {
                    listener.onShowSuccess();
                }
                imageViews.add(imageView);
                // =============[上传信息信息]
                String showedQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getInsertShowedQueueKey()), "0");
                int showJfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getInsertJfnumKey()), 0);
                long cookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getInsertInfoCookieExpireKey()), 0L); // 缓存时间
                Map<String, String> params = new TreeMap<>();
                params.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                params.put(Constants.getAdsIdKey(), adInfos.get(i).id);
                params.put(Constants.getClickKey(), Constants.getCode0());
                params.put(Constants.getJfnumKey(), String.valueOf(showJfnum));
                params.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
                params.put(Constants.getCookieExpireAltKey(), String.valueOf(cookieExpire));
                params.put(Constants.getShowedQueueKey(), showedQueue);
                NetworkLoader.newRequestBuilder()
                        .url(adInfos.get(i).link_url)
                        .params(params)
                        .addParam(Constants.getSignKey(), SignUtil.sign(params))
                        .responseType(ShowADModel.class)
                        .build()
                        .execute(new ResponseCallback() {
                            @Override
                            public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                                Logger.log(Constants.getInsertAdErrorTag(), Constants.getInsertAdErrorMessage(), Log.ERROR);
                            }

                            @Override
                            public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                                // Only a successful reply updates the stored state. A failure is
                                // logged and the listener is not told.
                                if (parsed != null) {
                                    ShowADModel result = (ShowADModel) parsed;
                                    if (result.ok == 1) {
                                        SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getInsertJfnumKey()), result.jfnum);
                                        SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getInsertShowedQueueKey()), result.showed_queue);
                                        SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getInsertInfoCookieExpireKey()), result.cookie_expire);
                                    }
                                }
                            }

                            @Override
                            public void onAfter(int id, boolean isCacheData) {
                            }
                        });
            }
            // With an empty list the adapter reports zero pages, and the size check below hides
            // the dots.
            adapter = new ImagePagerAdapter(imageViews);
            viewPager.setAdapter(adapter);
            // 指示器适配器
            setupNavigator();
            // Forwards raw pager positions to the indicator. With the adapter's Integer.MAX_VALUE
            // count, these positions keep growing past the number of dots.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (indicator != null) {
                        indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (indicator != null) {
                        indicator.onPageSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (indicator != null) {
                        indicator.onPageScrollStateChanged(state);
                    }
                }
            });
            // Auto scroll starts only with two or more ads. A single ad gets a still pager and no
            // dots.
            if (adInfos.size() > 1) {
                startAutoScroll();
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
        // The window size must be set before show(). The dialog is non-cancelable, so only the
        // close button or a successful tap dismisses it.
        layoutWindow(0, 0);
        instance.setCancelable(false); // back键
        instance.setCanceledOnTouchOutside(false); // 屏幕点击
        instance.show();
    }

    /**
     * Creates one dot per ad and makes the indicator visible. The size check in buildLayout may
     * hide it again.
     */
    private void setupNavigator() {
        CircleNavigator navigator = new CircleNavigator(activity);
        navigator.setCircleCount(adInfos.size());
        navigator.setCircleColor(Color.WHITE);
        indicator.setNavigator(navigator);
        indicator.setVisibility(View.VISIBLE);
    }

    // === 定时滚动
    private void startAutoScroll() {
        // The first step comes after 5 s, then one every 5 s. The TimerTask runs on the Timer
        // thread, so it only posts message 1 and leaves the page change to messageHandler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(1); // 向UI线程发出消息
            }
        }, 5000, 5000);
    }

    /**
     * Sizes the window from one screen side: the height in landscape, the width otherwise. The
     * window width is that side less 40dp. The window height is 5/6 of that side plus the close
     * button's width, 10px and the 30dp dot row. Multiplying before dividing keeps the integer
     * math exact. Example in portrait with a 1080px width and dp2px giving 3px per dp: width is
     * 1080 − 120 = 960, and height is 900 + button width + 10 + 90.
     */
    public void layoutWindow(int x, int y) {
        Window dialogWindow = instance.getWindow(); // 获取dialog的window
        dialogWindow.setBackgroundDrawableResource(R.color.black_00_color); // 透明背景
        WindowManager.LayoutParams mLayoutParams = dialogWindow.getAttributes(); // 获取窗口属性
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutParams.width = DisplayUtil.getScreenHeight(activity) - DensityUtils.dp2px(getContext(), 40.0F);
            mLayoutParams.height = (DisplayUtil.getScreenHeight(activity) * 500) / 600 + closeButton.getWidth() + 10 + DensityUtils.dp2px(getContext(), 30.0F);
        } else {
            mLayoutParams.width = DisplayUtil.getScreenWidth(activity) - DensityUtils.dp2px(getContext(), 40.0F);
            mLayoutParams.height = (DisplayUtil.getScreenWidth(activity) * 500) / 600 + closeButton.getWidth() + 10 + DensityUtils.dp2px(getContext(), 30.0F);
        }
        mLayoutParams.x = x; // 窗口位置
        mLayoutParams.y = y;
        dialogWindow.setAttributes(mLayoutParams);
    }

    // 关闭自身
    public void dismissAd() {
        // onInsertClosed fires on every call, including a repeated one or one made before the
        // dialog was shown.
        if (listener != null) {
            listener.onInsertClosed();
        }
        if (timer != null) {
            // A cancelled Timer cannot be reused, so auto scroll cannot restart on this dialog.
            timer.cancel();
        }
        // Pending messages are removed so a delayed show, reveal or scroll cannot reach the views
        // after dismissal.
        delayHandler.removeCallbacksAndMessages(null);
        // delayHandler is static and shared, so the removal above also drops any other dialog's
        // pending delayed show.
        if (instance != null) {
            // Dismisses the latest dialog in instance. That is this one unless showInsertAd has
            // run again since.
            instance.dismiss();
        }
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
        if (messageHandler != null) {
            messageHandler.removeMessages(1);
            messageHandler.removeMessages(2);
        }
    }
}
