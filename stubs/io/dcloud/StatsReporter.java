// Stand-in for the uni-app host's StatsReporter: usage events, logged here.
package io.dcloud;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Reports a usage event; the stand-in logs it. */
public class StatsReporter {
    public static void onEvent(Context context, String appId, String event, Map<String, Object> data) {
        Log.d("StatsReporter", "event " + event);
    }
}
