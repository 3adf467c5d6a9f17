/*
 * Runs the app under Robolectric the way a user's phone would. start() grants permissions,
 * registers two cameras and hooks MediaPlayer up to ffprobe, then builds the host activity. Each
 * user step (call, hold, back, idle, reply, await) ends in settle(), which keeps running the main
 * looper and follow(). That way every activity the step started or finished is built, torn down
 * and given its result before the test looks again. The screens list is the shared back stack:
 * index 0 is the host and is never popped, and the last entry is top(). The recorder, retriever
 * and video view shadows read and write real files through the ffmpeg/ffprobe helpers, while the
 * camera device and session shadows post their callbacks so that captures complete.
 */
package cn.drasatra.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Shared test harness: a phone under Robolectric with the uni-app host (PandoraEntry) on it.
 * Test classes extend {@link Base} (Robolectric runner with the shadows below).
 * <ul>
 * <li>{@link #start()}: grants the manifest's permissions, registers a back ("0") and a front
 * ("1") camera, feeds MediaPlayer from ffprobe, starts the host (InitRunnable runs).</li>
 * <li>{@link #call(String, String)}: calls a Camera module method with options JSON; what reaches
 * the JS callback lands in {@link #results}, ReturnEvents in {@link #events()}.</li>
 * <li>{@link #tap(String)} / {@link #hold(String, long)}: touches a view by R.id name on the
 * screen on top (a showing dialog first); {@link #back()}; {@link #idle(long)} lets phone time
 * pass; {@link #await(BooleanSupplier)} waits (real time) for background work.</li>
 * <li>After every step, started activities are built and set up (TextureView/SurfaceView
 * surfaces made available), finished ones are closed and their result goes to their starter's
 * onActivityResult with its request code. {@link #top()} is the screen on top;
 * {@link #reply(int, Intent)} answers a request to an activity outside the app.</li>
 * <li>{@link #clip(double, int, int, int)} / {@link #image(int, int)}: real media made by ffmpeg.
 * Recorder writes a real clip on stop() (length = phone time from start()), Retriever and
 * Video read duration, size, rotation and frames from the file itself; Video plays to its end in
 * phone time. Device / Session: camera callbacks on the caller's looper when given no handler;
 * captures complete.</li>
 * </ul>
 * Set {@link #print} to print each step: the screen on top, callback maps and ReturnEvents.
 */
public final class Phone {
    /** Base of the tests that use the phone: Robolectric with the shadows below. */
    @RunWith(RobolectricTestRunner.class)
    // CameraActivity's System.currentTimeMillis() reads the phone's clock (its timer and 59 s stop)
    @Config(shadows = {Recorder.class, Retriever.class, Video.class, Device.class, Session.class},
            instrumentedPackages = "cn.drasatra.uniplugin.CameraActivity")
    public abstract static class Base {
    }

    /** One started activity, with who started it and the request code it was started for. */
    static final class Screen {
        /**
         * Drives the activity's lifecycle; it is null only in the record kept in outside, which
         * stands for an activity that no class on the classpath could build.
         */
        final ActivityController<? extends Activity> ctrl;
        /**
         * Screen that receives this one's result: the starter passed to follow(), or else the
         * screen on top when the start was drained; null for the host.
         */
        final Screen starter;
        /**
         * Request code from the start; the host gets -1, and follow() delivers a result only when
         * the code is 0 or more.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> ctrl, Screen starter, int requestCode) {
            this.ctrl = ctrl;
            this.starter = starter;
            this.requestCode = requestCode;
        }
    }

    /**
     * Every object the module passed to a JS callback, in order, across all call()s; report()
     * prints only the entries past shownResults.
     */
    public final List<Object> results = new ArrayList<>();
    /**
     * Back stack: follow() pushes started activities and pops finished ones, but its pop loop
     * stops above index 0, so the host stays at the bottom.
     */
    public final List<Screen> screens = new ArrayList<>();
    public boolean print;
    /**
     * Latest start that no activity class here could handle; only the newest is kept, and reply()
     * answers it and clears it.
     */
    private Screen outside;
    /**
     * Counts of results and events that report() has already printed, so each step prints only
     * what is new.
     */
    private int shownResults, shownEvents;
    /**
     * SurfaceViews already handed to surfaces(), so their holder callbacks run once per view
     * object; weak keys let views of destroyed activities drop out.
     */
    private final Set<View> surfaced = Collections.newSetFromMap(new WeakHashMap<>());

    public static Phone start() {
        Phone phone = new Phone();
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Reads every permission the manifest requests and grants them all, so the app's
            // permission checks succeed.
            String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(perms);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Cameras are registered before the host is built, so they are already present whenever
        // the app first queries CameraManager.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        // Every MediaPlayer data source is probed with ffprobe and its rounded duration in ms
        // becomes the player's length; a source that is not an existing file yields null.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            Map<String, String> p = probe(path(ReflectionHelpers.getField(ds, "dataSource")));
            return p == null ? null : new ShadowMediaPlayer.MediaInfo(millis(p), 0);
        });
        // setup() takes the host from create through resume; it gets request code -1 because
        // nothing started it.
        ActivityController<PandoraEntry> host = Robolectric.buildActivity(PandoraEntry.class).setup();
        phone.screens.add(new Screen(host, null, -1));
        // Settling here runs the host's posted init work, and any activity it starts, before the
        // phone is handed to the test.
        phone.settle();
        return phone;
    }

    /** A phone camera: 4:3 sensor, 1080p/720p/480p streams, AE -2..+2 EV in 1/6 steps. */
    private static CameraCharacteristics camera(int facing) {
        boolean back = facing == CameraCharacteristics.LENS_FACING_BACK;
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each size is offered for the default output, JPEG and YUV, so all three formats see the
        // same four choices; 4032x3024 matches the active array set below.
        for (Size size : new Size[]{new Size(4032, 3024), new Size(1920, 1080), new Size(1280, 720),
                new Size(640, 480)}) {
            map.addOutputSize(size).addOutputSize(0x21 /* BLOB: JPEG */, size)
                    .addOutputSize(ImageFormat.YUV_420_888, size);
        }
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // Back and front sensors sit at different angles, so the app's orientation maths is
        // exercised for both.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{back ? 4.7f : 2.9f});
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        // Exposure runs from 0.1 ms to 200 ms, given in nanoseconds; sensitivity runs from 50 to
        // 3200.
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 200_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        // Compensation is counted in steps: with a step of 1/6, -12..12 steps is -2..+2 EV, since
        // -12 × 1/6 = -2.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        // Only the back camera allows an AF region and focus modes beyond the first; the front
        // camera also reports a minimum focus distance of 0, which camera2 treats as fixed focus.
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back ? new int[]{0, 1, 2, 3, 4} : new int[]{0});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0, 1});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, back ? new int[]{0, 1} : new int[]{0});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        // Zoom 1x to 8x is given both as a ratio range and as the maximum digital zoom, so code
        // reading either key sees 8.
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0, 1, 2});
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, back ? 1 : 0);
        // Only the back camera reports a flash.
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        return c;
    }

    public PandoraEntry host() {
        // The cast holds because start() put the PandoraEntry controller at index 0 and follow()
        // never removes it.
        return (PandoraEntry) screens.get(0).ctrl.get();
    }

    public Activity top() {
        return screens.get(screens.size() - 1).ctrl.get();
    }

    /** Calls the module method with the options JSON, as the page's JavaScript does. */
    public Object call(String method, String options) {
        // One callback shared by every UniJSCallback parameter; each invocation appends what it
        // receives to results.
        UniJSCallback callback = data -> results.add(data);
        // The first public method, inherited ones included, whose name matches is used; parameter
        // types are not compared.
        for (Method m : Camera.class.getMethods()) {
            if (!m.getName().equals(method)) {
                continue;
            }
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                // Each non-callback parameter gets its own fresh parse of options, so a method
                // taking two maps receives two equal but separate objects.
                args[i] = m.getParameterTypes()[i] == UniJSCallback.class ? callback : JSON.parseObject(options);
            }
            try {
                // Invoked on the host's camera field, so the module works with the host activity
                // as its context.
                Object ret = m.invoke(host().camera, args);
                // Drained with the host as starter, so an activity the module starts during the
                // call sends its result back to the host even when another screen is on top.
                follow(screens.get(0));
                settle();
                report(method + " -> " + ret);
                return ret;
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Unwraps the reflective wrapper, so the test sees the module's own exception as
                // the cause.
                throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalArgumentException("no module method " + method);
    }

    public Phone tap(String idName) {
        // A tap is a 100 ms hold; hold() labels anything longer as a hold in the printout.
        return hold(idName, 100);
    }

    /** Touches the view's centre for ms of phone time, as a finger does. */
    public Phone hold(String idName, long ms) {
        View v = find(idName);
        // Down and up are separated by real phone time, so long-press timers and delayed posts
        // fire in between just as they would under a finger.
        touch(v, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        touch(v, MotionEvent.ACTION_UP);
        settle();
        report((ms > 100 ? "hold " : "tap ") + idName);
        return this;
    }

    public Phone back() {
        // If the activity finishes, settle() pops it through follow() and delivers its result to
        // its starter.
        top().onBackPressed();
        settle();
        report("back");
        return this;
    }

    /** Lets ms of phone time pass (timers, delayed posts). */
    public Phone idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
        report("idle " + ms + " ms");
        return this;
    }

    /** Settles the phone until the condition holds (30 s real time at most). */
    public Phone await(BooleanSupplier done) {
        // Real time, not phone time: each pass sleeps 100 ms and then settles, so background
        // threads such as ffmpeg runs can finish while main-thread work keeps flowing.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; top: " + screen());
            }
            sleep(100);
            settle();
        }
        return this;
    }

    /** Answers the latest request to an activity outside the app. */
    public Phone reply(int resultCode, Intent data) {
        // Needs an earlier start that follow() parked in outside; the result goes to that start's
        // starter with its request code, as the framework would deliver it.
        shadowOf(outside.starter.ctrl.get()).callOnActivityResult(outside.requestCode, resultCode, data);
        outside = null;
        settle();
        report("reply " + resultCode);
        return this;
    }

    /** ReturnEvents the host saw, as logged: "ReturnEvent {map}". */
    public List<String> events() {
        List<String> out = new ArrayList<>();
        // Every line logged under this tag since logging began, so the list only grows across
        // steps; report() tracks how much of it it has printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniSDKInstance")) {
            out.add(item.msg);
        }
        return out;
    }

    private View find(String idName) {
        // The id is found by reading the R.id field of that name reflectively.
        int id = ReflectionHelpers.getStaticField(R.id.class, idName);
        // A showing dialog covers the activity, so it is searched first; if the id is not in it,
        // the top activity's views are searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (v == null) {
            v = top().findViewById(id);
        }
        if (v == null) {
            throw new AssertionError("no view " + idName + " on " + screen());
        }
        return v;
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are the view's centre in its own space, as dispatchTouchEvent expects; both
        // event times use phone uptime.
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // The event is returned to the pool once dispatched.
        e.recycle();
    }

    /** Runs posted work, follows started and finished activities, until the phone is quiet. */
    public Phone settle() {
        // Stops after three passes in a row in which nothing moved and no child process ran, or
        // after 60 s of real time; a pass that moves, or finds ffmpeg or ffprobe still running
        // from another thread, resets the count.
        long end = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            // Runs every task that is due now on the main looper without moving the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow(null);
            quiet = moved || ProcessHandle.current().children().findAny().isPresent() ? 0 : quiet + 1;
            // A pass that changed nothing sleeps 20 ms of real time, so background threads get a
            // chance to post their work.
            if (!moved) {
                sleep(20);
            }
        }
        return this;
    }

    private boolean follow(Screen starter) {
        // Surfaces come first: giving a newly shown TextureView or SurfaceView its surface counts
        // as movement, because its callbacks can post more work.
        boolean moved = surfaces(top().getWindow().getDecorView());
        // Fixed to the activity on top when follow() began, so starts made by a screen built in
        // this loop are drained on the next pass.
        ShadowActivity any = shadowOf(top());
        for (ShadowActivity.IntentForResult s; (s = any.getNextStartedActivityForResult()) != null; ) {
            // Each start also appears in the plain started-activity queue, so that entry is popped
            // too and the two queues stay in step.
            any.getNextStartedActivity();
            moved = true;
            // Re-read each round; when no starter was passed, the screen on top at that moment
            // becomes the starter.
            Screen top = screens.get(screens.size() - 1);
            Intent intent = s.intent;
            if (intent.getComponent() == null) {
                // An implicit intent is resolved through the package manager; if nothing matches,
                // the component stays null and the start counts as outside the app.
                intent.setComponent(intent.resolveActivity(top().getPackageManager()));
            }
            Class<? extends Activity> cls = null;
            try {
                // A component whose class is not on the test classpath, such as another app's
                // activity, also goes to the outside branch.
                cls = intent.getComponent() == null ? null
                        : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // outside the app
            }
            if (cls == null) {
                // Parked until reply(); no screen is pushed, so the starter stays on top.
                outside = new Screen(null, starter != null ? starter : top, s.requestCode);
                report("outside the app: " + intent);
                continue;
            }
            // The framework's order: the old top pauses, the new activity is built and resumed,
            // then the old one stops.
            top.ctrl.pause();
            Screen next = new Screen(Robolectric.buildActivity(cls, intent),
                    starter != null ? starter : top, s.requestCode);
            screens.add(next);
            next.ctrl.setup();
            top.ctrl.stop();
        }
        // Walks down from the top looking for finishing screens; index 0 is never looked at, so
        // the host is never popped.
        for (int i = screens.size() - 1; i > 0; i--) {
            Screen s = screens.get(i);
            if (!s.ctrl.get().isFinishing()) {
                continue;
            }
            moved = true;
            boolean onTop = i == screens.size() - 1;
            screens.remove(i);
            Screen under = screens.get(screens.size() - 1);
            if (onTop) {
                s.ctrl.pause();
                // Only popping the top screen brings the one under it back: it restarts before the
                // result arrives and resumes afterwards, matching the framework, where
                // onActivityResult comes before onResume.
                under.ctrl.restart();
            }
            // The result goes only to a starter still on the stack and not finishing, with the
            // code and intent the finished activity set through setResult().
            if (s.requestCode >= 0 && screens.contains(s.starter) && !s.starter.ctrl.get().isFinishing()) {
                shadowOf(s.starter.ctrl.get()).callOnActivityResult(s.requestCode,
                        shadowOf(s.ctrl.get()).getResultCode(), shadowOf(s.ctrl.get()).getResultIntent());
            }
            if (onTop) {
                under.ctrl.resume();
            }
            // Stopped and destroyed last, once its result has been delivered.
            s.ctrl.stop().destroy();
            // Resetting i to the new size restarts the scan from the top, because indices have
            // shifted and a result may have made another screen finish.
            i = screens.size();
        }
        return moved;
    }

    /** Gives each shown TextureView / SurfaceView its surface once, as the window does. */
    private boolean surfaces(View v) {
        // Hidden views are skipped along with their subtrees; a later pass reaches them once they
        // are shown.
        if (!v.isShown()) {
            return false;
        }
        boolean made = false;
        // A view not yet laid out (width or height 0) is told its surface is 1080 by 1920.
        int w = v.getWidth() > 0 ? v.getWidth() : 1080, h = v.getHeight() > 0 ? v.getHeight() : 1920;
        // A TextureView gets a surface only if it has none yet and a listener is set; a view
        // without a listener is tried again on a later pass.
        if (v instanceof TextureView && ((TextureView) v).getSurfaceTexture() == null
                && ((TextureView) v).getSurfaceTextureListener() != null) {
            SurfaceTexture st = new SurfaceTexture(0);
            ((TextureView) v).setSurfaceTexture(st);
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(st, w, h);
            made = true;
        } else if (v instanceof SurfaceView && surfaced.add(v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadow.<ShadowSurfaceView>extract(v).getFakeSurfaceHolder();
            // The callbacks are copied first, so a callback that adds or removes holder callbacks
            // does not disturb the loop.
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
            }
            // Counts as movement only if some callback was told.
            made = !holder.getCallbacks().isEmpty();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                made |= surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
        return made;
    }

    /** The screen on top: its class and the texts it shows (and a showing dialog's). */
    public String screen() {
        // Result looks like "ClassName [text] [text] | dialog [text]", with texts in view-tree
        // order.
        StringBuilder sb = new StringBuilder(top().getClass().getSimpleName());
        texts(top().getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append(" | dialog");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        // A TextView with text is printed and ends its branch; Buttons extend TextView, so their
        // labels appear too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText()).append(']');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private void report(String step) {
        if (!print) {
            return;
        }
        // Prints the step and the top screen, then every callback result and log event added since
        // the last report.
        System.out.println("== " + step + "\n   screen: " + screen());
        for (; shownResults < results.size(); shownResults++) {
            System.out.println("   JS callback: " + results.get(shownResults));
        }
        List<String> events = events();
        for (; shownEvents < events.size(); shownEvents++) {
            System.out.println("   global event: " + events.get(shownEvents));
        }
    }

    // ---- real media through ffmpeg / ffprobe ----

    /** Runs a command (ffmpeg, ffprobe), returns its output; fails on a non-zero exit. */
    public static String run(String... cmd) {
        try {
            // stderr is merged into stdout so error text is kept; the output is read fully before
            // waitFor(), so a chatty process cannot stall on a full pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
            }
            return out;
        } catch (IOException | InterruptedException e) {
            // Checked exceptions become IllegalStateException, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A real H.264/AAC clip (test pattern and tone) in the app's cache folder. */
    public static String clip(double seconds, int width, int height, int rotation) {
        // nanoTime in the name gives clips made one after another separate files.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip_" + System.nanoTime() + ".mp4");
        // Every clip from here is 30 fps and has an audio track.
        write(f, seconds, width, height, 30, rotation, true);
        return f.getAbsolutePath();
    }

    /** A real JPEG (test pattern) in the app's cache folder. */
    public static String image(int width, int height) {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_" + System.nanoTime() + ".jpg");
        // Writes a single testsrc frame; ffmpeg picks the JPEG encoder from the .jpg extension.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height,
                "-frames:v", "1", f.getAbsolutePath());
        return f.getAbsolutePath();
    }

    static void write(File f, double seconds, int w, int h, int fps, int rotation, boolean audio) {
        // The parent folder is made first, since ffmpeg does not create missing folders.
        f.getAbsoluteFile().getParentFile().mkdirs();
        // Locale.ROOT keeps the decimal point a dot: 2.5 becomes "2.500" in any locale.
        String t = String.format(java.util.Locale.ROOT, "%.3f", seconds);
        // A rotated clip is first encoded to a side file, then remuxed into f with a rotate tag,
        // and the side file is deleted.
        File raw = rotation == 0 ? f : new File(f.getPath() + ".raw.mp4");
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + w + "x" + h + ":rate=" + fps));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac"));
        }
        // -t is an output option, so both the pattern and the otherwise endless sine tone are cut
        // to the requested length.
        cmd.addAll(Arrays.asList("-t", t, "-c:v", "libx264", "-pix_fmt", "yuv420p", raw.getAbsolutePath()));
        run(cmd.toArray(new String[0]));
        if (rotation != 0) {
            // A stream copy keeps the encoded frames as they are and only adds the rotate tag to
            // the first video stream.
            run("ffmpeg", "-v", "error", "-y", "-i", raw.getAbsolutePath(), "-c", "copy",
                    "-metadata:s:v:0", "rotate=" + rotation, f.getAbsolutePath());
            raw.delete();
        }
    }

    private static String path(Object source) {
        String s = String.valueOf(source);
        return s.startsWith("file://") ? Uri.parse(s).getPath() : s;
    }

    /** ffprobe's duration, width, height, rotation, codec_type... of a file; null if none. */
    static Map<String, String> probe(String path) {
        // A missing path, or one that is not a regular file, gives null, and callers treat that as
        // a source that cannot be opened.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Map<String, String> p = new HashMap<>();
        // Asks for the container's duration and bit rate, each stream's type, width and height,
        // and the rotation from side data, printed as key=value lines.
        for (String line : run("ffprobe", "-v", "error", "-show_entries",
                "format=duration,bit_rate:stream=codec_type,width,height:stream_side_data=rotation",
                "-of", "default=noprint_wrappers=1", path).split("\n")) {
            String[] kv = line.trim().split("=", 2);
            // N/A values are dropped, so a file without a duration leaves the key out and millis()
            // gives 0.
            if (kv.length == 2 && !"N/A".equals(kv[1])) {
                // For repeated keys the first value wins, except codec_type, which collects them
                // all: a clip with video then audio gives "video,audio".
                p.merge(kv[0], kv[1], (a, b) -> kv[0].equals("codec_type") ? a + "," + b : a);
            }
        }
        return p;
    }

    static int millis(Map<String, String> p) {
        // Seconds become rounded ms: "2.0005" × 1000 = 2000.5, which rounds to 2001; no duration
        // gives 0.
        return p.containsKey("duration") ? (int) Math.round(Double.parseDouble(p.get("duration")) * 1000) : 0;
    }

    private static int rotation(Map<String, String> p) {
        // Folds any angle into 0..359: -90 % 360 = -90, plus 360 = 270, % 360 = 270; 450 gives 90.
        return (Integer.parseInt(p.getOrDefault("rotation", "0")) % 360 + 360) % 360;
    }

    /** The frame at timeUs, rotated as shown, fitted into w x h when both are > 0. */
    static Bitmap frame(String path, long timeUs, int w, int h) {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame_" + System.nanoTime() + ".png");
        // Negative times clamp to 0, and microseconds become seconds with three decimals: 1500000
        // gives "1.500".
        String ss = String.format(java.util.Locale.ROOT, "%.3f", Math.max(timeUs, 0) / 1e6);
        // -ss placed before -i seeks in the input, then exactly one frame is written as PNG.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-ss", ss, "-i", path,
                "-frames:v", "1"));
        if (w > 0 && h > 0) {
            // Shrinks the frame to fit inside w x h while keeping its shape: a 1920x1080 frame
            // fitted into 480x480 becomes 480x270.
            cmd.addAll(Arrays.asList("-vf", "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease"));
        }
        cmd.add(out.getAbsolutePath());
        run(cmd.toArray(new String[0]));
        // null when ffmpeg wrote no file; the temporary PNG is removed either way.
        Bitmap b = out.isFile() ? BitmapFactory.decodeFile(out.getAbsolutePath()) : null;
        out.delete();
        return b;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interrupt is not lost.
            Thread.currentThread().interrupt();
        }
    }

    /** MediaRecorder that writes a real clip to its output file on stop(). */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @RealObject
        MediaRecorder real;
        /** Set by a test: start() fails, as when the encoder can't be had. */
        static boolean failStart;
        /**
         * Phone uptime at start(); stop() measures the clip's length from it.
         */
        long startedAt;
        /**
         * Degrees from setOrientationHint, written into the clip as its rotate tag.
         */
        int rotation;

        @Implementation
        protected void setOrientationHint(int degrees) {
            rotation = degrees;
        }

        @Implementation
        @Override
        protected void start() {
            if (failStart) {
                throw new IllegalStateException("start failed");
            }
            super.start();
            // Phone time, so idle(3000) between start() and stop() yields a 3 s clip.
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Uses the output path if one was set, and otherwise the File held in the real
            // recorder's mFile field.
            Object out = getOutputPath() != null ? getOutputPath() : ReflectionHelpers.getField(real, "mFile");
            // Length is phone time since start(), at least 100 ms: 2500 ms gives 2.5 s. Size and
            // frame rate default to 1280x720 at 30 fps when unset, and audio is written when an
            // audio source or encoder was set.
            write(new File(String.valueOf(out)), Math.max(SystemClock.uptimeMillis() - startedAt, 100) / 1000.0,
                    getVideoWidth() > 0 ? getVideoWidth() : 1280, getVideoHeight() > 0 ? getVideoHeight() : 720,
                    getVideoFrameRate() > 0 ? getVideoFrameRate() : 30, rotation,
                    getAudioSource() != 0 || getAudioEncoder() != 0);
        }
    }

    /** MediaMetadataRetriever reading metadata with ffprobe and frames with ffmpeg. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String path;
        /**
         * ffprobe's map for the open file, set together with path by open().
         */
        private Map<String, String> probe;

        /**
         * Every setDataSource form ends here; a source that cannot be probed throws
         * IllegalArgumentException, as the framework's retriever does for a bad source.
         */
        private void open(String p) {
            probe = probe(p);
            if (probe == null) {
                throw new IllegalArgumentException("cannot open " + p);
            }
            path = p;
        }

        @Implementation
        @Override
        protected void setDataSource(String p) {
            open(p);
        }

        @Implementation
        @Override
        protected void setDataSource(String p, Map<String, String> headers) {
            // Headers are ignored, and p is read as a local path.
            open(p);
        }

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            // Only the URI's path part is used; the content resolver is not consulted.
            open(uri.getPath());
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            // A file counts as video only if ffprobe found a video stream and a positive duration;
            // otherwise every video key answers null.
            boolean video = probe.getOrDefault("codec_type", "").contains("video") && millis(probe) > 0;
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    // Duration in ms as text, or null when it is 0.
                    return millis(probe) > 0 ? String.valueOf(millis(probe)) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return video ? probe.get("width") : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return video ? probe.get("height") : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return video ? String.valueOf(rotation(probe)) : null;
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return video ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                    return probe.get("codec_type").contains("audio") ? "yes" : null;
                default:
                    return null;
            }
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // The option and params arguments are ignored; frames come at full size.
            return frame(path, timeUs, 0, 0);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            return frame(path, timeUs, 0, 0);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime() {
            return frame(path, 0, 0, 0);
        }

        @Implementation
        @Override
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int w, int h) {
            return frame(path, timeUs, w, h);
        }
    }

    /** VideoView that prepares its file (read with ffprobe) and reports it as Android does. */
    @Implements(VideoView.class)
    public static class Video extends ShadowVideoView {
        @Implementation
        @Override
        protected void setVideoPath(String path) {
            // The file is probed now, but listeners are told in a posted task, as the real view
            // prepares asynchronously, so they fire on the next settle.
            super.setVideoPath(path);
            Map<String, String> p = probe(path);
            new Handler(Looper.getMainLooper()).post(() -> {
                // An unreadable file gives the error listener MEDIA_ERROR_UNKNOWN with
                // MEDIA_ERROR_IO as its extra, along with a fresh MediaPlayer.
                if (p == null) {
                    if (getOnErrorListener() != null) {
                        getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN,
                                MediaPlayer.MEDIA_ERROR_IO);
                    }
                    return;
                }
                setDuration(millis(p));
                // A real MediaPlayer is prepared so the prepared listener gets one with the clip's
                // duration; this relies on the media-info provider that start() installs.
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(path);
                    mp.prepare();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                // A 90 or 270 tag swaps width and height: a 1920x1080 clip tagged 90 reports 1080
                // wide and 1920 high, as it is shown.
                boolean turned = rotation(p) % 180 != 0;
                ShadowMediaPlayer sp = Shadow.extract(mp);
                // The displayed size is written straight into the shadow's fields.
                ReflectionHelpers.setField(sp, "videoWidth", Integer.parseInt(p.get(turned ? "height" : "width")));
                ReflectionHelpers.setField(sp, "videoHeight", Integer.parseInt(p.get(turned ? "width" : "height")));
                if (getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(mp);
                }
            });
        }

        /**
         * Counts start() calls; a pending completion fires only if no later start() came, so
         * pausing and restarting never ends playback early.
         */
        private int plays;

        /** Plays to the end: once the rest of the clip has passed in phone time, stops and calls the completion listener. */
        @Implementation
        @Override
        protected void start() {
            super.start();
            int play = ++plays;
            if (getDuration() > 0) {
                // Completion is due after duration minus position: a 5000 ms clip started at 2000
                // ms completes 3000 ms of phone time later.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Fires only for the latest play that is still playing and has a listener;
                    // pause() stops the view before the listener is told.
                    if (play == plays && isPlaying() && getOnCompletionListener() != null) {
                        pause();
                        getOnCompletionListener().onCompletion(new MediaPlayer());
                    }
                }, getDuration() - getCurrentPosition());
            }
        }
    }

    /** Camera device that, as Android does, calls back on the caller's looper when given no handler. */
    @Implements(CameraDeviceImpl.class)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // With no handler, Looper.myLooper() is used, so the call must come from a thread that
            // has a looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Capture session whose captures complete: focus locked on a trigger, exposure converged or locked. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /** Set by a test: one-shot captures fail, as when a frame is dropped. */
        static boolean failCaptures;
        /** Whether the preview repeats: stopRepeating() ends it, setRepeatingRequest() starts it. */
        static boolean repeating;
        /**
         * Counts capture() calls, failed ones included; it is shared by every session and never
         * reset here.
         */
        static int captures;
        @RealObject
        CameraCaptureSession real;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Counted before the failure check, so failed captures are included.
            captures++;
            if (failCaptures) {
                // CaptureFailure is built reflectively from the request and fixed values.
                CaptureFailure failure = ReflectionHelpers.callConstructor(CaptureFailure.class,
                        ClassParameter.from(CaptureRequest.class, request), ClassParameter.from(int.class, 0),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(int.class, 1),
                        ClassParameter.from(long.class, 1L), ClassParameter.from(String.class, null));
                // The failure is posted on the calling thread's looper, not on the handler given,
                // so it arrives after capture() returns.
                new Handler(Looper.myLooper()).post(() -> callback.onCaptureFailed(real, request, failure));
                // Every capture returns the same sequence id, 1.
                return 1;
            }
            complete(request, callback, handler);
            return 1;
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // Starting the preview completes once, like a single frame; no stream of repeating
            // results follows.
            repeating = true;
            complete(request, callback, handler);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = false;
        }

        /**
         * No capture is ever in flight here, so there is nothing to abort.
         */
        @Implementation
        protected void abortCaptures() {
        }

        private void complete(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // With no callback there is no one to tell, and nothing is posted.
            if (callback == null) {
                return;
            }
            // An AF trigger of START reports focus locked, otherwise passive focus; AE reports
            // locked when the request sets AE lock, else converged; AWB is always converged.
            boolean trigger = Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START)
                    .equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER));
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, trigger ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                    .set(CaptureResult.CONTROL_AE_STATE, Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))
                            ? CaptureResult.CONTROL_AE_STATE_LOCKED : CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                    .build();
            (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> {
                // Posted rather than called inline, so the app sees the result after the call
                // returns; the timestamp is phone elapsed time and the frame number is 1.
                callback.onCaptureStarted(real, request, SystemClock.elapsedRealtimeNanos(), 1);
                callback.onCaptureCompleted(real, request, result);
            });
        }
    }
}
