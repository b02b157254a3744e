/*
 * Stand-in for the Google Mobile Ads SDK's AdError (ad services are not rebuilt here).
 */
package com.google.android.gms.ads;

/**
 * No code, message or domain here, unlike the SDK's AdError.
 */
public class AdError {
}
