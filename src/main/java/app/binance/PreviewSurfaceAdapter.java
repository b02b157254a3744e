package app.binance;

import a.g.b.f4;
import a.g.b.j3;
import a.g.b.k3;
import a.g.b.s3;
import a.g.c.h_2;

import android.graphics.Matrix;
import android.util.Size;

import torretec.trieu.binancesupport.SettingsActivity;

/**
 * Holds the three values given at construction and hands them, together with each request arriving
 * through d, to the activity's onImageProxy. The other three methods forward to j3.
 */
public final class PreviewSurfaceAdapter implements k3.a_2 {

        public final SettingsActivity activity;
        public final h_2 config;
        public final k3 cameraController;
        public final f4 outputSettings;

        public PreviewSurfaceAdapter(
                SettingsActivity activity,
                h_2 config,
                k3 cameraController,
                f4 outputSettings) {
            this.activity = activity;
            this.config = config;
            this.cameraController = cameraController;
            this.outputSettings = outputSettings;
        }

        // Forward to the interface's default implementations.
        @Override
        public Size a() {
            return j3.b(this);
        }

        @Override
        public void b(Matrix matrix) {
            j3.c(this, matrix);
        }

        @Override
        public int c() {
            return j3.a(this);
        }

        @Override
        public final void d(s3 request) {
            activity.onImageProxy(config, cameraController, outputSettings, request);
        }
    }
