// Stand-in for the uni-app host's DeviceInfo: sets up the app's file paths, logged here.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

/** Device paths; the stand-in logs the app's files folder. */
public class DeviceInfo {
    public static void initPath(Context context) {
        Log.d("DeviceInfo", "initPath " + context.getFilesDir().getAbsolutePath());
    }
}
