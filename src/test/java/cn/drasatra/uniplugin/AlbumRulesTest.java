package cn.drasatra.uniplugin;

import static cn.drasatra.uniplugin.AlbumFlowTest.drag;
import static cn.drasatra.uniplugin.AlbumFlowTest.options;
import static cn.drasatra.uniplugin.AlbumFlowTest.pinch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import cn.drasatra.uniplugin.view.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

/** Rules the album jobs rest on: storage permission, the trim window, the crop frame, a failed ffmpeg run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Recorder.class, Phone.Retriever.class, Phone.Video.class})
public class AlbumRulesTest {
    @Test
    public void fixedDurationWindowIsCentredAndMovesOnlyWhole() {
        Phone phone = Phone.start();
        phone.call("shootVideoUnCrop", options("1", Phone.clip(6, 320, 180, 0), ",\"min_duration\":3,\"max_duration\":3"));
        VideoTrimmerView timeline = phone.top().findViewById(R.id.timelineView);
        RangeSeekBarView bar = timeline.getRangeSeekBarView();
        assertEquals(1500, timeline.getStartTime());
        assertEquals(4500, timeline.getEndTime());
        drag(bar, bar.getRightThumbPosition(), 10, bar.getWidth() / 6f, 0); // 单独拖动被拒绝
        assertEquals(4500, timeline.getEndTime());
        float middle = (bar.getLeftThumbPosition() + bar.getRightThumbPosition()) / 2;
        drag(bar, middle, 10, bar.getWidth() / 6f, 0);
        assertEquals(2500, timeline.getStartTime(), 2);
        assertEquals(5500, timeline.getEndTime(), 2);
    }

    @Test
    public void cropFrameStaysCoveredByTheImage() {
        Phone phone = Phone.start();
        phone.call("shootImageUnCrop", options("2", Phone.image(800, 1200), ""));
        CropImageView crop = phone.top().findViewById(R.id.cropImageView);
        pinch(crop, 400, 200); // 缩小到铺满为止
        drag(crop, 100, 100, 2000, 2000); // 拖过边缘
        Bitmap whole = crop.getCroppedImage();
        assertEquals(675, whole.getWidth());
        assertEquals(1200, whole.getHeight());
        pinch(crop, 200, 400);
        drag(crop, 100, 100, -2000, -2000);
        Bitmap zoomed = crop.getCroppedImage();
        assertTrue(zoomed.getWidth() < 675);
        assertEquals(zoomed.getWidth() * 16f / 9, zoomed.getHeight(), 3);
    }

    @Test
    public void failedTrimKeepsTheScreenAndBackReturns() throws Exception {
        Phone phone = Phone.start();
        // readable header, undecodable frames: ffprobe reads it, ffmpeg's trim fails
        File clip = new File(Phone.clip(4, 320, 180, 0) + ".fs.mp4");
        Phone.run("ffmpeg", "-v", "error", "-i", clip.getPath().replace(".fs.mp4", ""), "-c", "copy",
                "-movflags", "+faststart", clip.getPath());
        try (RandomAccessFile f = new RandomAccessFile(clip, "rw")) {
            byte[] data = new byte[(int) f.length()];
            f.readFully(data);
            int mdat = new String(data, "ISO-8859-1").indexOf("mdat");
            f.seek(mdat + 4);
            f.write(new byte[data.length - mdat - 4]);
        }
        phone.call("shootVideoUnCrop", options("3", clip.getPath(), ",\"min_duration\":1,\"max_duration\":3"));
        Button save = phone.top().findViewById(R.id.btn_save);
        phone.tap("btn_save").await(save::isEnabled);
        assertEquals("视频格式不支持，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof VideoTrimActivity);

        phone.tap("returnButton");
        Map<?, ?> r = AlbumFlowTest.result(phone);
        assertEquals("back", r.get("type"));
        assertEquals("3", r.get("id"));
    }

    @Test
    public void storageRefusedForGoodLeadsToTheAppSettings() {
        Phone phone = Phone.start();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        phone.call("shootImageUnCrop", options("4", Phone.image(80, 120), ""));
        Activity crop = phone.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确认
        phone.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(crop).getLastRequestedPermission();
        crop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        phone.settle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        Button go = settings.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("去设置", go.getText().toString());
        go.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(crop).getNextStartedActivity().getAction());
        assertTrue(crop.isFinishing());
    }
}
