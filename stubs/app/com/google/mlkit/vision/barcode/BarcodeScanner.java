/*
 * Stand-in for ML Kit's BarcodeScanner (barcode-scanning is not served): it decodes QR codes for
 * real with ZXing, from the InputImage's bitmap or else from the luminance plane of its media
 * image. No QR code gives an empty list.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner {
    /**
     * Only QR codes are read, rotation is never applied and the task is already complete on
     * return; ML Kit's scanner reads every supported format, honours the image's rotation and
     * completes its task asynchronously.
     */
    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance(image)))).getText();
            barcodes.add(new Barcode(text));
        } catch (ReaderException ignored) {
        }
        return Tasks.forResult(barcodes);
    }

    private static LuminanceSource luminance(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        byte[] y = new byte[buffer.remaining()];
        buffer.get(y);
        return new PlanarYUVLuminanceSource(y, plane.getRowStride(), image.getHeight(), 0, 0,
                image.getWidth(), image.getHeight(), false);
    }
}
