/*
 * Converts dip to pixels using the display density cached from the first context passed to
 * getInstance.
 */
package com.mimeren.eshore.util;

import android.content.Context;

/**
 * dip 与像素换算
 */
public class DensityUtil {

    private static DensityUtil sInstance;
    private float mDensity;

    private DensityUtil(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public static synchronized DensityUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DensityUtil(context);
        }
        return sInstance;
    }

    public int dipToPx(float dip) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: at density 1.5,
        // 3 dip gives 4.5 plus 0.5, so 5 px.
        return (int) (dip * mDensity + 0.5f);
    }
}
