/*
 * Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (ad services are not
 * rebuilt here).
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
