/*
 * Stand-in for ML Kit's BarcodeScanning (barcode-scanning is not served).
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
