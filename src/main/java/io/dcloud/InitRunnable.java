/*
 * Runs an AppActivity's startup steps in a fixed order: sets up device paths and image loaders,
 * reports an event, passes the launch intent to the activity, derives its log tag, shows the
 * splash screen, then hands off with an InitCallback.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashScreen;

class InitRunnable implements Runnable {
    final AppActivity activity;
    final Bundle bundle;

    InitRunnable(AppActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        DeviceInfo.initPath(this.activity.that);
        ImageLoaderUtil.initImageLoader(this.activity.that);
        ImageLoaderUtil.initImageLoaderL(this.activity.that);
        StatsReporter.onEvent(this.activity, null, "ba_pull", null);
        AppActivity.access$6900(this.activity, this.activity.getIntent());
        this.activity.mainPath = "Main_Path_" + this.activity.appId;
        SplashScreen.show("Main_App");
        Logger.d(this.activity.mainPath, "onCreate appid=" + this.activity.appId);
        // The final step; the callback is built around this runnable.
        AppActivity.access$7700(this.activity, new InitCallback(this));
    }
}
