// Stand-in for the uni-app SDK's UniModule: the base class of a plugin module the host calls.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * A plugin module. The host sets both instance fields to its page instance and hands it every
 * activity result.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
