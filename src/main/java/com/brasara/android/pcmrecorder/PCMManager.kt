/*
 * Drives audio recording and playback from one process-wide object. Recording runs in one of two
 * modes chosen by mRecorderMode. PCM mode reads raw samples from an AudioRecord on a dedicated
 * thread and hands them to a PCMRecordFile, while AAC mode lets a MediaRecorder encode into the
 * descriptor of a PCMRecordCompFile. Playback walks a list of paths or URIs with a MediaPlayer and
 * advances on completion according to loopMode and startIndex. The same start call toggles between
 * start, pause and resume, the mIsSettingsRecordParams and mIsSettingsPlayerParams flags guard it
 * against re-entry, and starting a recording stops playback first. manageSetContext and
 * manageSetOnPCMManagerListener are expected to come first; results reach OnPCMManagerListener,
 * and recording ends and errors pass through releaseRecord.
 */
package com.brasara.android.pcmrecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Process
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

@Suppress("MemberVisibilityCanBePrivate")
internal object PCMManager {

    //region static variable
    private const val TAG = "PCMPlayer"

    /**
     * Compared against mRecorderMode; any other value selects PCM recording. The getters and the
     * start and stop calls choose their branch from the mode at call time, so changing the mode
     * while a recording is open points them at the other mode's objects.
     */
    private const val RECORDER_MODE_AAC = 1
    //endregion

    //region 全モード共通
    private var mContext: Context? = null

    // 0:PCM録音, 1:AAC録音
    var mRecorderMode = 0

    /**
     * Receives every notification; while it is null, each callback call is skipped.
     */
    private var mCallback: OnPCMManagerListener? = null
    fun manageSetContext(context: Context?) {
        mContext = context
    }
    fun manageSetOnPCMManagerListener(context: Context?) {
        // A context that does not implement OnPCMManagerListener leaves the callback null, so all
        // notifications are dropped instead of causing a cast error.
        mCallback = context as? OnPCMManagerListener
    }

    /**
     * Status for AAC recording only, kept by startAACRecorder and reset by releaseRecord; PCM
     * status is derived live from the AudioRecord and isRecordingPause.
     */
    private var currentStatus = 0

    // 0:ファイルなし, 121:録音中, 122:録音一時停止, 123:録音停止, 221:再生中, 222:再生一時停止, 223:再生停止
    fun getManagerStatus(): Int {
        // With no recording file, player or MediaRecorder there is nothing to report; otherwise
        // recording is checked before the player.
        if (mPcmRecordFile == null && mMediaPlayer == null && mMediaRecorder == null) {
            return PCM.STATUS.NULL
        }

        // In AAC mode the stored status is returned only while both recorder and file exist;
        // otherwise the player is checked next.
        if (mRecorderMode == RECORDER_MODE_AAC) {
            if (mMediaRecorder != null && mPcmRecordCompFile != null) {
                return currentStatus
            }
        } else {
            mPcmRecordFile?.let {
                // Recording while the AudioRecord is actually capturing; after stop() the pause
                // flag separates a user pause or call interruption from a stop whose file has not
                // been closed yet.
                return if (mAudioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    PCM.STATUS.RECORD_RECORDING
                } else {
                    if (isRecordingPause) {
                        PCM.STATUS.RECORD_PAUSING
                    } else {
                        PCM.STATUS.RECORD_STOP
                    }
                }
            }
        }

        mMediaPlayer?.let {
            // isPlaying throws IllegalStateException on a player in an invalid state, and that
            // case is reported as stopped.
            return try {
                if (it.isPlaying) {
                    PCM.STATUS.PLAYER_PLAYING
                } else {
                    if (!mIsPlayerPause) {
                        PCM.STATUS.PLAYER_STOP
                    } else {
                        PCM.STATUS.PLAYER_PAUSING
                    }
                }
            } catch (e: IllegalStateException) {
                PCM.STATUS.PLAYER_STOP
            }
        }
        return PCM.STATUS.NULL
    }

    fun getManagerVolume(): Int {
        // MediaRecorder.getMaxAmplitude returns the peak since its previous call, so each poll
        // resets it; PCM mode asks the open file instead.
        if (mRecorderMode == RECORDER_MODE_AAC) {
            mMediaRecorder?.let {
                return it.maxAmplitude
            }
        } else {
            mPcmRecordFile?.let {
                return it.getVolume()
            }
        }
        return 0
    }

    fun getManagerRecordDuration(): Long {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            mPcmRecordCompFile?.let {
                return it.getDuration()
            }
        } else {
            // Samples counted across all channels divided by samples per second, then rounded:
            // 960000 samples at 48000 Hz stereo give 960000 / 96000 = 10.
            mPcmRecordFile?.let {
                // 経過時間
                return (it.mCurrentSamples.toDouble()
                        / (it.mSampleRate * it.mChannels)).roundToLong()
            }
        }
        return 0L
    }

    fun getManagerMaxRecordingTime(): Long {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            mPcmRecordCompFile?.let {
                return it.mMaxRecordTime
            }
        } else {
            mPcmRecordFile?.let {
                return it.mMaxRecordTime
            }
        }
        // 録音中でない場合、フリースペースより計算
        val freeSpace = PCM.getCurrentFreeSpace(mContext)
        // A negative free-space value is treated as no room to record.
        if (freeSpace < 0) {
            return 0L
        }
        val maxFileSize = PCM.getMaxRecordMemory(freeSpace)

        val channels = PCM.getSettingsChannels(mContext)
        // AAC time is derived from the configured bitrate, PCM time from sample rate, channels and
        // sample width, both against the same size limit.
        return if (mRecorderMode == RECORDER_MODE_AAC) {
            val bitrate = PCM.getSettingsBitRate(mContext)
            PCM.getRecordTimeBitrate(maxFileSize, bitrate, channels)
        } else {
            val sampleRate = PCM.getSettingsSampleRate(mContext)
            // Quantization bits become bytes by integer division, e.g. 16 bits gives 2 and 8 bits
            // gives 1.
            val bytePerSample = PCM.getSettingsQntBits(mContext) / 8
            PCM.getRecordTime(maxFileSize, sampleRate, channels, bytePerSample)
        }
    }

    /**
     * Returns the bitrate in AAC mode but the sample rate in PCM mode, so the meaning of the
     * number depends on mRecorderMode.
     */
    fun getManagerRecordRate(): Int {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            mPcmRecordCompFile?.let {
                return it.mBitrate
            }
        } else {
            mPcmRecordFile?.let {
                return it.mSampleRate
            }
        }
        return 0
    }

    /**
     * Null when no recording file of the current mode is open.
     */
    fun getManagerRecordingPath(): String? {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            mPcmRecordCompFile?.let {
                return it.mPath
            }
        } else {
            mPcmRecordFile?.let {
                return it.mPath
            }
        }
        return null
    }

    /**
     * Drops the listener and context and releases the player and the PCM AudioRecord; a new PCM
     * recording then needs manageSetContext again.
     */
    fun manageDestroy() {
        mCallback = null
        mContext = null

        mMediaPlayer?.release()
        mMediaPlayer = null

        mAudioRecord?.release()
        mAudioRecord = null

        mPlayList = null
        mCurrentPlayingPath = null
    }
    //endregion

    //region AAC Recorder
    private var mMediaRecorder: MediaRecorder? = null
    /**
     * AAC output target: it supplies the file descriptor and size limit the MediaRecorder writes
     * to, and later the duration, bitrate and path for the getters.
     */
    private var mPcmRecordCompFile: PCMRecordCompFile? = null

    /**
     * Reports the given code, or RECORD_UNKNOWN when it is null. releaseRecord then tears down
     * every recording object and also calls managerOnRecordStop, so the listener sees an error
     * followed by a stop carrying the closed file's path or null.
     */
    private fun closeMediaRecorderAndError(errorCode: Int?) {
        // 録音ファイルをクローズして、エラー通知をする
        val path = mPcmRecordCompFile?.closeFile()
        if (errorCode != null) {
            mCallback?.managerOnRecordError(errorCode, "")
        } else {
            mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "")
        }
        releaseRecord(path)
    }

    private fun startAACRecorder() {
        // Re-entry guard shared with PCM mode; every exit below either reaches the final reset or
        // goes through releaseRecord, which also clears it.
        if (mIsSettingsRecordParams) {
            return
        }
        mIsSettingsRecordParams = true

        // プレーヤー停止
        if (getManagerStatus() >= PCM.STATUS.PLAYER_PLAYING) {
            mCallback?.managerOnPlayerStopNotStopForeground(managePlayerStop())
        }

        // 環境・設定チェック
        if (mContext == null) {
            closeMediaRecorderAndError(null)
            return
        }
        mContext?.let {
            // With no open session, the file and recorder are created; otherwise the call toggles
            // pause and resume on the existing recorder.
            if (mMediaRecorder == null || mPcmRecordCompFile == null) {
                val settingsBitRate = PCM.getSettingsBitRate(it)
                val settingsChannels = PCM.getSettingsChannels(it)

                mPcmRecordCompFile = PCMRecordCompFile(it, settingsBitRate, settingsChannels)
                val error = mPcmRecordCompFile!!.createFile()
                // Only SUCCESS_CREATE_FILE counts as success; a null status is reported as
                // RECORD_UNKNOWN, any other status as itself.
                if (error == null || error != PCM.STATUS.SUCCESS_CREATE_FILE) {
                    closeMediaRecorderAndError(error)
                    return
                } else {
                    // レコーダー設定
                    mMediaRecorder = MediaRecorder().apply {
                        // Any info event but the warning that the size limit is near, including
                        // reaching the limit given to setMaxFileSize, closes the file and ends the
                        // recording.
                        setOnInfoListener { _, what, _ ->
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING) return@setOnInfoListener
                            val path = mPcmRecordCompFile?.closeFile()
                            if (path == null) {
                                mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "")
                            }
                            releaseRecord(path)
                        }
                        setOnErrorListener { _, _, _ ->
                            val path = mPcmRecordCompFile?.closeFile()
                            if (path == null) {
                                mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "")
                            }
                            releaseRecord(path)
                        }

                        // MediaRecorder requires this order: source before output format, format
                        // before encoder and audio parameters, and output file set before prepare,
                        // which comes before start.
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        // The sample rate is fixed at 48000 Hz; only bitrate and channels come
                        // from the settings.
                        setAudioSamplingRate(48000)
                        setAudioEncodingBitRate(settingsBitRate)
                        setAudioChannels(settingsChannels)
                        setOutputFile(mPcmRecordCompFile!!.mParcelFileDescriptor!!.fileDescriptor)
                        setMaxFileSize(mPcmRecordCompFile!!.mMaxFileSize)

                        try {
                            prepare()
                        } catch (e: IllegalStateException) {
                            // The return leaves startAACRecorder from inside the inline apply
                            // block, so the half-built recorder is never stored in mMediaRecorder
                            // and is released here directly.
                            release()
                            closeMediaRecorderAndError(null)
                            return
                        } catch (e: IOException) {
                            release()
                            closeMediaRecorderAndError(null)
                            return
                        }
                    }
                    // 録音スタート
                    try {
                        mMediaRecorder?.start()
                        // The file is marked as recording and the status becomes RECORDING only
                        // after start succeeds; if start throws, both stay unchanged and the error
                        // path runs.
                        mPcmRecordCompFile?.isRecording = true
                        currentStatus = PCM.STATUS.RECORD_RECORDING

                        try {
                            // The actual sample rate, bitrate and channels are read back from the
                            // recorder metrics. A missing value throws at the !!, the fields after
                            // it keep their previous values, and those assigned before it stay
                            // updated.
                            mPcmRecordCompFile?.mSampleRate =
                                mMediaRecorder?.metrics?.getInt(MediaRecorder.MetricsConstants.AUDIO_SAMPLERATE)!!
                            mPcmRecordCompFile?.mBitrate =
                                mMediaRecorder?.metrics?.getInt(MediaRecorder.MetricsConstants.AUDIO_BITRATE)!!
                            mPcmRecordCompFile?.mChannels =
                                mMediaRecorder?.metrics?.getInt(MediaRecorder.MetricsConstants.AUDIO_CHANNELS)!!
                        } catch (e: NullPointerException) {
                        }
                        mCallback?.managerOnRecordStart()
                    } catch (e: IllegalStateException) {
                        closeMediaRecorderAndError(null)
                        return
                    }
                }
            } else {
                // 一時停止、または再開時
                when (currentStatus) {
                    // Pause and resume are decided by currentStatus alone; any other status ends
                    // the recording as an error.
                    PCM.STATUS.RECORD_RECORDING -> {
                        // 一時停止する
                        try {
                            mMediaRecorder?.pause()
                            mPcmRecordCompFile?.setRecordPause()
                            currentStatus = PCM.STATUS.RECORD_PAUSING

                            mCallback?.managerOnRecordPause()
                        } catch (e: IllegalStateException) {
                            closeMediaRecorderAndError(null)
                            return
                        }
                    }
                    PCM.STATUS.RECORD_PAUSING -> {
                        // 再開させる
                        try {
                            mMediaRecorder?.resume()
                            mPcmRecordCompFile?.setRecordResume()
                            currentStatus = PCM.STATUS.RECORD_RECORDING

                            mCallback?.managerOnRecordStart()
                        } catch (e: IllegalStateException) {
                            closeMediaRecorderAndError(null)
                            return
                        }
                    }
                    else -> {
                        closeMediaRecorderAndError(null)
                        return
                    }
                }
            }
        }

        // Reached only on success; the failure paths above have already cleared the guard in
        // releaseRecord.
        mIsSettingsRecordParams = false
    }

    /**
     * Stops and releases the recorder, then closes the file and reports its path through
     * releaseRecord; with no recorder the file is still closed.
     */
    private fun stopAACRecorder() {
        mMediaRecorder?.let {
            // stop throws when nothing was recorded yet; the recording then ends as an error.
            try {
                it.stop()
            } catch (e: RuntimeException) {
                closeMediaRecorderAndError(null)
                return
            }
            // Released only after a successful stop; after a failed stop,
            // closeMediaRecorderAndError releases it through releaseRecord.
            it.release()
        }
        mMediaRecorder = null

        val path = mPcmRecordCompFile?.closeFile()
        releaseRecord(path)
    }
    //endregion

    //region PCM Recorder
    // 録音最低バッファ時間(秒)
    private const val mRecordWindowRate = 0.04

    /**
     * Null whenever no PCM capture is set up; while a recording is paused, its presence lets
     * manageRecordStart resume instead of starting a new file.
     */
    private var mAudioRecord: AudioRecord? = null

    private var mPcmRecordFile: PCMRecordFile? = null
    /**
     * Capacity requested from AudioRecord, several reads large, so the system keeps buffering
     * while the thread writes to the file.
     */
    private var mBufferSizeInBytes = 0
    /**
     * Bytes taken per read in the recording loop, about 0.04 seconds of audio and never more than
     * the minimum buffer size.
     */
    private var mSizeOfRecordArray = 0
    private var isInterrupted = false       // 着信による中断用
    private var isRecordingPause = false    // 一時停止用
    /**
     * Re-entry guard for a start call in progress in either mode; cleared when a start finishes
     * and by releaseRecord.
     */
    private var mIsSettingsRecordParams = false

    // 電話着信時
    private var isRinging = false

    // 一時停止・再レベルセット用
    fun setMicGain(micLevel: Int) {
        // Maps the mic level 0 to 7 to a gain factor, with unknown levels getting 1.0; e.g. level
        // 4 gives 1.5. The factor is only stored on the open file, so with no file the call has no
        // effect.
        val fMicGain: Float = when (micLevel) {
            0 -> 0.5f
            1 -> 0.75f
            2 -> 1.0f
            3 -> 1.25f
            4 -> 1.5f
            5 -> 2.0f
            6 -> 2.5f
            7 -> 3.0f
            else -> 1.0f
        }
        mPcmRecordFile?.mMicGain = fMicGain
    }

    // 録音ルーチン
    private val recordRunnable = Runnable {
        // 一時停止対応
        // スレッドのプライオリティ設定
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // Runs on recordThread. startRecording is called on every run, so resuming after a pause
        // reuses the same AudioRecord on a new thread.
        mAudioRecord!!.startRecording()

        mCallback?.managerOnRecordStart()
        mIsPlayerPause = false
        val context = mContext
        // With the mic-level setting on, the level is stored through setMicGain and samples are
        // read as shorts for recordFileAddShort; otherwise raw bytes go to recordFileAddData.
        if (context != null && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PCM.SETTINGS.KEY_MIC_LEVEL_ON, false)
        ) {
            // 個別ゲインセット
            setMicGain(PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PCM.SETTINGS.KEY_RECORD_MIC_LEVEL, PCM.SETTINGS.DEFAULT_MIC_LEVEL))

            var readSize: Int
            // The read size in shorts is the byte count divided by bytes per sample, e.g. 7680
            // bytes at 2 bytes per sample gives 3840 shorts.
            val buffSize = mSizeOfRecordArray / mPcmRecordFile!!.mBytePerSample
            val shortArray = ShortArray(buffSize)
            // The loop ends when another thread calls stop on the AudioRecord for a pause, stop or
            // call, or when the file rejects data; reads of zero or a negative error code are
            // skipped.
            while (mAudioRecord != null && mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                readSize = mAudioRecord!!.read(shortArray, 0, buffSize)
                if (readSize > 0) {
                    if (mPcmRecordFile != null) {
                        // -1 from the file stops capture, which ends this loop and, with no pause
                        // flag set, closes the file after the flush.
                        if (mPcmRecordFile!!.recordFileAddShort(shortArray, readSize) == -1L) {
                            mAudioRecord?.stop()
                        }
                    }
                }
            }
        } else {
            // 録音ループ
            var readSize: Int
            val byteArray = ByteArray(mSizeOfRecordArray)
            while (mAudioRecord != null && mAudioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                readSize = mAudioRecord!!.read(byteArray, 0, mSizeOfRecordArray)
                if (readSize > 0) {
                    if (mPcmRecordFile != null) {
                        if (mPcmRecordFile!!.recordFileAddData(byteArray, readSize) == -1L) {
                            mAudioRecord?.stop()
                        }
                    }
                }
            }
        }
        // Buffered data is flushed on every loop exit, before the code decides whether this was an
        // interruption, a pause or a stop.
        mPcmRecordFile!!.recordFileFlush()

        // 中断処理
        if (isInterrupted) {
            // リソース破棄のみ
            mAudioRecord?.release()
            // An incoming call releases capture entirely but leaves the file open;
            // configureRecordAndStart builds a new AudioRecord on resume.
            mAudioRecord = null
            mCallback?.managerOnRecordPause()
            return@Runnable
        } else if (isRecordingPause) {
            // 一時停止のみ
            mCallback?.managerOnRecordPause()
            // A user pause keeps both the AudioRecord and the file open; manageRecordStart resumes
            // by starting a fresh thread.
            return@Runnable
        }

        // 録音停止とともにファイルをクローズ
        closeAudio()
    }

    /**
     * The thread running recordRunnable; a new one is created for each start or resume and the
     * reference is simply replaced.
     */
    private var recordThread: Thread? = null

    private fun configureRecordAndStart() {
        if (mPcmRecordFile == null) {
            mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "原因不明の録音エラー")
            releaseRecord(null)
            return
        }
        // The format comes from the open file: one channel selects mono and any other count
        // stereo, while one byte per sample selects 8-bit and any other width 16-bit.
        val frequency = mPcmRecordFile!!.mSampleRate
        val channel = mPcmRecordFile!!.mChannels
        val bytePerSample = mPcmRecordFile!!.mBytePerSample

        // AudioRecordのパラメータ
        val channelConfig =
            if (channel == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        val audioFormat = if (bytePerSample == 1) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT

        val minBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfig, audioFormat)
        // At 48000 Hz stereo 16-bit: 2 * 48000 * 2 * 0.04 = 7680 bytes per read when the minimum
        // is at least that, and the request is the largest of 7680 * 8 = 61440, 48000 and the
        // minimum, so 61440 when the minimum is smaller.
        mSizeOfRecordArray = min((channel * frequency * bytePerSample * mRecordWindowRate).toInt(), minBufferSize)
        mBufferSizeInBytes = max(max(mSizeOfRecordArray * 8, frequency), minBufferSize)

        // The loop ends at the first initialized AudioRecord, when the context or RECORD_AUDIO
        // permission is missing, or once the request is no longer above the minimum. It does not
        // run when the minimum is an error code. A null record then takes the error path below.
        while (minBufferSize > 0 && mBufferSizeInBytes > minBufferSize) {
            try {
                val context = mContext
                if (context == null || ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    break
                }
                // A constructor failure is swallowed here; the state check below and the halving
                // retry deal with it.
                mAudioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC, frequency, channelConfig, audioFormat,
                    mBufferSizeInBytes
                )
            } catch (e: IllegalArgumentException) {
            }

            // 初期化できたか確認
            if (mAudioRecord != null) {
                if (mAudioRecord!!.state == AudioRecord.STATE_INITIALIZED) {
                    break
                } else {
                    mAudioRecord?.release()
                    mAudioRecord = null
                }
            }
            // Halves the request after each failed attempt, e.g. 61440, 30720, 15360, until it is
            // no longer above the minimum.
            mBufferSizeInBytes = mBufferSizeInBytes / 2
        }

        // Reached with no recorder after a permission or context failure, an error minimum or no
        // accepted size; the open file is released and a stop with no path is reported.
        if (mAudioRecord == null) {
            // 録音初期化エラー
            mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "原因不明の録音エラー")
            releaseRecord(null)
            return
        }
        // 録音スレッド開始
        if (isInterrupted) {
            // 中断
            isInterrupted = false
            // Resuming after a call restarts capture for a recording that was running, clearing
            // both flags so a later stop closes the file normally.
            isRecordingPause = false

            // 録音スレッド開始
            recordThread = Thread(recordRunnable)
            recordThread!!.start()
            mIsSettingsRecordParams = false
            return
        }
        // A recording the user had paused before the call gets a new AudioRecord but no thread, so
        // it stays paused until manageRecordStart resumes it.
        if (!isRecordingPause) {
            recordThread = Thread(recordRunnable)
            recordThread!!.start()
        }
        mIsSettingsRecordParams = false
    }

    /**
     * 録音開始（録音中なら一時停止、一時停止中なら再開）
     *     再生中のプレーヤーは停止する
     */
    fun manageRecordStart(sampleRate: Int, qntBits: Int, channels: Int) {
        // AAC mode ignores these parameters; bitrate and channels come from the settings inside
        // startAACRecorder.
        if (mRecorderMode == RECORDER_MODE_AAC) {
            startAACRecorder()
            return
        }

        if (mIsSettingsRecordParams) {
            return
        }
        mIsSettingsRecordParams = true
        // 環境・設定チェック
        val status = getManagerStatus()

        // プレーヤー停止
        if (status >= PCM.STATUS.PLAYER_PLAYING) {
            mCallback?.managerOnPlayerStopNotStopForeground(managePlayerStop())
        }

        // The pause flag has to be set before stop, so that the recording thread, which leaves its
        // loop on stop, takes the pause branch instead of closing the file.
        if (status == PCM.STATUS.RECORD_RECORDING) {
            // 一時停止（録音スレッドは生きているので、recorder.release()はまだ呼ばない）
            mAudioRecord?.let {
                isRecordingPause = true   // 新規にスレッド開始しないように
                it.stop()
            }
            mIsSettingsRecordParams = false
            return
        }

        // Resuming needs the AudioRecord still present. After a pause followed by an incoming call
        // it is null, so the call falls through and starts a new file.
        if (status == PCM.STATUS.RECORD_PAUSING && mAudioRecord != null) {
            // 再開（録音スレッドが生きていて、recorder.release()がまだ呼ばれていない場合のみ）
            isRecordingPause = false
            recordThread = Thread(recordRunnable)
            recordThread!!.start()
            mIsSettingsRecordParams = false
            return
        }
        // 環境をクリア
        mPcmRecordFile?.let {
            // Any previous file is released before a new one is created, so each start without a
            // live pause begins a fresh recording.
            it.recordFileRelease()
            mPcmRecordFile = null
        }

        mAudioRecord?.release()
        mAudioRecord = null
        isRecordingPause = false

        // ファイル作成
        mPcmRecordFile = PCMRecordFile(mContext!!, sampleRate, qntBits, channels)
        val fileStatus = mPcmRecordFile!!.recordFileCreate()
        // A null status is reported as RECORD_UNKNOWN and any status other than success as itself;
        // releaseRecord then clears state and reports a stop with no path.
        if (fileStatus == null || fileStatus != PCM.STATUS.SUCCESS_CREATE_FILE) {
            if (fileStatus == null) {
                mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "不明なエラーが発生しました")
            } else {
                mCallback?.managerOnRecordError(fileStatus, "ファイル作成失敗")
            }

            releaseRecord(null)
            return
        }

        configureRecordAndStart()
    }

    fun manageRecordStop() {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            stopAACRecorder()
            return
        }

        // While capturing, stopping is left to the recording thread: with the pause flag cleared,
        // its loop exits and the thread closes the file itself. When paused or already stopped,
        // the file is closed on the calling thread.
        if (getManagerStatus() == PCM.STATUS.RECORD_RECORDING) {
            isRecordingPause = false
            mAudioRecord?.stop()
            return
        }
        closeAudio()
    }

    /**
     * Handles an incoming call in PCM mode; isRinging makes repeated notifications during the same
     * call do nothing.
     */
    fun manageRecordRingingAndPause() {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            // AAC録音は一時停止しないものとする
            return
        }

        val status = getManagerStatus()
        if (status == PCM.STATUS.RECORD_RECORDING) {
            if (!isRinging) {
                isRinging = true
                // Setting both flags before stop makes the recording thread release the
                // AudioRecord and report a pause while the file stays open.
                isInterrupted = true
                isRecordingPause = true
                mAudioRecord?.stop()
            }
        } else if (status == PCM.STATUS.RECORD_PAUSING) {
            if (!isRinging) {
                isRinging = true
                // Already paused: only the capture device is released, and isRecordingPause stays
                // set so the recording still reads as paused.
                mAudioRecord?.release()
                mAudioRecord = null
            }
        }
    }

    fun manageRecordRingingAndResume() {
        if (mRecorderMode == RECORDER_MODE_AAC) {
            return
        }

        // Only a call handled by the pause method is resumed; configureRecordAndStart then
        // rebuilds the AudioRecord for the file that is still open.
        if (isRinging) {
            isRinging = false
            configureRecordAndStart()
        }
    }


    private fun closeAudio() {
        // The wave close returns the finished file's path; null is reported as RECORD_UNKNOWN
        // before the stop notification.
        val status = mPcmRecordFile?.recordFileCloseWave()
        if (status == null) {
            mCallback?.managerOnRecordError(PCM.ERROR.RECORD_UNKNOWN, "")
        }

        releaseRecord(status)
    }

    /**
     * Common teardown for both modes: releases whichever file and recorder objects exist, clears
     * every recording flag and the AAC status, then reports the stop with the given path, which
     * may be null.
     */
    private fun releaseRecord(path: String?) {
        mPcmRecordCompFile?.let {
            it.releaseFile()
            mPcmRecordCompFile = null
        }

        mMediaRecorder?.let {
            it.release()
            mMediaRecorder = null
        }

        mPcmRecordFile?.let {
            it.recordFileRelease()
            mPcmRecordFile = null
        }

        mAudioRecord?.let {
            it.release()
            mAudioRecord = null
        }
        mIsSettingsRecordParams = false

        isRecordingPause = false
        isInterrupted = false
        isRinging = false
        currentStatus = PCM.STATUS.NULL

        mCallback?.managerOnRecordStop(path)
    }
    //endregion


    //region Player
    private var mPlayList: List<String>? = null
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Index into the speed table of setPlayerSpeed, cycled 0 to 5 by managePlayerSpeed.
     */
    var mSpeedMode = 1
    /**
     * 0 plays without looping, 1 repeats one item, 2 plays through the list once from startIndex
     * and 3 repeats the whole list; cycled by managePlayerLoop.
     */
    var loopMode = 3
    /**
     * Index where loop mode 2 stops. -1 never equals a list index, so mode 2 then keeps cycling
     * like mode 3.
     */
    var startIndex = -1
    private var mCurrentPlayingPath: String? = null
    private var mCurrentPlayingUri: Uri? = null
    /**
     * Set in the prepared listener and reset to -1 on stop; managePlayerStart compares it to
     * choose between toggling and switching items.
     */
    private var mCurrentPlayingIndex = -1
    /**
     * Set when the user pauses; it tells a paused player from a stopped one in getManagerStatus
     * and makes setPlayerSpeed pause again.
     */
    private var mIsPlayerPause = false
    /**
     * True only between the prepared listener and a stop or completion; while it is false, seeks,
     * speed and loop changes and position queries do nothing or return 0.
     */
    private var mIsPlayerPrepared = false
    /**
     * Re-entry guard for managePlayerStart, cleared by the prepared listener, by stop and by each
     * error path.
     */
    private var mIsSettingsPlayerParams = false

    /**
     * Replacing the list stops current playback first, because the stored index would otherwise
     * point into the old list.
     */
    fun manageSetPlayList(list: List<String>) {
        managePlayerStop()
        mPlayList = list
        mCallback?.managerOnPlayerStopForeground()
    }

    fun manageGetPlayList(): List<String>? {
        return mPlayList
    }

    private fun initAndStartPCMPlayer(position: Int) {
        mIsPlayerPrepared = false

        val playList = mPlayList
        // Rejects a missing or empty list and a position past its end; these cases report
        // PLAYER_NO_LIST and clear the guard.
        if (playList == null || playList.isEmpty() || position >= playList.size) {
            mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_NO_LIST, "")
            mIsSettingsPlayerParams = false
            return
        }

        val path = playList[position]
        if (mMediaPlayer != null) {
            mMediaPlayer = null
        }
        mMediaPlayer = MediaPlayer().apply {
            // mIsPlayerPrepared is set first because setPlayerSpeed does nothing until it is true;
            // on success the guard is cleared only here.
            setOnPreparedListener {
                mIsPlayerPrepared = true
                mCurrentPlayingPath = path
                mCurrentPlayingIndex = position
                setPlayerSpeed(mSpeedMode)
                // 1:1曲ループ, 3:全曲ループ（1曲のみの場合）
                val loop = (loopMode == 1) ||
                        (loopMode == 3 && playList.size == 1)
                // With looping on, the player repeats the item itself, so a single-item list in
                // mode 3 behaves like mode 1.
                setLooping(loop)
                start()
                mIsPlayerPause = false
                mCallback?.managerOnPlayerStart(path)
                mIsSettingsPlayerParams = false
            }
            setOnCompletionListener {
                // Each branch either stops through managePlayerStop, whose path goes to the
                // listener, or calls managePlayerStart; the same index toggles the finished player
                // back to playing, while another index builds a new player.
                mIsPlayerPrepared = false
                when (loopMode) {
                    0 -> {
                        // ループなし：停止
                        mCallback?.managerOnPlayerStop(managePlayerStop())
                    }
                    1 -> {
                        // 同じ曲を再生
                        val list = mPlayList
                        if (list != null && list.isNotEmpty() && position < list.size) {
                            managePlayerStart(position)
                        }
                    }
                    2 -> {
                        // 開始位置まで一巡したら停止
                        val list = mPlayList
                        if (list != null && list.isNotEmpty()) {
                            val next = if (position + 1 < list.size) position + 1 else 0
                            // E.g. with three items and startIndex 0, finishing item 2 wraps next
                            // to 0 and stops instead of replaying.
                            if (startIndex == next) {
                                mCallback?.managerOnPlayerStop(managePlayerStop())
                            } else {
                                managePlayerStart(next)
                            }
                        }
                    }
                    3 -> {
                        // 次の曲へ（末尾の次は先頭）
                        val list = mPlayList
                        if (list != null && list.isNotEmpty()) {
                            managePlayerStart(if (position + 1 < list.size) position + 1 else 0)
                        }
                    }
                }
            }
            // Stops and releases the player before reporting the error code; returning false marks
            // the error as not handled.
            setOnErrorListener { _, what, _ ->
                managePlayerStop()
                mCallback?.managerOnPlayerError(what, "")
                false
            }
        }
        try {
            val uri = Uri.parse(path)
            // A string without a scheme, such as a plain file path, goes to the path overload; one
            // with a scheme, such as a content URI, needs the context.
            if (uri == null || uri.scheme.isNullOrEmpty()) {
                mMediaPlayer!!.setDataSource(path)
            } else {
                mMediaPlayer!!.setDataSource(mContext!!, uri)
            }
            // prepare runs synchronously; each failure below releases the new player, clears the
            // guard and reports PLAYER_UNKNOWN.
            mMediaPlayer?.prepare()
        } catch (e: IllegalStateException) {
            mMediaPlayer?.let {
                it.reset()
                it.release()
            }
            mMediaPlayer = null
            mIsSettingsPlayerParams = false
            mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_UNKNOWN, "")
        } catch (e: IllegalArgumentException) {
            mMediaPlayer?.let {
                it.reset()
                it.release()
            }
            mMediaPlayer = null
            mIsSettingsPlayerParams = false
            mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_UNKNOWN, "")
        } catch (e: IOException) {
            mMediaPlayer?.let {
                it.reset()
                it.release()
            }
            mMediaPlayer = null
            mIsSettingsPlayerParams = false
            mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_UNKNOWN, "")
        }
    }

    fun managePlayerStart(index: Int) {
        if (mIsSettingsPlayerParams) {
            return
        }
        mIsSettingsPlayerParams = true

        // With no player, this builds and starts one for the index.
        if (mMediaPlayer == null) {
            initAndStartPCMPlayer(index)
            return
        }

        // 不都合な値の場合
        if (mPlayList == null || index >= mPlayList!!.size) {
            mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_NO_LIST, "")
            mIsSettingsPlayerParams = false
            mIsPlayerPrepared = false
            return
        }
        // 別のplayListアイテムを指定された場合はプレーヤーを破棄
        if (index != mCurrentPlayingIndex) {
            // A different index stops and releases the current player, clears the current item and
            // builds a new player for the index.
            mMediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
            mCurrentPlayingUri = null
            mCurrentPlayingPath = null
            mCurrentPlayingIndex = -1
            mMediaPlayer = null

            initAndStartPCMPlayer(index)
            return
        }

        // 同じファイルでの再生・一時停止の切替
        val path = mPlayList!![index]
        // If the item at this index no longer matches the playing path, the call is reported as
        // PLAYER_NO_LIST.
        if (path != mCurrentPlayingPath) {
            mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_NO_LIST, "")
            mIsSettingsPlayerParams = false
            mIsPlayerPrepared = false
            return
        }

        mMediaPlayer?.let {
            // For the same item, a playing player pauses and any other starts, which also restarts
            // a finished item from the beginning.
            if (it.isPlaying) {
                // 一時停止
                it.pause()
                mIsPlayerPause = true
                mCallback?.managerOnPlayerPause(path)
            } else {
                // 再開
                it.start()
                mIsPlayerPause = false
                mCallback?.managerOnPlayerStart(path)
            }
            mIsSettingsPlayerParams = false
            return
        }

        mCallback?.managerOnPlayerError(PCM.ERROR.PLAYER_NO_LIST, "")
        mIsSettingsPlayerParams = false
        mIsPlayerPrepared = false
    }

    /**
     * Works with or without a player: returns the path that was playing, or null, then releases
     * the player and clears the current item and the pause, prepared and guard flags.
     */
    fun managePlayerStop(): String? {
        mIsPlayerPrepared = false

        val path = mCurrentPlayingPath
        mMediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
        }
        mMediaPlayer?.release()

        mCurrentPlayingUri = null
        mCurrentPlayingPath = null
        mCurrentPlayingIndex = -1
        mMediaPlayer = null
        mIsPlayerPause = false
        mIsSettingsPlayerParams = false
        return path
    }

    fun managePlayerAdd(milliSec: Int) {
        if (!mIsPlayerPrepared) {
            return
        }
        mMediaPlayer?.let {
            try {
                // Relative seek clamped to the item: at 9500 ms of 10000 ms, +1000 gives 10500,
                // which becomes 9999, and -20000 gives 0.
                var mSec = it.currentPosition + milliSec
                if (mSec > it.duration) {
                    mSec = it.duration - 1
                }
                if (mSec < 0) {
                    mSec = 0
                }
                it.seekTo(mSec)
                mCallback?.managerOnPlayerSeekChange()
            } catch (e: IllegalStateException) {
                return
            }
        }
    }

    fun managePlayerSeek(milliSec: Int) {
        if (!mIsPlayerPrepared) {
            return
        }

        try {
            val duration = mMediaPlayer?.duration
            // Absolute seek accepts only 0 up to duration minus one; anything else is ignored
            // without a callback.
            if (duration != null && milliSec in 0 until duration) {
                mMediaPlayer?.seekTo(milliSec)
                mCallback?.managerOnPlayerSeekChange()
            }
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalStateException) {
        }
    }

    private fun setPlayerSpeed(speed: Int) {
        if (!mIsPlayerPrepared) {
            return
        }
        // Speed index 0 is normal speed, 1 to 3 are faster and 4 and 5 are slower; nothing happens
        // until the player is prepared.
        val speedValue =
            when (speed) {
                1 -> 1.25f
                2 -> 1.5f
                3 -> 2.0f
                4 -> 0.5f
                5 -> 0.75f
                else -> 1.0f    // 0
        }
        try {
            // playbackParams is read, changed and written back, so that the other playback
            // parameters keep their values.
            mMediaPlayer?.playbackParams?.let {
                it.setSpeed(speedValue)
                mMediaPlayer?.setPlaybackParams(it)
                // A non-zero speed also starts a paused player, so it is paused again.
                if (mIsPlayerPause) mMediaPlayer?.pause()
            }
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalStateException) {
        }
    }

    fun managePlayerSpeed() {
        // Cycles 0 to 5 and back to 0, saves the index under KEY_PLAYER_SPEED, then applies it to
        // a prepared player.
        mSpeedMode =
            if (mSpeedMode >= 5) 0 else ++mSpeedMode
        mContext?.let {
            val editor = PreferenceManager.getDefaultSharedPreferences(it).edit()
            editor?.putInt(PCM.SETTINGS.KEY_PLAYER_SPEED, mSpeedMode)
            editor?.apply()
        }

        setPlayerSpeed(mSpeedMode)
        mCallback?.managerOnPlayerSpeedChange(mSpeedMode)
    }

    fun managePlayerLoop() {
        // Cycles 0 to 3 and back, saves the mode under KEY_PLAYER_LOOP and updates looping on a
        // prepared player using the same rule as the prepared listener.
        loopMode =
            if (loopMode >= 3) 0 else ++loopMode
        mContext?.let {
            val editor = PreferenceManager.getDefaultSharedPreferences(it).edit()
            editor?.putInt(PCM.SETTINGS.KEY_PLAYER_LOOP, loopMode)
            editor?.apply()
        }

        // 再生準備済みならループ設定を反映
        if (mIsPlayerPrepared && mPlayList != null) {
            try {
                mMediaPlayer?.let {
                    val loop = (loopMode == 1) ||
                            (loopMode == 3 && mPlayList!!.size == 1)
                    it.setLooping(loop)
                }
            } catch (e: IllegalArgumentException) {
            } catch (e: IllegalStateException) {
            }
        }

        mCallback?.managerOnPlayerLoop(loopMode)
    }

    fun getManagerPlayingFilePath(): String? {
        return mCurrentPlayingPath
    }

    fun getManagerPlayerCurrentPosition(): Int {
        // 0 when the player is unprepared, missing or throws.
        if (mIsPlayerPrepared) {
            try {
                mMediaPlayer?.let {
                    return it.currentPosition
                }
            } catch (e: IllegalStateException) {
                return 0
            }
        }
        return 0
    }

    fun getManagerPlayerDuration(): Int {
        if (mIsPlayerPrepared) {
            try {
                mMediaPlayer?.let {
                    return it.duration
                }
            } catch (e: IllegalStateException) {
                return 0
            }
        }
        return 0
    }



    //endregion

    interface OnPCMManagerListener {
        // 録音
        fun managerOnRecordStart()
        /**
         * Receives the closed file's path or null; error paths call managerOnRecordError first.
         */
        fun managerOnRecordStop(path: String?)
        /**
         * Sent both for a user pause and for an interruption by an incoming call.
         */
        fun managerOnRecordPause()
        fun managerOnRecordError(errorCode: Int, errorMessage: String)

        // 再生
        fun managerOnPlayerStart(path: String)
        /**
         * Sent when playback ends by itself in loop modes 0 and 2, with the path that was playing.
         */
        fun managerOnPlayerStop(path: String?)
        fun managerOnPlayerPause(path: String)
        fun managerOnPlayerError(errorCode: Int, errorMessage: String)
        /**
         * Playback was stopped because a recording is starting; carries the path that was playing.
         */
        fun managerOnPlayerStopNotStopForeground(path: String?)
        /**
         * Sent after the play list is replaced.
         */
        fun managerOnPlayerStopForeground()
        fun managerOnPlayerSeekChange()
        fun managerOnPlayerSpeedChange(speedMode: Int)
        fun managerOnPlayerLoop(loopMode: Int)
    }

}
