package cn.drasatra.uniplugin.utils;

/**
 * Shared frame-rate counter of the live beauty preview. The beauty screens here show a picture, not
 * a live preview, so it counts nothing; the screen releases it when it closes and the next get()
 * makes a fresh one.
 */
public class FpsHelper {
    private static FpsHelper sInstance;

    private FpsHelper() {
    }

    public static synchronized FpsHelper get() {
        if (sInstance == null) {
            sInstance = new FpsHelper();
        }
        return sInstance;
    }

    /** Drops the shared instance. */
    public void release() {
        synchronized (FpsHelper.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
