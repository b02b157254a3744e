package app.binance;

import androidx.camera.core.Preview;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import android.graphics.Matrix;
import android.util.Size;

import torretec.trieu.binancesupport.SettingsActivity;

/**
 * Holds the three values given at construction and hands them, together with each request arriving
 * through analyze, to the activity's onImageProxy. The other three methods forward to the Analyzer defaults.
 */
public final class PreviewSurfaceAdapter implements ImageAnalysis.Analyzer {

        public final SettingsActivity activity;
        public final ProcessCameraProvider config;
        public final ImageAnalysis cameraController;
        public final Preview outputSettings;

        public PreviewSurfaceAdapter(
                SettingsActivity activity,
                ProcessCameraProvider config,
                ImageAnalysis cameraController,
                Preview outputSettings) {
            this.activity = activity;
            this.config = config;
            this.cameraController = cameraController;
            this.outputSettings = outputSettings;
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
        public final void analyze(ImageProxy request) {
            activity.onImageProxy(config, cameraController, outputSettings, request);
        }
    }
