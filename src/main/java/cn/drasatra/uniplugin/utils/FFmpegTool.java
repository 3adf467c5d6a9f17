package cn.drasatra.uniplugin.utils;

import android.content.Context;
import android.util.Log;

import cn.drasatra.uniplugin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files ffmpeg reads from disk: R.raw.a, the font for ffmpeg's text filters, copied once to
 * the app's files folder as a.ttf.
 */
public class FFmpegTool {
    private static final String TAG = "FFmpegTool";

    /** Copies R.raw.a to files/a.ttf unless a copy is already there. */
    public static void copyRawFilesIfNeeded(Context context) {
        File font = new File(context.getFilesDir(), "a.ttf");
        if (font.exists() && font.length() > 0) {
            return;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.a);
             OutputStream out = new FileOutputStream(font)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "复制字体文件失败: " + e.getMessage());
            font.delete();
        }
    }
}
