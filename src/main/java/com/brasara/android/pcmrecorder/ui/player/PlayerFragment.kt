/*
 * Lists the recordings in the recorder's MediaStore folder on every external volume and drives
 * PCMService's player through IPCMService. Binder and content-resolver work runs on a
 * HandlerThread through BackgroundHandler; results reach the views on the main thread through
 * UIHandler, keyed by msg.what, which is a local code or a service status or error code. Service
 * events from mCallback queue behind earlier worker requests before being relayed. Loading starts
 * when the binding connects; onDestroyView unbinds and nulls backgroundHandler, so later requests
 * are dropped. While playing, a Timer polls the position every 200 ms.
 */
package com.brasara.android.pcmrecorder.ui.player

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.brasara.android.pcmrecorder.IPCMService
import com.brasara.android.pcmrecorder.IPCMServiceListener
import com.brasara.android.pcmrecorder.PCM
import com.brasara.android.pcmrecorder.PCMPlayerItem
import com.brasara.android.pcmrecorder.PCMPlayerItemManager
import com.brasara.android.pcmrecorder.PCMService
import com.brasara.android.pcmrecorder.R
import com.brasara.android.pcmrecorder.databinding.FragmentPlayerBinding
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class PlayerFragment : Fragment(), PlayerAdapter.OnClickPCMPlaylistCellListener {

    /**
     * Implemented by the host activity, which onAttach casts from the context; a host that doesn't
     * implement it simply gets no callbacks.
     */
    interface OnPlayerFragmentListener {
        fun onChangePlayerSpeed(speedMode: Int)
        fun onChangePlayerLoop(loopMode: Int)
        fun dismissPlayerSort()
    }

    //========================================================
    // Inner Class
    //========================================================
    data class PlayerLoadResult(
        val items: List<PCMPlayerItem>,
        val playingPath: String?,
        val status: Int
    )

    /**
     * Both in milliseconds as the service reports them; setPosition uses duration as the seek
     * bar's max and current as its progress.
     */
    data class PlayerPosition(
        val current: Int,
        val duration: Int
    )

    /**
     * Each tick reads the position off the main thread and posts it to UIHandler. Once the service
     * no longer reports playing, the task cancels its own timer, so a pause or stop ends the
     * polling.
     */
    inner class CountUpTimerTask : TimerTask() {
        override fun run() {
            // Runs on the Timer thread, so the binder calls stay off the main thread.
            val position = getPlayerPosition()
            if (position != null) {
                uiHandler.sendMessage(uiHandler.obtainMessage(PCM.STATUS.REFRESH_PLAYER_UI, position))
            } else {
                // Timer allows cancel from its own task: this run finishes and no further runs
                // happen.
                stopCountUpTimer()
            }
        }
    }

    //========================================================
    // Constants
    //========================================================
    companion object {
        /**
         * Worker and UI codes; they must not collide with the service's codes, which share msg.what.
         */
        const val LOAD_LIST = 1001
        const val FINISH_LOAD = 1002
        /**
         * PLAY carries the row index in arg1 and a copy of the playlist in obj.
         */
        const val PLAY = 1003
        /**
         * SEEK and ADD carry milliseconds in arg1; ADD may be negative.
         */
        const val SEEK = 1004
        const val ADD = 1005
        /**
         * RENAME carries arrayOf(path, newName); DELETE carries the path alone.
         */
        const val RENAME = 1006
        const val DELETE = 1007
        /**
         * SHOW_MESSAGE carries a string resource id in arg1.
         */
        const val SHOW_MESSAGE = 1008

        /**
         * Same rule as the recorder's title dialog: \ / : * ? " < > | are refused.
         */
        val FORBIDDEN_REGEX = Regex("^.*[\\\\|/|:|\\*|?|\"|<|>|\\|].*\$")

        @JvmStatic
        fun newInstance() = PlayerFragment()
    }

    //========================================================
    // Properties
    //========================================================
    private var _myFragmentListener: OnPlayerFragmentListener? = null
    /**
     * Non-null only between onCreateView and onDestroyView; every view access goes through ?., so
     * late messages change nothing.
     */
    private var _binding: FragmentPlayerBinding? = null
    /**
     * Holds the rows (data), their paths (playList) in the same order, and the playing index. It
     * is changed only on the main thread, which is why PLAY hands the worker a copy of playList.
     */
    private val _itemManager = PCMPlayerItemManager()
    private val _adapter = PlayerAdapter(_itemManager)
    /**
     * Set on connection and cleared on disconnect or unbind; also read from the worker and timer
     * threads, so each use handles null.
     */
    private var iPCMService: IPCMService? = null
    private var _isBind = false
    /**
     * At most one Timer at a time; startCountUpTimer cancels the previous one first.
     */
    private var _timer: Timer? = null
    /**
     * Kept so onDestroyView can quit the worker thread.
     */
    private var backgroundLooper: Looper? = null
    private var backgroundHandler: BackgroundHandler? = null
    /**
     * Bound to the main looper, so everything it handles may touch views.
     */
    private val uiHandler = UIHandler(this)

    /**
     * RecorderFragment broadcasts RECORD_STOP after renaming a recording.
     */
    private val recordStopReceiver = object : BroadcastReceiver() {
        // Any RECORD_STOP broadcast reloads the whole list; the intent's extras are not read.
        override fun onReceive(context: Context?, intent: Intent?) {
            requestLoadList()
        }
    }

    //========================================================
    // Callbacks
    //========================================================
    fun playerOnTapTab() {
        // Each tap reloads from MediaStore and shows the spinner until finishLoad hides it.
        requestLoadList()
    }

    fun onClickPlayerSpeed() {
        // The service answers with PLAYER_SPEED_CHANGE, which re-enables the host's button.
        backgroundHandler?.sendEmptyMessage(PCM.SERVICE.PLAYER_SPEED)
    }

    fun onClickPlayerLoop() {
        // As with speed, the service's reply is PLAYER_LOOP_CHANGE, which reaches the host's
        // onChangePlayerLoop.
        backgroundHandler?.sendEmptyMessage(PCM.SERVICE.PLAYER_LOOP)
    }

    fun onClickPlayerSort() {
        // Without an attached activity no dialog is shown.
        val activity = activity ?: return
        val items = arrayOf(
            getString(R.string.sort_date_desc),
            getString(R.string.sort_date_asc),
            getString(R.string.sort_name_asc),
            getString(R.string.sort_name_desc)
        )
        AlertDialog.Builder(activity)
            .setTitle(R.string.sort_by)
            .setItems(items) { _, which ->
                // The saved value is the sort order: 1 to 4 follow the items above.
                val sort = which + 1
                // Saved before sorting, so the next loadPlayerItems uses the same order; for
                // example which 2, name ascending, saves 3.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putInt(PCM.SETTINGS.KEY_PLAYER_SORT, sort).apply()
                // Reorders the rows already in memory instead of querying MediaStore again.
                sortItems(sort)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            // A choice, the cancel button and a back press all end in a dismiss.
            .setOnDismissListener { _myFragmentListener?.dismissPlayerSort() }
            .show()
    }

    override fun onClickPCMPlaylistCell(position: Int) {
        // An out-of-range position gives null and is ignored; a corrupted row shows an error and
        // never reaches the service.
        val item = _itemManager.getItem(position) ?: return
        if (item.isCorrupted) {
            showCancelAlertDialog(getString(R.string.error), getString(R.string.error_broken_file))
            return
        }
        backgroundHandler?.let {
            // The copy keeps a later reload or sort on the main thread from changing the list the
            // worker hands to the service.
            it.sendMessage(it.obtainMessage(PLAY, position, 0, ArrayList(_itemManager.playList)))
        }
    }

    override fun onClickPCMPlaylistCellAccessory(position: Int) {
        val item = _itemManager.getItem(position) ?: return
        val activity = activity ?: return
        val items = arrayOf(
            getString(R.string.rename),
            getString(R.string.delete),
            getString(R.string.share)
        )
        // which 0 renames and 1 deletes; any other choice shares.
        AlertDialog.Builder(activity)
            .setTitle(item.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showRenameAlertDialog(item)
                    1 -> showDeleteAlertDialog(item)
                    else -> shareItem(item)
                }
            }
            .show()
    }

    /**
     * A fresh worker thread is made every time the view is created, matched by quitSafely in
     * onDestroyView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //------------------------------------
        // Init Thread
        //------------------------------------
        val procThread =
            HandlerThread("PlayerViewWorkerThread", Process.THREAD_PRIORITY_DISPLAY)
        // The thread must be started before its looper is read; looper waits until the thread has
        // made it.
        procThread.start()
        backgroundLooper = procThread.looper
        backgroundHandler = BackgroundHandler(procThread.looper)

        val binding = FragmentPlayerBinding.inflate(inflater, container, false)
        _binding = binding

        //------------------------------------
        // Init Widgets
        //------------------------------------
        binding.playerRecyclerView.layoutManager = LinearLayoutManager(context)
        binding.playerRecyclerView.adapter = _adapter
        _adapter.setOnClickCellListener(this)

        binding.playerButtonBack1.text = getString(R.string.player_10)
        binding.playerButtonNext1.text = getString(R.string.player_10)
        binding.playerButtonBack2.text = getString(R.string.player_60)
        binding.playerButtonNext2.text = getString(R.string.player_60)
        // Signed milliseconds: -10000 goes back ten seconds and 60000 forward a minute, applied by
        // the service through servicePlayerAdd.
        binding.playerButtonBack1.setOnClickListener { requestAdd(-10000) }
        binding.playerButtonNext1.setOnClickListener { requestAdd(10000) }
        binding.playerButtonBack2.setOnClickListener { requestAdd(-60000) }
        binding.playerButtonNext2.setOnClickListener { requestAdd(60000) }

        binding.playerButtonPlay.setOnClickListener {
            // With no rows the button does nothing.
            if (_itemManager.count() > 0) {
                // The playing (or last played) row, else the saved index.
                val index = if (_itemManager.playingIndex in 0 until _itemManager.count()) {
                    _itemManager.playingIndex
                } else {
                    // A saved index outside the current rows falls back to 0; for example 7 with 5
                    // rows, or a negative value.
                    PreferenceManager.getDefaultSharedPreferences(it.context)
                        .getInt(PCM.SETTINGS.PLAYER_SELECTED_INDEX, 0)
                        .takeIf { saved -> saved in 0 until _itemManager.count() } ?: 0
                }
                // Goes through the row handler, so a corrupted row gets the same error and the
                // worker decides between toggling and a new start.
                onClickPCMPlaylistCell(index)
            }
        }

        binding.playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set by the timer is not a user move and does not seek.
                if (fromUser) {
                    backgroundHandler?.let {
                        // progress is in milliseconds, because setPosition sets max to the
                        // duration.
                        it.sendMessage(it.obtainMessage(SEEK, progress, 0))
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        //------------------------------------
        // Rename broadcast
        //------------------------------------
        val filter = IntentFilter(PCM.ACTION.RECORD_STOP)
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // keeps out broadcasts from other apps. onDestroyView unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                recordStopReceiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().registerReceiver(recordStopReceiver, filter)
        }

        // The list loads once the service is connected (BIND_SERVICE), so the playing row is known.
        setLoading(true)
        // bindPCMService does nothing while a service is already held.
        bindPCMService()
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? leaves the listener null when the host doesn't implement the interface.
        _myFragmentListener = context as? OnPlayerFragmentListener
    }

    override fun onResume() {
        super.onResume()
        try {
            // Restarts the polling stopped by onPause, but only when the service reports playing;
            // a dead service leaves it off.
            if (iPCMService?.servicePcmStatus == PCM.STATUS.PLAYER_PLAYING) {
                startCountUpTimer()
            }
        } catch (e: DeadObjectException) {
            // Do nothing
        }
    }

    override fun onPause() {
        stopCountUpTimer()
        super.onPause()
    }

    /**
     * The timer stops first so no tick posts into a view being torn down, then the receiver and
     * binding go. backgroundHandler is nulled before quitSafely, so later clicks or callbacks send
     * nothing while work already due still finishes.
     */
    override fun onDestroyView() {
        stopCountUpTimer()
        context?.unregisterReceiver(recordStopReceiver)
        unbindPCMService()
        backgroundHandler = null
        backgroundLooper?.quitSafely()
        backgroundLooper = null
        _binding = null
        super.onDestroyView()
    }

    //========================================================
    // List
    //========================================================
    private fun requestLoadList() {
        // finishLoad hides the spinner again.
        setLoading(true)
        backgroundHandler?.sendEmptyMessage(LOAD_LIST)
    }

    private fun setLoading(loading: Boolean) {
        val visibility = if (loading) View.VISIBLE else View.GONE
        _binding?.playerLayoutProgressMessage?.visibility = visibility
        _binding?.playerProgressLoading?.visibility = visibility
    }

    /**
     * Runs on the worker: every audio entry in Music/Recorder/ of each external volume, sorted by
     * the saved order. Entries that can't be opened are left out by createFromUri.
     */
    private fun loadPlayerItems(): PlayerLoadResult? {
        // Null when the fragment is detached; the worker then posts nothing.
        val context = context?.applicationContext ?: return null
        // Widths of 600 dp and more count as wide; the flag is passed to createFromUri for every
        // row.
        val isWide = context.resources.configuration.screenWidthDp >= 600
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_ADDED
        )
        // RELATIVE_PATH must equal the folder exactly, so files in its subfolders have another
        // RELATIVE_PATH and are not listed.
        val selection = "${MediaStore.Audio.Media.RELATIVE_PATH} = ?"
        val selectionArgs = arrayOf(PCM.SETTINGS.DEFAULT_RELATIVE_PATH)
        val items = mutableListOf<PCMPlayerItem>()
        // Every external volume is queried; rows from any volume but the primary one get true as
        // the fifth argument of createFromUri.
        for (volumeName in MediaStore.getExternalVolumeNames(context)) {
            val contentUri = MediaStore.Audio.Media.getContentUri(volumeName)
            // query may return null, and that volume is then skipped.
            context.contentResolver.query(
                contentUri, projection, selection, selectionArgs, null
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                while (cursor.moveToNext()) {
                    PCMPlayerItemManager.createFromUri(
                        context,
                        ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn)),
                        cursor.getString(nameColumn),
                        // DATE_ADDED is in seconds.
                        cursor.getLong(dateColumn) * 1000L,
                        volumeName != MediaStore.VOLUME_EXTERNAL_PRIMARY,
                        isWide
                    )?.let { items.add(it) }
                }
            }
        }
        // 0 when the user never chose; 0 and any unknown value take the default comparator, newest
        // first. 1 to 4 match the sort dialog's items.
        val sort = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(PCM.SETTINGS.KEY_PLAYER_SORT, 0)
        val comparator: (PCMPlayerItem, PCMPlayerItem) -> Int = when (sort) {
            1 -> PlayerFinishLoadDateDescendingComparator
            2 -> PlayerFinishLoadDateAscendingComparator
            3 -> PlayerFinishLoadNameAscendingComparator
            4 -> PlayerFinishLoadNameDescendingComparator
            else -> PlayerFinishLoadDefaultComparator
        }
        // Comparator(...) wraps the function objects; sortWith is stable, so rows with equal keys
        // keep the query order.
        items.sortWith(Comparator(comparator))
        // The playing path and status are read after the files; if the service is gone the list
        // still loads, with status 0 and nothing marked.
        return try {
            PlayerLoadResult(
                items,
                iPCMService?.servicePlayingPath,
                iPCMService?.servicePcmStatus ?: 0
            )
        } catch (e: RemoteException) {
            PlayerLoadResult(items, null, 0)
        }
    }

    /**
     * Main thread: replaces the rows and marks the playing one.
     */
    private fun finishLoad(result: PlayerLoadResult) {
        // Rows and playList are rebuilt together, so index i means the same entry in both.
        _itemManager.removeAll()
        _itemManager.resetPlayingIndex()
        _itemManager.data.addAll(result.items)
        _itemManager.playList.addAll(result.items.map { it.path })
        // The playing row is found by path, since the reload may have reordered or removed rows;
        // the flag tells playing from paused.
        _itemManager.setPlayingIndexFromPath(result.playingPath, result.status == PCM.STATUS.PLAYER_PLAYING)
        _itemManager.checkPlayingIndex()
        _adapter.notifyDataSetChanged()
        setLoading(false)
        // Also starts or stops the position polling.
        setPlayingState(result.status == PCM.STATUS.PLAYER_PLAYING)
    }

    private fun sortItems(sort: Int) {
        // The same sort numbers as loadPlayerItems, so the dialog choice and the next reload
        // agree.
        val comparator: (PCMPlayerItem, PCMPlayerItem) -> Int = when (sort) {
            1 -> PlayerSortDateDescendingComparator
            2 -> PlayerSortDateAscendingComparator
            3 -> PlayerSortNameAscendingComparator
            4 -> PlayerSortNameDescendingComparator
            else -> PlayerSortDefaultComparator
        }
        // The playing (or paused) entry keeps its index through the sort.
        val playing = _itemManager.data.getOrNull(_itemManager.playingIndex)
        _itemManager.data.sortWith(Comparator(comparator))
        // playList is rebuilt from data so both keep the same order.
        _itemManager.playList.clear()
        _itemManager.playList.addAll(_itemManager.data.map { it.path })
        // The mark is re-applied with the path and isPlaying flag taken before the sort.
        playing?.let { _itemManager.setPlayingIndexFromPath(it.path, it.isPlaying) }
        _adapter.notifyDataSetChanged()
    }

    //========================================================
    // Player
    //========================================================
    private fun requestAdd(milliSec: Int) {
        backgroundHandler?.let {
            it.sendMessage(it.obtainMessage(ADD, milliSec, 0))
        }
    }

    /**
     * Null unless the service is playing; binder calls, so never on the main thread.
     */
    private fun getPlayerPosition(): PlayerPosition? {
        // Three binder calls in turn; any RemoteException, a dead service included, gives null,
        // which makes the timer task stop itself.
        return try {
            val service = iPCMService ?: return null
            if (service.servicePcmStatus == PCM.STATUS.PLAYER_PLAYING) {
                PlayerPosition(service.servicePlayerCurrentPosition, service.servicePlayerDuration)
            } else {
                null
            }
        } catch (e: RemoteException) {
            null
        }
    }

    /**
     * Paused and stopped both show the play icon and stop polling.
     */
    private fun setPlayingState(playing: Boolean) {
        _binding?.playerButtonPlay?.setBackgroundResource(
            if (playing) {
                R.drawable.background_player_button_pause
            } else {
                R.drawable.background_player_button_play
            }
        )
        if (playing) {
            startCountUpTimer()
        } else {
            stopCountUpTimer()
        }
    }

    private fun setPosition(position: PlayerPosition) {
        _binding?.let {
            // max is set before progress because a progress above the old max would be clamped.
            it.playerSeekBar.max = position.duration
            it.playerSeekBar.progress = position.current
            it.playerLabelCurrent.text = getTimeString(position.current)
            it.playerLabelDuration.text = getTimeString(position.duration)
        }
    }

    /**
     * 75000 ms gives "01:15"; an hour or more gives "01:02:05".
     */
    private fun getTimeString(milliSec: Int): String {
        // Integer division drops the leftover milliseconds, so 999 ms shows 00:00.
        val sec = milliSec / 1000
        val hours = sec / 3600
        // Minutes wrap at 60 as the hours take the rest: 7260000 ms is 2 h 1 min, shown as
        // 02:01:00.
        val minutes = sec / 60 % 60
        val seconds = sec % 60
        return if (hours == 0) {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        }
    }

    /**
     * Worker: the entry the service is playing or has paused toggles at its index in the service's
     * list; another entry hands the list to the service when it differs and starts there. The
     * service is started, so playback outlives this fragment's binding. Refused while recording.
     */
    private fun workPlay(index: Int, playList: List<String>) {
        // Without a service the request is simply dropped.
        val service = iPCMService ?: return
        val status = service.servicePcmStatus
        // While recording, or with a recording paused, UIHandler shows a notice and nothing
        // starts.
        if (status == PCM.STATUS.RECORD_RECORDING || status == PCM.STATUS.RECORD_PAUSING) {
            uiHandler.sendMessage(
                uiHandler.obtainMessage(SHOW_MESSAGE, R.string.warning_player_recording, 0)
            )
            return
        }
        startPCMServiceAndPlay()
        val playingPath = service.servicePlayingPath
        val servicePlayList = service.servicePlayList
        // Toggle case: the tapped row is the service's current path and the service's list holds
        // it. The service's own index is used, since its list may be in another order, for example
        // after a sort here.
        if (playingPath != null && playList.getOrNull(index) == playingPath
            && servicePlayList?.contains(playingPath) == true
        ) {
            service.servicePlayerStart(servicePlayList.indexOf(playingPath))
        } else {
            // List equality compares the paths in order, so the list is sent again only when its
            // content or order differs.
            if (servicePlayList != playList) {
                service.serviceSetPlayList(playList)
            }
            service.servicePlayerStart(index)
        }
        // The tapped local index is saved for the play button, also when it only toggled.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).edit()
                .putInt(PCM.SETTINGS.PLAYER_SELECTED_INDEX, index).apply()
        }
    }

    //========================================================
    // Row menu
    //========================================================
    private fun showRenameAlertDialog(item: PCMPlayerItem) {
        val activity = activity ?: return
        // Only the title is edited; when getFileTitle gives null the whole name is used.
        val title = PCM.getFileTitle(item.name) ?: item.name
        val editText = EditText(activity).apply {
            isSingleLine = true
            setText(title)
            setSelection(title.length)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.file_name)
            .setView(editText)
            .setPositiveButton(R.string.edit) { _, _ ->
                val enteredText = editText.text.toString()
                // Matches any text holding a forbidden character, such as a/b; the error shows and
                // nothing is renamed.
                if (enteredText.matches(FORBIDDEN_REGEX)) {
                    showCancelAlertDialog(
                        getString(R.string.error),
                        getString(R.string.error_unusable_characters)
                    )
                    return@setPositiveButton
                }
                // The old name's suffix, or nothing when getSuffix gives null, is put back after
                // the entered title.
                val newName = enteredText + (PCM.getSuffix(item.name) ?: "")
                // An empty title or an unchanged name sends nothing.
                if (enteredText.isNotEmpty() && newName != item.name) {
                    backgroundHandler?.let {
                        it.sendMessage(it.obtainMessage(RENAME, arrayOf(item.path, newName)))
                    }
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    private fun showDeleteAlertDialog(item: PCMPlayerItem) {
        val activity = activity ?: return
        AlertDialog.Builder(activity)
            .setTitle(item.name)
            .setMessage(R.string.delete_file_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                backgroundHandler?.let {
                    it.sendMessage(it.obtainMessage(DELETE, item.path))
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    private fun shareItem(item: PCMPlayerItem) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, Uri.parse(item.path))
            // item.path is a content Uri string; the grant flag lets the chosen app read it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    /**
     * Worker: updates DISPLAY_NAME; anything but one changed row is a failure.
     */
    private fun workRename(path: String, newName: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
        }
        // A detached fragment gives null, and the two caught exceptions give 0; these, and any
        // count but 1, show the rename error.
        val count = try {
            context?.contentResolver?.update(Uri.parse(path), values, null, null)
        } catch (e: IllegalArgumentException) {
            0
        } catch (e: SecurityException) {
            0
        }
        if (count != 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_MESSAGE, R.string.error_fail_rename, 0))
        }
    }

    /**
     * Worker: stops the entry first when it is the one playing, then deletes it.
     */
    private fun workDelete(path: String) {
        try {
            // A failed stop is ignored and the delete still runs.
            if (iPCMService?.servicePlayingPath == path) {
                iPCMService?.servicePlayerStop()
            }
        } catch (e: RemoteException) {
            // Do nothing
        }
        // Failure is judged as in workRename: only exactly one deleted row counts as success.
        val count = try {
            context?.contentResolver?.delete(Uri.parse(path), null, null)
        } catch (e: IllegalArgumentException) {
            0
        } catch (e: SecurityException) {
            0
        }
        if (count != 1) {
            uiHandler.sendMessage(uiHandler.obtainMessage(SHOW_MESSAGE, R.string.error_fail_delete, 0))
        }
    }

    //========================================================
    // Service
    //========================================================
    /**
     * Called on the caller's or a binder thread: code becomes msg.what, text becomes msg.obj.
     */
    private val mCallback: IPCMServiceListener = object : IPCMServiceListener.Stub() {
        // Queued on the worker behind earlier requests; when the view is gone backgroundHandler is
        // null and the event is dropped.
        override fun serviceReceiveMessage(code: Int, message: String?) {
            backgroundHandler?.obtainMessage(code, message)
                ?.let {
                    backgroundHandler?.sendMessage(it)
                }
        }
    }

    private fun bindPCMService() {
        if (iPCMService == null) {
            Intent(context, PCMService::class.java)
                .apply {
                    // The action is IPCMService's class name; PCMService's onBind returns the same
                    // binder whatever the action.
                    action = IPCMService::class.java.name
                }.also { intent ->
                    context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                }
        }
    }

    private fun startPCMServiceAndPlay() {
        context?.let {
            // The PLAY start only makes the service started, since onStartCommand acts on RECORD
            // alone; this keeps playback alive after unbinding.
            it.startService(Intent(it, PCMService::class.java).apply { action = PCM.ACTION.PLAY })
        }
    }

    private fun unbindPCMService() {
        // _isBind is cleared first, the listener is removed before unbindService, and iPCMService
        // is cleared last so later worker calls see null.
        if (_isBind || iPCMService != null) {
            _isBind = false
            try {
                iPCMService?.serviceRemoveListener(mCallback)
            } catch (e: DeadObjectException) {
                // Do nothing
            }
            context?.unbindService(serviceConnection)
            iPCMService = null
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            try {
                iPCMService = IPCMService.Stub.asInterface(iBinder)
                // Runs on the main thread. Removing before adding leaves exactly one registration
                // even when the system reconnects.
                iPCMService?.serviceRemoveListener(mCallback)
                iPCMService?.serviceAddListener(mCallback)
                // BIND_SERVICE loads the list and the playing state.
                backgroundHandler?.sendEmptyMessage(PCM.STATUS.BIND_SERVICE)
                // Set only after registration succeeded.
                _isBind = true
            } catch (e: RemoteException) {
                _isBind = false
            }
        }

        // Called when the service's process dies; the remove call then fails and is ignored. The
        // binding itself stays, so the system may reconnect and call onServiceConnected again.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                iPCMService?.serviceRemoveListener(mCallback)
            } catch (e: RemoteException) {
                // Do nothing
            }
            iPCMService = null
            _isBind = false
        }
    }

    //========================================================
    // Timer
    //========================================================
    private fun startCountUpTimer() {
        // Cancelling first means repeated calls, from onResume and every playing event, still
        // leave a single timer.
        _timer?.cancel()
        val timer = Timer()
        // First tick after 10 ms, then one about every 200 ms on the Timer's own thread.
        timer.schedule(CountUpTimerTask(), 10L, 200L)
        _timer = timer
    }

    private fun stopCountUpTimer() {
        _timer?.cancel()
        _timer = null
    }

    //========================================================
    // Dialog
    //========================================================
    private fun showCancelAlertDialog(title: String, message: String) {
        // No dialog when the fragment has no activity.
        activity?.let {
            AlertDialog.Builder(it)
                .setNegativeButton(getString(R.string.ok)) { _, _ -> }
                .setTitle(title)
                .setMessage(message)
                .show()
        }
    }

    /**
     * Views are reached through a weak reference, so delayed messages don't keep the fragment.
     */
    private class UIHandler(
        view: PlayerFragment,
        private val weakView: WeakReference<PlayerFragment> = WeakReference(view),
    ) : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            // Nothing reaches a fragment that is gone or detached.
            val fragment = weakView.get()?.takeIf { it.isAdded } ?: return
            when (msg.what) {
                // FINISH_LOAD carries the PlayerLoadResult from the worker.
                FINISH_LOAD -> (msg.obj as? PlayerLoadResult)?.let { fragment.finishLoad(it) }
                PCM.STATUS.REFRESH_PLAYER_UI -> {
                    (msg.obj as? PlayerPosition)?.let { fragment.setPosition(it) }
                }
                PCM.STATUS.PLAYER_PLAYING, PCM.STATUS.PLAYER_PAUSING, PCM.STATUS.PLAYER_STOP -> {
                    // A stop resets the position to 0 but keeps the last max, so the bar reads
                    // from 00:00 to the previous length.
                    if (msg.what == PCM.STATUS.PLAYER_STOP) {
                        fragment._itemManager.setRemoveAllPlayingIndex()
                        fragment.setPosition(PlayerPosition(0, fragment._binding?.playerSeekBar?.max ?: 0))
                    } else {
                        // obj is the path from the service; a pause keeps the mark with the
                        // playing flag false.
                        fragment._itemManager.setPlayingIndexFromPath(msg.obj as? String, msg.what == PCM.STATUS.PLAYER_PLAYING)
                        fragment._itemManager.checkPlayingIndex()
                    }
                    fragment._adapter.notifyDataSetChanged()
                    // Only PLAYER_PLAYING starts polling; pause and stop end it.
                    fragment.setPlayingState(msg.what == PCM.STATUS.PLAYER_PLAYING)
                }
                // The mode comes as a decimal string; text that doesn't parse is ignored.
                PCM.STATUS.PLAYER_SPEED_CHANGE -> {
                    (msg.obj as? String)?.toIntOrNull()?.let {
                        fragment._myFragmentListener?.onChangePlayerSpeed(it)
                    }
                }
                PCM.STATUS.PLAYER_LOOP_CHANGE -> {
                    (msg.obj as? String)?.toIntOrNull()?.let {
                        fragment._myFragmentListener?.onChangePlayerLoop(it)
                    }
                }
                // Both errors clear the playing mark and stop polling; only PLAYER_UNKNOWN also
                // shows the broken-file error.
                PCM.ERROR.PLAYER_NO_LIST, PCM.ERROR.PLAYER_UNKNOWN -> {
                    fragment._itemManager.setRemoveAllPlayingIndex()
                    fragment._adapter.notifyDataSetChanged()
                    fragment.setPlayingState(false)
                    if (msg.what == PCM.ERROR.PLAYER_UNKNOWN) {
                        fragment.showCancelAlertDialog(
                            fragment.getString(R.string.error),
                            fragment.getString(R.string.error_broken_file)
                        )
                    }
                }
                SHOW_MESSAGE -> {
                    // The recording warning gets the notice title; every other resource id is
                    // shown as an error.
                    fragment.showCancelAlertDialog(
                        fragment.getString(
                            if (msg.arg1 == R.string.warning_player_recording) {
                                R.string.notice
                            } else {
                                R.string.error
                            }
                        ),
                        fragment.getString(msg.arg1)
                    )
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * inner, so it reaches the fragment's fields; its looper is the worker thread made in
     * onCreateView.
     */
    private inner class BackgroundHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Binder calls: a dead service just drops the request.
            try {
                handleWork(msg)
            } catch (e: RemoteException) {
                // Do nothing
            }
        }

        private fun handleWork(msg: Message) {
            when (msg.what) {
                // The first load after connecting and every later reload go the same way.
                PCM.STATUS.BIND_SERVICE, LOAD_LIST -> {
                    loadPlayerItems()?.let {
                        uiHandler.sendMessage(uiHandler.obtainMessage(FINISH_LOAD, it))
                    }
                }
                // arg1 is the row index and obj the copied playlist.
                PLAY -> {
                    @Suppress("UNCHECKED_CAST")
                    (msg.obj as? List<String>)?.let { workPlay(msg.arg1, it) }
                }
                // Direct binder calls; any reply from the service comes back through mCallback.
                SEEK -> iPCMService?.servicePlayerSeek(msg.arg1)
                ADD -> iPCMService?.servicePlayerAdd(msg.arg1)
                PCM.SERVICE.PLAYER_SPEED -> iPCMService?.servicePlayerSpeed()
                PCM.SERVICE.PLAYER_LOOP -> iPCMService?.servicePlayerLoop()
                RENAME -> {
                    (msg.obj as? Array<*>)?.let {
                        workRename(it[0] as String, it[1] as String)
                        // The reload is queued behind this message and runs whether the rename
                        // worked or not.
                        sendEmptyMessage(LOAD_LIST)
                    }
                }
                DELETE -> {
                    (msg.obj as? String)?.let {
                        workDelete(it)
                        sendEmptyMessage(LOAD_LIST)
                    }
                }
                // Service reports are relayed to the views.
                PCM.STATUS.PLAYER_PLAYING, PCM.STATUS.PLAYER_PAUSING, PCM.STATUS.PLAYER_STOP,
                PCM.STATUS.PLAYER_SPEED_CHANGE, PCM.STATUS.PLAYER_LOOP_CHANGE,
                PCM.ERROR.PLAYER_NO_LIST, PCM.ERROR.PLAYER_UNKNOWN -> {
                    // obj is the service's text: a path, a mode number or an error message.
                    uiHandler.sendMessage(uiHandler.obtainMessage(msg.what, msg.obj))
                }
                PCM.STATUS.PLAYER_SEEK_CHANGE -> {
                    // A seek refreshes the position at once, paused or not.
                    iPCMService?.let {
                        // Read even when paused, unlike getPlayerPosition, which needs the playing
                        // status.
                        PlayerPosition(it.servicePlayerCurrentPosition, it.servicePlayerDuration)
                    }?.let {
                        uiHandler.sendMessage(uiHandler.obtainMessage(PCM.STATUS.REFRESH_PLAYER_UI, it))
                    }
                }
                else -> super.handleMessage(msg)
            }
        }
    }
}
