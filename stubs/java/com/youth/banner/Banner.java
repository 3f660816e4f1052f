// Stand-in for the youth Banner library: a small replacement written from this app's calls. A
// ViewPager pages the given images, each shown through the image loader; start() shows them and,
// with more than one image and a delay above 0, moves to the next one every delay milliseconds.
// Style 1 draws one dot per image at the bottom, the current one filled.
package com.youth.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final ViewPager viewPager;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Object> images = new ArrayList<>();
    private ImageLoader imageLoader;
    /**
     * Starts at 0, so pages turn by themselves only after setDelayTime gets a positive value; the
     * youth Banner starts with autoplay on and a 2000 ms delay.
     */
    private int delayTime;
    private int bannerStyle = 1;
    private boolean started;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1) {
                // After the last image this scrolls back to the first; the youth Banner instead
                // loops forward through extra copies of the pages at both ends.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
            }
            scheduleNextPage();
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    public Banner setImages(List<?> images) {
        this.images.clear();
        this.images.addAll(images);
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        invalidate();
        return this;
    }

    public Banner start() {
        viewPager.setAdapter(new ImagePagerAdapter(new ArrayList<>(images)));
        started = true;
        scheduleNextPage();
        invalidate();
        return this;
    }

    private void scheduleNextPage() {
        removeCallbacks(nextPage);
        if (started && delayTime > 0 && images.size() > 1 && isAttachedToWindow()) {
            postDelayed(nextPage, delayTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PagerAdapter adapter = viewPager.getAdapter();
        // Only style 1, the library's circle indicator, gets dots; every other style draws nothing
        // here, where the youth Banner draws page numbers or titles.
        if (bannerStyle != 1 || adapter == null || adapter.getCount() < 2) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 3 * density;
        float gap = 8 * density;
        int count = adapter.getCount();
        float x = (getWidth() - (count - 1) * (2 * radius + gap)) / 2;
        float y = getHeight() - getPaddingBottom() - 10 * density;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == viewPager.getCurrentItem() ? Color.WHITE : 0x88FFFFFF);
            canvas.drawCircle(x + i * (2 * radius + gap), y, radius, dotPaint);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private final List<Object> items;

        ImagePagerAdapter(List<Object> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (imageLoader != null) {
                imageLoader.displayImage(container.getContext(), items.get(position), imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
