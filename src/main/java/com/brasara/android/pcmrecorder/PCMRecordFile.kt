/*
 * Records PCM audio into a WAV entry in the MediaStore audio collection. The constructor fixes the
 * file name, sample sizes and the insert values, which start the entry as pending.
 * recordFileCreate must run first: it picks the primary volume or an SD card, sizes the recording
 * from free space, inserts the entry, opens the stream and writes the header with the format
 * fields. recordFileAddShort or recordFileAddData then append samples and keep a peak for
 * getVolume; either returns -1 to stop. recordFileCloseWave closes the stream, passes the URI to
 * PCMPlayerItemManager.closeWaveFile and clears the pending flag, while recordFileRelease only
 * closes.
 */
package com.brasara.android.pcmrecorder

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.preference.PreferenceManager
import java.io.BufferedOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * PCMデータファイル管理
 * @property mPath               録音ファイルのURI文字列
 * @property mMaxRecordTime      最大録音時間
 */
class PCMRecordFile(private val context: Context, val mSampleRate: Int, private val bitsPerSample: Int, val mChannels: Int) {
    /**
     * Set only at the end of a successful recordFileCreate and cleared by recordFileRelease, so
     * recordFileCloseWave returns null when no file was created.
     */
    var mPath: String? = null

    /**
     * Null until recordFileCreate opens it, so the add and flush calls do nothing before then.
     */
    private var audioData: BufferedOutputStream? = null
    /**
     * Stays 0 until recordFileCreate derives it from the free space.
     */
    var mMaxRecordTime: Long = 0
    private var _isSDCard = false

    /**
     * Largest absolute first-sample value seen since the last getVolume call.
     */
    private var currentVolume = 0

    // WAVヘッダデータ
    private val headerData = byteArrayOf(
        0x52, 0x49, 0x46, 0x46, 0, 0, 0, 0, 0x57, 0x41,
        0x56, 0x45, 0x66, 0x6d, 0x74, 0x20, 0x10, 0, 0, 0,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 100, 97, 116, 97,
        0, 0, 0, 0
    )
    private var mName: String
    /**
     * Starts from PCM.MAX_RECORDING_MEMORY and is replaced in recordFileCreate; it counts single
     * values across all channels, not frames.
     */
    private var mMaxSamples: Long
    var mCurrentSamples: Long = 0
    var mBytePerSample: Int
    private var blockSize: Int
    /**
     * Applied only in recordFileAddShort; recordFileAddData writes bytes unchanged.
     */
    var mMicGain = 1f
    /**
     * Reused: recordFileCreate inserts with it, then recordFileCloseWave clears it and refills it
     * for the pending-flag update.
     */
    private var contentValues: ContentValues

    // 録音ボリューム取得（取得後リセットする）
    fun getVolume(): Int {
        // Reading resets the peak, so each poll reports only the data added since the previous
        // poll.
        val ret = currentVolume
        currentVolume = 0
        return ret
    }

    // 録音ファイル作成
    fun recordFileCreate(): Int {

        // The default target is the app's directory on the primary volume; filePath is used only
        // for the free-space check, since the file itself is written through MediaStore.
        val basePath = context.getExternalFilesDir(null)?.absolutePath
        var volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY
        var filePath = basePath

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // If no removable mounted volume, no non-primary volume name or no matching app directory
        // is found, it silently keeps the primary volume.
        if (pref.getBoolean(PCM.SETTINGS.KEY_SAVE_AT_SD, false)) {
            val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolumes = storageManager.storageVolumes
            val sdCardVolume =
                storageVolumes.find { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }

            if (sdCardVolume != null) {
                // Takes the first non-primary volume name and treats it as the SD card.
                val externalVolumeName = MediaStore.getExternalVolumeNames(context).find {
                    it != MediaStore.VOLUME_EXTERNAL_PRIMARY
                }
                if (externalVolumeName != null) {
                    // Media Store でアクセス可能なSD Cardのパスを取得する
                    @Suppress("DEPRECATION")
                    val sdCardUuid = sdCardVolume.uuid
                    if (sdCardUuid != null) {
                        // Matches the app directory whose path contains the card's UUID; if
                        // several match, the last one wins.
                        for (driverPath in context.getExternalFilesDirs(null)) {
                            if (driverPath.absolutePath.contains(
                                    sdCardUuid,
                                    ignoreCase = true
                                )
                            ) {
                                filePath = driverPath.absolutePath
                                volumeName = externalVolumeName
                            }
                        }
                    }
                }
            }
        }


        if (filePath.isNullOrEmpty()) {
            return PCM.ERROR.RECORD_UNKNOWN // ファイル異常
        }

        val availableMemory = PCM.getAvailableMemoryAt(filePath) // 空き容量[Byte]
        if (availableMemory < 0) return PCM.ERROR.NO_CAPACITY

        // 録音に使用可能な最大ファイルサイズを算出する
        val maxFileSize = PCM.getMaxRecordMemory(availableMemory)
        if (maxFileSize < 0) {
            return PCM.ERROR.NO_CAPACITY // ファイルサイズを受け入れられない場合
        }
        // Example: 1,000,000 usable bytes at 16 bits (2 bytes per value) gives a limit of 500,000
        // values.
        mMaxSamples = (maxFileSize / mBytePerSample)

        // 最大録音可能な時間を算出する
        mMaxRecordTime = PCM.getRecordTime(maxFileSize, mSampleRate, mChannels, mBytePerSample)
        if (mMaxRecordTime < 0) {
            return PCM.ERROR.NO_CAPACITY // ファイルサイズを受け入れられない場合
        }

        // 録音ファイル作成
        val contentResolver: ContentResolver = context.contentResolver
        val audioCollectionUri = MediaStore.Audio.Media.getContentUri(volumeName)
        var path: Uri? = null

        try {
            // The entry starts with IS_PENDING = 1, so it stays hidden until recordFileCloseWave
            // publishes it.
            path = contentResolver.insert(audioCollectionUri, contentValues)
            if (path == null) {
                return PCM.ERROR.RECORD_UNKNOWN // ファイル異常
            }

            // Closes any stream left from an earlier create before the new one is opened.
            audioData?.close()
            audioData = null
            audioData = BufferedOutputStream(context.contentResolver.openOutputStream(path))
        } catch (e : IllegalStateException) {
            return PCM.ERROR.RECORD_UNKNOWN
        } catch (e: FileNotFoundException) {
            // The inserted entry is deleted on stream-open failures; the IllegalStateException and
            // IllegalArgumentException paths leave it in place.
            path?.let { contentResolver.delete(it, null, null) }
            return PCM.ERROR.RECORD_UNKNOWN
        } catch (e: IllegalArgumentException ){
            return PCM.ERROR.RECORD_UNKNOWN
        } catch (e: IOException){
            path?.let { contentResolver.delete(it, null, null) }
            return PCM.ERROR.RECORD_UNKNOWN
        }

        // ヘッダデータ設定（チャンネル、サンプルレート）
        val byteRate: Long = mSampleRate.toLong() * blockSize
        // Fields are stored low byte first: channels at 22–23, rate at 24–27, byte rate at 28–31,
        // block size at 32–33 and bits at 34–35.
        headerData[22] = (mChannels and 0xff).toByte()
        headerData[23] = (mChannels and 0xff00 shr 8).toByte()
        headerData[24] = (mSampleRate.toLong() and 0xffL).toByte()
        headerData[25] = (mSampleRate.toLong() and 0xff00L shr 8).toByte()
        headerData[26] = (mSampleRate.toLong() and 0xff0000L shr 16).toByte()
        headerData[27] = (mSampleRate.toLong() and -0x1000000L shr 24).toByte()
        headerData[28] = (byteRate and 0xffL).toByte()
        headerData[29] = (byteRate and 0xff00L shr 8).toByte()
        headerData[30] = (byteRate and 0xff0000L shr 16).toByte()
        headerData[31] = (byteRate and -0x1000000L shr 24).toByte()
        headerData[32] = (blockSize and 0xff).toByte()
        headerData[33] = (blockSize and 0xff00 shr 8).toByte()
        headerData[34] = (bitsPerSample and 0xff).toByte()
        headerData[35] = (bitsPerSample and 0xff00 shr 8).toByte()
        try {
            audioData?.write(headerData)
            audioData?.flush()
        } catch (e: IOException) {
            return PCM.ERROR.RECORD_UNKNOWN // ファイル異常
        }

        mCurrentSamples = 0
        // ファイルURIの保持
        this.mPath = path.toString()
        return PCM.STATUS.SUCCESS_CREATE_FILE // 作成成功
    }

    /**
     * @param buffer [IN] データ
     * @param length [IN] サンプル数
     * @return                 現在のサンプル数、上限に達した場合と書き込みに失敗した場合は-1
     */
    fun recordFileAddShort(buffer: ShortArray, length: Int): Long {
        var buffShort : Int
        var buffByte: ByteArray
        try {
            // Each value becomes two little-endian bytes, which fits only 16-bit samples.
            buffByte = ByteArray(length * 2)
            for (i in 0 until length) {
                // Gain適応
                buffShort = (buffer[i] * mMicGain).toInt()
                // クリッピング処理
                if (buffShort >= 0) {
                    // Example: a gain of 2 turns 20000 into 40000, which is clipped to 32767.
                    buffShort = buffShort.coerceAtMost(MAX_VALUE_SHORT)
                } else {
                    buffShort = buffShort.coerceAtLeast(MIN_VALUE_SHORT)
                }
                // For negatives the masks keep two's-complement bytes, so -1 becomes 0xff, 0xff.
                buffByte[i * 2] = (buffShort and 0xff).toByte()
                buffByte[i * 2 + 1] = ((buffShort and 0xff00) shr 8).toByte()
            }
            audioData?.write(buffByte)
            audioData?.flush()

            mCurrentSamples += length.toLong()

            // 先頭サンプルの絶対値が大きければボリュームとして採用する
            buffShort = Math.abs(buffer[0].toInt())
            // Only buffer[0] is checked, so the level is a rough indicator, not a true peak.
            if (buffShort > currentVolume) {
                currentVolume = buffShort
            }
        } catch (e: IOException) {
            return -1 // 書き込み失敗、録音を終える
        }

        // -1 means both "limit reached" and "write failed" here, so the caller cannot tell them
        // apart.
        return if (mCurrentSamples >= mMaxSamples) -1 // すべて録音した
        else mCurrentSamples
    }

    // バイトデータを追加
    fun recordFileAddData(buffer: ByteArray, length: Int): Long {
        try {
            audioData?.write(buffer, 0, length)
            audioData?.flush()

            // バイト数からサンプル数を算出する
            mCurrentSamples += (length / mBytePerSample).toLong()

            if (length >= 2) {
                // The bytes are swapped because ByteBuffer reads big-endian by default.
                val firstSample =
                    ByteBuffer.wrap(byteArrayOf(buffer[1], buffer[0])) // 先頭サンプルをリトルエンディアンからshortに変換
                val abs = Math.abs(firstSample.short.toInt())
                if (abs > currentVolume) {
                    currentVolume = abs
                }
            }
        } catch (e: IOException) {
            return -1 // 書き込み失敗、録音を終える
        }
        return if (mCurrentSamples >= mMaxSamples) -1 // すべて録音した
        else mCurrentSamples
    }

    // 録音ファイルハンドルFlush(終了処理はしない)
    fun recordFileFlush() {
        try {
            audioData?.flush()
        } catch (e: IOException) {
        }
    }

    /**
     * 録音完了移行の後処理
     * @return 録音したファイルパス、nullであれば録音失敗
     */
    fun recordFileCloseWave(): String? {
        // ファイルハンドルClose
        try {
            // Flush and close errors are ignored, so the publish step still runs.
            audioData?.flush()
        } catch (e: IOException) {
        }

        try {
            audioData?.close()
        } catch (e: IOException) {
        }
        audioData = null

        val path = mPath

        if (path == null) {
            return null
        } else {
            val uri = Uri.parse(path)
            // When this fails, null is returned and the entry stays pending.
            if (!PCMPlayerItemManager.closeWaveFile(context, uri)) {
                return null
            }

            // Clearing first makes the update change only IS_PENDING, which makes the file
            // visible.
            contentValues.clear()
            contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0)
            context.contentResolver.update(
                uri,
                contentValues,
                null,
                null
            )

            return path
        }
    }

    /**
     * Closes the stream without publishing it; a pending entry from recordFileCreate is left as it
     * is.
     */
    fun recordFileRelease() {
        try {
            audioData?.close()
        } catch (e: IOException) {
        }
        audioData = null
        mPath = null
    }

    init {
        // 録音ファイル作成に必要なのデータを設定
        val cal = Calendar.getInstance(Locale.US)
        val df = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
        // The name comes from the local time at construction, so every create on one instance uses
        // the same name.
        mName = df.format(cal.time) + ".wav"
        mBytePerSample = bitsPerSample / 8 // サンプルあたりのバイト数
        blockSize = mChannels * mBytePerSample
        mMaxSamples =
            PCM.MAX_RECORDING_MEMORY / mBytePerSample // 最大サンプル数。到達時はデータ追加処理が-1を返す
        mCurrentSamples = 0

        contentValues = ContentValues().apply {
            put(MediaStore.Audio.Media.RELATIVE_PATH,PCM.SETTINGS.DEFAULT_RELATIVE_PATH)
            put(MediaStore.Audio.Media.DISPLAY_NAME,mName)
            put(MediaStore.Audio.Media.MIME_TYPE,"audio/x-wav")
            // Hidden until recordFileCloseWave publishes it
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
    }

    /**
     * Clipping bounds equal to the 16-bit signed range.
     */
    companion object {
        const val MAX_VALUE_SHORT = 32767
        const val MIN_VALUE_SHORT = -32768
    }
}
