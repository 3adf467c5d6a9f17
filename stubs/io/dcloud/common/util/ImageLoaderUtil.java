// Stand-in for the uni-app host's ImageLoaderUtil: sets up its image loaders, logged here.
package io.dcloud.common.util;

import android.content.Context;
import android.util.Log;

/** Image loader set-up; the stand-in has no loader and logs each step. */
public class ImageLoaderUtil {
    public static void initImageLoader(Context context) {
        Log.d("ImageLoaderUtil", "initImageLoader");
    }

    public static void initImageLoaderL(Context context) {
        Log.d("ImageLoaderUtil", "initImageLoaderL");
    }
}
