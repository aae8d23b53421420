package com.bribenor.kindergarten.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Shows a picture from a URL in an ImageView through the app's image loader, fading it in.
 */
public class ImageLoaderTool {

    private static final DisplayImageOptions ANIMATE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(500))
            .build();

    public static void loadImageAnimate(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, ANIMATE_OPTIONS);
    }
}
