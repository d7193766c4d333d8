package com.fenrotia.adlib.libs.floading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.fenrotia.adlib.R;
import com.fenrotia.adlib.util.DensityUtils;

/**
 * 可拖动的浮动广告图片. A touch that moves beyond the touch slop drags the view; any other touch
 * is a tap. While the close mark is shown, a tap on it hides the view instead of clicking.
 * Inside FloadingView the parent's ViewDragHelper takes over a drag past the slop, and this view
 * then only receives ACTION_CANCEL.
 */
public class DragImageView extends ImageView {

    /**
     * 浮动广告点击监听
     */
    public interface OnFloatClickListener {
        /**
         * The close mark was tapped; the view is already hidden.
         */
        void onFloatClose();

        /**
         * The image was tapped outside the close mark, after its OnClickListener ran.
         */
        void onFloatClick(View floatView);
    }

    private OnFloatClickListener floatClickListener;
    private Drawable closeDrawable;
    private boolean closeShown = false;
    private int touchSlop;
    private boolean dragging = false;
    // Raw finger position and view position at ACTION_DOWN.
    private float downRawX;
    private float downRawY;
    private float startX;
    private float startY;

    public DragImageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnFloatClickListener(OnFloatClickListener listener) {
        this.floatClickListener = listener;
    }

    /**
     * Shows or hides the close mark in the top-right corner of the image.
     */
    public void showCloseButton(boolean show) {
        closeShown = show;
        if (show && closeDrawable == null) {
            closeDrawable = getResources().getDrawable(R.mipmap.float_ad_close);
        }
        invalidate();
    }

    /**
     * 释放图片
     */
    public void recycle() {
        setImageDrawable(null);
    }

    /**
     * The mark keeps its own size (20 dp when it has none) but never exceeds the view.
     */
    private Rect getCloseBounds() {
        int width = closeDrawable.getIntrinsicWidth();
        int height = closeDrawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = height = DensityUtils.dp2px(getContext(), 20.0F);
        }
        width = Math.min(width, getWidth());
        height = Math.min(height, getHeight());
        return new Rect(getWidth() - width, 0, getWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (closeShown && closeDrawable != null) {
            closeDrawable.setBounds(getCloseBounds());
            closeDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && dx * dx + dy * dy > touchSlop * touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // 跟随手指移动
                    setX(startX + dx);
                    setY(startY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    onTap(event.getX(), event.getY());
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A tap on the shown close mark hides the view. Any other tap clicks, but only while the view
     * is clickable, so a caller can block a second click with setClickable(false).
     */
    private void onTap(float x, float y) {
        if (closeShown && closeDrawable != null && getCloseBounds().contains((int) x, (int) y)) {
            setVisibility(View.GONE);
            if (floatClickListener != null) {
                floatClickListener.onFloatClose();
            }
            return;
        }
        if (isClickable()) {
            performClick();
            if (floatClickListener != null) {
                floatClickListener.onFloatClick(this);
            }
        }
    }
}
