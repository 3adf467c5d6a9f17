// Stand-in for CameraX (androidx.camera.core.Camera): only the members CameraActivity calls.
package androidx.camera.core;

/**
 * A camera bound by CameraX: its state ({@link CameraInfo}) and its controls ({@link CameraControl}).
 */
public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
