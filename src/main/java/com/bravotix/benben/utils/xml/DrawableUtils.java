/*
 * Builds GradientDrawable shapes in code: rectangles with a corner radius and ovals, each filled
 * with either one solid color or a gradient over a color array. Each call makes a new drawable, so
 * callers can tint or resize one without touching another.
 */
package com.bravotix.benben.utils.xml;

import android.graphics.drawable.GradientDrawable;

public class DrawableUtils {

    /**
     * Throwing here stops instantiation even through reflection; all members are static.
     */
    private DrawableUtils() {
        throw new UnsupportedOperationException("Can not be instantiated.");
    }


    /**
     * description：创建矩形
     */
    public static GradientDrawable createRectangleDrawable(int color, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        return drawable;
    }

    public static GradientDrawable createRectangleDrawable(int[] colors, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        // An array here gives a gradient across its colors rather than one solid fill.
        drawable.setColors(colors);
        return drawable;
    }


    /**
     * description：创建圆圈
     */
    public static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    public static GradientDrawable createOvalDrawable(int[] colors) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColors(colors);
        return drawable;
    }
}
