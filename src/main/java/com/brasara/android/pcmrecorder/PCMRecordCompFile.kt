/*
 * Manages the MediaStore audio entry for one recording and tracks how long it has run, leaving out
 * pauses. The constructor builds the timestamped name and the pending ContentValues. createFile
 * picks the volume, derives size and time limits from free space, inserts the entry and opens it
 * for writing. closeFile publishes the entry by clearing IS_PENDING, while releaseFile only drops
 * the handles. Elapsed time uses SystemClock.uptimeMillis, measured from construction and reduced
 * by the accumulated pause spans.
 */
package com.brasara.android.pcmrecorder

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.MediaStore

import androidx.preference.PreferenceManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The constructor's bitrate and channels are used only to derive mMaxRecordTime in createFile.
 */
class PCMRecordCompFile (private val context: Context, private val bitrate: Int, private val channels: Int) {
    var isRecording = false
    var mMaxFileSize = 0L
    var mMaxRecordTime = 0L
    var mBitrate = 0
    var mSampleRate = 0
    var mChannels = 0
    var mPath:String? = null
    var mParcelFileDescriptor: ParcelFileDescriptor? = null
    private var duration = 0L
    /**
     * Set at construction, so elapsed time counts from when this object is made, not from
     * createFile.
     */
    private var startTimeMillis:Long
    private var pauseStartTimeMillis = 0L
    /**
     * Total paused milliseconds, grown on each resume.
     */
    private var pauseTimeMillis = 0L

    private var displayName:String
    private var contentValues:ContentValues
    init {
        startTimeMillis = SystemClock.uptimeMillis()
        val cal = Calendar.getInstance(Locale.US)
        val sdf = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
        // Names have one-second resolution, in the form yyyy-MM-dd_HH-mm-ss.m4a.
        displayName =
            sdf.format(cal.time) + ".m4a"

        contentValues = ContentValues().apply {
            put(MediaStore.Audio.Media.RELATIVE_PATH, PCM.SETTINGS.DEFAULT_RELATIVE_PATH)
            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4a-latm")
            // Hidden until closeFile publishes it
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
    }

    fun setRecordPause() {
        pauseStartTimeMillis = SystemClock.uptimeMillis()
        // isRecording is still true at this point, so this freezes the live elapsed value.
        duration = getDuration()
        isRecording = false
    }
    fun setRecordResume() {
        // Adds the span from the last pause to now.
        pauseTimeMillis += SystemClock.uptimeMillis() - pauseStartTimeMillis
        isRecording = true
    }
    fun getDuration():Long {
        // Whole seconds, truncated; e.g. start 10,000 ms, now 75,500, paused 5,000 gives
        // (75500-10000-5000)/1000 = 60.
        return if(isRecording){
            (SystemClock.uptimeMillis() - startTimeMillis - pauseTimeMillis)/1000
        }else{
            duration
        }
    }
    /**
     * Returns the entry's URI string, or null when createFile never succeeded; it does not clear
     * mPath.
     */
    fun closeFile():String? {
        try {
            mParcelFileDescriptor?.close()
        }catch(_:Exception){
        }
        isRecording = false
        var mediaFileUri:String? = null
        mPath?.also {
            val  mediaUri = Uri.parse(it)
            // The shared ContentValues is reused, cleared so that only IS_PENDING=0 is sent in the
            // update.
            contentValues.apply {
                clear()
                put(MediaStore.Audio.Media.IS_PENDING, 0)
            }
            context.contentResolver.update(mediaUri, contentValues, null, null)
            mediaFileUri = mediaUri.toString()
        }
        return mediaFileUri
    }
    /**
     * Closes the descriptor without publishing, so the entry keeps IS_PENDING=1.
     */
    fun releaseFile() {
        try {
            mParcelFileDescriptor?.close()
        }catch(_:Exception){
        }
        isRecording = false
        mParcelFileDescriptor = null
        mPath = null
    }

    fun createFile():Int  {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val isSDSave = sp.getBoolean(PCM.SETTINGS.KEY_SAVE_AT_SD, false)
        val volumeName = if (isSDSave) {
            val sm =
                context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            // Stays on the primary volume unless a mounted removable volume is confirmed below.
            var externalVolume = MediaStore.VOLUME_EXTERNAL_PRIMARY
            val sdVolumeName = MediaStore.getExternalVolumeNames(context).firstOrNull {
                it != externalVolume
            }
            val sdCard = sm.storageVolumes.firstOrNull {
                it.isRemovable && (it.state == Environment.MEDIA_MOUNTED)
            }
            if (sdCard != null) {
                // The SD volume is used only if that volume's uuid appears, ignoring case, in one
                // of this app's external files dir paths.
                if (sdCard.uuid != null && sdVolumeName != null) {
                    val filesDirs = context.getExternalFilesDirs(null)
                    for (i in filesDirs.indices) {
                        if (filesDirs[i].absolutePath.contains(
                                sdCard.uuid!!,
                                ignoreCase = true
                            )
                        ) {
                            externalVolume = sdVolumeName
                        }
                    }
                }
            }
            externalVolume
        }else{
            MediaStore.VOLUME_EXTERNAL_PRIMARY
        }
        // -3: not enough free space
        val freeSpace = PCM.getCurrentFreeSpace(context)
        // Each of the three checks returns NO_CAPACITY when its value comes out negative.
        if(freeSpace < 0 ){
            return PCM.ERROR.NO_CAPACITY
        }
        mMaxFileSize = PCM.getMaxRecordMemory(freeSpace)
        if(mMaxFileSize < 0){
            return PCM.ERROR.NO_CAPACITY
        }
        // Derived from the size limit together with the constructor's bitrate and channels.
        mMaxRecordTime = PCM.getRecordTimeBitrate(mMaxFileSize, bitrate, channels)
        if(mMaxRecordTime <0 ){
            return PCM.ERROR.NO_CAPACITY
        }
        // -10: output file could not be opened, 10: success
        val contentUri = MediaStore.Audio.Media.getContentUri(volumeName)
        val mediaUri = try{
            // A null result and the two listed exceptions all map to RECORD_UNKNOWN.
            context.contentResolver.insert(contentUri, contentValues)
                ?: return PCM.ERROR.RECORD_UNKNOWN
        }catch (ex:IllegalStateException){
            return PCM.ERROR.RECORD_UNKNOWN
        }catch (ex: IllegalArgumentException){
            return PCM.ERROR.RECORD_UNKNOWN
        }
        mParcelFileDescriptor = context.contentResolver.openFileDescriptor(mediaUri, "w")
        // mPath is set only here, so closeFile publishes an entry only after the descriptor
        // opened; if it fails, the inserted entry stays pending.
        if(mParcelFileDescriptor != null){
            mPath = mediaUri.toString()
            return PCM.STATUS.SUCCESS_CREATE_FILE
        }
        return PCM.ERROR.RECORD_UNKNOWN
    }
}
