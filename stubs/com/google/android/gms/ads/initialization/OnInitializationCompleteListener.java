/*
 * Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: it loads at once, shows
 * nothing and reaches no network.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
