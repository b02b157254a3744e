package app.binance;

import androidx.camera.core.Preview;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import android.graphics.Matrix;
import android.util.Size;

import torretec.trieu.binancesupport.SettingsActivity;

/**
 * Holds the three values given at construction and hands them, together with each frame arriving
 * through analyze, to the activity's onImageProxy. The other three methods forward to the Analyzer defaults.
 */
public final class PreviewSurfaceAdapter implements ImageAnalysis.Analyzer {

        public final SettingsActivity activity;
        public final ProcessCameraProvider cameraProvider;
        public final ImageAnalysis imageAnalysis;
        public final Preview preview;

        public PreviewSurfaceAdapter(
                SettingsActivity activity,
                ProcessCameraProvider cameraProvider,
                ImageAnalysis imageAnalysis,
                Preview preview) {
            this.activity = activity;
            this.cameraProvider = cameraProvider;
            this.imageAnalysis = imageAnalysis;
            this.preview = preview;
        }

        // Forward to the interface's default implementations.
        @Override
        public Size getDefaultTargetResolution() {
            return ImageAnalysis.Analyzer.super.getDefaultTargetResolution();
        }

        @Override
        public void updateTransform(Matrix matrix) {
            ImageAnalysis.Analyzer.super.updateTransform(matrix);
        }

        @Override
        public int getTargetCoordinateSystem() {
            return ImageAnalysis.Analyzer.super.getTargetCoordinateSystem();
        }

        @Override
        public final void analyze(ImageProxy imageProxy) {
            activity.onImageProxy(cameraProvider, imageAnalysis, preview, imageProxy);
        }
    }
