package com.fenrotia.adlib.libs.insert.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.fenrotia.adlib.util.DensityUtils;

/**
 * 圆点指示器: one circle per ad in a row, the selected one filled and the others stroked.
 */
public class CircleNavigator extends View {
    private int circleCount;
    private int circleColor = Color.WHITE;
    private int currentIndex = 0;
    private int radius;
    private int spacing;
    private int strokeWidth;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleNavigator(Context context) {
        super(context);
        radius = DensityUtils.dp2px(context, 3.0F);
        spacing = DensityUtils.dp2px(context, 8.0F);
        strokeWidth = DensityUtils.dp2px(context, 1.0F);
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
        requestLayout();
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + rowWidth() + strokeWidth * 2;
        int height = getPaddingTop() + getPaddingBottom() + radius * 2 + strokeWidth * 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Width of the circles and the gaps between them, without stroke or padding.
     */
    private int rowWidth() {
        if (circleCount <= 0) {
            return 0;
        }
        return circleCount * radius * 2 + (circleCount - 1) * spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The row is centred in the view.
        float x = (getWidth() - rowWidth()) / 2f + radius;
        float y = getHeight() / 2f;
        paint.setColor(circleColor);
        paint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < circleCount; i++) {
            paint.setStyle(i == currentIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + spacing;
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The selection only changes in onPageSelected.
    }

    /**
     * The pager counts pages without end, so the position is taken modulo the circle count.
     * Example: 3 circles and position 7 fill circle 1.
     */
    public void onPageSelected(int position) {
        if (circleCount > 0) {
            currentIndex = position % circleCount;
            invalidate();
        }
    }

    public void onPageScrollStateChanged(int state) {
    }
}
