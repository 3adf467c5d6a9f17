// Stand-in for the uni-app host's Logger: debug log lines, written to android.util.Log.
package io.dcloud.common.adapter.util;

import android.util.Log;

/** Debug log. */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
