// Stand-in for the uni-app host's launch activity: the page that holds the Camera module.
package io.dcloud;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.drasatra.uniplugin.Camera;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The host's page: starts up through AppActivity (InitRunnable), shows its "url" (the page
 * CameraActivity opens full screen), holds the Camera module with itself as the module's context,
 * and hands every activity result to the module.
 */
public class PandoraEntry extends AppActivity {
    public final Camera camera = new Camera();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UniSDKInstance instance = new UniSDKInstance(this);
        camera.mUniSDKInstance = instance;
        camera.mWXSDKInstance = instance;
        String url = getIntent().getStringExtra("url");
        TextView page = new TextView(this);
        page.setText(url != null ? url : "uni-app page");
        setContentView(page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        camera.onActivityResult(requestCode, resultCode, data);
    }
}
