package com.fenrotia.adlib.libs.insert;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private List<ImageView> images;

    public ImagePagerAdapter(List<ImageView> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        // A near-endless count lets the auto scroll keep moving forward without reaching a last
        // page. With no images there is no page to show.
        return images != null && !images.isEmpty() ? Integer.MAX_VALUE : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * 对ViewPager页号求模取出View列表中要显示的项
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each ad has a single ImageView reused for every matching position, e.g. size 3 and
        // position 7 give index 1. addView throws if that view already has a parent.
        try {
            ((ViewPager) container).addView(images.get(position % images.size()), 0);
        } catch (Exception e) {
            // 视图已有父容器时忽略
        }
        return images.get(position % images.size());
    }

    /**
     * Views are never removed, so the reused ImageViews stay attached to the pager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
