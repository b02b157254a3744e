/*
 * Stand-in for CameraX's ImageProxy (the camera is a device, not rebuilt here).
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    /**
     * Only the image and its info are declared here; CameraX's ImageProxy also gives width,
     * height, format and planes.
     */
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
