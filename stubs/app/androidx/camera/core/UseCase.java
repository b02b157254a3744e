/*
 * Stand-in for CameraX's UseCase (the camera is a device, not rebuilt here).
 */
package androidx.camera.core;

public abstract class UseCase {
    /**
     * The rotation is ignored here, unlike in CameraX.
     */
    public void setTargetRotation(int rotation) {
    }

    /** Called by the stand-in ProcessCameraProvider on bind (true) and unbind (false). */
    public void setBound(boolean bound) {
    }
}
