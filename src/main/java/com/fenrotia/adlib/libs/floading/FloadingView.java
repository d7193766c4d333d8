/*
 * Builds a full-screen transparent layer with one draggable ad image that rotates through the ads
 * of an AdInfoDataModel. It reports each show and each click to the ad's link_url and ends itself
 * through onClosed after a countdown. show builds a new view, stores it in the static current and
 * runs setupViews, which attaches the layer to the activity's content view, queues the first image
 * message and starts the countdown and close-mark timers. The static imageHandler forwards each
 * queued index to current.setImage, which loads the picture, queues the next index and sends the
 * show report. A tap sends a click report and, on an ok answer, opens the target and moves on.
 * ViewDragHelper moves the image and snaps it to the nearest edge on release, and reset stops the
 * timers and messages and tells the listener the ad closed.
 */
package com.fenrotia.adlib.libs.floading;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ViewDragHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.model.AdInfoDataModel.AdInfoModel;
import com.fenrotia.adlib.model.ShowADModel;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.util.Constants;
import com.fenrotia.adlib.util.DeviceId;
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
 * show may be called on any instance; it returns the new instance it builds, and only that one,
 * held in current, receives image messages.
 */
public class FloadingView extends RelativeLayout {

    /**
     * Most recently built view; the static imageHandler and the click path send index changes to
     * it.
     */
    private static FloadingView current = null;
    private List<AdInfoModel> adList;

    private FloadingADSettings settings = null;
    private OnFloadingADListener listener = null;
    private Activity activity = null;
    private AdInfoDataModel adData = null;
    /**
     * Index of the ad on screen; the same value is kept in the image's tag for the click handler.
     */
    private int currentIndex = 0;

    private static boolean isShowing = false;

    // timeout
    private static Handler handler = new Handler();
    /**
     * Seconds left before the countdown closes the view; set in setupViews and counted down by
     * countdownTask.
     */
    private Integer duration = 0;

    /**
     * msg.what carries an ad index, not a command; the message goes to whichever view is current
     * when it is handled, not to the view that queued it.
     */
    private static Handler imageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (current != null) {
                current.setImage(msg.what);
            }
        }
    };

    /**
     * Runs once a second from the static handler. Example: a duration of 3 reaches 0 on the 3rd
     * tick, and the 4th tick, about 4 s after setup, closes the view.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (FloadingView.this.duration == 0) {
                FloadingView.this.onClosed(false);
            } else {
                FloadingView.this.setDuration(--FloadingView.this.duration);
                handler.postDelayed(countdownTask, 1000);
            }
        }
    };

    /**
     * Message 1, sent show_closebtn_time seconds after setup, reveals the image's close mark; for
     * example, 5 gives a 5000 ms delay.
     */
    private Handler closeHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 1:
                    if (imageView != null) {
                        imageView.showCloseButton(true);
                    }
                    break;
            }
        }
    };

    /**
     * Created in setupViews; the touch methods fall back to RelativeLayout behaviour while it is
     * null.
     */
    private ViewDragHelper dragHelper;
    /**
     * Manager that built this view; a click on a single-ad view asks it to show the next cached
     * slot.
     */
    private FloadingADManager manager;


    /**
     * An index equal to the list size wraps to 0. With more than one ad, the next index is queued
     * after show_time seconds. Example: with 3 ads, showing index 2 queues index 0. The tag,
     * currentIndex and the report keep the shown index.
     */
    private void setImage(int index) {
        if (adList != null) {
            if (index == adList.size()) {
                index = 0;
            }
            // The picture loads into imageView, which setupViews creates before it queues index 0.
            ImageLoader.with(activity).load(adList.get(index).imgurl).into(imageView);

            if (adList.size() > 1) {
                int next = index + 1;
                if (next == adList.size()) {
                    next = 0;
                }
                // show_time is in seconds; for example, 5 means 5000 ms before the next index
                // reaches imageHandler.
                Message msg = new Message();
                msg.what = next;
                if (imageHandler != null) {
                    imageHandler.sendMessageDelayed(msg, adData.show_time * 1000);
                }
            }
            currentIndex = index;
            imageView.setTag(index);

            // Show reports and click reports share the jfnum, showed-queue and info cookie-expire
            // keys, which are separate from the manager's own cookie-expire key; the defaults are
            // "0", 0 and 0.
            String floadingShowedQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingShowedQueueKey()), "0");
            int floadingJfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFloadingJfnumKey()), 0);
            long floadingCookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFloadingInfoCookieExpireKey()), 0L);

            Map <String, String> values = new TreeMap<String, String>();

            values.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
            values.put(Constants.getAdsIdKey(), adList.get(index).id);
            // Code0 marks this as a show report; the click handler sends the same fields with
            // Code1.
            values.put(Constants.getClickKey(), Constants.getCode0());
            values.put(Constants.getJfnumKey(), String.valueOf(floadingJfnum));
            values.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
            values.put(Constants.getCookieExpireAltKey(), String.valueOf(floadingCookieExpire));
            values.put(Constants.getShowedQueueKey(), floadingShowedQueue);

            // Every time an image is set, that ad's link_url receives a signed report, so a
            // rotating list reports each turn.
            NetworkLoader.newRequestBuilder()
                    .url(adList.get(index).link_url)
                    .params(values)
                    .addParam(Constants.getSignKey(), SignUtil.sign(values))
                    .responseType(ShowADModel.class)
                    .build()
                    .execute(new ResponseCallback() {
                        @Override
                        public void onAfter(int id, boolean isCacheData) {

                        }

                        // onShowFailed gets the exception message when there is one and the
                        // response body otherwise; if that step throws, the fixed error message is
                        // sent instead.
                        @Override
                        public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                            if (current.listener != null) {
                                try {
                                    if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                                        current.listener.onShowFailed(e.getMessage());
                                    } else {
                                        current.listener.onShowFailed(body);
                                    }
                                } catch (Exception err) {
                                    current.listener.onShowFailed(Constants.getFloadingAdErrorMessage());
                                }
                            }

                            Logger.log(Constants.getFloadingAdErrorTag(), Constants.getFloadingAdErrorMessage(), Log.ERROR);
                        }

                        @Override
                        public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                            if (parsed != null) {
                                // The show succeeds once the report is answered; a failed report
                                // reaches onShowFailed instead.
                                if (listener != null) {
                                    listener.onShowSuccess();
                                }
                                ShowADModel entity = (ShowADModel)parsed;
                                // On ok the server's values replace the stored ones, so the next
                                // report sends them back.
                                if (entity.ok == 1) {
                                    SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFloadingJfnumKey()), entity.jfnum);
                                    SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingShowedQueueKey()), entity.showed_queue);
                                    SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFloadingInfoCookieExpireKey()), entity.cookie_expire);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Any child can be captured, and only imageView is ever added, so it is the draggable one.
     */
    private void initDragHelper() {
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return true;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Example: a width of 1080, an image of 300 and a padding of 0 keep left within
                // 0..780.
                final int leftBound = getPaddingLeft();
                final int rightBound = getWidth() - child.getWidth() - leftBound;
                return Math.min(Math.max(left, leftBound), rightBound);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                final int topBound = getPaddingTop();
                // top stays between the top padding and the layer's height minus the image's
                // height.
                final int bottomBound = getHeight() - child.getHeight();
                return Math.min(Math.max(top, topBound), bottomBound);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // Positive ranges let ViewDragHelper start a drag even though the clickable image
                // consumes the down event.
                return getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            }

            @Override
            public void onViewReleased(View releasedChild, float xVel, float yVel) {
                // invalidate leads to computeScroll, which drives the settle animation that
                // settleView starts.
                settleView(releasedChild);
                invalidate();
            }
        });
    }

    /**
     * Snaps along the axis whose nearest edge is closer relative to the layer's size, and ties go
     * to a side edge. Example: on a 1080x1920 layer, a 300x300 image at left 100, top 900 has a
     * vertical gap of min(900, 720)/1920 = 0.375 and a horizontal gap of min(100, 680)/1080 ≈
     * 0.093. 0.375 is not below 0.093, so the image moves to x = 0 and keeps top 900.
     */
    private void settleView(View releasedChild) {
        float top = releasedChild.getTop();
        float bottom = getMeasuredHeight() - releasedChild.getBottom();
        float right = getMeasuredWidth() - releasedChild.getRight();
        float left = releasedChild.getLeft();

        float bTopPadding = top < bottom ? top : bottom;
        float topPadding = bTopPadding / getMeasuredHeight();
        float bLeftPadding = right < left ? right : left;
        float leftPadding = bLeftPadding / getMeasuredWidth();

        if (topPadding < leftPadding) {// nearer to the top or bottom edge: snap to it
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top < bottom ? 0 : getMeasuredHeight() - releasedChild.getMeasuredHeight());
        } else {// nearer to a side edge: snap to it
            dragHelper.settleCapturedViewAt(left < right ? 0 : getMeasuredWidth() - releasedChild.getMeasuredWidth(), releasedChild.getTop());
        }
    }

    /**
     * Created in setupViews and null until then, which dismiss checks for.
     */
    DragImageView imageView;

    /**
     * Builds a new view instead of filling in this one, so every show replaces current; the
     * manager keeps the new view through the value show returns.
     */
    private void set(Activity activity, AdInfoDataModel adData, FloadingADSettings settings,
                     OnFloadingADListener listener, FloadingADManager manager) {
        current = new FloadingView(activity);
        current.settings = settings;
        current.listener = listener;
        current.adData = adData;
        current.manager = manager;
        current.init();
    }

    public FloadingView show(Activity activity, AdInfoDataModel adData, FloadingADSettings settings,
                             OnFloadingADListener listener, FloadingADManager manager) {
        set(activity, adData, settings, listener, manager);
        return current;
    }

    private void setDuration(Integer duration) {
        this.duration = duration;
    }

    private void init() {
        setupViews();
    }


    /**
     * Only stores the activity; nothing is shown until show runs setupViews on a new instance.
     */
    public FloadingView(Activity context) {
        super(context);
        this.activity = context;
    }

    private void setupViews() {
        //inner drag helper
        initDragHelper();
        // Fails fast when the activity has no content yet, since the layer is added on top of that
        // content.
        ViewGroup topView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (topView == null || topView.getChildCount() == 0) {
            throw new IllegalStateException("You should call showSplashView() after setContentView() in Activity instance");
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The layer fills the content area transparently; gravity and the 20 px margins below
        // start the image at the bottom-right corner.
        FloadingView.this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        FloadingView.this.setBackgroundColor(Color.TRANSPARENT);
        FloadingView.this.setGravity(Gravity.RIGHT | Gravity.BOTTOM);

        //inner content view
        imageView = new DragImageView(activity);

        adList = adData.adinfo;

        // Queues index 0 at once; setImage queues each later index. duration is the total of
        // show_time. Example: 3 ads with show_time 5 leave duration 15 for the countdown. A single
        // ad gets duration = show_time.
        if (adList != null && adList.size() > 1) {
            imageHandler.sendEmptyMessage(0);
            for (int i = 0; i < adList.size(); i++) {
                duration = (duration + adData.show_time);
            }
        } else {
            duration = adData.show_time;
            imageHandler.sendEmptyMessage(0);
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 20, 20, 20);

        addView(imageView, params);

        SharedPrefs.getInt2(activity, KeyEncoder.encode("ViewX"), -1);
        SharedPrefs.getInt2(activity, KeyEncoder.encode("ViewY"), -1);

        imageView.setClickable(true);

        // Reads the index from the tag set by setImage, so the click report and the target match
        // the ad on screen; any exception while building the report is swallowed and no request is
        // sent.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turned off first so a second tap sends no second click report while this one
                // is under way.
                imageView.setClickable(false);
                if (listener != null) {
                    listener.onFloadingClicked();
                }
                try {
                    int index = (int) imageView.getTag();
                    String floadingShowedQueue = SharedPrefs.getEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingShowedQueueKey()), "0");
                    int floadingJfnum = SharedPrefs.getInt2(activity, KeyEncoder.encode(Constants.getFloadingJfnumKey()), 0);
                    long floadingCookieExpire = SharedPrefs.getLong2(activity, KeyEncoder.encode(Constants.getFloadingInfoCookieExpireKey()), 0L);

                    Map <String, String> values = new TreeMap<String, String>();

                    values.put(Constants.getAppIdKey(), AdManager.getInstance().getAppId());
                    values.put(Constants.getAdsIdKey(), adList.get(index).id);
                    // Code1 marks a click; the other fields match the show report.
                    values.put(Constants.getClickKey(), Constants.getCode1());
                    values.put(Constants.getJfnumKey(), String.valueOf(floadingJfnum));
                    values.put(Constants.getDeviceKey(), DeviceId.getDeviceId(activity));
                    values.put(Constants.getCookieExpireAltKey(), String.valueOf(floadingCookieExpire));
                    values.put(Constants.getShowedQueueKey(), floadingShowedQueue);

                    NetworkLoader.newRequestBuilder()
                            .url(adList.get(index).link_url)
                            .params(values)
                            .addParam(Constants.getSignKey(), SignUtil.sign(values))
                            .responseType(ShowADModel.class)
                            .build()
                            .execute(new ResponseCallback() {
                                @Override
                                public void onAfter(int id, boolean isCacheData) {
                                    // The click report has ended, so the ad can be tapped again.
                                    imageView.setClickable(true);
                                }

                                @Override
                                public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                                    Logger.log(Constants.getFloadingAdErrorTag(), Constants.getFloadingAdErrorMessage(), Log.ERROR);

                                }

                                @Override
                                public void onResponse(String response, int id, boolean isCacheData, Object parsed) {
                                    if (parsed != null) {
                                        ShowADModel entity = (ShowADModel)parsed;
                                        // Only an ok answer saves state, opens target_url and
                                        // advances; otherwise the tap just makes the image
                                        // clickable again in onAfter.
                                        if (entity.ok == 1) {
                                            AdInfoModel adInfoModel = adList.get(index);

                                            SharedPrefs.putInt2(activity, KeyEncoder.encode(Constants.getFloadingJfnumKey()), entity.jfnum);
                                            SharedPrefs.putEncryptedString(activity, KeyEncoder.encode(Constants.getFloadingShowedQueueKey()), entity.showed_queue);
                                            SharedPrefs.putLong2(activity, KeyEncoder.encode(Constants.getFloadingInfoCookieExpireKey()), entity.cookie_expire);

                                            Intent intent = new Intent();
                                            intent.setAction(Constants.getViewIntentAction());
                                            intent.setData(Uri.parse(adInfoModel.target_url));
                                            // target_url is opened through the host activity with
                                            // the action from Constants.
                                            activity.startActivity(intent);

                                            // After 500 ms a multi-ad view moves to the next index
                                            // and wraps past the end (3 ads at index 2 go to 0). A
                                            // single-ad view resets and asks the manager for the
                                            // next cached slot, which builds a new view.
                                            imageView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (current != null) {
                                                        if (adList != null && adList.size() > 1) {
                                                            current.setImage(++currentIndex);
                                                        } else {
                                                            if (manager != null) {
                                                                reset();
                                                                manager.showFloadingAD(activity, listener);
                                                            }
                                                        }
                                                    }

                                                }
                                            }, 500);

                                        }
                                    }
                                }
                            });

                } catch (Exception e) {
                }

            }
        });

        // A show_time of 0 would close the view on the first tick, so 3 s is used instead.
        if (duration == 0) {
            duration = 3; // set default duration
        }

        isShowing = true;

        current.setDuration(duration);

        // The first tick comes one second after setup; countdownTask posts itself again until
        // duration reaches 0 or reset removes it.
        handler.postDelayed(countdownTask, 1000);

         imageView.setOnFloatClickListener(new DragImageView.OnFloatClickListener() {

            @Override
            public void onFloatClose() {
                // A tap on the close mark ends the view the same way as the timeout.
                onClosed(true);
            }

            @Override
            public void onFloatClick(View floatView) {

            }
        });

        // Removing first keeps the layer from being added twice; removeView on a view that is not
        // in the container does nothing.
        topView.removeView(current);
        topView.addView(current, lp);

        closeHandler.sendEmptyMessageDelayed(1, adData.show_closebtn_time * 1000);
    }

    /**
     * Stops the timers and messages and notifies the listener through reset, then recycles the
     * image if setupViews created one.
     */
    public void dismiss() {
        reset();
        if (imageView != null)
            imageView.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Lets ViewDragHelper take over a gesture once it turns into a drag, even when it started
        // on the clickable image.
        return dragHelper == null ? super.onInterceptTouchEvent(ev) : dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragHelper == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Returning false leaves touches outside the image unclaimed, so the full-screen layer
        // does not block the activity's views beneath it.
        return false;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle animation; invalidate schedules the next frame until the
        // animation finishes.
        if (dragHelper != null && dragHelper.continueSettling(true)) {
            invalidate();
        }
    }

    /**
     * Runs only for views inflated from XML; views built in code here never reach it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setClickable(true);
        }
    }

    /**
     * Timeout close, or a tap on the close mark (fromUser): dismiss stops the countdown and the
     * queued image messages, notifies the listener and clears the image.
     */
    private void onClosed(boolean fromUser) {
        dismiss();
    }

    /**
     * Called by dismiss, by the manager's lifecycle watcher and on a single-ad click; each call
     * notifies the listener.
     */
    public void reset() {
        isShowing = false;
        duration = Integer.MAX_VALUE;
        currentIndex = 0;
        if (handler != null) {
            handler.removeCallbacks(countdownTask);
        }
        if (adList != null) {
            // In setImage, next is always below the list size, so removing what values 0..size-1
            // clears every queued rotation message from the shared handler.
            for (int i = 0; i < adList.size(); i++) {
                imageHandler.removeMessages(i);
            }
        }

        // The listener hears onFloadingClosed on every reset, including the one before the manager
        // shows the next slot.
        if (listener != null) {
            listener.onFloadingClosed();
        }


    }


}
