package cn.drasatra.uniplugin.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.drasatra.uniplugin.R;

/**
 * Reads the answer to a permission request of the beauty screens.
 */
public class PermissionUtils {

    /**
     * True when every asked permission was granted, so the screen can build its views again;
     * otherwise tells the user the camera permission is missing and returns false.
     */
    public static boolean onHandlePermissionRequest(Activity activity, int requestCode, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (!granted) {
            Toast.makeText(activity, R.string.alivc_common_no_camera_permission, Toast.LENGTH_SHORT).show();
        }
        return granted;
    }
}
