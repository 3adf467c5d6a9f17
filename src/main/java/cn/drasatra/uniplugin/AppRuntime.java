package cn.drasatra.uniplugin;

import android.content.Context;
import android.media.MediaScannerConnection;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the module and its screens: the JS callback of the latest shoot call, and the
 * album refresh.
 */
public class AppRuntime {
    public static UniJSCallback callback;

    /** Has the media scanner scan each file in the folder, so the album shows new media. */
    public static void forceRefreshAlbum(String folder, Context context) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                paths.add(file.getAbsolutePath());
            }
        }
        MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
    }
}
