// Stand-in for Google Mobile Ads' load error, which the rewarded ad stand-in always reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
