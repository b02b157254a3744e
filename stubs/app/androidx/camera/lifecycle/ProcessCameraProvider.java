/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera is a device, not rebuilt here): binding
 * an ImageAnalysis starts the stand-in camera's frames, unbinding stops them.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ProcessCameraProvider {
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    /**
     * Owner and selector are ignored and nothing is returned, unlike CameraX, which returns a
     * Camera.
     */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) useCase.setBound(true);
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) useCase.setBound(false);
    }
}
