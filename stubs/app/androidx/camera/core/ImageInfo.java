/*
 * Stand-in for CameraX's ImageInfo (the camera is a device, not rebuilt here).
 */
package androidx.camera.core;

public interface ImageInfo {
    /**
     * Only the rotation is declared here; CameraX's ImageInfo also gives the timestamp.
     */
    int getRotationDegrees();
}
