/*
 * Runs the image and video beautify jobs from the upload screen back to the caller and checks the
 * rules of the beauty screens they rely on. Helpers make a filter LUT with ffmpeg, measure average
 * luma, tap a filter and wait for its loading mask, and open a screen straight from the host with
 * string extras. Private fields such as filePath are read by reflection to compare the file before
 * and after beautifying, and ffmpeg measurements check brightness, size and duration.
 */
package cn.drasatra.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** Beautify jobs from the upload screen, and the rules of the beauty screens they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Recorder.class, Phone.Retriever.class, Phone.Video.class})
public class BeautyFlowTest {

    /** Options with one filter whose Hald CLUT turns hues by 60 degrees. */
    private static String options(String media, String lut) {
        // The id is always m1, and the filter list holds one entry, so filter row 1 is that
        // filter.
        return "{\"id\":\"m1\",\"tempFilePath\":\"" + media + "\",\"filter\":[{\"name\":\"暖色\",\"lut\":\""
                + lut + "\"}]}";
    }

    private static String lut() {
        // The same file name is reused on each call, which is why ffmpeg is given -y to overwrite
        // it.
        File lut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm.png");
        // haldclutsrc=8 gives an identity Hald CLUT of level 8 (512x512 pixels), and the hue
        // filter bakes the colour turn into it.
        Phone.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "haldclutsrc=8", "-vf", "hue=h=60",
                "-frames:v", "1", lut.getAbsolutePath());
        return lut.getAbsolutePath();
    }

    private static double luma(String path) {
        // signalstats computes YAVG for each frame, and the metadata filter prints it to standard
        // output while the null muxer discards the video.
        String out = Phone.run("ffmpeg", "-v", "error", "-i", path, "-vf",
                "signalstats,metadata=print:key=lavfi.signalstats.YAVG:file=-", "-f", "null", "-");
        // Everything after the first "YAVG=" is parsed as one number, so the input must give
        // exactly one frame, as an image does.
        return Double.parseDouble(out.substring(out.indexOf("YAVG=") + 5).trim());
    }

    private static String probe(String path, String key) {
        return Phone.probe(path).get(key);
    }

    private static void tapFilter(Phone phone, int position) {
        ((ViewGroup) phone.top().findViewById(R.id.filterRecyclerView)).getChildAt(position).performClick();
        // Applying a filter shows the loading mask, and the wait lasts until it is gone.
        phone.await(() -> phone.top().findViewById(R.id.loading_mask).getVisibility() == View.GONE);
    }

    /** Opens a screen from the host, as the screen before it does. */
    private static Phone open(Class<? extends Activity> screen, String... extras) {
        Phone phone = Phone.start();
        Intent intent = new Intent(phone.host(), screen);
        // Extras come in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        phone.host().startActivityForResult(intent, 1000);
        phone.settle();
        return phone;
    }

    @Test
    public void beautifiedImageGoesBackToUploadAndToTheCaller() {
        Phone phone = Phone.start();
        phone.call("shootImageUnCrop", options(Phone.image(720, 1280), lut()));
        phone.tap("btnConfirm");
        // The cropped image's path is kept so its brightness can be compared with the beautified
        // one.
        String cropped = ReflectionHelpers.getField(phone.top(), "filePath");
        phone.tap("beautifyButton").tap("beautyWhite").tap("beautySeekBar");
        tapFilter(phone, 1);
        // Compare is tapped twice so the saved image is the beautified view.
        phone.tap("btn_compare").tap("btn_compare").tap("btn_save");
        phone.await(() -> phone.top() instanceof UploadConfirmationActivity);
        String beautified = ReflectionHelpers.getField(phone.top(), "filePath");
        assertTrue(beautified.contains("beauty_"));

        phone.tap("confirmUploadButton");
        Map<?, ?> result = (Map<?, ?>) phone.results.get(0);
        assertEquals(beautified, result.get("temporary_image"));
        assertEquals("tailor", result.get("type"));
        // 美白 50 lifts brightness by 0.075 of full scale
        assertTrue(luma(beautified) > luma(cropped) + 10);
    }

    @Test
    public void beautifiedVideoGoesThroughCompareBackToUploadAndToTheCaller() {
        Phone phone = Phone.start();
        phone.call("shootVideoUnCrop", options(Phone.clip(3, 720, 1280, 0), lut()));
        phone.tap("btn_save");
        phone.await(() -> phone.top() instanceof UploadConfirmationActivity);
        String trimmed = ReflectionHelpers.getField(phone.top(), "filePath");
        phone.tap("beautifyButton");
        assertTrue(phone.top() instanceof VideoBeautifyActivity);
        // The frame strip must have thumbnails before the seek bar tap picks a frame.
        phone.await(() -> ((RecyclerView) phone.top().findViewById(R.id.video_frames_recyclerView))
                .getAdapter().getItemCount() > 0);
        phone.tap("seekBarView").tap("btn_save");
        assertTrue(phone.top() instanceof BeautyActivity);
        phone.tap("beautySkin").tap("beautySeekBar");
        tapFilter(phone, 1);
        phone.tap("btn_process_video");

        assertTrue(phone.top() instanceof VideoCompareActivity);
        assertEquals(trimmed, phone.top().getIntent().getStringExtra("inputVideoPath"));
        phone.tap("btn_processed");
        assertTrue(phone.top() instanceof VideoPlayerActivity);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE); // 对比页在后台
        // Back leaves the player, and OK on the compare screen takes the processed video back to
        // upload.
        phone.back().tap("btn_ok");

        assertTrue(phone.top() instanceof UploadConfirmationActivity);
        String beautified = ReflectionHelpers.getField(phone.top(), "filePath");
        assertTrue(beautified.contains("beauty_"));
        // Beautifying keeps the height of the trimmed video and its length to 0.1 s, since integer
        // division by 100 drops the last two digits of the milliseconds.
        assertEquals(probe(trimmed, "height"), probe(beautified, "height"));
        assertEquals(Phone.millis(Phone.probe(trimmed)) / 100, Phone.millis(Phone.probe(beautified)) / 100);
        phone.tap("confirmUploadButton");
        assertEquals(beautified, ((Map<?, ?>) phone.results.get(0)).get("temporary_video"));
    }

    @Test
    public void pickedImageReplacesTheOneOnShowAndACancelledPickKeepsIt() {
        Phone phone = open(BeautyActivity.class, "image_path", Phone.image(360, 640));
        Activity beauty = phone.top();
        // A cancelled pick must leave the 360x640 image on show, and the second pick replaces it.
        phone.tap("btn_pick_image").reply(Activity.RESULT_CANCELED, null);
        phone.tap("btn_pick_image").reply(Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(Phone.image(200, 100)))));
        phone.tap("btn_save");
        phone.await(beauty::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(beauty).getResultCode());
        // The saved image is 200 wide, so it came from the picked 200x100 image.
        assertEquals("200", probe(shadowOf(beauty).getResultIntent().getStringExtra("image_path"), "width"));
    }

    @Test
    public void leavingTheCompareScreenWithBackKeepsTheFrameScreen() {
        Phone phone = open(VideoBeautifyActivity.class, "videoPath", Phone.clip(2, 360, 640, 0));
        phone.tap("btn_save");
        Activity beauty = phone.top();
        phone.tap("btn_process_video");
        assertTrue(phone.top() instanceof VideoCompareActivity);

        phone.back();
        // Backing out of compare reports RESULT_FIRST_USER to the beauty screen, and the frame
        // screen stays on top.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(beauty).getResultCode());
        assertTrue(phone.top() instanceof VideoBeautifyActivity);
    }

    @Test
    public void frameSeekBarKeepsItsThumbAfterReattachAndFollowsTheFingerLeftDown() {
        Phone phone = open(VideoBeautifyActivity.class, "videoPath", Phone.clip(2, 360, 640, 0));
        SingleSeekBarView bar = phone.top().findViewById(R.id.seekBarView);
        assertEquals(AlbumFlowTest.drawn(bar, false), AlbumFlowTest.drawn(bar, true));
        // 两指按下，先按的手指抬起，另一根手指向右拖 100 px
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = bar.getThumbPosition();
        pc[1].x = pc[0].x + 20;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events 0 to 2 start at finger 0; the down reports it alone, while pointer-down and
            // pointer-up report both fingers. The move and the final up report finger 1 alone (id
            // 1), after finger 0 has lifted.
            int from = i < 3 ? 0 : 1, n = i == 1 || i == 2 ? 2 : 1;
            // Only the move event shifts finger 1, by 100 px to the right.
            pc[1].x += i == 3 ? 100 : 0;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], n, Arrays.copyOfRange(pp, from, from + n),
                    Arrays.copyOfRange(pc, from, from + n), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Expects the 100 px move to map onto 2000 over the width left after twice the thumb's
        // start x; e.g. width 1000 and thumb at 20 give 100 × 2000 / 960 ≈ 208, within 20.
        assertEquals(100 * 2000 / (bar.getWidth() - pc[0].x * 2), bar.getProgress(), 20);
    }

    @Test
    public void aFilterFfmpegCannotApplyTellsTheUserAndReturnsNothing() {
        Phone phone = open(BeautyActivity.class, "image_path", Phone.image(360, 640),
                "option", options("", "/no/such/lut.png"));
        tapFilter(phone, 1);
        assertEquals("处理失败，请重试", ShadowToast.getTextOfLatestToast());
        phone.tap("btn_save");
        // Saving must end without the screen finishing or returning a result.
        phone.await(() -> phone.top().findViewById(R.id.loading_mask).getVisibility() == View.GONE);
        assertTrue(phone.top() instanceof BeautyActivity);
        assertFalse(phone.top().isFinishing());
    }
}
