// Stand-in for the uni-app host's AppActivity: the activity that runs InitRunnable at start.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Host activity: runs InitRunnable in onCreate. Its two static methods are the steps
 * InitRunnable calls back into it: take the app id from the launch intent ("appid", else the
 * package name), and finish start-up with the InitCallback.
 */
public class AppActivity extends Activity {
    Activity that;
    String appId;
    String mainPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;
        new InitRunnable(this, savedInstanceState).run();
    }

    static void access$6900(AppActivity activity, Intent intent) {
        String id = intent.getStringExtra("appid");
        activity.appId = id != null ? id : activity.getPackageName();
        Log.d("AppActivity", "intent appid=" + activity.appId);
    }

    static void access$7700(AppActivity activity, InitCallback callback) {
        Log.d("AppActivity", "init " + activity.mainPath);
        callback.onCallBack();
    }
}
