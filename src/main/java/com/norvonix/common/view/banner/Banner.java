/*
 * Wraps a ViewPager whose adapter repeats the images LOOP times, so paging forward or back appears
 * endless, and maps each page to an image by its position modulo the image count. start()
 * snapshots the image list, installs the adapter, jumps to the middle copy of the first image and
 * schedules playTask, which advances one page every DELAY_TIME ms and reposts itself. dispatchDraw
 * paints one dot per image over the pager and lights the dot whose index equals the current page
 * modulo the count. Setters called before start() take effect when it runs; image changes made
 * after it wait for the next start().
 */
package com.norvonix.common.view.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvonix.common.view.banner.listener.OnBannerListener;
import com.norvonix.common.view.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows images in a pager that loops, draws a dot per image, turns the page every few seconds
 * while auto-play is on and tells its OnBannerListener which image was tapped.
 */
public class Banner extends FrameLayout {

    /** setBannerStyle: no dots; any other style shows them. */
    private static final int NOT_INDICATOR = 0;
    /** setIndicatorGravity: dots at the right; any other value centres them. */
    public static final int RIGHT = 7;
    /**
     * Milliseconds between automatic page turns.
     */
    private static final long DELAY_TIME = 3000;
    /** Pages the loop offers per image; starting in the middle lets it turn either way. */
    private static final int LOOP = 1000;

    private final ViewPager viewPager;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Object> images = new ArrayList<>();
    /** The images of the pages shown, as they stood at start(). */
    private List<Object> shown = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnBannerListener listener;
    private int bannerStyle = 1;
    private int indicatorGravity;
    private boolean autoPlay;

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once auto-play is off or there is no other image to turn
            // to, so a single image never moves.
            if (autoPlay && shown.size() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                postDelayed(this, DELAY_TIME);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        viewPager = new ViewPager(context);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Redraws so that the lit dot follows the selected page.
                invalidate();
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        invalidate();
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setImages(List<?> images) {
        // Copies the list, so later changes to the caller's list do not reach the banner.
        this.images = new ArrayList<Object>(images);
    }

    public void setBannerAnimation(Transformer transformer) {
        viewPager.setPageTransformer(true, transformer);
    }

    public void setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
        invalidate();
    }

    public void setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
    }

    /** Shows the images set so far from the first one and starts auto-play. */
    public void start() {
        // shown becomes the same list object as images; a later setImages replaces images with a
        // new list and leaves shown as it was.
        shown = images;
        viewPager.setAdapter(new BannerAdapter(shown));
        // Example: 3 images give 3000 pages; the pager starts at 3 × 500 = 1500, and 1500 % 3 = 0
        // is the first image, with 1500 pages available in either direction. With 0 or 1 image the
        // pager starts at page 0 and has no repeats.
        viewPager.setCurrentItem(shown.size() > 1 ? shown.size() * (LOOP / 2) : 0, false);
        invalidate();
        startAutoPlay();
    }

    public void startAutoPlay() {
        autoPlay = true;
        // Removing the task first keeps at most one turn pending, so repeated calls do not speed
        // up the paging.
        removeCallbacks(playTask);
        postDelayed(playTask, DELAY_TIME);
    }

    public void stopAutoPlay() {
        autoPlay = false;
        removeCallbacks(playTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending turn when the view leaves its window; autoPlay keeps its value.
        removeCallbacks(playTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the dots sit on top of the images.
        super.dispatchDraw(canvas);
        int count = shown.size();
        if (bannerStyle == NOT_INDICATOR || count < 2) {
            return;
        }
        float radius = dp(3);
        float gap = dp(6);
        float margin = dp(10);
        // Example: 3 dots with a radius of 3 dp and a gap of 6 dp span 3·6 + 2·6 = 30 dp.
        float width = count * radius * 2 + (count - 1) * gap;
        float x;
        if (indicatorGravity == RIGHT) {
            x = getWidth() - margin - width;
        } else {
            x = (getWidth() - width) / 2;
        }
        // Dot centres sit margin plus radius above the bottom edge.
        float y = getHeight() - margin - radius;
        int selected = viewPager.getCurrentItem() % count;
        for (int i = 0; i < count; i++) {
            dotPaint.setColor(i == selected ? 0xffffffff : 0x88ffffff);
            canvas.drawCircle(x + radius, y, radius, dotPaint);
            x += radius * 2 + gap;
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class BannerAdapter extends PagerAdapter {
        private final List<Object> pages;

        BannerAdapter(List<Object> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // One image gives a single page, so it cannot be swiped or looped.
            return pages.size() > 1 ? pages.size() * LOOP : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // index is the image's place in the list, and the click reports it rather than the
            // pager position.
            final int index = position % pages.size();
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(index);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (imageLoader != null) {
                // Without a loader the page stays empty.
                imageLoader.displayImage(getContext(), pages.get(index), imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
