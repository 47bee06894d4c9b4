// Stand-in for Google Mobile Ads' initialisation status; the app reads nothing from it.
package com.google.android.gms.ads;

public class InitializationStatus {
}
