// Stand-in for CameraX (androidx.camera.core.ExposureState): only the members CameraActivity calls.
package androidx.camera.core;

import android.util.Range;

/**
 * Exposure compensation state of a CameraX camera.
 */
public interface ExposureState {
    boolean isExposureCompensationSupported();

    Range<Integer> getExposureCompensationRange();
}
