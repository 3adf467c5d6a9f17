package cn.drasatra.uniplugin.camera;

import android.util.Size;

/**
 * 相机尺寸工具：从相机支持的输出尺寸中挑选预览/录制尺寸。
 */
public class CameraHelper {

    /**
     * Picks the size whose aspect ratio is closest to the view's (both taken long side over short
     * side, as camera sizes are landscape and the view may be portrait). Among sizes of that ratio
     * the largest one that fits the view wins, else the smallest.
     */
    public static Size getBestSupportedSize(Size[] sizes, int viewWidth, int viewHeight) {
        int viewLong = Math.max(viewWidth, viewHeight);
        int viewShort = Math.min(viewWidth, viewHeight);
        float viewRatio = (float) viewLong / viewShort;
        Size best = null;
        for (Size size : sizes) {
            if (best == null || isBetter(size, best, viewRatio, viewLong, viewShort)) {
                best = size;
            }
        }
        return best;
    }

    private static boolean isBetter(Size size, Size best, float viewRatio, int viewLong, int viewShort) {
        float diff = Math.abs(ratio(size) - viewRatio);
        float bestDiff = Math.abs(ratio(best) - viewRatio);
        if (Math.abs(diff - bestDiff) > 0.01f) {
            return diff < bestDiff;
        }
        boolean fits = fits(size, viewLong, viewShort);
        boolean bestFits = fits(best, viewLong, viewShort);
        if (fits != bestFits) {
            return fits;
        }
        long area = (long) size.getWidth() * size.getHeight();
        long bestArea = (long) best.getWidth() * best.getHeight();
        return fits ? area > bestArea : area < bestArea;
    }

    private static float ratio(Size size) {
        return (float) Math.max(size.getWidth(), size.getHeight()) / Math.min(size.getWidth(), size.getHeight());
    }

    private static boolean fits(Size size, int viewLong, int viewShort) {
        return Math.max(size.getWidth(), size.getHeight()) <= viewLong
                && Math.min(size.getWidth(), size.getHeight()) <= viewShort;
    }
}
