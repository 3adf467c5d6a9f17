package cn.drasatra.uniplugin.view;

/**
 * Panel of the live camera surface of the beauty screen. BeautyActivity keeps a field for it
 * beside the image panel and passes it the screen's lifecycle; it holds no surface here.
 */
public class MainViewSurfacePanel {

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
