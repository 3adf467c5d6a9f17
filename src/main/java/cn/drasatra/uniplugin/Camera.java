/*
 * A uni-app module whose JS methods open native capture and edit screens for a result and send
 * that result back to JS. Each shoot method starts Bugly, stores the JS callback in
 * AppRuntime.callback, stamps the caller's params with the current time, keeps them in a field and
 * starts its activity with the "option" JSON, a mode and the same time. The target is
 * CameraActivity, MaterialPreviewActivity, VideoTrimActivity or ImageCropNewActivity, and every
 * launch uses REQUEST_CODE. onActivityResult compares the returned time with the stored params, so
 * an answer carrying an older stamp is dropped. It then sends the result to JS, opens
 * CameraActivity again after a cancel, or hands the result to the superclass.
 */
package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class Camera extends UniModule {
    String TAG = "Camera";
    /**
     * Holds the options of the latest shoot call, with its "time" and, for four of the calls, its
     * "method". onActivityResult reads it for the time check, the "id" and a relaunch. Only the
     * shoot methods set it, so it stays null until one has run.
     */
    private  JSONObject params;

    /**
     * Only logs the options; the callback is never invoked.
     */
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "testAsyncFunc--" + options);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc(){
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }

    /**
     * A single static code shared by every launch in this module. It is also the only code that
     * opens the "respond" branch below.
     */
    public static int REQUEST_CODE = 1000;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The public Movies and Pictures folders are refreshed for every result, before the null
        // check, so empty or unrelated results trigger the refresh too.
        AppRuntime.forceRefreshAlbum(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES)
                .getAbsolutePath(), mUniSDKInstance.getContext());
        AppRuntime.forceRefreshAlbum(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)
                .getAbsolutePath(), mUniSDKInstance.getContext());
        // A result with no data skips the time check and goes straight to the superclass.
        if (data == null) {
            super.onActivityResult(requestCode, resultCode, null);
            return;
        }
        // 验证时间戳参数确保回调的是当前操作
        if (data.hasExtra("time")) {
            long respondTime = data.getLongExtra("time", 0);
            long currentTime = params.getLong("time");
            if (respondTime != currentTime) {
                return;
            }
        }
        
        // The result code is not checked here, so any result with code 1000 and a "respond" extra
        // is sent to JS.
        if (requestCode == REQUEST_CODE && data.hasExtra("respond")) {
            Log.e("TestModule","原生页面返回----"+data.getStringExtra("respond"));
            Map<String, Object> result=new HashMap<>();
            result.put("type",data.getStringExtra("respond"));
            // The tailor flag replaces whatever "respond" held as the type.
            if (data.getBooleanExtra("tailor",false)){
                result.put("type","tailor");
            }
            // The "id" comes from the stored options, so it is the id of the latest shoot call, or
            // null if params was never set.
            result.put("id",params == null ? null : params.get("id"));
            // Any missing temporary_* extra is put in the map as null, so JS always gets all six
            // keys.
            result.put("temporary_cover",data.getStringExtra("temporary_cover"));
            result.put("temporary_video",data.getStringExtra("temporary_video"));
            result.put("temporary_image",data.getStringExtra("temporary_image"));

            // The global "ReturnEvent" reaches JS first; the stored shoot callback, if there is
            // one, gets the same map after it.
            mWXSDKInstance.fireGlobalEventCallback("ReturnEvent", result);

            if (AppRuntime.callback != null){
                AppRuntime.callback.invoke(result);
            }
        }else if (resultCode == Activity.RESULT_CANCELED && data.hasExtra("mode")){

            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            // 移除 tempFilePath 参数
            params.remove("tempFilePath");
            intent.putExtra("option", params.toString());
            intent.putExtra("mode", data.getStringExtra("mode"));
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }

        else {
            // Every other result goes to the superclass, for example a cancel without a mode or a
            // different request code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the option JSON, as the shoot calls do, and each option as its own extra; sets neither
     * params, the callback nor a time. getIntValue gives 0 for a missing number.
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject params) {
        // When the context is not an Activity, nothing is launched.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("url", params.getString("url"));
            intent.putExtra("id", params.getString("id"));
            intent.putExtra("proportion", params.getString("proportion"));
            intent.putExtra("illustration_url", params.getString("illustration_url"));
            intent.putExtra("teleprompter", params.getString("teleprompter"));
            intent.putExtra("teleprompter_size", params.getString("teleprompter_size"));
            intent.putExtra("teleprompter_num", params.getIntValue("teleprompter_num"));
            intent.putExtra("max_duration", params.getIntValue("max_duration"));
            intent.putExtra("min_duration", params.getIntValue("min_duration"));
            intent.putExtra("filter", params.getJSONArray("filter"));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @UniJSMethod(uiThread = true)
    public void shootVideo(JSONObject params, UniJSCallback callback) {
        // Bugly is started on every call, before the Activity check, so it runs even when no
        // screen opens.
        initBugly();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // This callback replaces any earlier one, so a result from an earlier launch would
            // reach only the newest callback.
            AppRuntime.callback=callback;
            
            // 添加时间戳，用于验证回调的是当前操作
            long timestamp = System.currentTimeMillis();
            // The stamp is written into the caller's own JSON object and also sent as its own
            // extra, so the option JSON and the "time" extra carry the same value.
            params.put("time", timestamp);
            
            // Stored so that onActivityResult can check the time and read "id" when this launch
            // answers.
            this.params = params;
            
            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("mode", "video");
            intent.putExtra("time", timestamp);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        
    }

    @UniJSMethod(uiThread = true)
    public void shootImage(JSONObject params, UniJSCallback callback) {
        initBugly();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            AppRuntime.callback=callback;
            
            // 添加时间戳，用于验证回调的是当前操作
            long timestamp = System.currentTimeMillis();
            params.put("time", timestamp);
            
            this.params = params;
            
            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("mode", "image");
            intent.putExtra("time", timestamp);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        
    }

    @UniJSMethod(uiThread = true)
    public void shootVideoAlbum(JSONObject params, UniJSCallback callback) {
        initBugly();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            AppRuntime.callback=callback;
            
            // 添加时间戳，用于验证回调的是当前操作
            long timestamp = System.currentTimeMillis();
            params.put("time", timestamp);
            
            this.params = params;
            // Adds a "method" key naming this entry point to both the stored options and the
            // option JSON. shootVideo and shootImage add no such key.
            this.params.put("method","shootVideoAlbum");
            
            // Opens the preview screen in "video" mode instead of the camera.
            Intent intent = new Intent(mUniSDKInstance.getContext(), MaterialPreviewActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("mode", "video");
            intent.putExtra("time", timestamp);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        
    }

    @UniJSMethod(uiThread = true)
    public void shootImageAlbum(JSONObject params, UniJSCallback callback) {
        initBugly();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            AppRuntime.callback=callback;
            
            // 添加时间戳，用于验证回调的是当前操作
            long timestamp = System.currentTimeMillis();
            params.put("time", timestamp);
            
            this.params = params;
            this.params.put("method","shootImageAlbum");
            
            Intent intent = new Intent(mUniSDKInstance.getContext(), MaterialPreviewActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("mode", "image");
            intent.putExtra("time", timestamp);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        
    }

    @UniJSMethod(uiThread = true)
    public void shootVideoUnCrop(JSONObject params, UniJSCallback callback) {
        initBugly();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            AppRuntime.callback=callback;
            
            // 添加时间戳，用于验证回调的是当前操作
            long timestamp = System.currentTimeMillis();
            params.put("time", timestamp);
            
            this.params = params;
            this.params.put("method","shootVideoUnCrop");
            
            // Video without cropping goes to the trim screen in "video" mode.
            Intent intent = new Intent(mUniSDKInstance.getContext(), VideoTrimActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("time", timestamp);
            intent.putExtra("mode", "video");
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        
    }

    @UniJSMethod(uiThread = true)
    public void shootImageUnCrop(JSONObject params, UniJSCallback callback) {
        initBugly();
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            AppRuntime.callback=callback;
            
            // 添加时间戳，用于验证回调的是当前操作
            long timestamp = System.currentTimeMillis();
            params.put("time", timestamp);
            
            this.params = params;
            this.params.put("method","shootImageUnCrop");
            
            // Image without cropping goes to the image crop screen in "image" mode.
            Intent intent = new Intent(mUniSDKInstance.getContext(), ImageCropNewActivity.class);
            intent.putExtra("option", params.toString());
            intent.putExtra("mode", "image");
            intent.putExtra("time", timestamp);
            Activity activity = (Activity) mUniSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
        
    }

    /**
     * Bugly is set up again with the module's context on each shoot call. The false argument is
     * Bugly's debug flag.
     */
    private void initBugly() {
        // 获取上下文
        Context context = mUniSDKInstance.getContext();
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
    }

}
