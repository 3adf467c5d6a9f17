// Stand-in for the Aliyun Queen beauty SDK's QueenMenuPanel: the SDK's beauty menu view, here an empty view.
package com.aliyunsdk.queen.menu;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The SDK's beauty menu. The stand-in shows nothing, so there is no feature list or copyright line
 * to hide.
 */
public class QueenMenuPanel extends FrameLayout {

    public QueenMenuPanel(Context context) {
        super(context);
    }

    public void onHideValidFeatures() {
    }

    public void onHideCopyright() {
    }
}
