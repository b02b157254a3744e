/*
 * Stand-in for CameraX's CameraSelector (the camera is a device, not rebuilt here): the stand-in
 * camera is the only one, whatever lens is asked for.
 */
package androidx.camera.core;

public class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
