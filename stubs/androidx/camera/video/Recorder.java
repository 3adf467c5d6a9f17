// Stand-in for CameraX (androidx.camera.video.Recorder): CameraActivity only names it as a type.
package androidx.camera.video;

/**
 * CameraX video output.
 */
public class Recorder {
}
