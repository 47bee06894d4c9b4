// Stand-in for Google Mobile Ads' initialisation callback, as MobileAds.initialize takes it.
package com.google.android.gms.ads;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
