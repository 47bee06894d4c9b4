// PhoneStateListener is the call-state listener before API 31.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package com.brasara.android.pcmrecorder

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

/**
 * Bound and started service behind IPCMService. It is the context and listener of PCMManager and
 * PCMDBRebuild, relays their events to every registered IPCMServiceListener, and stays in the
 * foreground while recording or playing.
 */
class PCMService : Service(), PCMManager.OnPCMManagerListener, PCMDBRebuild.OnPCMDBRebuildListener {

    companion object {
        /**
         * Every startForeground call uses this one id, so each status change replaces the same
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Clients registered through serviceAddListener. RemoteCallbackList drops a listener whose
     * process dies, and beginBroadcast may not be nested or run on two threads at once, which is
     * why sendMessage holds this object's lock for the whole broadcast.
     */
    private val mListeners = RemoteCallbackList<IPCMServiceListener>()

    // TelephonyCallback on API 31+, PhoneStateListener before; null until registered
    private var mCallStateListener: Any? = null

    /**
     * Must run before any binder call reaches PCMManager or PCMDBRebuild: it makes this service
     * their context and listener, then restores the speed and loop modes (0 when never saved) and
     * the recorder mode from the default preferences.
     */
    override fun onCreate() {
        super.onCreate()
        PCMManager.manageSetContext(this)
        PCMManager.manageSetOnPCMManagerListener(this)
        PCMDBRebuild.mContext = this
        PCMDBRebuild.setOnPCMDBRebuildListener(this)

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        PCMManager.mSpeedMode = pref.getInt(PCM.SETTINGS.KEY_PLAYER_SPEED, 0)
        PCMManager.loopMode = pref.getInt(PCM.SETTINGS.KEY_PLAYER_LOOP, 0)
        loadRecorderMode()
        // Registers only when READ_PHONE_STATE is already granted; otherwise recordStart tries
        // again on each start.
        registerCallStateListener()
    }

    /**
     * Every client gets the same binder, whatever the intent's action.
     */
    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    /**
     * Only RECORD does work here. Any other action, such as PLAY from PlayerFragment, only makes
     * the service started, which keeps it running after clients unbind.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == PCM.ACTION.RECORD) {
            recordStart()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Tears down in the reverse of onCreate: PCMManager first, then the rebuild listener so no
     * rebuild event reaches a destroyed service, then the call-state listener through the same
     * API-level split that registered it, and last every remote listener.
     */
    override fun onDestroy() {
        PCMManager.manageDestroy()
        PCMDBRebuild.setOnPCMDBRebuildListener(null)
        mCallStateListener?.let {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                tm.unregisterTelephonyCallback(it as TelephonyCallback)
            } else {
                tm.listen(it as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
            mCallStateListener = null
        }
        // kill unregisters all listeners and makes later register calls fail, so a late
        // serviceAddListener has no effect.
        mListeners.kill()
        super.onDestroy()
    }

    // 録音開始（録音中なら一時停止、一時停止中なら再開）
    private fun recordStart() {
        // The phone permission may have been granted after this service was created.
        registerCallStateListener()
        // The three settings are read on every call and handed to PCMManager, so a changed sample
        // rate, bit depth or channel count applies at the next call.
        PCMManager.manageRecordStart(
            PCM.getSettingsSampleRate(this),
            PCM.getSettingsQntBits(this),
            PCM.getSettingsChannels(this)
        )
    }

    // AAC only when unlocked and the format setting says AAC (1)
    private fun loadRecorderMode() {
        // Re-run whenever the unlock or the format setting changes. Unlocked with format 1 gives
        // mode 1; format 1 without the unlock, or any other format, gives 0.
        val unlockAAC = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(PCM.SETTINGS.KEY_UNLOCK_AAC, false)
        PCMManager.mRecorderMode =
            if (unlockAAC && PCM.getSettingsRecordingFormat(this) == 1) 1 else 0
    }

    //region 着信
    private fun registerCallStateListener() {
        // Returns at once when a listener is already held, so the call made by every recordStart
        // never registers twice, or when the permission is still missing.
        if (mCallStateListener != null || checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Without a TelephonyManager the field stays null and a later call tries again.
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and up: the callback runs on mainExecutor, so onCallState is called on the
            // main thread.
            val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) {
                    onCallState(state)
                }
            }
            tm.registerTelephonyCallback(mainExecutor, callback)
            mCallStateListener = callback
        } else {
            val listener = object : PhoneStateListener() {
                // Only the state is passed on; the number argument is ignored.
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    onCallState(state)
                }
            }
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            mCallStateListener = listener
        }
    }

    /**
     * Ringing and off-hook both ask PCMManager to pause, idle asks it to resume, and other values
     * are ignored. The recording status is not checked here, so these calls are made on every
     * call-state change, whether recording or not.
     */
    private fun onCallState(state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK ->
                PCMManager.manageRecordRingingAndPause()
            TelephonyManager.CALL_STATE_IDLE ->
                PCMManager.manageRecordRingingAndResume()
        }
    }
    //endregion

    //region 通知
    /**
     * Recording, playing or pausing runs in the foreground with a notification that opens
     * MainActivity; any other status leaves the foreground.
     */
    @Synchronized
    private fun updateForeground() {
        // Synchronized on the service, so two status events from different threads can't
        // interleave reading the status with posting or removing the notification.
        val status = PCMManager.getManagerStatus()
        val textId = when (status) {
            PCM.STATUS.RECORD_RECORDING -> R.string.now_recorder_recording
            PCM.STATUS.RECORD_PAUSING, PCM.STATUS.PLAYER_PAUSING -> R.string.now_pausing
            PCM.STATUS.PLAYER_PLAYING -> R.string.now_player_playing
            else -> {
                // Removes the notification too; the service itself keeps running while it is bound
                // or started.
                stopForeground(STOP_FOREGROUND_REMOVE)
                return
            }
        }
        // Request code 0 and the same intent give a matching PendingIntent on every call;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // setOngoing keeps the user from swiping the notification away while the status lasts.
        val notification = NotificationCompat.Builder(this, PCM.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify_rec)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textId))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
        // From API 29 the type is passed explicitly: statuses below 200 are given the microphone
        // type and the rest media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID, notification,
                if (status < 200) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Listeners in this process are called directly on the calling thread. The text is never null
     * ("" when there is none), as listeners may declare it non-null.
     */
    private fun sendMessage(code: Int, message: String?) {
        // The lock serializes broadcasts from any thread. A RemoteException skips just that
        // listener, so the rest still get the message, and finishBroadcast then closes the
        // broadcast.
        synchronized(mListeners) {
            val count = mListeners.beginBroadcast()
            for (i in 0 until count) {
                try {
                    mListeners.getBroadcastItem(i).serviceReceiveMessage(code, message ?: "")
                } catch (e: RemoteException) {
                    // 取得できないリスナーはスキップ
                }
            }
            mListeners.finishBroadcast()
        }
    }
    //endregion

    //region PCMManager.OnPCMManagerListener
    override fun managerOnRecordStart() {
        // The foreground is updated before listeners are told, so the notification already matches
        // the status they receive.
        updateForeground()
        sendMessage(PCM.STATUS.RECORD_RECORDING, "")
    }

    override fun managerOnRecordStop(path: String?) {
        updateForeground()
        sendMessage(PCM.STATUS.RECORD_STOP, path)
    }

    override fun managerOnRecordPause() {
        updateForeground()
        sendMessage(PCM.STATUS.RECORD_PAUSING, "")
    }

    /**
     * The error code goes in the code slot where status codes otherwise go, and the foreground is
     * left as it is.
     */
    override fun managerOnRecordError(errorCode: Int, errorMessage: String) {
        sendMessage(errorCode, errorMessage)
    }

    override fun managerOnPlayerStart(path: String) {
        updateForeground()
        sendMessage(PCM.STATUS.PLAYER_PLAYING, path)
    }

    override fun managerOnPlayerStop(path: String?) {
        updateForeground()
        sendMessage(PCM.STATUS.PLAYER_STOP, path)
    }

    override fun managerOnPlayerPause(path: String) {
        updateForeground()
        sendMessage(PCM.STATUS.PLAYER_PAUSING, path)
    }

    /**
     * Unlike the record error, a player error also refreshes the foreground from PCMManager's
     * current status.
     */
    override fun managerOnPlayerError(errorCode: Int, errorMessage: String) {
        updateForeground()
        sendMessage(errorCode, errorMessage)
    }

    // The recording that stopped the player keeps the foreground.
    override fun managerOnPlayerStopNotStopForeground(path: String?) {
        sendMessage(PCM.STATUS.PLAYER_STOP, path)
    }

    /**
     * Foreground only; listeners get no message.
     */
    override fun managerOnPlayerStopForeground() {
        updateForeground()
    }

    override fun managerOnPlayerSeekChange() {
        sendMessage(PCM.STATUS.PLAYER_SEEK_CHANGE, "")
    }

    override fun managerOnPlayerSpeedChange(speedMode: Int) {
        // Sent as a decimal string; PlayerFragment reads it back with toIntOrNull.
        sendMessage(PCM.STATUS.PLAYER_SPEED_CHANGE, speedMode.toString())
    }

    override fun managerOnPlayerLoop(loopMode: Int) {
        sendMessage(PCM.STATUS.PLAYER_LOOP_CHANGE, loopMode.toString())
    }
    //endregion

    //region PCMDBRebuild.OnPCMDBRebuildListener
    override fun pcmDBRebuildOnProgress(message: String) {
        // The rebuild's progress text is passed on unchanged.
        sendMessage(PCM.STATUS.REBUILD_PROGRESS, message)
    }

    override fun pcmDBRebuildOnError() {
        sendMessage(PCM.STATUS.REBUILD_ERROR, "")
    }

    override fun pcmDBRebuildOnCompletion() {
        sendMessage(PCM.STATUS.REBUILD_COMPLETION, "")
    }
    //endregion

    private val mBinder = object : IPCMService.Stub() {
        // While a rebuild runs, REBUILD_LOADING is reported in place of PCMManager's status.
        override fun getServicePcmStatus(): Int {
            return if (PCMDBRebuild.mIsRebuilding) PCM.STATUS.REBUILD_LOADING else PCMManager.getManagerStatus()
        }

        // Clients read the array by index, so the order is fixed: status, recording duration, max
        // recording time, rate, volume; the status includes the rebuild case above.
        override fun getServiceRecordParams(): LongArray {
            return longArrayOf(
                getServicePcmStatus().toLong(),
                PCMManager.getManagerRecordDuration(),
                PCMManager.getManagerMaxRecordingTime(),
                PCMManager.getManagerRecordRate().toLong(),
                PCMManager.getManagerVolume().toLong()
            )
        }

        override fun serviceRecordStart() {
            recordStart()
        }

        override fun serviceRecordStop() {
            PCMManager.manageRecordStop()
        }

        override fun serviceAddListener(listener: IPCMServiceListener?) {
            // A null listener is ignored; registering a binder that is already registered is also
            // ignored by RemoteCallbackList.
            listener?.let { mListeners.register(it) }
        }

        override fun serviceRemoveListener(listener: IPCMServiceListener?) {
            listener?.let { mListeners.unregister(it) }
        }

        // apply updates the in-memory preferences at once and writes to disk later, so readers in
        // this process see the new values right away.
        override fun serviceSetPreferenceSaveAtSD(saveAtSD: Boolean, uri: String?) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putBoolean(PCM.SETTINGS.KEY_SAVE_AT_SD, saveAtSD)
                .putString(PCM.SETTINGS.KEY_SAVE_AT_SD_URI, uri)
                .apply()
        }

        override fun serviceSetPreferenceUnlockAAC() {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putBoolean(PCM.SETTINGS.KEY_UNLOCK_AAC, true)
                .apply()
            // Runs after apply, so it already sees the unlock.
            loadRecorderMode()
        }

        override fun serviceSetPreferenceMicLevel(micLevelOn: Boolean, level: Int) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putBoolean(PCM.SETTINGS.KEY_MIC_LEVEL_ON, micLevelOn)
                .putInt(PCM.SETTINGS.KEY_RECORD_MIC_LEVEL, level)
                .apply()
            // Off applies the default gain while the chosen level is still saved.
            PCMManager.setMicGain(if (micLevelOn) level else PCM.SETTINGS.DEFAULT_MIC_LEVEL)
        }

        /**
         * The preferences were already cleared by the caller (PCM.resetAllSettings); this puts the
         * unlock and the storage Uri back and returns PCMManager to the defaults.
         */
        override fun serviceSetPreferenceAllReset(uri: String?, unlockAAC: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putBoolean(PCM.SETTINGS.KEY_UNLOCK_AAC, unlockAAC)
                .putString(PCM.SETTINGS.KEY_SAVE_AT_SD_URI, uri)
                .apply()
            loadRecorderMode()
            // 0 matches what onCreate reads when nothing is saved.
            PCMManager.mSpeedMode = 0
            PCMManager.loopMode = 0
            PCMManager.setMicGain(PCM.SETTINGS.DEFAULT_MIC_LEVEL)
        }

        override fun serviceSetPreferenceFormat(format: String?) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putString(PCM.SETTINGS.KEY_RECORD_FORMAT, format)
                .apply()
            // The format only changes the recorder mode when AAC is unlocked.
            loadRecorderMode()
        }

        override fun serviceSetPreferenceBitRate(bitRate: String?) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putString(PCM.SETTINGS.KEY_RECORD_BIT_RATE, bitRate)
                .apply()
        }

        // Picked up by recordStart, which reads it at the next start.
        override fun serviceSetPreferenceSampleRate(sampleRate: String?) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putString(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE, sampleRate)
                .apply()
        }

        // Like the sample rate, read at the next recordStart.
        override fun serviceSetPreferenceChannels(channels: String?) {
            PreferenceManager.getDefaultSharedPreferences(this@PCMService).edit()
                .putString(PCM.SETTINGS.KEY_RECORD_CHANNELS, channels)
                .apply()
        }

        // PCMDBRebuild runs on its own thread.
        override fun serviceRebuildDBStart() {
            PCMDBRebuild.rebuildMediaStore()
        }

        override fun serviceRebuildDBStop() {
            PCMDBRebuild.cancelRebuildMediaStore()
        }

        override fun getServicePlayList(): List<String>? {
            return PCMManager.manageGetPlayList()
        }

        override fun serviceSetPlayList(playList: List<String>?) {
            // A null list leaves the current one in place.
            playList?.let { PCMManager.manageSetPlayList(it) }
        }

        override fun servicePlayerStart(index: Int) {
            // A new index starts the loop range; the index already playing only toggles.
            if (PCMManager.manageGetPlayList()?.getOrNull(index) != PCMManager.getManagerPlayingFilePath()) {
                PCMManager.startIndex = index
            }
            PCMManager.managePlayerStart(index)
        }

        override fun servicePlayerStop() {
            // Whatever managePlayerStop returns is reported as the stopped path through the same
            // callback PCMManager uses, so the foreground is updated and listeners get
            // PLAYER_STOP.
            managerOnPlayerStop(PCMManager.managePlayerStop())
        }

        override fun servicePlayerAdd(milliSec: Int) {
            PCMManager.managePlayerAdd(milliSec)
        }

        override fun servicePlayerSeek(milliSec: Int) {
            PCMManager.managePlayerSeek(milliSec)
        }

        override fun servicePlayerSpeed() {
            PCMManager.managePlayerSpeed()
        }

        override fun servicePlayerLoop() {
            PCMManager.managePlayerLoop()
        }

        override fun getServicePlayingPath(): String? {
            return PCMManager.getManagerPlayingFilePath()
        }

        override fun getServicePlayerCurrentPosition(): Int {
            return PCMManager.getManagerPlayerCurrentPosition()
        }

        override fun getServicePlayerDuration(): Int {
            return PCMManager.getManagerPlayerDuration()
        }
    }
}
