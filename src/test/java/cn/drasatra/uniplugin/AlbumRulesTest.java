/*
 * Checks the rules the album jobs depend on: fixed-length trim windows, the thumbnail strip and
 * its adapter, crop frames that stay covered by the image, a trim that fails in ffmpeg, and
 * storage or media permission handling. It reuses the gesture, drawing and options helpers of
 * AlbumFlowTest and the same Phone harness and shadows. The crop and trim results are read from
 * the cropped bitmap, the logged crop rectangle, toasts, dialogs and the result map.
 */
package cn.drasatra.uniplugin;

import static cn.drasatra.uniplugin.AlbumFlowTest.drag;
import static cn.drasatra.uniplugin.AlbumFlowTest.drawn;
import static cn.drasatra.uniplugin.AlbumFlowTest.lastCrop;
import static cn.drasatra.uniplugin.AlbumFlowTest.options;
import static cn.drasatra.uniplugin.AlbumFlowTest.pinch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** Rules the album jobs rest on: storage permission, the trim window and strip, the crop frame, a failed ffmpeg run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Recorder.class, Phone.Retriever.class, Phone.Video.class})
public class AlbumRulesTest {
    // When min and max are both 3 s the window can't be resized and sits in the middle of the 6 s
    // clip: (6 − 3) / 2 gives 1.5 s to 4.5 s.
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
        // Dragging from between the thumbs moves the whole window by 1 s, so both ends shift by
        // 1000 ms, within 2 ms.
        drag(bar, middle, 10, bar.getWidth() / 6f, 0);
        assertEquals(2500, timeline.getStartTime(), 2);
        assertEquals(5500, timeline.getEndTime(), 2);
    }

    @Test
    public void stripShowsEachVideosFramesUnderACommaLocaleAndTheBarKeepsItsThumbs() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // 小数点为逗号
        try {
            Phone phone = Phone.start();
            phone.call("shootVideoUnCrop", options("5", Phone.clip(4, 320, 180, 0), ",\"min_duration\":1,\"max_duration\":3"));
            VideoTrimmerView timeline = phone.top().findViewById(R.id.timelineView);
            RecyclerView strip = timeline.findViewById(R.id.video_frames_recyclerView);
            // 320x180 frames give thumbnails wider than they are tall, which shows the landscape
            // clip was read under the comma locale.
            phone.await(() -> firstThumb(strip) != null && firstThumb(strip).getWidth() > firstThumb(strip).getHeight());
            // The duration in milliseconds and the 1 s and 3 s limits match the new 4 s portrait
            // clip and the options.
            timeline.setVideo(Uri.fromFile(new File(Phone.clip(4, 180, 320, 0))), 4000, 1, 3); // 换成竖屏视频
            phone.await(() -> firstThumb(strip).getWidth() < firstThumb(strip).getHeight());
            RangeSeekBarView bar = timeline.getRangeSeekBarView();
            // The bar must draw its thumbs the same after being taken off the window and put back.
            assertEquals(drawn(bar, false), drawn(bar, true));
        } finally {
            // Restoring the default in finally keeps the German locale from leaking into later
            // tests even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    // Returns null until position 0 has a holder showing a BitmapDrawable, so await conditions can
    // call it repeatedly without a NullPointerException.
    private static Bitmap firstThumb(RecyclerView strip) {
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(0);
        Drawable d = holder == null ? null : ((ImageView) holder.itemView).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void thumbAdapterAnnouncesNewRowsAndBlanksAnEmptySlot() {
        // The adapter is used without a RecyclerView, and a counting observer stands in for one.
        VideoThumbAdapter adapter = new VideoThumbAdapter(RuntimeEnvironment.getApplication());
        int[] inserted = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        adapter.addThumb(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565), 1); // 0 号位空着
        // Every row the adapter now reports must have been announced through onItemRangeInserted,
        // including the empty slot 0.
        assertEquals(adapter.getItemCount(), inserted[0]);
        VideoThumbAdapter.ThumbViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 1);
        adapter.onBindViewHolder(holder, 0); // 复用到空位
        // Rebinding a holder to the empty slot must clear the bitmap it showed for slot 1.
        assertNull(holder.thumbView.getDrawable());
    }

    @Test
    public void pinchingInAtTheStartZoomKeepsTheWholeFrame() {
        Phone phone = Phone.start();
        phone.call("shootVideoUnCrop", options("6", Phone.clip(2, 320, 180, 0), ",\"min_duration\":1,\"max_duration\":2"));
        // Fingers moving from 300 to 250 px would zoom out, which the start zoom must not allow.
        pinch(phone.top().findViewById(R.id.videoScaleView), 300, 250);
        phone.tap("btn_save").await(() -> phone.top() instanceof UploadConfirmationActivity);
        // The crop height stays 180, the full height of the 320x180 clip.
        assertEquals("180", lastCrop().replaceAll(".*裁剪:\\((.*?)\\).*", "$1").split(",")[3]);
    }

    @Test
    public void cropFrameStaysCoveredByTheImage() {
        Phone phone = Phone.start();
        phone.call("shootImageUnCrop", options("2", Phone.image(800, 1200), ""));
        CropImageView crop = phone.top().findViewById(R.id.cropImageView);
        pinch(crop, 400, 200); // 缩小到铺满为止
        drag(crop, 100, 100, 2000, 2000); // 拖过边缘
        Bitmap whole = crop.getCroppedImage();
        // Zoomed out and dragged past the edges, the frame still covers only the image: 1200 × 9 /
        // 16 = 675 wide and 1200 high.
        assertEquals(675, whole.getWidth());
        assertEquals(1200, whole.getHeight());
        pinch(crop, 200, 400);
        drag(crop, 100, 100, -2000, -2000);
        Bitmap zoomed = crop.getCroppedImage();
        assertTrue(zoomed.getWidth() < 675);
        // The zoomed crop keeps 9:16 within 3 px of height.
        assertEquals(zoomed.getWidth() * 16f / 9, zoomed.getHeight(), 3);
    }

    @Test
    public void failedTrimKeepsTheScreenAndBackReturns() throws Exception {
        Phone phone = Phone.start();
        // readable header, undecodable frames: ffprobe reads it, ffmpeg's trim fails
        File clip = new File(Phone.clip(4, 320, 180, 0) + ".fs.mp4");
        // +faststart puts the moov header in front of mdat, so zeroing everything after mdat later
        // keeps the header readable.
        Phone.run("ffmpeg", "-v", "error", "-i", clip.getPath().replace(".fs.mp4", ""), "-c", "copy",
                "-movflags", "+faststart", clip.getPath());
        try (RandomAccessFile f = new RandomAccessFile(clip, "rw")) {
            byte[] data = new byte[(int) f.length()];
            f.readFully(data);
            // ISO-8859-1 maps each byte to one char, so the string index of "mdat" is also its
            // byte offset in the file.
            int mdat = new String(data, "ISO-8859-1").indexOf("mdat");
            // Skips the four type bytes and overwrites the rest of the file with zeros.
            f.seek(mdat + 4);
            f.write(new byte[data.length - mdat - 4]);
        }
        phone.call("shootVideoUnCrop", options("3", clip.getPath(), ",\"min_duration\":1,\"max_duration\":3"));
        Button save = phone.top().findViewById(R.id.btn_save);
        // The save button is enabled again once the failed trim has ended, which is what the wait
        // detects.
        phone.tap("btn_save").await(save::isEnabled);
        assertEquals("视频格式不支持，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof VideoTrimActivity);

        // Leaving the trim screen reports a back result that carries the job's id.
        phone.tap("returnButton");
        Map<?, ?> r = AlbumFlowTest.result(phone);
        assertEquals("back", r.get("type"));
        assertEquals("3", r.get("id"));
    }

    @Test
    public void storageRefusedForGoodLeadsToTheAppSettings() {
        Phone phone = Phone.start();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying both storage permissions makes the crop screen ask for them first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        phone.call("shootImageUnCrop", options("4", Phone.image(80, 120), ""));
        Activity crop = phone.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确认
        phone.settle();
        // The request the screen made supplies the code and permission list that are answered with
        // two denials.
        ShadowActivity.PermissionsRequest asked = shadowOf(crop).getLastRequestedPermission();
        crop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        phone.settle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        Button go = settings.getButton(DialogInterface.BUTTON_POSITIVE);
        // After a refusal for good, the dialog offers to open the app settings.
        assertEquals("去设置", go.getText().toString());
        go.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(crop).getNextStartedActivity().getAction());
        // Opening the settings also finishes the crop screen.
        assertTrue(crop.isFinishing());
    }

    @Test
    public void mediaPermissionsAloneOpenTheTrimScreen() {
        Phone phone = Phone.start();
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        // With the media permissions denied and the older storage pair denied too, only the media
        // permissions can unlock the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(media);
        // Android 13 起旧的存储权限不再授予
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.call("shootVideoUnCrop", options("7", Phone.clip(2, 320, 180, 0), ""));
        Activity trim = phone.top();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确认
        phone.settle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(media); // 用户允许
        ShadowActivity.PermissionsRequest asked = shadowOf(trim).getLastRequestedPermission();
        trim.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                Arrays.stream(asked.requestedPermissions).mapToInt(trim::checkSelfPermission).toArray());
        phone.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The duration label is filled once the trim screen has loaded its video.
        assertTrue(((TextView) trim.findViewById(R.id.tvDuration)).getText().toString().startsWith("视频时长"));
    }
}
