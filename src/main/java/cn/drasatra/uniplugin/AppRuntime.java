package cn.drasatra.uniplugin;

import android.content.Context;
import android.media.MediaScannerConnection;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the module and its screens: the JS callback of the latest shoot call, the album
 * refresh and the GIF illustration cache.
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

    /**
     * Downloads the GIF at gifUrl into the files folder once; the cache file is named by the URL's
     * hashCode and returned as is when present.
     */
    public static String copyGifToInternal(Context context, String gifUrl) throws IOException {
        // 使用gifUrl的哈希值作为文件名，确保同一URL只下载一次
        File gifFile = new File(context.getFilesDir(), "gif_" + gifUrl.hashCode() + ".gif");
        if (gifFile.exists()) {
            return gifFile.getAbsolutePath();
        }

        try (InputStream in = new URL(gifUrl).openStream();
             FileOutputStream out = new FileOutputStream(gifFile)) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream. Only len bytes of each chunk are written.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // 下载中断：删除不完整的文件，否则以后每次都会把它当作缓存
            gifFile.delete();
            throw e;
        }
        return gifFile.getAbsolutePath();
    }
}
