/*
 * Runs the album, crop, trim and upload screens end to end under Robolectric, through a Phone
 * harness that calls the module, taps views by their id name, waits on conditions and collects
 * what comes back in results. The static helpers build the JSON options, make an animated GIF with
 * ffmpeg, send synthetic drag and pinch gestures, and turn what a view draws into text;
 * AlbumRulesTest reuses them. Each test starts its own Phone, drives one job through its screens,
 * and then checks the returned map and the output files through Phone.probe.
 */
package cn.drasatra.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The album, crop, trim and upload jobs, from the module call (or the caller of ImageCropActivity)
 * to what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Recorder.class, Phone.Retriever.class, Phone.Video.class})
public class AlbumFlowTest {
    // The JSON is built by plain concatenation, so id and file must not contain quotes or
    // backslashes, and extra must be empty or begin with a comma; e.g. options("7", "/a.mp4", "")
    // gives {"id":"7","tempFilePath":"/a.mp4"}.
    static String options(String id, String file, String extra) {
        return "{\"id\":\"" + id + "\",\"tempFilePath\":\"" + file + "\"" + extra + "}";
    }

    /** A one-second animated GIF, as the illustration_url a page passes. */
    static String gif() {
        // The nanoTime suffix gives each call its own file, so two GIFs made in one test don't
        // overwrite each other.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ill_" + System.nanoTime() + ".gif");
        // The lavfi test source at 5 frames per second for one second gives five 64x64 frames, and
        // the .gif extension makes ffmpeg write a GIF.
        Phone.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=5", "-t", "1", f.getPath());
        return ",\"illustration_url\":\"file://" + f.getAbsolutePath() + "\"";
    }

    /** One finger put down at (x, y) and moved by dx, dy. */
    static void drag(View v, float x, float y, float dx, float dy) {
        // Every event shares downTime t, and the event times step 10 ms apart, so the whole
        // gesture lasts 60 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each of the five moves advances one fifth of the distance, so the last move lands
        // exactly on (x+dx, y+dy) before the up event; e.g. dx 90 gives moves at +18, +36, +54,
        // +72 and +90.
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i / 5, y + dy * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Two fingers about the view's centre, moved apart (or together) vertically from span a to b. */
    static void pinch(View v, float a, float b) {
        long t = SystemClock.uptimeMillis();
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1, which keeps the two fingers
        // apart in every event.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Putting pointer index 1 into the action bits marks the POINTER_DOWN and POINTER_UP
        // events as belonging to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The span stays at a for the down and pointer-down events, grows over the four moves,
            // then stays at b for both ups; e.g. a=200 and b=400 give 200, 200, 250, 300, 350,
            // 400, 400, 400.
            float span = a + (b - a) * Math.max(0, Math.min(i - 1, 4)) / 4;
            pc[0].x = pc[1].x = v.getWidth() / 2f;
            pc[0].y = v.getHeight() / 2f - span / 2;
            pc[1].y = v.getHeight() / 2f + span / 2;
            // Only the first DOWN and the last UP carry one pointer. Every event in between
            // reports both fingers, and with n=1 only finger 0 is sent.
            int n = i == 0 || i == actions.length - 1 ? 1 : 2;
            // After the pointer arrays come metaState, buttonState, x and y precision, deviceId,
            // edgeFlags, source and flags; only the precisions are 1.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** What the view draws, after it is taken off its window and put back when reattach is set. */
    static String drawn(View v, boolean reattach) {
        // Removing and re-adding the view runs its detach and attach callbacks, so when drawn(v,
        // false) equals drawn(v, true), the view draws the same after it comes back to a window.
        if (reattach) {
            ViewGroup parent = (ViewGroup) v.getParent();
            // The child index is kept so that the view goes back into the same place in its
            // parent's drawing order.
            int i = parent.indexOfChild(v);
            parent.removeView(v);
            parent.addView(v, i);
        }
        // Bitmap.createBitmap throws when the width or height is zero, so the view must already be
        // laid out.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        // ShadowCanvas.visualize returns Robolectric's text record of the draw calls, so two
        // renderings can be compared as strings.
        return ShadowCanvas.visualize(c);
    }

    static Map<?, ?> result(Phone phone) {
        // Fails unless exactly one result came back, which catches a job that reports twice or
        // never reports.
        assertEquals(1, phone.results.size());
        return (Map<?, ?>) phone.results.get(0);
    }

    // A 6 s 640x360 clip goes through the album preview and the trimmer. It is widened to 3 s and
    // must come back as a 1080x1920 video with a cover.
    @Test
    public void shootVideoAlbumTrimsTheChosenRange() {
        Phone phone = Phone.start();
        String clip = Phone.clip(6, 640, 360, 0);
        phone.call("shootVideoAlbum", options("7", clip, ",\"min_duration\":2,\"max_duration\":4"));
        assertTrue(phone.top() instanceof MaterialPreviewActivity);
        assertFalse(phone.top().findViewById(R.id.confirmButton).isEnabled()); // 完整观看一遍后才能裁剪
        // Idling 6000 ms lets the 6 s clip play to its end, which enables the confirm button.
        phone.idle(6000).tap("confirmButton");
        VideoTrimActivity trim = (VideoTrimActivity) phone.top();
        RecyclerView strip = trim.findViewById(R.id.video_frames_recyclerView);
        // The loop below reads a bound holder at each of the ten positions, so it waits until the
        // adapter has all ten.
        phone.await(() -> strip.getAdapter().getItemCount() == 10);
        for (int i = 0; i < 10; i++) { // 缩略图按时间顺序
            ImageView thumb = strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.thumb);
            // getCreatedFromPath gives the frame file each bitmap was decoded from, so thumbnail
            // order is checked by file name rather than by pixels.
            String from = shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromPath();
            assertTrue(from, from.endsWith("/frame_" + (i + 1) + ".jpg"));
        }
        // 2-4 s is selected at first; the right thumb dragged by a sixth of the bar adds 1 s
        RangeSeekBarView bar = trim.findViewById(R.id.range_seek_bar);
        drag(bar, bar.getRightThumbPosition(), 10, bar.getWidth() / 6f, 0);
        phone.tap("btn_save").await(() -> phone.top() instanceof UploadConfirmationActivity);
        phone.tap("confirmUploadButton");

        Map<?, ?> r = result(phone);
        assertEquals("tailor", r.get("type"));
        assertEquals("7", r.get("id"));
        String video = (String) r.get("temporary_video");
        assertTrue(video, new File(video).getName().matches("trimmed_\\d+\\.mp4"));
        Map<String, String> p = Phone.probe(video);
        // 3.0 s is the first 2 s to 4 s window widened by 1 s at its right end, within 0.1 s.
        assertEquals(3.0, Double.parseDouble(p.get("duration")), 0.1);
        // The output is 1080x1920 although the source is 640x360.
        assertEquals("1080", p.get("width"));
        assertEquals("1920", p.get("height"));
        assertTrue(new File((String) r.get("temporary_cover")).length() > 0);
    }

    // An 800x1200 image goes through the album preview to the new crop screen with a GIF
    // illustration; hiding and showing the GIF must not change the 9:16 crop.
    @Test
    public void shootImageAlbumCropsUnderTheFrameWithTheIllustration() {
        Phone phone = Phone.start();
        phone.call("shootImageAlbum", options("8", Phone.image(800, 1200), gif()));
        phone.tap("confirmButton");
        assertTrue(phone.top() instanceof ImageCropNewActivity);
        ImageView ill = phone.top().findViewById(R.id.gifImageView);
        // The GIF loads asynchronously, and the control taps below only make sense once it is
        // shown.
        phone.await(() -> ill.getDrawable() instanceof GifDrawable);
        // The text control hides the illustration and the image control shows it again.
        phone.tap("gifControlText");
        assertEquals(View.INVISIBLE, ill.getVisibility());
        phone.tap("gifControlImg");
        assertEquals(View.VISIBLE, ill.getVisibility());
        phone.tap("btnConfirm");
        assertTrue(phone.top() instanceof UploadConfirmationActivity);
        phone.tap("confirmUploadButton");

        Map<?, ?> r = result(phone);
        assertEquals("tailor", r.get("type"));
        Map<String, String> p = Phone.probe((String) r.get("temporary_image"));
        // the 9:16 frame covered by the 800x1200 image: its full height, 675 wide
        assertEquals("675", p.get("width"));
        assertEquals("1200", p.get("height"));
    }

    @Test
    public void shootVideoUnCropPansZoomsAndReCrops() {
        Phone phone = Phone.start();
        String clip = Phone.clip(6, 640, 360, 0);
        // gif() is appended after the duration keys, so this job also gets an illustration.
        phone.call("shootVideoUnCrop", options("9", clip, ",\"min_duration\":2,\"max_duration\":4" + gif()));
        VideoTrimActivity trim = (VideoTrimActivity) phone.top();
        ImageView ill = trim.findViewById(R.id.gifImageView);
        phone.await(() -> ill.getDrawable() instanceof GifDrawable);
        ViewGroup strip = (ViewGroup) trim.findViewById(R.id.range_seek_bar).getParent();
        View label = trim.findViewById(R.id.tv_trim_duration);
        // the selected length is drawn whole over the thumbnail strip, not behind it
        assertEquals(strip.getChildCount() - 1, strip.indexOfChild(label));
        // The label's top and bottom both lie inside the strip, so no part of it is clipped.
        assertTrue(label.getY() >= 0 && label.getY() + label.getHeight() <= strip.getHeight());
        phone.tap("gifControlText");
        assertEquals(View.INVISIBLE, ill.getVisibility());
        phone.tap("btn_save").await(() -> phone.top() instanceof UploadConfirmationActivity);
        // Keeps the text between the parentheses of the last crop log line and splits it into x,
        // y, width and height.
        String[] crop = lastCrop().replaceAll(".*裁剪:\\((.*?)\\).*", "$1").split(",");
        // at the start zoom the 16:9 clip is cropped in the 9:16 shape of the 1080x1920 output
        assertEquals(9 / 16.0, Double.parseDouble(crop[2]) / Double.parseDouble(crop[3]), 0.0056);
        phone.tap("reCropButton");
        assertEquals(trim, phone.top());
        View frame = trim.findViewById(R.id.videoScaleView);
        // Fingers spreading from 200 to 400 px zoom in, and the 1000 px move up and left then
        // shifts the image so that the crop window lands away from the top-left corner.
        pinch(frame, 200, 400);
        drag(frame, 100, 100, -1000, -1000);
        phone.tap("btn_save").await(() -> phone.top() instanceof UploadConfirmationActivity);
        String zoomed = lastCrop();
        assertFalse(zoomed, zoomed.contains("裁剪:(0,0,")); // 放大后拖向右下：裁剪框离开左上角
        phone.tap("confirmUploadButton");

        Map<?, ?> r = result(phone);
        assertEquals("tailor", r.get("type"));
        assertEquals("9", r.get("id"));
        // Only the frame changed on the re-crop, so the length is still the first 2 s selection.
        assertEquals(2.0, Double.parseDouble(Phone.probe((String) r.get("temporary_video")).get("duration")), 0.1);
    }

    /** The last crop line VideoTrimActivity logged: "裁剪:(x,y,width,height)". */
    static String lastCrop() {
        // reduce((a, b) -> b) keeps the latest matching message, and get() throws
        // NoSuchElementException when no crop line was logged, which fails the test.
        return ShadowLog.getLogsForTag("VideoTrimActivity").stream().map(l -> l.msg)
                .filter(m -> m.contains("裁剪:(")).reduce((a, b) -> b).get();
    }

    @Test
    public void shootImageUnCropZoomsIn() {
        Phone phone = Phone.start();
        phone.call("shootImageUnCrop", options("10", Phone.image(800, 1200), ""));
        // Spreading the fingers from 200 to 400 px zooms into the 800x1200 image.
        pinch(phone.top().findViewById(R.id.cropImageView), 200, 400);
        phone.tap("btnConfirm").tap("confirmUploadButton");

        Map<?, ?> r = result(phone);
        assertEquals("10", r.get("id"));
        Map<String, String> p = Phone.probe((String) r.get("temporary_image"));
        int w = Integer.parseInt(p.get("width")), h = Integer.parseInt(p.get("height"));
        // The zoomed crop is shorter than 1200 and keeps 9:16, since w*16 and h*9 differ by less
        // than 32; e.g. 600x1066 gives 9600 against 9594.
        assertTrue(w + "x" + h, h < 1200 && Math.abs(w * 16 - h * 9) < 32);
    }

    @Test
    public void anInterruptedGifDownloadIsNotKeptAndLoadsNextTime() throws Exception {
        // The regex takes the path back out of gif()'s fragment so that the server can send those
        // bytes.
        byte[] bytes = Files.readAllBytes(Paths.get(gif().replaceAll(".*file://(.*)\"", "$1")));
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ill.gif";
        // The file that is expected to hold the downloaded GIF, named from the URL's hashCode; the
        // test watches it to see whether a partial download is left behind.
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gif_" + url.hashCode() + ".gif");
        AtomicInteger cuts = new AtomicInteger();
        server.createContext("/", ex -> {
            // A response length of 0 makes HttpServer send the body chunked, so the client can't
            // tell from a length that the body is short.
            ex.sendResponseHeaders(200, 0);
            if (cuts.get() < 2) { // 前两次下载到一半断网
                ex.getResponseBody().write(bytes, 0, bytes.length / 2);
                ex.getResponseBody().flush();
                // Waits up to 5 s (500 × 10 ms) until half the bytes have reached the cache file
                // before it cuts, so removal is checked against a real partial file.
                for (int i = 0; i < 500 && cached.length() < bytes.length / 2; i++) {
                    LockSupport.parkNanos(10_000_000);
                }
                cuts.incrementAndGet();
                // Throwing out of the handler leaves the exchange unfinished, which the client
                // sees as a lost connection.
                throw new IOException("network lost");
            }
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        Phone phone = Phone.start();
        String ill = ",\"illustration_url\":\"" + url + "\"";
        phone.call("shootImageUnCrop", options("11", Phone.image(80, 120), ill));
        // The first screen's download is cut once, and its partial file must be gone.
        phone.await(() -> cuts.get() == 1 && !cached.exists());
        phone.call("shootImageAlbum", options("12", Phone.image(80, 120), ill));
        phone.await(() -> cuts.get() == 2 && !cached.exists());
        // After two cuts the server sends the whole file, so the next load on the album crop
        // screen must end in a GifDrawable.
        phone.tap("confirmButton");
        ImageView shown = phone.top().findViewById(R.id.gifImageView);
        phone.await(() -> shown.getDrawable() instanceof GifDrawable);
        server.stop(0);
    }

    @Test
    public void coverOfAVideoConfirmedAtOnceIsStillWritten() {
        Phone phone = Phone.start();
        // A 1 s 3840x2160 clip makes cover extraction take long enough to still be running at the
        // click.
        Intent intent = new Intent(phone.host(), UploadConfirmationActivity.class).putExtra("mode", "video")
                .putExtra("trimmedVideoPath", Phone.clip(1, 3840, 2160, 0));
        Glide.get(phone.host()); // 已启动的 Glide：关屏不必等它初始化
        ActivityController<UploadConfirmationActivity> up =
                Robolectric.buildActivity(UploadConfirmationActivity.class, intent).create();
        up.get().findViewById(R.id.confirmUploadButton).performClick(); // 封面还在提取
        // The cover path is read from the result before the screen is destroyed; the file may
        // still be empty at this point.
        String cover = shadowOf(up.get()).getResultIntent().getStringExtra("temporary_cover");
        up.destroy();
        // The cover must still get written after the screen is gone.
        phone.await(() -> new File(cover).length() > 0);
    }

    @Test
    public void imageCropActivityCropsAndOpensUpload() {
        Phone phone = Phone.start();
        Intent intent = new Intent(phone.host(), ImageCropActivity.class).putExtra("filePath", Phone.image(800, 1200));
        ActivityController<ImageCropActivity> crop = Robolectric.buildActivity(ImageCropActivity.class, intent);
        // The crop screen is built directly rather than through call(), so it is added to the
        // Phone's screens by hand for top() and tap to reach it.
        phone.screens.add(new Phone.Screen(crop, null, -1));
        crop.setup();
        phone.settle().tap("btn_save");
        assertTrue(phone.top() instanceof UploadConfirmationActivity);
        phone.tap("confirmUploadButton");

        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        String image = shadowOf(crop.get()).getResultIntent().getStringExtra("temporary_image");
        // 675 is the width of a 9:16 frame at the full 1200 height of the 800x1200 image.
        assertEquals("675", Phone.probe(image).get("width"));
    }
}
