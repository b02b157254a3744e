/*
 * Stand-in for ML Kit's Barcode (barcode-scanning is not served): the decoded text of one QR code.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * ML Kit's Barcode also reports format and bounds.
     */
    public String getRawValue() {
        return rawValue;
    }
}
