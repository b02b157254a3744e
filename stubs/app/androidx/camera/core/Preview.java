/*
 * Stand-in for CameraX's Preview (the camera is a device, not rebuilt here): it draws nothing.
 */
package androidx.camera.core;

public class Preview extends UseCase {
    /**
     * Empty here; CameraX's SurfaceProvider declares onSurfaceRequested.
     */
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
