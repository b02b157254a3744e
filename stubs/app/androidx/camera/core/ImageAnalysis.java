/*
 * Stand-in for CameraX's ImageAnalysis (the camera is a device, not rebuilt here). While bound, it
 * hands its analyzer, on the analyzer's executor, frames of what the stand-in camera sees: the
 * picture file named by the system property camera.image (none set: no frame), as a YUV_420_888
 * Image whose Y plane holds the picture's luminance. The next frame follows only after the previous
 * one is closed; none is sent after unbind.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }

        default void updateTransform(Matrix matrix) {
        }

        default int getTargetCoordinateSystem() {
            return 0;
        }
    }

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean bound;
    private Image frame;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void setBound(boolean bound) {
        this.bound = bound;
        if (!bound) return;
        // The camera sees the same picture for as long as it is bound: decode it once.
        String path = System.getProperty("camera.image");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        frame = picture == null ? null : new LuminanceImage(picture);
        sendFrame();
    }

    private void sendFrame() {
        if (!bound || analyzer == null || frame == null) return;
        executor.execute(() -> analyzer.analyze(new ImageProxy() {
            @Override
            public Image getImage() {
                return frame;
            }

            @Override
            public ImageInfo getImageInfo() {
                // Rotation is always 0 here; CameraX reports each frame's rotation in degrees.
                return () -> 0;
            }

            @Override
            public void close() {
                sendFrame();
            }
        }));
    }

    /** A YUV_420_888 frame: the picture's luminance in Y, neutral chroma in U and V. */
    private static final class LuminanceImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        LuminanceImage(Bitmap picture) {
            width = picture.getWidth();
            height = picture.getHeight();
            byte[] y = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = picture.getPixel(col, row);
                    y[row * width + col] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
                }
            }
            byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
            java.util.Arrays.fill(chroma, (byte) 128);
            planes = new Plane[]{plane(y, width), plane(chroma, (width + 1) / 2), plane(chroma.clone(), (width + 1) / 2)};
        }

        private static Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Timestamp 0 for every frame, where a camera Image carries its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    public static class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
