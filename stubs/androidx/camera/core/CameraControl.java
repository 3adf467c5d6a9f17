// Stand-in for CameraX (androidx.camera.core.CameraControl): the return type of Camera.getCameraControl().
package androidx.camera.core;

/**
 * Controls of a CameraX camera.
 */
public interface CameraControl {
    void setExposureCompensationIndex(int index);
}
