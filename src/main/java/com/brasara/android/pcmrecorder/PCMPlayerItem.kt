/*
 * Mutable holder for one recording: its path and name, numeric values with text forms, audio
 * format fields, and playing and corrupted flags.
 */
package com.brasara.android.pcmrecorder

class PCMPlayerItem(path: String, name: String) {
	var path: String = path
	var name: String = name
	var time: Long = 0
	var timeString: String? = null
	var size: Long = 0
	var sizeString: String? = null
	var created: Long = 0
	var createdString: String? = null
	var bitRate = 0
	var sampleRate = 0
	var channels = 0
	var quality: String? = null
	var saveMode = 0
	var isPlaying = false
	var isCorrupted = false
}
