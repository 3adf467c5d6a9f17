package cn.drasatra.uniplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the clip of the "video_path" extra full screen. The close button or back returns to the
 * screen that opened it.
 */
public class VideoPlayerActivity extends Activity {
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        mVideoView = findViewById(R.id.videoView);
        findViewById(R.id.backArrow).setOnClickListener(v -> finish());
        mVideoView.setOnPreparedListener(mp -> mVideoView.start());
        mVideoView.setVideoPath(getIntent().getStringExtra("video_path"));
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
