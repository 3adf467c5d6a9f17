/*
 * Starts the host activity with appid A1 and checks from the log that its startup steps run in a
 * fixed order, from device info and image loader setup through the splash screen and the main
 * page, ending in the init callback.
 */
package cn.drasatra.uniplugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitRunnableTest {
    @Test
    public void hostStartRunsStepsInOrderEndingInInitCallback() {
        Robolectric.buildActivity(PandoraEntry.class, new Intent().putExtra("appid", "A1")).setup();
        List<String> tags = Arrays.asList("DeviceInfo", "ImageLoaderUtil", "StatsReporter", "AppActivity",
                "SplashScreen", "Main_Path_A1", "InitCallback");
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tags.contains(item.tag)) {
                // The initPath message carries a path that varies, so everything after "initPath"
                // is cut before comparing.
                steps.add(item.tag + ": " + item.msg.replaceAll("initPath .*", "initPath"));
            }
        }
        assertEquals(Arrays.asList("DeviceInfo: initPath", "ImageLoaderUtil: initImageLoader",
                "ImageLoaderUtil: initImageLoaderL", "StatsReporter: event ba_pull", "AppActivity: intent appid=A1",
                "SplashScreen: show Main_App", "Main_Path_A1: onCreate appid=A1", "AppActivity: init Main_Path_A1",
                "InitCallback: started A1"), steps);
    }
}
