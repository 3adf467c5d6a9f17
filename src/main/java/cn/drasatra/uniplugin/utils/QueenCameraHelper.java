package cn.drasatra.uniplugin.utils;

/**
 * Shared helper of the live beauty camera. The beauty screens here work on a picture or a clip and
 * open no camera, so pause and resume have nothing to stop or restart.
 */
public class QueenCameraHelper {
    private static QueenCameraHelper sInstance;

    private QueenCameraHelper() {
    }

    public static synchronized QueenCameraHelper get() {
        if (sInstance == null) {
            sInstance = new QueenCameraHelper();
        }
        return sInstance;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
