/*
 * Shows a progress dialog while the bound PCMService rebuilds its database, and forwards the
 * service's progress, completion and error reports to the dialog's views. onCreateDialog starts a
 * worker HandlerThread and then binds; onServiceConnected registers the listener and posts
 * START_REBUILD, so the service is called from the worker rather than the main thread. Service
 * callbacks arrive in mServiceCallback, pass through BackgroundHandler and reach UIHandler on the
 * main looper, which updates the text and progress bar. The Cancel button posts CANCEL_REBUILD the
 * same way, and onDestroyView quits the worker and unbinds.
 */
package com.brasara.android.pcmrecorder

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.RemoteException
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import java.lang.ref.WeakReference

class PCMProgressDialog : DialogFragment() {
    /**
     * UIHandler keeps only a weak reference, so a message handled after the fragment is collected
     * finds null and does nothing.
     */
    private val uiHandler = UIHandler(this)
    /**
     * Null before onCreateDialog and after onDestroyView; every sender uses ?. so callbacks
     * arriving then are silently dropped.
     */
    private var backgroundHandler: BackgroundHandler? = null
    private var backgroundLooper: Looper? = null

    private lateinit var _progressBar: ProgressBar
    private lateinit var _textViewProgressMessage:AppCompatTextView
    /**
     * Written on the main thread by the connection callbacks and read on the worker thread by
     * BackgroundHandler.
     */
    private var iPCMService: IPCMService? = null
    /**
     * Holds what bindService returned, so unbindService is called only after a bind that
     * succeeded.
     */
    private var isBound = false

    companion object {
        const val START_REBUILD = 1
        const val CANCEL_REBUILD = 2
        @JvmStatic
        fun newInstance(message: String):PCMProgressDialog {
            val dialog = PCMProgressDialog()
            val args = Bundle()
            args.putString("message", message)
            dialog.arguments = args
            return dialog
        }
        const val TAG = "PCMSettings"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Binder calls to the service run on this thread, not the main thread; a new thread is
        // made on every onCreateDialog and quit in onDestroyView.
        val handlerThread = HandlerThread("PCMProgressDialogWorkerThread", Process.THREAD_PRIORITY_DISPLAY)
        handlerThread.start()
        backgroundLooper = handlerThread.looper
        backgroundHandler = BackgroundHandler(handlerThread.looper)
        val message = requireArguments().getString("message")

        val view = View.inflate(context, R.layout.pcm_progress_dialog, null)

        _progressBar = view.findViewById(R.id.pcm_progress)
        _textViewProgressMessage = view.findViewById(R.id.pcm_progress_message)
        _textViewProgressMessage.text = message
        val builder = AlertDialog.Builder(requireActivity())

        builder.setNegativeButton(
            getString(R.string.cancel)
        ) {dialog, _ ->
            backgroundHandler?.sendEmptyMessage(CANCEL_REBUILD)
        }
        builder.setView(view)

        // backgroundHandler is already set here, so the START_REBUILD posted from
        // onServiceConnected has a handler to receive it.
        bindPCMService()
        return builder.create()
    }
    override fun onDestroyView() {
        // Cleared before quitting so that service callbacks stop queuing work on a looper that is
        // shutting down; quitSafely still runs messages that are already due.
        backgroundHandler = null
        backgroundLooper?.quitSafely()
        backgroundLooper = null
        unbindPCMService()
        super.onDestroyView()
    }
    override fun onDestroy() {
        super.onDestroy()
    }

    fun setProgressMessage(message:String) {
        _textViewProgressMessage.text = message
    }

    /**
     * Called for both completion and error, so the same text is shown in either case; it also lets
     * the user dismiss the dialog.
     */
    fun completionMyProgress() {
        _textViewProgressMessage.text = getString(R.string.rebuild_db_completed)
        _progressBar.visibility = View.INVISIBLE
        isCancelable = true
    }
    private fun bindPCMService() {
        // An existing connection is reused rather than bound a second time.
        if (iPCMService != null) {
            return
        }
        context?.also { cont ->
            val intent = Intent(cont, PCMService::class.java)
            intent.action = IPCMService::class.java.name
            isBound = cont.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindPCMService() {
        if (isBound) {
            isBound = false
            context?.also { cont ->
                cont.unbindService(serviceConnection)
            }
            iPCMService = null
        }
    }
    private class UIHandler (view: PCMProgressDialog,
                             private val weakView: WeakReference<PCMProgressDialog> = WeakReference(view)
    ) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                // progress text from the service
                PCM.STATUS.REBUILD_PROGRESS -> {
                    msg.obj?.also {
                        if (it is String) {
                            weakView.get()?.setProgressMessage(it)
                        }
                    }
                }
                // rebuild finished or cancelled
                PCM.STATUS.REBUILD_COMPLETION, PCM.STATUS.REBUILD_ERROR -> {
                    weakView.get()?.completionMyProgress()
                }
                else -> {
                    super.handleMessage(msg)
                }
            }
        }
    }
    private inner class BackgroundHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                START_REBUILD -> {
                    try {
                        // Does nothing if the service is not connected yet or was disconnected.
                        iPCMService?.serviceRebuildDBStart()
                    }catch (_: DeadObjectException) {
                    }
                }
                CANCEL_REBUILD -> {
                    try {
                        iPCMService?.serviceRebuildDBStop()
                    }catch (_: DeadObjectException) {
                    }
                }
                PCM.STATUS.REBUILD_PROGRESS -> {
                    // A new message copies what and obj, because msg is recycled once this
                    // handleMessage returns.
                    uiHandler.sendMessage(
                        uiHandler.obtainMessage(msg.what, msg.obj)
                        )
                }
                PCM.STATUS.REBUILD_COMPLETION, PCM.STATUS.REBUILD_ERROR -> {
                    uiHandler.sendEmptyMessage(msg.what)
                }
            }
        }
    }

    private val mServiceCallback: IPCMServiceListener.Stub = object : IPCMServiceListener.Stub() {
        // Runs on a binder thread, so it hops to the worker instead of touching views.
        override fun serviceReceiveMessage(what: Int, message: String) {
            backgroundHandler?.apply {
                sendMessage(obtainMessage(what, message))
            }
        }
    }

    private val serviceConnection = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            try {
                iPCMService = IPCMService.Stub.asInterface(service)
                // Removing first keeps the same callback from being registered twice after a
                // reconnect.
                iPCMService?.serviceRemoveListener(mServiceCallback)
                iPCMService?.serviceAddListener(mServiceCallback)
                backgroundHandler?.sendEmptyMessage(START_REBUILD)
            }catch(_: RemoteException){
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            try {
                iPCMService?.serviceRemoveListener(mServiceCallback)
            }catch(_: RemoteException){
            }
            iPCMService = null
        }
    }
}
