// Stand-in for CameraX (androidx.camera.core.CameraInfo): the return type of Camera.getCameraInfo().
package androidx.camera.core;

/**
 * Read-only state of a CameraX camera.
 */
public interface CameraInfo {
    ExposureState getExposureState();
}
