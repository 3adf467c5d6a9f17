// Stand-in for the uni-app host's SplashScreen: shows the splash of an app, logged here.
package io.dcloud.feature.internal.splash;

import android.util.Log;

/** Splash screen; the stand-in shows none and logs the request. */
public class SplashScreen {
    public static void show(String name) {
        Log.d("SplashScreen", "show " + name);
    }
}
