/*
 * Stand-in for the Google Mobile Ads SDK's LoadAdError (ad services are not rebuilt here).
 */
package com.google.android.gms.ads;

/**
 * No getResponseInfo here, unlike the SDK.
 */
public class LoadAdError extends AdError {
}
