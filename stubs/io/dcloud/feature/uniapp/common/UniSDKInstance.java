// Stand-in for the uni-app SDK's page instance: the page's context and its global events.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The page a module belongs to: its Android context, and global events, which are logged with
 * tag "UniSDKInstance" as "name map".
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("UniSDKInstance", eventName + " " + params);
    }
}
