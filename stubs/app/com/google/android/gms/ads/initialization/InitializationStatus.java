/*
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus (ad services are not rebuilt here).
 */
package com.google.android.gms.ads.initialization;

/**
 * No getAdapterStatusMap here, unlike the SDK.
 */
public interface InitializationStatus {
}
