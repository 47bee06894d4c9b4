package com.brasara.android.pcmrecorder

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the app's own threads run for [sleepMs], then moves the main looper's clock on by [ms]. */
fun idle(ms: Long = 20, sleepMs: Long = ms) {
    Thread.sleep(sleepMs)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Idles until [cond] holds; fails after 5 s. */
fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle()
    }
}
