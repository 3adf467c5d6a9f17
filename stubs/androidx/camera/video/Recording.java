// Stand-in for CameraX (androidx.camera.video.Recording): CameraActivity only declares a field of it.
package androidx.camera.video;

/**
 * A CameraX recording in progress.
 */
public class Recording {
}
