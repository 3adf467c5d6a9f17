// Stand-in for CameraX (androidx.camera.video.VideoCapture): CameraActivity only declares a field of it.
package androidx.camera.video;

/**
 * CameraX video use case writing through the given output.
 */
public class VideoCapture<T> {
}
