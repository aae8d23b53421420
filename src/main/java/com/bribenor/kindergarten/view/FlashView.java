/*
 * A ViewPager fills the frame. setImageUris builds one ImageView per URL, starts loading each one
 * and hands the list to a new FlashAdapter, which serves those same views as pages. mNextPage
 * moves on one page every FLASH_DELAY and reschedules itself. It is posted when the view is
 * attached and removed when it is detached, so the timer runs only on screen. setEffect installs a
 * transformer that tilts pages while they scroll.
 */
package com.bribenor.kindergarten.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bribenor.kindergarten.listener.FlashViewListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页广告轮播图: shows the images of the given URLs one after another, moving on by itself every
 * few seconds; a tap on a picture reports its position to the FlashViewListener. While an image
 * loads or when it fails, the image loader's default picture is shown.
 */
public class FlashView extends FrameLayout {

    /**
     * Milliseconds between automatic page turns.
     */
    private static final int FLASH_DELAY = 3000;

    private ViewPager mViewPager;
    /**
     * The same list backs both the adapter and mNextPage; setImageUris clears and refills it.
     */
    private List<ImageView> mImageViews = new ArrayList<ImageView>();
    private FlashViewListener mFlashViewListener;

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            // With zero or one image there is nothing to turn to, but the runnable still reposts
            // itself, so turning resumes once more images are set.
            if (mImageViews.size() > 1) {
                // Wraps around: with 3 images, page 2 goes to (2 + 1) % 3 = 0.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mImageViews.size());
            }
            postDelayed(this, FLASH_DELAY);
        }
    };

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageClickListener(FlashViewListener listener) {
        mFlashViewListener = listener;
    }

    /** Shows these images, from the first one on. */
    public void setImageUris(List<String> imageUris) {
        mImageViews.clear();
        for (int i = 0; i < imageUris.size(); i++) {
            // Copied into a final local so each click listener reports its own index rather than
            // the loop's last value.
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Called without a null check, so setOnPageClickListener must come before any
                    // tap.
                    mFlashViewListener.onClick(position);
                }
            });
            ImageLoader.getInstance().displayImage(imageUris.get(i), imageView);
            mImageViews.add(imageView);
        }
        // A new adapter each time makes the pager drop its old pages and start again at the first
        // image.
        mViewPager.setAdapter(new FlashAdapter());
    }

    /** 切换效果: the callers ask for 4, the pages turning about their bottom centre. */
    public void setEffect(int effect) {
        // The pivot sits at the bottom centre and each unit of offset turns the page 20 degrees. A
        // page half scrolled away (position 0.5) leans 10 degrees, and the centred page (0) stays
        // upright. true draws the pages in reverse order.
        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setPivotX(page.getWidth() / 2f);
                page.setPivotY(page.getHeight());
                page.setRotation(position * 20);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Started here rather than in the constructor, so no page turn is queued while the view is
        // off screen.
        postDelayed(mNextPage, FLASH_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the self-reposting runnable would keep turning pages after the view leaves
        // the window.
        removeCallbacks(mNextPage);
        super.onDetachedFromWindow();
    }

    private class FlashAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pages are the ImageViews themselves, so the key that instantiateItem returns is
            // the view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mImageViews.get(position);
            // An ImageView sits in the container only while its page is alive. destroyItem removes
            // it, so the same view can be added again later without already having a parent.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
