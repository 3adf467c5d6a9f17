// Stand-in for the uni-app host's InitCallback: tells that the host activity's start-up is done.
package io.dcloud;

import android.util.Log;

/** Called by the activity once the start-up steps of its InitRunnable have run. */
class InitCallback {
    final InitRunnable runnable;

    InitCallback(InitRunnable runnable) {
        this.runnable = runnable;
    }

    void onCallBack() {
        Log.d("InitCallback", "started " + runnable.activity.appId);
    }
}
