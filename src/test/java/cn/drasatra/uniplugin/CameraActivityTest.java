/*
 * Drives the camera screen through the module's shootVideo and shootImage calls on a simulated
 * host, tapping views by their R.id names and letting phone time pass between steps. Each test
 * then checks what the screen shows, what the camera's repeating request holds, the files written
 * and the result map the host receives. The helpers find views by id name through reflection, read
 * the builder field of the activity on top, and read a clip's length through Phone.probe. The
 * failure switches on Phone.Session and Phone.Recorder are static and shared across tests, so each
 * test that sets one clears it in a finally block.
 */
package cn.drasatra.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * The camera screen as a user runs it, from Camera.shootVideo / shootImage. CameraActivity's clock
 * calls are the phone's clock, as on a phone.
 */
@Config(instrumentedPackages = "cn.drasatra.uniplugin.CameraActivity")
public class CameraActivityTest extends Phone.Base {
    /**
     * A JSON fragment with average metering and ISO and shutter speed on AUTO; tests splice it in
     * after their own fields, so the caller supplies the comma before it and the closing brace.
     */
    private static final String SHOOT = "\"shoot\":{\"metering_mode\":\"AVG_METERING\","
            + "\"iso\":{\"type\":\"AUTO\"},\"shutter_speed\":{\"type\":\"AUTO\"}}";

    /**
     * Turns an id name such as "captureButton" into its int by reading the R.id static field of
     * that name, then searches only the activity now on top; yields null when that screen lacks
     * the view, which the permission test relies on.
     */
    private static View view(Phone phone, String id) {
        return phone.top().findViewById(ReflectionHelpers.<Integer>getStaticField(R.id.class, id));
    }

    /**
     * The id must name a TextView or a subclass such as a button, otherwise the cast throws; an
     * absent view throws NullPointerException.
     */
    private static String text(Phone phone, String id) {
        return ((TextView) view(phone, id)).getText().toString();
    }

    /** What the camera's repeating request asks for. */
    private static <T> T request(Phone phone, CaptureRequest.Key<T> key) {
        // Reads the private previewRequestBuilder field by name, so the top screen must be the
        // camera activity; renaming that field breaks every request check.
        CaptureRequest.Builder b = ReflectionHelpers.getField(phone.top(), "previewRequestBuilder");
        return b.get(key);
    }

    /**
     * Phone.probe gives string values; the "duration" entry is parsed as seconds, so "4.52"
     * becomes 4.52.
     */
    private static double seconds(String path) {
        return Double.parseDouble(Phone.probe(path).get("duration"));
    }

    /** Taps record, lets the 3-2-1 countdown run, records for ms, taps stop. */
    private static void record(Phone phone, long ms) {
        // 2600 ms of phone time lets the countdown finish; the label check right after fails fast
        // if recording never began.
        phone.tap("captureButton").idle(2600);
        assertEquals("结束", text(phone, "captureButton"));
        // The stop tap comes ms later, so a clip runs about ms plus whatever part of the 2600 ms
        // passed after the countdown ended.
        phone.idle(ms).tap("captureButton");
    }

    @Test
    public void recordVideoPreviewAndSave() {
        Phone phone = Phone.start();
        // min 2 and max 10 appear in the range text with one decimal, as "2.0-10.0".
        phone.call("shootVideo", "{\"id\":\"m1\",\"min_duration\":2,\"max_duration\":10," + SHOOT + "}");
        assertEquals("素材时长 2.0-10.0 s", text(phone, "recordingTimeText"));
        phone.tap("captureButton");
        // The countdown image is visible at once after the tap, before any phone time passes.
        assertEquals(View.VISIBLE, view(phone, "countdownImage").getVisibility());
        // 2600 ms for the countdown then 4000 ms of recording; the timer may read 00:04 or 00:05,
        // since recording can start before the 2600 ms are up.
        phone.idle(2600).idle(4000);
        assertTrue(text(phone, "recordingTimeText").matches("00:0[45]"));
        phone.tap("captureButton");

        // Stopping opens the preview screen, which carries the clip path in its "filePath" extra.
        MaterialPreviewActivity preview = (MaterialPreviewActivity) phone.top();
        String video = preview.getIntent().getStringExtra("filePath");
        // 4.5 s with a 0.7 s tolerance accepts 3.8 to 5.2 s, covering the 4 s of recording plus
        // the slack left by the countdown wait.
        assertEquals(4.5, seconds(video), 0.7);
        assertTrue(((VideoView) view(phone, "videoPreview")).isPlaying());
        phone.tap("btn_save");

        // The first callback result must name the preview's own file as temporary_video, and its
        // cover must decode as an image.
        Map<?, ?> result = (Map<?, ?>) phone.results.get(0);
        assertEquals("save", result.get("type"));
        assertEquals("m1", result.get("id"));
        assertEquals(video, result.get("temporary_video"));
        assertNotNull(BitmapFactory.decodeFile((String) result.get("temporary_cover")));
    }

    @Test
    public void focalLengthSwitchWhileRecordingMergesSegments() {
        Phone phone = Phone.start();
        phone.call("shootVideo", "{\"id\":\"m2\"," + SHOOT + "}");
        // Records 3 s at the default focal length, then switches to x2 while recording and records
        // 3 s more.
        phone.tap("captureButton").idle(2600).idle(3000);
        phone.tap("x2Button").idle(3000);
        assertTrue(view(phone, "x2Button").isSelected());
        phone.tap("captureButton");

        String video = phone.top().getIntent().getStringExtra("filePath");
        // The two segments come back as one file of about 6 s, give or take 1 s.
        assertEquals(6.0, seconds(video), 1.0);
        phone.tap("btn_save");
        Map<?, ?> result = (Map<?, ?>) phone.results.get(0);
        assertEquals(video, result.get("temporary_video"));
        // Only the merged file is left in its folder; leftover segment files would push the count
        // above 1.
        assertEquals(1, new File(video).getParentFile().list().length);
    }

    @Test
    public void takePhotoPreviewAndSave() {
        Phone phone = Phone.start();
        phone.call("shootImage", "{\"id\":\"p1\"," + SHOOT + "}");
        // Image mode shows a different capture label from video mode.
        assertEquals("点击拍摄", text(phone, "captureButton"));
        // In image mode a single tap takes the photo and opens the preview, with no countdown.
        phone.tap("captureButton");
        assertTrue(phone.top() instanceof MaterialPreviewActivity);
        phone.tap("btn_save");

        Map<?, ?> result = (Map<?, ?>) phone.results.get(0);
        assertEquals("save", result.get("type"));
        assertEquals("p1", result.get("id"));
        assertNotNull(BitmapFactory.decodeFile((String) result.get("temporary_image")));
    }

    @Test
    public void cameraControlsReachTheCameraAndTheShootInfo() {
        Phone phone = Phone.start();
        phone.call("shootVideo", "{\"id\":\"m3\"," + SHOOT + "}");
        // The lens flip and the x3 choice reach the shoot info read at the end of this test.
        phone.tap("flipCameraButton").tap("x3Button");
        phone.tap("settingsButton");
        // The first settings tap shows the second panel and changes the button's label; a second
        // tap hides it as INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, view(phone, "settingsPanel2").getVisibility());
        assertEquals("收起", text(phone, "settingsButtonText"));
        // One exposure step sets compensation to 4 in the request, and the same 4 later appears as
        // exposure_value.
        phone.tap("brightnessButton").tap("increaseExposure");
        assertEquals(Integer.valueOf(4), request(phone, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // Two white-balance steps switch auto white balance off in the request; the shoot info
        // then reports 5400.0 as the value.
        phone.tap("toneButton").tap("increaseWhiteBalance").tap("increaseWhiteBalance");
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_OFF), request(phone, CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO), request(phone, CaptureRequest.CONTROL_AF_MODE));
        phone.tap("settingsButton");
        assertEquals(View.INVISIBLE, view(phone, "settingsPanel2").getVisibility());

        // One tap hides the grid and one tap shows the level, so the grid starts shown and the
        // level starts hidden.
        phone.tap("gridButton");
        assertEquals(View.GONE, view(phone, "gridLines").getVisibility());
        phone.tap("levelButton");
        assertEquals(View.VISIBLE, view(phone, "levelIndicator").getVisibility());

        // tap: focus and metering at the touch; long press: AE/AF lock; next tap unlocks
        phone.tap("focusIndicator");
        // A single tap sets both the AF and the AE region keys in the request.
        assertNotNull(request(phone, CaptureRequest.CONTROL_AF_REGIONS));
        assertNotNull(request(phone, CaptureRequest.CONTROL_AE_REGIONS));
        // A 1700 ms hold counts as a long press and sets the AE lock.
        phone.hold("focusIndicator", 1700);
        assertTrue(((FocusIndicatorView) view(phone, "focusIndicator")).isLongPressed());
        assertEquals(Boolean.TRUE, request(phone, CaptureRequest.CONTROL_AE_LOCK));
        phone.tap("focusIndicator");
        // The lock key stays in the request as FALSE rather than being cleared.
        assertEquals(Boolean.FALSE, request(phone, CaptureRequest.CONTROL_AE_LOCK));

        record(phone, 3000);
        // The preview screen receives the shoot info as a JSON string in its "shoot" extra.
        JSONObject shoot = JSONObject.parseObject(phone.top().getIntent().getStringExtra("shoot"));
        assertEquals("FRONT_CAMERA", shoot.getString("camera_lens"));
        assertEquals("X3", shoot.getString("focal_length"));
        assertEquals(4, shoot.getIntValue("exposure_value"));
        // Compared as the string "5400.0", so the value is stored as a floating number.
        assertEquals("5400.0", shoot.getJSONObject("white_balance").getString("value"));
    }

    @Test
    public void teleprompterAndGifOverlay() {
        Phone phone = Phone.start();
        File gif = new File(phone.host().getCacheDir(), "overlay.gif");
        // ffmpeg writes 1 s of a 64x64 test pattern at 5 frames per second into the host's cache;
        // -y overwrites a file left by an earlier run.
        Phone.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=5", "-t", "1",
                gif.getAbsolutePath());
        // teleprompter_size and teleprompter_num go in as strings, and the GIF is passed as a file
        // URI.
        phone.call("shootVideo", "{\"id\":\"m4\",\"teleprompter\":\"台词\",\"teleprompter_size\":\"20\","
                + "\"teleprompter_num\":\"4\",\"illustration_url\":\"" + gif.toURI() + "\"," + SHOOT + "}");
        TextView prompter = (TextView) view(phone, "controlledText");
        // Dividing the pixel text size by scaledDensity gives sp, here 20 at start.
        float sp = Resources.getSystem().getDisplayMetrics().scaledDensity;
        assertEquals(20f, prompter.getTextSize() / sp, 0.01);
        // One increase adds 4 sp, taking 20 to 24.
        phone.tap("increaseTextSize");
        assertEquals(24f, prompter.getTextSize() / sp, 0.01);
        phone.tap("expandButton");
        // Expanding sets the prompter height to 400 dp in pixels, truncated to an int.
        assertEquals((int) (400 * Resources.getSystem().getDisplayMetrics().density), prompter.getLayoutParams().height);
        phone.tap("copyText");
        ClipboardManager clipboard = (ClipboardManager) phone.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("台词", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Tapping the text control hides the prompter as INVISIBLE.
        phone.tap("textControlText");
        assertEquals(View.INVISIBLE, prompter.getVisibility());

        // The GIF loads in the background, so the test waits until the ImageView has a drawable
        // before toggling it.
        phone.await(() -> ((android.widget.ImageView) view(phone, "gifImageView")).getDrawable() != null);
        phone.tap("gifControlText");
        assertEquals(View.INVISIBLE, view(phone, "gifImageView").getVisibility());
        phone.tap("gifControlImg");
        assertEquals(View.VISIBLE, view(phone, "gifImageView").getVisibility());
    }

    @Test
    public void fullScreenOpensTheHostPageWithTheUrl() {
        Phone phone = Phone.start();
        // The url option is passed through to the host page's "url" extra.
        phone.call("shootVideo", "{\"id\":\"m5\",\"url\":\"https://example.com/page\"," + SHOOT + "}");
        phone.tap("fullscreenButton");
        assertTrue(phone.top() instanceof PandoraEntry);
        assertEquals("https://example.com/page", phone.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void asksForPermissionsBeforeOpeningTheCamera() {
        Phone phone = Phone.start();
        // With the camera permission denied, the screen shows a dialog before its camera layout,
        // so captureButton is absent.
        shadowOf(phone.host().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        phone.call("shootVideo", "{\"id\":\"m10\"," + SHOOT + "}");
        assertNull(view(phone, "captureButton"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the dialog's negative button the screen requests the camera permission, which the
        // test reads back.
        phone.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The test grants the permission and answers with the request's own code and permission
        // list.
        shadowOf(phone.host().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        phone.settle();
        // The camera layout is now up, showing the video-mode start label.
        assertEquals("点击开始", text(phone, "captureButton"));
    }

    /** Answers the screen's last permission request, as the system does once the user has chosen. */
    private static void answer(Phone phone, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.top()).getLastRequestedPermission();
        // Clears the framework flag marking a request as pending; while it is set, Activity turns
        // away a new request, so the screen could not ask again after this answer.
        ReflectionHelpers.setField(phone.top(), "mHasCurrentPermissionsRequest", false);
        phone.top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        phone.settle();
    }

    @Test
    public void retryGrantWithABadOptionClosesTheScreen() {
        Phone phone = Phone.start();
        shadowOf(phone.host().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With rationale on, a denial leads to a second dialog whose positive button asks again.
        shadowOf(phone.host().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // "big" is not a number, and no SHOOT fragment is given.
        phone.call("shootVideo", "{\"id\":\"m11\",\"teleprompter_size\":\"big\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.settle();
        answer(phone, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        shadowOf(phone.host().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting on the retry with this bad option closes the screen and leaves the host on top.
        answer(phone, PackageManager.PERMISSION_GRANTED);
        assertTrue(phone.top() instanceof PandoraEntry);
    }

    @Test
    public void shootObjectWithoutItsTypesKeepsTheDefaults() {
        Phone phone = Phone.start();
        // Empty iso and shutter_speed objects with no type still let the camera open with its
        // image label.
        phone.call("shootImage", "{\"id\":\"p2\",\"shoot\":{\"iso\":{},\"shutter_speed\":{}}}");
        assertEquals("点击拍摄", text(phone, "captureButton"));
    }

    @Test
    public void failedFocusCaptureRestartsThePreviewAndTheFocusLoop() {
        Phone phone = Phone.start();
        phone.call("shootVideo", "{\"id\":\"m12\",\"shoot\":{\"metering_mode\":\"AVG_METERING\",\"focus\":{\"type\":\"AF_C\"}}}");
        // Makes every session capture fail; the focus tap's capture then fails, yet the repeating
        // preview must be running again.
        Phone.Session.failCaptures = true;
        try {
            phone.tap("focusIndicator");
            assertTrue(Phone.Session.repeating);
            // The capture count rises within 1000 ms, showing the focus loop keeps issuing
            // captures after the failure.
            int captures = Phone.Session.captures;
            phone.idle(1000);
            assertTrue(Phone.Session.captures > captures);
        } finally {
            Phone.Session.failCaptures = false;
        }
    }

    @Test
    public void recorderThatFailsToStartLeavesTheCameraReady() {
        Phone phone = Phone.start();
        phone.call("shootVideo", "{\"id\":\"m13\"," + SHOOT + "}");
        // Makes the recorder fail to start once the countdown ends; the camera screen stays and a
        // later normal recording opens the preview.
        Phone.Recorder.failStart = true;
        try {
            phone.tap("captureButton").idle(2600);
        } finally {
            Phone.Recorder.failStart = false;
        }
        assertTrue(phone.top() instanceof CameraActivity);
        record(phone, 2000);
        assertTrue(phone.top() instanceof MaterialPreviewActivity);
    }

    @Test
    public void backAnswersBack() {
        Phone phone = Phone.start();
        phone.call("shootImage", "{\"id\":\"m6\"," + SHOOT + "}");
        // Back on the camera screen sends type "back" with the call's id.
        phone.tap("backButton");
        Map<?, ?> result = (Map<?, ?>) phone.results.get(0);
        assertEquals("back", result.get("type"));
        assertEquals("m6", result.get("id"));
    }

    @Test
    public void tooShortClipIsRefusedAndLongEnoughIsPromptedOnce() {
        Phone phone = Phone.start();
        // min 4 exceeds max 2; a 1 s clip is refused with a toast, the label returns to start, and
        // nothing is kept in Movies.
        phone.call("shootVideo", "{\"id\":\"m7\",\"min_duration\":4,\"max_duration\":2," + SHOOT + "}");
        record(phone, 1000);
        assertTrue(phone.top() instanceof CameraActivity);
        assertEquals("视频时长不满足", ShadowToast.getTextOfLatestToast());
        assertEquals("点击开始", text(phone, "captureButton"));
        File movies = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES);
        // list() returns null for a missing folder, so Movies must exist for this count to hold.
        assertEquals(0, movies.list().length);

        ShadowToast.reset();
        // 5 s passes the 4 s minimum; the toast shows exactly once, and the label still reads as
        // recording, so the max of 2 did not stop it.
        phone.tap("captureButton").idle(2600).idle(5000);
        assertEquals("视频时长已满足", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("结束", text(phone, "captureButton"));
        phone.tap("captureButton");
        assertTrue(phone.top() instanceof MaterialPreviewActivity);
    }

    @Test
    public void retakeKeepsTheCameraOpenForAnotherTake() {
        Phone phone = Phone.start();
        phone.call("shootVideo", "{\"id\":\"m8\"," + SHOOT + "}");
        record(phone, 2000);
        // Retake returns to the camera; after a second take and save, only one result reaches the
        // host, so retake sends none.
        phone.tap("retakeButton");
        assertTrue(phone.top() instanceof CameraActivity);
        record(phone, 2000);
        phone.tap("btn_save");
        assertEquals(1, phone.results.size());
    }

    @Test
    public void teleprompterSizeStaysWithinItsBounds() {
        Phone phone = Phone.start();
        phone.call("shootVideo", "{\"id\":\"m9\",\"teleprompter\":\"台词\",\"teleprompter_num\":\"2\"," + SHOOT + "}");
        TextView prompter = (TextView) view(phone, "controlledText");
        float sp = Resources.getSystem().getDisplayMetrics().scaledDensity;
        // Eight 4 sp steps would pass 30 from any start, so the size is clamped at 30; twelve
        // decreases clamp it at 10.
        for (int i = 0; i < 8; i++) {
            phone.tap("increaseTextSize");
        }
        assertEquals(30f, prompter.getTextSize() / sp, 0.01);
        for (int i = 0; i < 12; i++) {
            phone.tap("decreaseTextSize");
        }
        assertEquals(10f, prompter.getTextSize() / sp, 0.01);
    }
}
