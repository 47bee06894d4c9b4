// Stand-in for Google Mobile Ads' ad error.
package com.google.android.gms.ads;

public class AdError {
}
