/*
 * Holds a snapshot of the values the recorder screen displays.
 */
package com.brasara.android.pcmrecorder

data class RecorderUiParams(
    val status :Int,
    val durationString :String,
    val maxTimeString :String,
    val progress :Int,
    val volume: Int
)
