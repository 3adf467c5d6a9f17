/*
 * Calls the module's methods on a simulated host and checks which screen opens, what intent extras
 * and "option" JSON it carries, and what reaches the host as callback results and ReturnEvent
 * events. Each test gets its own Phone from setUp. Results from the returning screens are matched
 * to the latest call by its "time" stamp, so a result carrying an earlier call's time is dropped,
 * though the album rescan still runs.
 */
package cn.drasatra.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

public class CameraModuleTest extends Phone.Base {
    private Phone phone;

    @Before
    public void setUp() {
        phone = Phone.start();
    }

    @Test
    public void syncFuncReturnsSuccessAndAsyncFuncLogsOptions() {
        // testSyncFunc returns JSON whose text is {"code":"success"}; testAsyncFunc logs its name,
        // two dashes and the options under the tag "Camera".
        assertEquals("{\"code\":\"success\"}", phone.call("testSyncFunc", null).toString());
        phone.call("testAsyncFunc", "{\"a\":1}");
        assertEquals("testAsyncFunc--{\"a\":1}", ShadowLog.getLogsForTag("Camera").get(0).msg);
    }

    @Test
    public void gotoNativePageHandsOptionsToCameraAlsoAsExtras() {
        // Numeric options become int extras, strings stay string extras, the filter array comes
        // back printing as a JSON array, and no "time" extra is set.
        phone.call("gotoNativePage", "{\"url\":\"https://example.com/p\",\"id\":\"m1\",\"proportion\":\"9:16\","
                + "\"teleprompter\":\"hi\",\"teleprompter_size\":\"20\",\"teleprompter_num\":3,"
                + "\"max_duration\":30,\"min_duration\":2,\"filter\":[\"warm\"]}");
        assertTrue(phone.top() instanceof CameraActivity);
        Intent i = phone.top().getIntent();
        assertEquals("https://example.com/p", i.getStringExtra("url"));
        assertEquals("m1", i.getStringExtra("id"));
        assertEquals("9:16", i.getStringExtra("proportion"));
        assertNull(i.getStringExtra("illustration_url"));
        assertEquals("hi", i.getStringExtra("teleprompter"));
        assertEquals("20", i.getStringExtra("teleprompter_size"));
        assertEquals(3, i.getIntExtra("teleprompter_num", -1));
        assertEquals(30, i.getIntExtra("max_duration", -1));
        assertEquals(2, i.getIntExtra("min_duration", -1));
        assertEquals("[\"warm\"]", String.valueOf(i.getSerializableExtra("filter")));
        assertFalse(i.hasExtra("time"));
        // screen() dumps bracketed view texts and doubles as the failure message.
        assertTrue(phone.screen(), phone.screen().contains("[hi]") && phone.screen().contains("[素材时长 2.0-30.0 s]"));
        phone.tap("fullscreenButton");
        assertEquals("https://example.com/p", phone.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void eachShootCallOpensItsScreenWithOptionModeAndTime() {
        String clip = Phone.clip(2, 640, 360, 0);
        String image = Phone.image(640, 480);
        // Columns are the method name, the expected screen class, the "mode" extra, the method
        // recorded in option (null for the camera calls) and tempFilePath.
        Object[][] calls = {
                {"shootVideo", CameraActivity.class, "video", null, clip},
                {"shootImage", CameraActivity.class, "image", null, image},
                {"shootVideoAlbum", MaterialPreviewActivity.class, "video", "shootVideoAlbum", clip},
                {"shootImageAlbum", MaterialPreviewActivity.class, "image", "shootImageAlbum", image},
                {"shootVideoUnCrop", VideoTrimActivity.class, "video", "shootVideoUnCrop", clip},
                {"shootImageUnCrop", ImageCropNewActivity.class, "image", "shootImageUnCrop", image}};
        for (Object[] c : calls) {
            String name = (String) c[0];
            phone.call(name, "{\"id\":\"m1\",\"tempFilePath\":\"" + c[4] + "\"}");
            Activity top = phone.top();
            assertEquals(name, c[1], top.getClass());
            JSONObject option = JSON.parseObject(top.getIntent().getStringExtra("option"));
            assertEquals(name, c[2], top.getIntent().getStringExtra("mode"));
            // The "time" extra equals the option's time, and merely opening a screen delivers no
            // result.
            assertEquals(name, top.getIntent().getLongExtra("time", 0), option.getLongValue("time"));
            assertEquals(name, c[3], option.getString("method"));
            assertEquals("m1", option.getString("id"));
            assertEquals(Collections.emptyList(), phone.results);
        }
    }

    @Test
    public void confirmedCropReachesCallbackAndReturnEventAsTailor() {
        phone.call("shootImageUnCrop", "{\"id\":\"c1\",\"tempFilePath\":\"" + Phone.image(800, 600) + "\"}");
        // Confirming the crop and then the upload returns to the host with a "tailor" result; its
        // ReturnEvent text is "ReturnEvent " followed by the map.
        phone.tap("btnConfirm").tap("confirmUploadButton");
        assertTrue(phone.top() instanceof PandoraEntry);
        Map<?, ?> map = (Map<?, ?>) phone.results.get(0);
        assertEquals("tailor", map.get("type"));
        assertEquals("c1", map.get("id"));
        assertTrue(new File((String) map.get("temporary_image")).isFile());
        assertNull(map.get("temporary_video"));
        assertEquals(Collections.singletonList("ReturnEvent " + map), phone.events());
    }

    @Test
    public void resultOfAnEarlierCallIsDroppedAfterTheAlbumRescan() throws Exception {
        // A photo is placed in Pictures so that the album rescan has a path to report.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "p.jpg");
        photo.getParentFile().mkdirs();
        Files.copy(Paths.get(Phone.image(64, 48)), photo.toPath());
        phone.call("shootImage", "{\"id\":\"old\"}");
        long old = phone.top().getIntent().getLongExtra("time", 0);
        // 1000 ms of phone time gives the second call a later time than the first.
        phone.idle(1000).call("shootImage", "{\"id\":\"new\"}");
        long now = phone.top().getIntent().getLongExtra("time", 0);
        PandoraEntry host = phone.host();
        // A result carrying the older time reaches no callback, yet the photo path is still
        // scanned.
        shadowOf(host).callOnActivityResult(Camera.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("respond", "save").putExtra("time", old));
        assertEquals(Collections.emptyList(), phone.results);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
        shadowOf(host).callOnActivityResult(Camera.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("respond", "save").putExtra("time", now));
        // The result with the latest time delivers "new" and raises exactly one event.
        assertEquals("new", ((Map<?, ?>) phone.results.get(0)).get("id"));
        assertEquals(1, phone.events().size());
    }

    @Test
    public void cancelWithModeReopensCameraWithSameOptions() {
        phone.call("shootImageUnCrop", "{\"id\":\"c2\",\"tempFilePath\":\"" + Phone.image(800, 600) + "\"}");
        JSONObject sent = JSON.parseObject(phone.top().getIntent().getStringExtra("option"));
        // Cancel from the crop screen reopens the camera in image mode with the same option minus
        // tempFilePath.
        phone.tap("btnCancel");
        // Only the host and the new camera screen remain; the crop screen is gone.
        assertEquals(2, phone.screens.size());
        assertTrue(phone.top() instanceof CameraActivity);
        assertEquals("image", phone.top().getIntent().getStringExtra("mode"));
        sent.remove("tempFilePath");
        assertEquals(sent, JSON.parseObject(phone.top().getIntent().getStringExtra("option")));
        assertEquals(Collections.emptyList(), phone.results);
    }

    @Test
    public void resultsWithoutStoredOptionsOrDataDoNotStopTheHost() {
        phone.call("gotoNativePage", "{\"id\":\"g1\"}");
        // Back from gotoNativePage sends an event with type "back" and null for every other key,
        // id included.
        phone.tap("backButton");
        assertTrue(phone.top() instanceof PandoraEntry);
        assertEquals(Collections.singletonList("ReturnEvent {temporary_video=null, temporary_image=null, id=null, "
                + "type=back, temporary_cover=null}"), phone.events());

        phone.call("shootVideoAlbum", "{\"id\":\"a1\",\"tempFilePath\":\"" + Phone.clip(2, 640, 360, 0) + "\"}");
        // Retake from the album preview returns to the host without adding an event.
        phone.tap("retakeButton");
        assertTrue(phone.top() instanceof PandoraEntry);
        assertEquals(1, phone.events().size());
    }
}
