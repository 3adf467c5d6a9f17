/*
 * Shows an image beauty panel for the paths and filters passed in its intent. onCreate reads
 * "video_path", "image_path" and the "filter" array of the "option" JSON, then builds a
 * BeautyImagePanel whose view fills a FrameLayout used as the content view. Pause and resume are
 * passed on to whichever panels exist and to QueenCameraHelper, but only while isDestroyed is
 * false. onDestroy sets that flag, then releases the panels, the FPS and Queen helpers and the
 * Glide caches. Results with request code 1000 go to the panel; results with code 1001 are passed
 * back to the caller, and the activity then finishes.
 */
package cn.drasatra.uniplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.drasatra.uniplugin.utils.FpsHelper;
import cn.drasatra.uniplugin.utils.PermissionUtils;
import cn.drasatra.uniplugin.utils.QueenCameraHelper;
import cn.drasatra.uniplugin.view.MainViewSurfacePanel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyunsdk.queen.menu.QueenBeautyMenu;
import com.aliyunsdk.queen.menu.QueenMenuPanel;
import com.aliyunsdk.queen.param.QueenParamHolder;
import com.bumptech.glide.Glide;

public class BeautyActivity extends AppCompatActivity implements View.OnClickListener {

    private MainViewSurfacePanel mMainSurfacePanel;
    private BeautyImagePanel mMainImagePanel;

    public static final int REQUEST_CODE_SELECT_IMAGE = 1000;

    private String mVideoPath;
    private String mImagePath;
    /**
     * Stays null when no "option" extra was sent or when its JSON has no "filter" key. It is
     * handed to the panel as it is.
     */
    private JSONArray filterList;

    // 标记Activity是否已经销毁
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoPath = getIntent().getStringExtra("video_path");
        mImagePath = getIntent().getStringExtra("image_path");
        String optionString = getIntent().getStringExtra("option");
        if (optionString != null) {
            // Runs only when the extra is present, so an intent without "option" still builds the
            // panel, with null filters.
            JSONObject option = JSONObject.parseObject(optionString);
            filterList = option.getJSONArray("filter");
        }
        // This is also called again after a permission result, which replaces the whole content
        // view and creates a new panel.
        initMainView();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When PermissionUtils reports that the request was handled, the view is rebuilt. The
        // panel created in onCreate is dropped and replaced by a new one.
        if (PermissionUtils.onHandlePermissionRequest(this, requestCode, grantResults)) {
            initMainView();
        }
    }

    private void initMainView() {
        FrameLayout mainFrameLayout = new FrameLayout(this);
        mainFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The container becomes the content before the panel's view is added, and it fills the
        // window.
        setContentView(mainFrameLayout);

        mMainImagePanel = new BeautyImagePanel(this, mVideoPath, mImagePath, filterList);
        // onCreateImagePanel gives the root view of the panel, which takes up the full container.
        mainFrameLayout.addView(mMainImagePanel.onCreateImagePanel());
    }

    private void initMenuView(ViewGroup containerGroup) {
        QueenMenuPanel menuPanel = QueenBeautyMenu.getPanel(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        containerGroup.addView(menuPanel, params);
        menuPanel.onHideValidFeatures();
        menuPanel.onHideCopyright();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 确保Activity未销毁才执行相关操作
        if (isDestroyed) {
            return;
        }
        
        if (mMainSurfacePanel != null) {
            mMainSurfacePanel.onPause();
        }
        if (mMainImagePanel != null) {
            mMainImagePanel.onPause();
        }

        // The helper from QueenCameraHelper.get() is paused whether or not any panel exists.
        QueenCameraHelper.get().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 确保Activity未销毁才执行相关操作
        if (isDestroyed) {
            return;
        }
        
        if (mMainSurfacePanel != null) {
            mMainSurfacePanel.onResume();
        }
        if (mMainImagePanel != null) {
            mMainImagePanel.onResume();
        }

        QueenCameraHelper.get().onResume();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            Log.e("BeautyActivity", "开始执行onDestroy");
            
            // 标记Activity已销毁，防止回调处理数据
            isDestroyed = true;
            
            if (getWindow() != null) {
                // The Window is checked before its decor view is touched.
                getWindow().getDecorView().removeCallbacks(null);
            }
            
            // 释放主面板相关资源
            if (mMainSurfacePanel != null) {
                mMainSurfacePanel.onDestroy();
                mMainSurfacePanel = null;
            }
            
            // 释放图片面板资源
            if (mMainImagePanel != null) {
                // The field is cleared inside the completion callback rather than here, so it
                // stays set until the panel runs that callback.
                mMainImagePanel.cleanupResources(() -> {
                    // 资源清理完成后执行
                    mMainImagePanel = null;
                });
            }

            // 释放 FPS 资源
            FpsHelper.get().release();
            
            // 释放QueenParamHolder参数
            QueenParamHolder.relaseQueenParams();
            
            // 清除Glide内存缓存，并在后台线程清除磁盘缓存
            Glide.get(this).clearMemory();
            // Glide's clearDiskCache has to run off the main thread, so it runs on a new thread,
            // while clearMemory stays on the main thread as Glide requires.
            new Thread(() -> {
                try {
                    Glide.get(BeautyActivity.this).clearDiskCache();
                } catch (Exception e) {
                    Log.e("BeautyActivity", "清理Glide缓存失败: " + e.getMessage());
                }
            }).start();
            
            // 清理数据引用
            mVideoPath = null;
            mImagePath = null;
            filterList = null;
            
            // 请求GC
            System.gc();
            
            Log.e("BeautyActivity", "onDestroy执行完成");
        } catch (Exception e) {
            // If any step throws, the steps after it are skipped and only the message is logged.
            // The finally block still calls super.onDestroy, which the platform requires.
            Log.e("BeautyActivity", "onDestroy执行失败: " + e.getMessage());
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 passes the returned intent to the panel whatever the result code is, even when
        // the intent is null.
        if (requestCode == REQUEST_CODE_SELECT_IMAGE){
            // 处理返回数据
            if (mMainImagePanel != null) {
                mMainImagePanel.onUpdateNewData(data);
            }
        }else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
            } else {
                setResult(Activity.RESULT_FIRST_USER);
            }
            finish();
        }

    }

}
