/*
 * Drives the recorder screen. It binds to PCMService over AIDL, mirrors the service's recording
 * state in labels, progress bars and two buttons, and asks for the runtime permissions that
 * recording needs. Work is split across three threads. Service callbacks arrive on a binder thread
 * and are forwarded to BackgroundHandler on a worker HandlerThread, which makes the blocking
 * service and ContentResolver calls and computes display values. Those values are posted to
 * UIHandler on the main looper, which alone touches views. A java.util.Timer polls the service
 * while recording or paused, and after a stop the fragment can offer to rename the new file
 * through MediaStore.
 */
package com.brasara.android.pcmrecorder.ui.recorder

import android.Manifest
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.RemoteException
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.brasara.android.pcmrecorder.IPCMService
import com.brasara.android.pcmrecorder.IPCMServiceListener
import com.brasara.android.pcmrecorder.PCM
import com.brasara.android.pcmrecorder.PCMService
import com.brasara.android.pcmrecorder.R
import com.brasara.android.pcmrecorder.RecorderUiParams
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.log2

/**
 * Message codes decide all behaviour. The same what values (PCM.STATUS, PCM.ERROR and the two
 * companion constants) are read by both handlers, and the background one usually relays a status
 * to the UI one with a RecorderUiParams or PCMFreeSpaceInfo payload.
 */
class RecorderFragment : Fragment() {

    //========================================================
    // Inner Class
    //========================================================
    data class PCMFreeSpaceInfo(
        val quality: String,
        val freeSpace: String
    )

    //========================================================
    // Inner Class
    //========================================================
    inner class CountUpTimerTask : TimerTask() {
        /**
         * Runs on the Timer's own thread, so the service query and string formatting in
         * getRecorderUiParams stay off the main thread; only the finished RecorderUiParams is
         * handed to uiHandler.
         */
        override fun run() {
            val recordParams = getRecorderUiParams()
            // While the service reports recording or pausing, posts a REFRESH_RECORD_UI message.
            // UIHandler applies its payload to the labels and bars, and its what code falls
            // through to the default branch there.
            if (recordParams.status == PCM.STATUS.RECORD_PAUSING
                || recordParams.status == PCM.STATUS.RECORD_RECORDING
            ) {
                // Update Recordering Info
                uiHandler.sendMessage(
                    uiHandler.obtainMessage(
                        PCM.STATUS.REFRESH_RECORD_UI,
                        recordParams
                    )
                )
            } else {
                // Any other status, including the RECORD_STOP fallback when the service is
                // unreachable, ends polling. Cancelling the Timer from inside its own task lets
                // this run finish and schedules no further runs.
                stopCountUpTimer()
            }
        }
    }

    //========================================================
    // Constants
    //========================================================
    companion object {
        /**
         * Fragment-local message codes: CALC_FREE_SPACE asks BackgroundHandler to compute the
         * free-space text, and SET_FREE_SPACE carries the result back. They share the what space
         * with PCM.STATUS and PCM.ERROR in both handlers, so they must stay distinct from those
         * values.
         */
        const val CALC_FREE_SPACE = 1001
        const val SET_FREE_SPACE = 1002


        @JvmStatic
        fun newInstance() = RecorderFragment()
    }

    //========================================================
    // Properties
    //========================================================
    private var _myViewListener: OnPcmRecorderViewListener? = null
    private lateinit var _layoutBase: LinearLayoutCompat
    private lateinit var _layoutLiquid: LinearLayoutCompat
    private lateinit var _labelDuration: AppCompatTextView
    private lateinit var _labelMaxTime: AppCompatTextView
    private lateinit var _labelFreeSpace: AppCompatTextView
    private lateinit var _labelQuality: AppCompatTextView
    private lateinit var _progressTime: ProgressBar
    private lateinit var _progressVolume: ProgressBar
    private lateinit var _imageButtonRecord: AppCompatImageButton
    private lateinit var _imageButtonStop: AppCompatImageButton
    /**
     * AIDL proxy, set in onServiceConnected and cleared on disconnect or unbind. Any call through
     * it may throw DeadObjectException once the service process is gone.
     */
    private var iPCMService: IPCMService? = null
    /**
     * True only after onServiceConnected registered the listener without a RemoteException;
     * onTapButtonStop falls back to stopService when this is false.
     */
    private var _isBind = false
    /**
     * Holds at most one polling Timer, because startCountUpTimer cancels the previous one before
     * replacing it.
     */
    private var _timer: Timer? = null
    /**
     * Content Uri string and display name of the last finished recording. Both are filled on
     * RECORD_STOP when title editing is enabled, and cleared once the rename dialog is resolved or
     * the rename has been attempted.
     */
    private var _recordedFilePath: String? = null
    private var _recordedFileName: String? = null
    /**
     * Reference for the volume meter: log2(32767²) = 2·log2(32767) ≈ 29.9999, so a peak of 32767
     * maps to 100 percent.
     */
    private val powShortMax = log2(
        Math.pow(
            32767.0, 2.0
        )
    )
    private var backgroundLooper: Looper? = null
    /**
     * Nullable so that messages sent after onDestroyView are dropped by the ?. calls instead of
     * reaching a dead thread.
     */
    private var backgroundHandler: BackgroundHandler? = null
    /**
     * Created with the fragment rather than the view and bound to the main looper, so it can
     * receive posts from the timer, the worker and the permission callback.
     */
    private val uiHandler = UIHandler(this)

    //========================================================
    // Callbacks
    //========================================================
    fun onChangeMyAppSettings() {
        // Settings changes reuse the status path. BackgroundHandler recomputes RecorderUiParams
        // (the idle case recalculates the remaining time from the new settings), and the resulting
        // status message makes the UI request fresh free-space text.
        backgroundHandler?.sendEmptyMessage(PCM.STATUS.RECORD_REQUEST_SET)
    }

    fun onReceivedNewIntent() {
        // BackgroundHandler forwards this to the UI, and so to the host listener, only if the
        // service itself still reports REBUILD_LOADING.
        backgroundHandler?.sendEmptyMessage(PCM.STATUS.REBUILD_LOADING)
    }

    /**
     * Each view creation starts a fresh worker thread and a fresh bind; onDestroyView tears both
     * down.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        //------------------------------------
        // Init Thread
        //------------------------------------
        val procThread =
            HandlerThread("RecorderViewWorkerThread", Process.THREAD_PRIORITY_DISPLAY)
        // The thread must be started before its looper can be read and used for BackgroundHandler.
        procThread.start()
        backgroundLooper = procThread.looper
        backgroundHandler = BackgroundHandler(procThread.looper)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_recorder, container, false)
        _layoutBase = view.findViewById(R.id.recorder_layout_base)
        _layoutLiquid = view.findViewById(R.id.recorder_layout_liquid)
        _labelDuration = view.findViewById(R.id.recorder_duration)
        _labelMaxTime = view.findViewById(R.id.recorder_max_time)
        _labelFreeSpace = view.findViewById(R.id.recorder_label_free_space)
        _labelQuality = view.findViewById(R.id.recorder_label_quality)
        _progressTime = view.findViewById(R.id.recorder_progress_recording)
        _progressVolume = view.findViewById(R.id.recorder_progress_volume)
        _imageButtonRecord = view.findViewById(R.id.recorder_btn_rec)
        _imageButtonStop = view.findViewById(R.id.recorder_btn_stop)

        //------------------------------------
        // Init Widgets
        //------------------------------------
        _progressTime.max = 100
        // Both bars receive percentages from getRecorderUiParams, so a maximum of 100 matches
        // those values.
        _progressVolume.max = 100
        // The buttons stay disabled until a status message handled by UIHandler sets them for the
        // current state.
        _imageButtonRecord.isEnabled = false
        _imageButtonStop.isEnabled = false

        // Both buttons are disabled on tap. Only a later status message in UIHandler, or a
        // permission refusal in onTapButtonRecord, enables them again.
        _imageButtonRecord.setOnClickListener {
            //----------------------------------------------
            // Prevent Double Tap
            //----------------------------------------------
            _imageButtonRecord.isEnabled = false
            _imageButtonStop.isEnabled = false
            onTapButtonRecord()
        }

        _imageButtonStop.setOnClickListener {
            //----------------------------------------------
            // Prevent Double Tap
            //----------------------------------------------
            _imageButtonStop.isEnabled = false
            _imageButtonRecord.isEnabled = false

            onTapButtonStop()
        }
        // Binding is asynchronous; the UI is filled only after onServiceConnected sends
        // BIND_SERVICE to the worker.
        bindPCMService()

        //------------------------------------
        // Return
        //------------------------------------
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is optional; without the interface, rebuild progress requests are ignored.
        _myViewListener =
            if (context is OnPcmRecorderViewListener) {
                context
            } else {
                null
            }
    }

    override fun onResume() {
        super.onResume()
        try {
            // With no service yet there is no timer to start; onServiceConnected drives the first
            // UI update instead.
            val status = iPCMService?.servicePcmStatus ?: return
            // Polls faster while recording (200 ms) than while paused (500 ms). The paused period
            // also sets the blink rate of the duration label.
            if (status == PCM.STATUS.RECORD_RECORDING) {
                // Resume Count Up Timer Task
                startCountUpTimer(200L)
            } else if (status == PCM.STATUS.RECORD_PAUSING) {
                // Resume Count Up Timer Task
                startCountUpTimer(500L)
            }
        } catch (e: DeadObjectException) {
            // Do nothing
        }
    }

    override fun onPause() {
        // Polling stops while the fragment is hidden, and onResume restarts it from the service's
        // current status.
        stopCountUpTimer()
        super.onPause()
    }

    override fun onDestroyView() {
        stopCountUpTimer()
        try {
            // Only an idle service (status NULL) is stopped, so a recording keeps running after
            // the screen goes away.
            if (iPCMService?.servicePcmStatus == PCM.STATUS.NULL) {
                // Stop Self
                stopPCMService()
            }
        } catch (e: DeadObjectException) {
            // Do nothing
        }
        // Unbinding happens after the status check so that iPCMService is still usable for it. The
        // handler fields are then dropped, so late callbacks find nothing to post to.
        unbindPCMService()
        backgroundHandler = null
        backgroundLooper = null
        super.onDestroyView()
    }


    /**
     * Builds what the screen shows, either from the service's live five-value array or, when that
     * is missing, from free space and settings. It blocks on binder and settings reads, so it is
     * called from the timer thread and BackgroundHandler.
     */
    private fun getRecorderUiParams():
            RecorderUiParams {

        // A dead service or a null result leads to the idle fallback below instead of an
        // exception.
        val params = try {
            iPCMService?.serviceRecordParams
        } catch (e: DeadObjectException) {
            null
        } catch (e: NullPointerException) {
            null
        }

        val recordingType = PCM.getSettingsRecordingFormat(context)

        // Service Return
        return if (params?.size == 5) {
            // Calculate parameter
            val status = params[0].toInt()
            // Array layout read here: index 0 is the status, 1 the elapsed seconds, 2 the total
            // duration in seconds and 4 the volume; index 3 is not read.
            val elapsed = params[1]
            val duration = params[2]
            // Pausing forces volume 1, which the log scale below turns into 0 percent, so the
            // meter drops while paused.
            val volume = if (status == PCM.STATUS.RECORD_PAUSING) {
                1L
            } else {
                params[4]
            }
            // Get TimeDisplay Elapsed
            val hours = (elapsed / 60L) / 60L
            // Example: elapsed 3725 s gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, shown as
            // 01:02:05.
            val minutes = (elapsed / 60L) % 60L
            val seconds = elapsed % 60L
            val timeDurationString =
                String.format(
                    Locale.US,
                    "%02d:%02d:%02d",
                    hours,
                    minutes,
                    seconds
                )
            // Get TimeDisplay Remaining Time
            val remaining = duration - elapsed
            // With a duration of 7200 s and 3725 s elapsed, the remaining 3475 s is shown as
            // -00:57:55.
            val remaining_hours = (remaining / 60L) / 60L
            val remaining_minutes = (remaining / 60L) % 60L
            val remaining_seconds = remaining % 60L
            val timeMaxString =
                String.format(
                    Locale.US,
                    "-%02d:%02d:%02d",
                    remaining_hours,
                    remaining_minutes,
                    remaining_seconds
                )
            // Same example: 3725 / 7200 × 100 = 51.7, truncated to 51. A zero duration gives NaN
            // when elapsed is 0 (converted to 0), or Infinity otherwise (converted to
            // Int.MAX_VALUE).
            val progressVal =
                (elapsed.toDouble() / duration.toDouble() * 100.0).toInt()
            // Log-power scale: volume 1024 gives log2(1024²) = 20, and 20 / 29.9999 × 100 ≈ 66.7,
            // truncated to 66. Zero is handled first because log2(0) is negative infinity, and
            // negative values or values above 32767 map to 100.
            val volumeVal = if (volume == 0L) {
                0
            } else if (volume in 1..32767) {
                val volumeVariance = log2(
                    Math.pow(
                        volume.toDouble(), 2.0
                    )
                )
                (volumeVariance / powShortMax * 100.0).toInt()
            } else {
                100
            }
            RecorderUiParams(
                status,
                timeDurationString,
                timeMaxString,
                progressVal,
                volumeVal
            )
        } else {
            // Get Params
            val settingsFreeSpace = PCM.getCurrentFreeSpace(context)
            // Idle fallback: the maximum time comes from the free space that
            // PCM.getMaxRecordMemory allows plus the recording settings, and the status is
            // reported as RECORD_STOP.
            val time = PCM.getMaxRecordMemory(settingsFreeSpace)
            val settingsChannel = PCM.getSettingsChannels(context)
            // Calc Remaining Time
            val currentDurationSec =
                if (recordingType != 1) {
                    // Any format other than 1 is timed from sample rate, channels and bytes per
                    // sample; format 1 is timed from the bitrate.
                    val bitRate = PCM.getSettingsSampleRate(context)
                    val qntBit = PCM.getSettingsQntBits(context)
                    // Bits are turned into whole bytes, e.g. 16 bits → 2 and 24 bits → 3.
                    PCM.getRecordTime(
                        time,
                        bitRate,
                        settingsChannel,
                        qntBit / 8
                    )
                } else {
                    val settingsBitRate = PCM.getSettingsBitRate(context)
                    PCM.getRecordTimeBitrate(
                        time,
                        settingsBitRate,
                        settingsChannel
                    )
                }

            // Shown as a countdown from the full available time, e.g. 5400 s → -01:30:00.
            val hours = (currentDurationSec / 60L) / 60L
            val minutes = (currentDurationSec / 60L) % 60L
            val seconds = currentDurationSec % 60L
            val timeMaxString =
                String.format(
                    Locale.US,
                    "-%02d:%02d:%02d",
                    hours,
                    minutes,
                    seconds
                )

            // Nothing is recording, so elapsed time, progress and volume are all zero.
            val timeDurationString = "00:00:00"
            val progressVal = 0
            val volumeVal = 0
            val status = PCM.STATUS.RECORD_STOP


            RecorderUiParams(
                status,
                timeDurationString,
                timeMaxString,
                progressVal,
                volumeVal
            )
        }
    }

    /**
     * Reached once permissions are granted, either directly from onTapButtonRecord or through
     * RECORD_REQUEST_START from the permission callback.
     */
    private fun requestStartRecorderService() {
        _imageButtonRecord.isEnabled = false
        _imageButtonStop.isEnabled = false
        try {
            val status = iPCMService?.servicePcmStatus
            // With a session already active, the bound service handles the record action itself.
            // The button reaches this path both while recording (pause drawable) and while paused.
            if (status == PCM.STATUS.RECORD_RECORDING
                || status == PCM.STATUS.RECORD_PAUSING
            ) {
                iPCMService?.serviceRecordStart()
            } else {
                // Service Stopped
                startPCMServiceAndRecord()
            }
        } catch (e: DeadObjectException) {
            // A dead binder is treated like a stopped service, and a new service is started with
            // the RECORD action.
            startPCMServiceAndRecord()
        }
    }

    private fun onTapButtonRecord() {
        // Prevent Double Tap
        _imageButtonRecord.isEnabled = false
        _imageButtonStop.isEnabled = false

        // On success the buttons stay disabled here; the status message the service later sends
        // enables them again.
        if (checkMyPermissions()) {
            requestStartRecorderService()
        } else {
            // Without permission only the record button comes back, since nothing is running that
            // stop could end.
            _imageButtonRecord.isEnabled = true
            _imageButtonStop.isEnabled = false
        }
    }

    private fun onTapButtonStop() {
        // Prevent Double Tap
        _imageButtonStop.isEnabled = false
        _imageButtonRecord.isEnabled = false
        // Stop Count Up Timer
        stopCountUpTimer()
        // Stop Service
        val service = iPCMService
        // Without a live, registered binding the service is stopped directly; otherwise it is
        // asked to stop recording. Either way the buttons stay disabled until the next status
        // message.
        if (service == null || !_isBind) {
            // Stop Self
            stopPCMService()
        } else {
            service.serviceRecordStop()
        }
    }

    /**
     * Colours the liquid background layout. It is skipped when the fragment is detached, because
     * reading the colour needs a context.
     */
    private fun setLiquidOn(mode: Boolean) {
        context?.let {
            val color = if (mode) {
                it.getColor(R.color.colorLiquidOn)
            } else {
                it.getColor(R.color.colorLiquidOff)
            }
            _layoutLiquid.setBackgroundColor(color)
        }
    }

    private fun calcFreeSpaceInfo(
    ): PCMFreeSpaceInfo? {

        // Computes the quality and free-space labels on the worker thread and returns null when
        // detached. It reads settings through the application context.
        context?.applicationContext?.let {
            // General
            val settingsRecordingFormat = PCM.getSettingsRecordingFormat(it)
            // Negative free-space values are clamped to 0, which gives 0.0MB and a time of 0h 00m.
            val maxRecordMemory = PCM.getCurrentFreeSpace(it)
                .takeIf { byte -> byte >= 0L } ?: 0L
            val settingsChannel = PCM.getSettingsChannels(it)
            val settingsQntBits = PCM.getSettingsQntBits(it)
            val currentDurationSec: Long
            val settingsRate: Int
            // Calc Remaining Time
            if (settingsRecordingFormat != 1) {
                settingsRate = PCM.getSettingsSampleRate(it)
                // java.lang.Byte.SIZE is 8, so this matches the division by 8 in
                // getRecorderUiParams.
                val qntBitByte = settingsQntBits / java.lang.Byte.SIZE
                currentDurationSec =
                    PCM.getRecordTime(
                        maxRecordMemory,
                        settingsRate,
                        settingsChannel,
                        qntBitByte
                    )
            } else {
                settingsRate = PCM.getSettingsBitRate(it)
                currentDurationSec =
                    PCM.getRecordTimeBitrate(
                        maxRecordMemory,
                        settingsRate,
                        settingsChannel
                    )
            }
            val hours = (currentDurationSec / 60L) / 60L
            val minutes = (currentDurationSec / 60L) % 60L
            // Only hours and minutes are shown, e.g. 5400 s → 1h 30m. A Japanese hour/minute form
            // is used when the default locale equals Locale.JAPAN exactly.
            val maxRecordTime =
                if (Locale.JAPAN == Locale.getDefault()) {
                    String.format(
                        Locale.US,
                        "%d時間%02d分",
                        hours,
                        minutes
                    )
                } else {
                    String.format(
                        Locale.US,
                        "%dh %02dm",
                        hours,
                        minutes
                    )
                }
            // Below 1 GiB the size is shown in MiB, e.g. 524288000 bytes → 500.0MB; from 1 GiB up
            // it is shown in GiB, e.g. 2147483648 bytes → 2.0GB.
            val freeSpaceByte = if (maxRecordMemory < 1024 * 1024 * 1024) {
                String.format(
                    Locale.US,
                    "%.1fMB",
                    maxRecordMemory / 1048576.0
                )

            } else {
                String.format(
                    Locale.US,
                    "%.1fGB",
                    maxRecordMemory / 1073741824.0
                )
            }
            // Example: 16-bit, 44100 Hz stereo WAV gives WAV／16bit／44,100Hz／2ch, with digit
            // grouping from the default locale. Bitrate 128000 gives AAC／128kbps／48kHz／2ch, where
            // 48kHz is fixed text.
            val quality: String = if (settingsRecordingFormat != 1) {
                "WAV／" + settingsQntBits + "bit／" +
                        String.format(
                            "%,d",
                            settingsRate
                        ) +
                        "Hz／" + settingsChannel + "ch"
            } else {
                "AAC／" + settingsRate / 1000 + "kbps／" + "48kHz／" + settingsChannel + "ch"
            }
            // The size comes first, then the time, e.g. 500.0MB／1h 30m.
            val freeSpace =
                "$freeSpaceByte／$maxRecordTime"
            return PCMFreeSpaceInfo(
                quality,
                freeSpace
            )
        } ?: return null
    }


    /**
     * A started service is not stopped when this fragment unbinds, which onDestroyView relies on
     * while recording.
     */
    private fun startPCMServiceAndRecord() {
        Intent(context, PCMService::class.java).apply {
            action = PCM.ACTION.RECORD
        }.also { intent ->
            context?.startService(intent)
        }
    }

    private fun stopPCMService() {
        Intent(context, PCMService::class.java)
            .also { intent ->
                context?.stopService(intent)
            }
    }


    /**
     * Runs on a binder thread, so it only forwards the service's code and message into
     * BackgroundHandler. The message string becomes msg.obj, e.g. the content Uri read on
     * RECORD_STOP.
     */
    private val mCallback: IPCMServiceListener = object : IPCMServiceListener.Stub() {
        override fun serviceReceiveMessage(code: Int, message: String?) {
            // After onDestroyView the handler is null and the callback is dropped.
            backgroundHandler?.obtainMessage(code, message)
                ?.let {
                    backgroundHandler?.sendMessage(it)
                }
        }
    }

    /**
     * Skips binding when a proxy already exists; BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    private fun bindPCMService() {
        if (iPCMService == null) {
            // IPCMService 接続
            Intent(context, PCMService::class.java)
                .apply {
                    action = IPCMService::class.java.name
                }.also { intent ->
                    context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                }
        }
    }

    private fun unbindPCMService() {
        // Runs when either flag is set, so a connection whose listener registration failed is
        // still released.
        if (_isBind || iPCMService != null) {
            _isBind = false
            try {
                // The listener is removed before unbinding so the service no longer calls into
                // this fragment.
                iPCMService?.serviceRemoveListener(mCallback)
            } catch (e: DeadObjectException) {
                // Do nothing
            }

            //unbind the service
            context?.unbindService(serviceConnection)
            iPCMService = null
        }
    }

    private val serviceConnection = object : ServiceConnection {
        // Called on the main thread after bindService succeeds.
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            try {
                iPCMService = IPCMService.Stub.asInterface(iBinder)
                // Any earlier registration of the same callback is removed before it is added
                // again.
                iPCMService?.serviceRemoveListener(mCallback)
                iPCMService?.serviceAddListener(mCallback)
                // A rebuild already in progress is reported to the UI directly, without the round
                // trip through the worker.
                when (iPCMService?.servicePcmStatus) {
                    PCM.STATUS.REBUILD_LOADING -> {
                        uiHandler.sendEmptyMessage(
                            PCM.STATUS.REBUILD_LOADING
                        )
                    }
                }
                // Asks the worker to read the current parameters, which sets the buttons, timer
                // and labels for whatever state the service is in.
                backgroundHandler?.sendEmptyMessage(PCM.STATUS.BIND_SERVICE)
                // Set last, so a RemoteException in any call above leaves the fragment treated as
                // unbound.
                _isBind = true
            } catch (e: RemoteException) {
                _isBind = false
            }
        }

        // サービスがクラッシュすると呼ばれる
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                iPCMService?.serviceRemoveListener(mCallback)
            } catch (e: RemoteException) {
                // Do nothing
            }
            // With the proxy cleared, later calls fall back to the idle paths (RECORD_STOP
            // display, stopService, new service start).
            iPCMService = null
            _isBind = false
        }
    }

    //========================================================
    // Timer
    //========================================================
    private fun startCountUpTimer(period: Long) {
        // Cancels and replaces any running timer so that at most one polls the service.
        _timer?.cancel()
        _timer = null
        val timer = Timer()
        // The first run comes after 10 ms, then one every period ms, each on this Timer's own
        // thread.
        timer.schedule(CountUpTimerTask(), 10L, period)
        _timer = timer
    }

    private fun stopCountUpTimer() {
        _timer?.let {
            it.cancel()
            _timer = null
        }
    }

    //========================================================
    // Dialog
    //========================================================


    private fun showCancelAlertDialog(
        title: String,
        message: String,
        titleButtonCancel: String
    ) {
        // Shown only while attached to an activity; the cancel button just closes the dialog.
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setNegativeButton(
                titleButtonCancel
            ) { _, _ ->
            }
            builder.setTitle(title)
            builder.setMessage(message)
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun showEditTitleAlertDialog() {
        // Check if the record file parameter exists
        val oldFileName = _recordedFileName
        // Needs both the Uri and the display name stored on RECORD_STOP; without them no dialog is
        // shown.
        val oldFilePath = _recordedFilePath
        if (!oldFileName.isNullOrEmpty()
            && !oldFilePath.isNullOrEmpty()
        ) {

            // The field starts with the current title, and the cursor is placed at its end.
            val currentTitle = PCM.getFileTitle(oldFileName)

            val editable = Editable.Factory.getInstance()
                .newEditable(currentTitle)

            val editText = EditText(context).apply {
                this.isSingleLine = true
                setText(editable)
                setSelection((editable ?: "").length)
            }
            activity?.let { activity ->
                val builder = AlertDialog.Builder(activity)
                builder.setPositiveButton(
                    R.string.edit
                ) { _, _ ->
                    val enteredText = editText.text.toString()
                    // 禁則文字チェック
                    val regex = Regex("^.*[\\\\|/|:|\\*|?|\"|<|>|\\|].*\$")
                    // Matches any text containing a backslash, slash, colon, asterisk, question
                    // mark, double quote, less-than, greater-than or vertical bar.
                    val isForbidden = enteredText.matches(regex)
                    if (isForbidden) {
                        // エラー
                        showCancelAlertDialog(
                            getString(R.string.error),
                            getString(R.string.error_unusable_characters),
                            getString(R.string.ok)
                        )
                    }
                    // Empty or forbidden text is never sent for renaming. The error dialog
                    // appears, and the edit dialog still closes as a positive button normally
                    // does.
                    val checkFlag =
                        !(enteredText.isEmpty() || isForbidden)
                    // The suffix taken from the old name is kept, so the user edits only the
                    // title.
                    val newFileName =
                        enteredText + PCM.getSuffix(oldFileName)
                    // Renaming runs on the worker, which clears both fields afterwards; every
                    // other outcome clears them here.
                    if (checkFlag && oldFileName != newFileName) {
                        // rename
                        backgroundHandler?.obtainMessage(
                            PCM.STATUS.RECORD_STOP_AND_EDIT,
                            newFileName
                        )
                            ?.let {
                                backgroundHandler?.sendMessage(it)
                            }
                    } else {
                        // Clear
                        _recordedFileName = null
                        _recordedFilePath = null
                    }
                }
                // Cancelling discards the stored file details, so the next stop starts afresh.
                builder.setNegativeButton(
                    R.string.cancel
                ) { _, _ ->
                    _recordedFilePath = null
                    _recordedFileName = null
                }
                builder.setTitle(getString(R.string.file_name))
                builder.setView(editText)
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Renames the recorded item through its content Uri by setting DISPLAY_NAME. It runs on the
     * worker thread and always clears the stored file details once they were present.
     */
    private fun workEditFileAfterRecord(rename: String) {

        val oldFilePath = _recordedFilePath
        val oldFileName = _recordedFileName
        if (!oldFilePath.isNullOrEmpty()
            && !oldFileName.isNullOrEmpty()
        ) {
            val oldUri = Uri.parse(oldFilePath)
            val values = ContentValues().apply {
                put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    rename
                )
            }
            // Null when detached, and 0 when the provider rejects the Uri or values with
            // IllegalArgumentException.
            val resultCount =
                try {
                    context?.contentResolver?.update(
                        oldUri,
                        values,
                        null,
                        null
                    )
                } catch (e: IllegalArgumentException) {
                    0
                }
            // 後片づけ
            _recordedFileName = null
            _recordedFilePath = null
            // Update Process
            if (1 == resultCount) {
                // A RECORD_STOP broadcast is sent only when exactly one row changed.
                Intent().apply {
                    action = PCM.ACTION.RECORD_STOP
                }.also { intent ->
                    context?.sendBroadcast(intent)
                }
            }
        }
    }

    //========================================================
    // Permissions
    //========================================================
    private fun checkMyPermissions(): Boolean {
        // Returns true only when every needed permission is granted. Otherwise it shows a
        // rationale dialog or launches the system request and returns false, and any grant arrives
        // later through requestPermissionsLauncher. From API 33 the notification permission is
        // also required.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context?.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && context?.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
                && context?.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                true
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // RECORD_AUDIO Permission NG Case
                showPermissionAlert(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    PCM.PERMISSION.ALL
                )
                // The rationale checks run in a fixed order, so only the first matching permission
                // gets a dialog.
                false
            } else if (shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                // POST_NOTIFICATIONS Permission NG Case
                showPermissionAlert(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS
                    ),
                    PCM.PERMISSION.POST_NOTIFICATIONS
                )
                false
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                // READ_PHONE_STATE Permission NG Case
                showPermissionAlert(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE
                    ),
                    PCM.PERMISSION.READ_PHONE_STATE
                )
                false
            } else {
                // With no rationale to show, as on a first request, the system dialog is launched
                // for all three permissions.
                requestPermissionsLauncher.launch(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_PHONE_STATE
                    )
                )
                false
            }
        } else {
            // Before API 33 only recording and phone state are checked.
            if (context?.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && context?.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // Already Granted
                true
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                || shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_PHONE_STATE
                )
            ) {
                // Permission NG(1回目以降)
                showPermissionAlert(
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE
                    ),
                    PCM.PERMISSION.ALL
                )
                false
            } else {
                requestPermissionsLauncher.launch(
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
                )

                false
            }
        }
    }

    /**
     * Registered in a property initializer so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { map ->
            for (element in map) {
                // Only the RECORD_AUDIO entry is acted on; the loop stops there and the other
                // results are not examined.
                if (element.key == Manifest.permission.RECORD_AUDIO) {
                    // A denial with a rationale gets the explanation dialog again. A denial
                    // without one leaves only the system settings screen, opened by
                    // openSystemSettingView.
                    if (element.value) {
                        // Posted through uiHandler rather than calling requestStartRecorderService
                        // directly; the record button is still disabled at this point.
                        uiHandler.sendEmptyMessage(PCM.STATUS.RECORD_REQUEST_START)
                    } else {
                        // rationale ?
                        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            // 説明パターン
                            // RECORD_AUDIO Permission NG Case
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                showPermissionAlert(
                                    arrayOf(
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.POST_NOTIFICATIONS,
                                        Manifest.permission.READ_PHONE_STATE
                                    ),
                                    PCM.PERMISSION.ALL
                                )

                            } else {
                                showPermissionAlert(
                                    arrayOf(
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.READ_PHONE_STATE
                                    ),
                                    PCM.PERMISSION.ALL
                                )
                            }
                        } else {
                            // Show Setting Dialog
                            openSystemSettingView()
                        }
                    }
                    // Loop Exit
                    break
                }
            }
        }

    /**
     * 許可状態に応じたダイアログと共に、許可を求めるダイアログを表示します。
     * @param permissions 許可を求める許可の種類
     * @param requestCode 表示するメッセージの種類
     * 903:ファイルアクセス
     * 902:通話
     * 904:通知の表示
     * 999:オーディオ
     */
    private fun showPermissionAlert(
        permissions: Array<String>,
        requestCode: Int
    ) {
        // Unknown request codes fall back to the general recording message.
        val msg: String = when (requestCode) {
            PCM.PERMISSION.POST_NOTIFICATIONS -> {
                getString(R.string.confirm_permission_post_notification)
            }
            PCM.PERMISSION.READ_EXTERNAL_STORAGE -> {
                getString(R.string.confirm_permission_access_file)
            }
            PCM.PERMISSION.READ_PHONE_STATE -> {
                getString(R.string.confirm_permission_call)
            }
            PCM.PERMISSION.ALL -> {
                getString(R.string.confirm_permission_for_recording)
            }
            else -> {
                getString(R.string.confirm_permission_for_recording)
            }
        }
        activity?.let {
            val builder = AlertDialog.Builder(it)
            // The positive button reruns the system request for the given permissions, and its
            // result comes back to requestPermissionsLauncher.
            builder.setPositiveButton(
                R.string.permission_open_settings
            ) { _, _ ->
                requestPermissionsLauncher.launch(permissions)
            }

            builder.setNegativeButton(
                R.string.cancel
            ) { _, _ ->
            }

            builder.setTitle(getString(R.string.confirm))
            builder.setMessage(msg)

            builder.create()
            builder.show()
        }
    }

    private fun showErrorAlertDialog(code: Int) {
        // For RECORD_UNKNOWN, the dialog's OK resets all settings and tells the service to stop
        // saving to external storage. The other two errors get a plain message dialog.
        if (code == PCM.ERROR.RECORD_UNKNOWN) {
            activity?.let {
                val builder = AlertDialog.Builder(it)
                builder.setNegativeButton(
                    getString(R.string.ok)
                ) { _, _ ->
                    val settings = PCM.resetAllSettings(builder.context)
                    // 外部ファイルへの保存を無効にする
                    iPCMService?.serviceSetPreferenceSaveAtSD(
                        false,
                        settings
                    )
                    backgroundHandler?.sendEmptyMessage(128)
                }
                builder.setTitle(getString(R.string.error))
                builder.setMessage(getString(R.string.error_unknown))
                val dialog = builder.create()
                dialog.show()
            }
        } else if (code == PCM.ERROR.NO_CAPACITY) {
            showCancelAlertDialog(
                getString(R.string.error),
                getString(R.string.error_no_capacity),
                getString(R.string.ok)
            )
        } else if (code == PCM.ERROR.UNAUTHORIZED) {
            // UNAUTHORIZED shows the same text as RECORD_UNKNOWN, but without the settings reset.
            showCancelAlertDialog(
                getString(R.string.error),
                getString(R.string.error_unknown),
                getString(R.string.ok)
            )
        }
    }

    private fun openSystemSettingView() {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            // Opens this app's details page in system settings, where the user can grant
            // permissions by hand.
            builder.setPositiveButton(
                R.string.permission_open_settings
            ) { _, _ ->
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${it.packageName}")
                ).also { intent ->
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }

            builder.setNegativeButton(
                R.string.cancel
            ) { _, _ ->
                // NOP
            }

            builder.setTitle(getString(R.string.confirm))
            builder.setMessage(getString(R.string.please_open_settings_for_permission))
            builder.create()
            builder.show()
        }
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive. Every access
     * re-reads the reference and does nothing once it is cleared.
     */
    private class UIHandler(
        view: RecorderFragment,
        private val weakView: WeakReference<RecorderFragment> =
            WeakReference(view),
    ) : Handler(Looper.getMainLooper()) {

        /**
         * Handles each message in two steps: first the payload by type, then the what code. Status
         * messages from the worker carry RecorderUiParams, so the labels update before buttons and
         * timers change.
         */
        override fun handleMessage(msg: Message) {

            //----------------------------------------
            // For RecorderUIParams
            //----------------------------------------
            when (val obj: Any? = msg.obj) {
                // Messages without a payload (errors without text, RECORD_STOP_AND_EDIT,
                // RECORD_REQUEST_START) go straight to the code switch.
                null -> {
                    // Do nothing
                }
                is RecorderUiParams -> {
                    // Update View
                    weakView.get()?._labelDuration?.text = obj.durationString
                    weakView.get()?._labelMaxTime?.text = obj.maxTimeString
                    weakView.get()?._progressTime?.progress = obj.progress
                    weakView.get()?._progressVolume?.progress = obj.volume
                    // While paused, each refresh flips the duration label, so the 500 ms timer
                    // makes it blink; any other status leaves it visible.
                    if (PCM.STATUS.RECORD_PAUSING == obj.status) {
                        // Blink Duration String
                        val visibility = weakView.get()?._labelDuration?.visibility
                        if (visibility == View.VISIBLE) {
                            weakView.get()?._labelDuration?.visibility = View.INVISIBLE
                        } else {
                            weakView.get()?._labelDuration?.visibility = View.VISIBLE
                        }
                    } else {
                        weakView.get()?._labelDuration?.visibility = View.VISIBLE
                    }
                }
                is PCMFreeSpaceInfo -> {
                    // Arrives with what SET_FREE_SPACE, which has no branch below and reaches the
                    // default handling.
                    weakView.get()?._labelQuality?.text = obj.quality
                    weakView.get()?._labelFreeSpace?.text = obj.freeSpace
                }
                else -> {
                    // NOP
                }
            }

            // Read the handler code
            when (msg.what) {
                // Errors and idle states share one reset: stop polling, show the record button,
                // zero both bars after the payload was applied, and ask the worker for fresh
                // free-space text.
                PCM.ERROR.RECORD_UNKNOWN, PCM.ERROR.NO_CAPACITY, PCM.ERROR.UNAUTHORIZED,
                PCM.STATUS.NULL, PCM.STATUS.RECORD_STOP -> {
                    weakView.get()?.stopCountUpTimer()
                    weakView.get()?.setLiquidOn(false)
                    weakView.get()?._imageButtonRecord
                        ?.setBackgroundResource(R.drawable.background_recorder_button_rec)
                    weakView.get()?._imageButtonRecord?.isEnabled = true
                    weakView.get()?._imageButtonStop?.isEnabled = false
                    // Show Duration String
                    weakView.get()?._labelDuration?.visibility = View.VISIBLE
                    // Reset Progress Bar
                    weakView.get()?._progressVolume?.progress = 0
                    weakView.get()?._progressTime?.progress = 0
                    // Update Remaining Time
                    weakView.get()?.backgroundHandler?.sendEmptyMessage(
                        CALC_FREE_SPACE
                    )
                    // If an Error Occurred Show Alert
                    if (msg.what == PCM.ERROR.UNAUTHORIZED || msg.what == PCM.ERROR.NO_CAPACITY
                        || msg.what == PCM.ERROR.RECORD_UNKNOWN
                    ) {
                        weakView.get()?.showErrorAlertDialog(msg.what)
                    }
                }
                // Forwarded to the host through OnPcmRecorderViewListener; nothing happens if the
                // host does not implement it.
                PCM.STATUS.REBUILD_LOADING -> {
                    weakView.get()?._myViewListener
                        ?.onPcmRecorderViewRequestShowRebuildProgress()
                }
                // Sent without a payload after RECORD_STOP stored the file. The dialog's edit
                // button later sends the same code with the new name to the worker.
                PCM.STATUS.RECORD_STOP_AND_EDIT -> {
                    // Edit File Name
                    weakView.get()?.showEditTitleAlertDialog()
                }
                PCM.STATUS.RECORD_REQUEST_START -> {
                    // Permission Granted, Start Recording
                    weakView.get()?.requestStartRecorderService()
                }
                // Paused: the record drawable offers resuming, stop stays available, and polling
                // drops to every 500 ms.
                PCM.STATUS.RECORD_PAUSING -> {
                    // Show Record Button
                    weakView.get()?._imageButtonRecord?.setBackgroundResource(
                        R.drawable.background_recorder_button_rec
                    )
                    weakView.get()?._imageButtonRecord?.isEnabled = true
                    weakView.get()?._imageButtonStop?.isEnabled = true
                    // Update Remaining Time
                    weakView.get()?.backgroundHandler?.sendEmptyMessage(
                        CALC_FREE_SPACE
                    )
                    // setLiquidOn
                    weakView.get()?.setLiquidOn(true)
                    // Start Count Timer
                    weakView.get()?.startCountUpTimer(500L)
                }
                // Recording: the button shows the pause drawable and polling runs every 200 ms.
                PCM.STATUS.RECORD_RECORDING -> {
                    // Show Pause Button
                    weakView.get()?._imageButtonRecord
                        ?.setBackgroundResource(
                            R.drawable.background_recorder_button_pause
                        )
                    weakView.get()?._imageButtonRecord?.isEnabled = true
                    weakView.get()?._imageButtonStop?.isEnabled = true
                    // Update Remaining Time
                    weakView.get()?.backgroundHandler?.sendEmptyMessage(
                        CALC_FREE_SPACE
                    )
                    // setLiquidOn
                    weakView.get()?.setLiquidOn(true)
                    // Start Count Timer
                    weakView.get()?.startCountUpTimer(200L)
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Runs on the worker thread, so blocking binder, settings and ContentResolver calls happen
     * here, and results go to uiHandler.
     */
    private inner class BackgroundHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {

            when (msg.what) {
                // Errors are relayed unchanged, together with the service's message.
                PCM.ERROR.RECORD_UNKNOWN, PCM.ERROR.NO_CAPACITY, PCM.ERROR.UNAUTHORIZED -> {
                    // Message Relay
                    uiHandler.sendMessage(
                        uiHandler.obtainMessage(
                            msg.what,
                            msg.obj
                        )
                    )
                }
                // Re-checks the service so that a stale rebuild request does not show progress.
                PCM.STATUS.REBUILD_LOADING -> {
                    try {
                        if (iPCMService?.servicePcmStatus == PCM.STATUS.REBUILD_LOADING) {
                            uiHandler.sendEmptyMessage(PCM.STATUS.REBUILD_LOADING)
                        }
                    } catch (e: DeadObjectException) {
                        // Do nothing
                    }
                }
                // Every status and bind code ends in a recomputed RecorderUiParams; only
                // RECORD_STOP may also prepare the rename dialog.
                PCM.STATUS.BIND_SERVICE, PCM.STATUS.RECORD_REQUEST_SET, PCM.STATUS.NULL,
                PCM.STATUS.RECORD_RECORDING, PCM.STATUS.RECORD_PAUSING, PCM.STATUS.RECORD_STOP -> {
                    if (msg.what == PCM.STATUS.RECORD_STOP) {
                        val initEditTitleSettings =
                            context?.let {
                                PreferenceManager
                                    .getDefaultSharedPreferences(it)
                                    .getBoolean(PCM.SETTINGS.KEY_EDIT_TITLE_FINISH, false)
                            } == true
                        // Acts only when title editing after recording is enabled in settings, and
                        // only for a non-empty Uri string in the payload.
                        if (initEditTitleSettings) {
                            // Regist Edit File(Uri & Name)
                            (msg.obj as? String)?.let {
                                if (it.isNotEmpty()) {
                                    // Save Record File Params
                                    _recordedFilePath = it
                                    // 編集用に_display_nameを取得しておく
                                    val projection = arrayOf(
                                        MediaStore.MediaColumns.DISPLAY_NAME
                                    )
                                    // The payload is a content Uri string, and the display name is
                                    // read from it so the dialog can start with the current title.
                                    val table = Uri.parse(it)

                                    context?.applicationContext?.contentResolver?.query(
                                        table,
                                        projection,
                                        null,
                                        null,
                                        null
                                    )?.use { cursor ->
                                        try {
                                            val idx =
                                                cursor.getColumnIndexOrThrow(
                                                    MediaStore.MediaColumns.DISPLAY_NAME
                                                )
                                            // Only the first row is used. If the column is missing
                                            // or there is no row, _recordedFileName is not
                                            // updated.
                                            while (cursor.moveToNext()) {
                                                _recordedFileName = cursor.getString(idx)
                                                break
                                            }
                                        } catch (e: IllegalArgumentException) {
                                            // No operation ;-)
                                        }
                                    }
                                    // Request Edit Title Dialog
                                    uiHandler.sendEmptyMessage(PCM.STATUS.RECORD_STOP_AND_EDIT)
                                }
                            }
                        }
                    }
                    // The reply's code follows the service's live status, not msg.what: an active
                    // session is reported as such, a RECORD_STOP message is answered 300 ms later,
                    // and any other idle result gets RECORD_STOP at once.
                    val recordParams = getRecorderUiParams()
                    if (recordParams.status == PCM.STATUS.RECORD_RECORDING
                        || recordParams.status == PCM.STATUS.RECORD_PAUSING
                    ) {
                        // Update Recordering Info
                        uiHandler.sendMessage(
                            uiHandler.obtainMessage(
                                recordParams.status,
                                recordParams
                            )
                        )
                    } else if (msg.what == PCM.STATUS.RECORD_STOP) {
                        // Update Recordering Info
                        uiHandler.sendMessageDelayed(
                            uiHandler.obtainMessage(
                                PCM.STATUS.RECORD_STOP,
                                recordParams
                            ),
                            300L
                        )
                    } else {
                        // Update Recordering Info
                        uiHandler.sendMessage(
                            uiHandler.obtainMessage(
                                PCM.STATUS.RECORD_STOP,
                                recordParams
                            )
                        )
                    }
                }
                // Null when detached, in which case the labels keep their old text.
                CALC_FREE_SPACE -> {
                    // Calculate Free Space
                    calcFreeSpaceInfo()?.let {
                        // Update Free Space
                        uiHandler.sendMessage(
                            uiHandler.obtainMessage(SET_FREE_SPACE, it)
                        )
                    }
                }
                // Here the code carries a String, the new display name from the edit dialog, and
                // the rename runs off the main thread.
                PCM.STATUS.RECORD_STOP_AND_EDIT -> {
                    // Rename Recorded File
                    (msg.obj as? String)?.let {
                        workEditFileAfterRecord(it)
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }
}
