// Stand-in for the Aliyun Queen beauty SDK's QueenBeautyMenu: hands out the SDK's menu panel.
package com.aliyunsdk.queen.menu;

import android.content.Context;

/**
 * Gives the beauty menu panel for a context.
 */
public class QueenBeautyMenu {

    public static QueenMenuPanel getPanel(Context context) {
        return new QueenMenuPanel(context);
    }
}
