// Stand-in for Google Mobile Ads' MobileAds (not served by Maven Central): initialising does
// nothing but report completion.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
