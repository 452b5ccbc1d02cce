/*
 * Holds one static ImageLoader for the whole process. getImageLoader returns null until
 * setImageLoader has been called, so callers must handle that case.
 */
package com.bravotix.benben.widget.ninegridImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * 九宫格图片的全局图片加载器（Application 中设置，预览时取用）
 */
public class NineGridView {
    private static ImageLoader mImageLoader;

    public static void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public interface ImageLoader {
        /** longImageView 可为 null，长图时用它显示 */
        void onDisplayImage(Context context, ImageView imageView, String url, SubsamplingScaleImageView longImageView);

        /**
         * Returns a bitmap already held for the url.
         */
        Bitmap getCacheImage(String url);
    }
}
