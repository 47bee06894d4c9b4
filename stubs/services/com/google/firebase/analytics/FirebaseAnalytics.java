// Stand-in for Firebase Analytics (not served by Maven Central): an instance that sends nothing.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}
