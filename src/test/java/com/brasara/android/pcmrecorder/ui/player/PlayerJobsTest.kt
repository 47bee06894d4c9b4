/*
 * Exercises the Player tab end to end against wav entries that Host puts into the media provider.
 * Each test starts MainActivity, selects tab 1 and waits for the list to load, then taps rows,
 * buttons and dialogs while watching PCMManager's status, position and path. Playback runs on the
 * app's own threads while the local idle moves the main looper's clock, so tests alternate clicks,
 * waitUntil polls and clock moves. setUp gives the three recordings fixed DATE_ADDED values so
 * that every sort order is predictable. tearDown destroys the activity if it is still alive and
 * stops PCMService, so playback from one test does not carry into the next.
 */
package com.brasara.android.pcmrecorder.ui.player

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brasara.android.pcmrecorder.MainActivity
import com.brasara.android.pcmrecorder.PCM
import com.brasara.android.pcmrecorder.PCMManager
import com.brasara.android.pcmrecorder.PCMService
import com.brasara.android.pcmrecorder.R
import com.brasara.android.pcmrecorder.waitUntil
import com.brasara.android.pcmrecorder.host.Host
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
// Tall enough to lay out every row.
@Config(qualifiers = "w360dp-h1600dp")
class PlayerJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned by start(), which every test calls before tearDown reads it.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter, so each access reads the activity currently held by the controller.
     */
    private val activity get() = controller.get()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * These are the content URIs of the setUp recordings. Tests compare them with the playing
     * path, the renamed file and the shared stream.
     */
    private lateinit var a: Uri
    private lateinit var b: Uri
    private lateinit var c: Uri

    @Before
    fun setUp() {
        // Must run before the wav helpers, because they go through Host.
        Host.install(app)
        // Added oldest first: b (20 s, 44.1 kHz stereo), a (75 s, 8 kHz), c (3 s, 16 kHz).
        b = wav("b.wav", 20.0, 44100, 2, 100)
        a = wav("a.wav", 75.0, 8000, 1, 200)
        c = wav("c.wav", 3.0, 16000, 1, 300)
    }

    @After
    fun tearDown() {
        // A test may already have destroyed the activity to show that playback outlives it, so the
        // lifecycle is only driven down while the activity is alive.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        // Stops the started service, then gives its threads 100 ms to wind down.
        app.stopService(Intent(app, PCMService::class.java))
        idle(100)
    }

    /**
     * DATE_ADDED is overwritten after the insert. With b at 100, a at 200 and c at 300, the
     * unsorted default lists newest first: c, a, b.
     */
    private fun wav(name: String, seconds: Double, rate: Int, channels: Int, added: Long): Uri =
        Host.putWav(name, seconds, rate, channels).also {
            Host.provider.update(it, ContentValues().apply { put(MediaStore.MediaColumns.DATE_ADDED, added) }, null, null)
        }

    /** Moves the clock (and so playback) on by [ms], with at most 20 ms of real time. */
    private fun idle(ms: Long = 20) = com.brasara.android.pcmrecorder.idle(ms, minOf(ms, 20))

    /**
     * The caller chooses the view type at the call site.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private val list get() = view<RecyclerView>(R.id.player_recycler_view)
    private val current get() = view<TextView>(R.id.player_label_current).text.toString()
    /**
     * This is true while the progress message is visible, meaning the list is still loading.
     */
    private val loading get() = view<View>(R.id.player_layout_progress_message).visibility == View.VISIBLE
    private val status get() = PCMManager.getManagerStatus()
    /**
     * findViewHolderForAdapterPosition only finds rows that have been laid out; the tall screen
     * qualifier lets every row fit on screen.
     */
    private fun row(i: Int) = list.findViewHolderForAdapterPosition(i) as PlayerViewHolder
    private fun titles() = (0 until list.adapter!!.itemCount).map { row(it).titleView.text.toString() }
    /**
     * The player marks the playing entry by selecting its cell, so this returns the indexes of the
     * marked rows.
     */
    private fun playingRows() = (0 until list.adapter!!.itemCount).filter { row(it).cell.isSelected }
    /**
     * Compares the resource id that the background drawable was created from, as recorded by
     * Robolectric's drawable shadow.
     */
    private fun shows(v: View, drawable: Int) = shadowOf(v.background).createdFromResId == drawable

    /** Starts MainActivity with [saved] preferences and opens the Player tab showing [rows] rows. */
    private fun start(rows: Int = 3, saved: Map<String, Int> = emptyMap()) {
        // The values are committed before the activity is built so they are already stored when
        // the player first reads them.
        prefs.edit().apply { saved.forEach { (k, v) -> putInt(k, v) } }.commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        view<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        // Items arrive asynchronously, so the wait needs the adapter count, the laid-out child
        // count and a hidden loader all at once.
        waitUntil("$rows rows") { list.adapter?.itemCount == rows && list.childCount == rows && !loading }
    }

    /**
     * Polls until PCMManager reports the expected status, then idles once more so that UI updates
     * posted after the status change can run.
     */
    private fun tap(i: Int, expect: Int) {
        row(i).cell.performClick()
        waitUntil("status $expect") { status == expect }
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Builds the item view from the dialog's adapter and routes it through performItemClick, so
     * the dialog's own click listener fires.
     */
    private fun chooseInDialog(item: Int) {
        val listView = latestDialog().listView
        listView.performItemClick(listView.adapter.getView(item, null, listView), item, item.toLong())
        idle()
    }

    /**
     * As used below, item 0 renames, item 1 deletes and item 2 shares.
     */
    private fun rowMenu(i: Int, item: Int) {
        row(i).buttonAccessoryMenu.performClick()
        idle()
        chooseInDialog(item)
    }

    /** Renames row [i] through its menu; returns the name the dialog was prefilled with. */
    private fun rename(i: Int, name: String): String {
        rowMenu(i, 0)
        val dialog = latestDialog()
        // The rename field has no known id, so it is found by walking the window's view tree.
        val edit = editText(dialog.window!!.decorView)!!
        val prefilled = edit.text.toString()
        edit.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return prefilled
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree holds none.
     */
    private fun editText(v: View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
        else -> null
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Gives false when no dialog was shown, when it is not an AlertDialog, or when it is already
     * dismissed. Otherwise it compares the dialog's message with the string resource.
     */
    private fun dialogSays(text: Int) =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { message(it) } == app.getString(text)

    @Test
    fun listShowsRecordingsInSavedOrderAndReloads() {
        // d.wav goes on a removable volume and elsewhere.wav under Music/. With sort 3 the list
        // shows a to d, so elsewhere.wav is left out and there are four rows.
        val sd = Host.addRemovableVolume()
        Host.putWav("d.wav", 1.0, volume = sd)
        Host.putWav("elsewhere.wav", 1.0, relativePath = "Music/")
        start(4, mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        assertEquals(listOf("a.wav", "b.wav", "c.wav", "d.wav"), titles())
        // Durations are shown as mm:ss, so 75 s becomes 01:15.
        assertEquals(listOf("01:15", "00:20", "00:03", "00:01"), (0..3).map { row(it).timeView.text.toString() })
        // The rate appears in kHz with a decimal only when one is needed (44.1 against 8 and 16),
        // followed by the channel count.
        assertEquals(listOf("8kHz／1ch", "44.1kHz／2ch", "16kHz／1ch"), (0..2).map { row(it).qualityView.text.toString() })
        // Only the entry on the removable volume shows its SD image.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE), (0..3).map { row(it).imageViewSD.visibility })

        // The recorder's rename broadcasts RECORD_STOP; a tap on the Player tab reloads too.
        Host.putWav("e.wav", 1.0)
        app.sendBroadcast(Intent(PCM.ACTION.RECORD_STOP))
        waitUntil("5 rows") { list.adapter?.itemCount == 5 }
        Host.putWav("f.wav", 1.0)
        // Leaving the Player tab and coming back triggers the second reload.
        view<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        view<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        waitUntil("6 rows") { list.adapter?.itemCount == 6 }
    }

    @Test
    fun tapPlaysAndSecondTapPauses() {
        // Sort 3 puts a.wav (75 s) at row 0.
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        val play = view<ImageButton>(R.id.player_button_play)
        assertTrue(shows(play, R.drawable.background_player_button_play))
        tap(0, PCM.STATUS.PLAYER_PLAYING)
        waitUntil("row 0 marked") { playingRows() == listOf(0) && shows(play, R.drawable.background_player_button_pause) }
        // The tapped index is saved as the selected entry.
        assertEquals(0, prefs.getInt(PCM.SETTINGS.PLAYER_SELECTED_INDEX, -1))
        // 3000 ms of clock moves the position label to 00:03.
        idle(3000)
        waitUntil("00:03") { current == "00:03" }
        assertEquals("01:15", view<TextView>(R.id.player_label_duration).text.toString())

        tap(0, PCM.STATUS.PLAYER_PAUSING)
        waitUntil("paused") { playingRows().isEmpty() && shows(play, R.drawable.background_player_button_play) }
        // Reads the paused position and checks that it does not move over the next 2 s of clock.
        val at = PCMManager.getManagerPlayerCurrentPosition()
        idle(2000)
        assertEquals(at, PCMManager.getManagerPlayerCurrentPosition())
        // Play resumes the same entry; another row switches to it.
        play.performClick()
        waitUntil("resumed") { status == PCM.STATUS.PLAYER_PLAYING && playingRows() == listOf(0) }
        tap(1, PCM.STATUS.PLAYER_PLAYING)
        // Switching rows changes the playing path to b's URI string and the saved index to 1.
        waitUntil("row 1 marked") { playingRows() == listOf(1) && PCMManager.getManagerPlayingFilePath() == b.toString() }
        assertEquals(1, prefs.getInt(PCM.SETTINGS.PLAYER_SELECTED_INDEX, -1))

        // Playback outlives MainActivity: the started service keeps playing.
        controller.pause().stop().destroy()
        // Status and the service are read from PCMManager and Host, and neither is tied to the
        // destroyed activity.
        idle(100)
        assertEquals(PCM.STATUS.PLAYER_PLAYING, status)
        assertTrue(Host.service(PCMService::class.java) != null)
    }

    @Test
    fun seekButtonsAndBarMoveThePosition() {
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        tap(0, PCM.STATUS.PLAYER_PLAYING)
        tap(0, PCM.STATUS.PLAYER_PAUSING)
        val bar = view<SeekBar>(R.id.player_seek_bar)
        val p0 = PCMManager.getManagerPlayerCurrentPosition()
        // Each press waits until both PCMManager and the seek bar report the expected position.
        fun press(id: Int, expect: Int) {
            view<View>(id).performClick()
            waitUntil("position $expect") { PCMManager.getManagerPlayerCurrentPosition() == expect && bar.progress == expect }
        }
        press(R.id.player_button_next1, p0 + 10000)
        assertEquals("00:10", current)
        press(R.id.player_button_next2, p0 + 70000)
        press(R.id.player_button_back1, p0 + 60000)
        press(R.id.player_button_back2, p0)
        // The bar's maximum is a's 75 s in milliseconds.
        assertEquals(75000, bar.max)
        // Calls the listener directly with fromUser set to true, as a drag would.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 30000, true)
        waitUntil("seek to 30 s") { PCMManager.getManagerPlayerCurrentPosition() == 30000 && current == "00:30" }
        // The button labels carry the step sizes: next1 reads 10 and back2 reads 60.
        assertEquals(listOf("10", "60"), listOf(R.id.player_button_next1, R.id.player_button_back2).map {
            view<TextView>(it).text.toString().filter(Char::isDigit)
        })
    }

    @Test
    fun speedButtonCyclesIconPlaybackAndSavedValue() {
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        val button = view<View>(R.id.main_activity_button_play_speed)
        val icons = listOf(
            R.drawable.ic_vector_player_speed_125, R.drawable.ic_vector_player_speed_15,
            R.drawable.ic_vector_player_speed_2, R.drawable.ic_vector_player_speed_05,
            R.drawable.ic_vector_player_speed_075, R.drawable.ic_vector_player_speed_1
        )
        for ((i, icon) in icons.withIndex()) {
            button.performClick()
            assertFalse(button.isEnabled)
            waitUntil("speed ${(i + 1) % 6}") { button.isEnabled }
            assertEquals((i + 1) % 6, prefs.getInt(PCM.SETTINGS.KEY_PLAYER_SPEED, -1))
            assertTrue(shows(button, icon))
        }
        // One more press brings back index 1, which is 1.25x.
        button.performClick()
        waitUntil("1.25x") { button.isEnabled }
        tap(0, PCM.STATUS.PLAYER_PLAYING)
        val p0 = PCMManager.getManagerPlayerCurrentPosition()
        // At 1.25x, 4000 ms of clock should advance the position by 5000 ms, within 150 ms.
        idle(4000)
        assertEquals(5000.0, (PCMManager.getManagerPlayerCurrentPosition() - p0).toDouble(), 150.0)

        // A change while paused keeps the player paused.
        tap(0, PCM.STATUS.PLAYER_PAUSING)
        // Moves from index 1 to index 2, which is 1.5x.
        button.performClick()
        waitUntil("1.5x") { button.isEnabled }
        assertEquals(PCM.STATUS.PLAYER_PAUSING, status)
    }

    @Test
    fun loopButtonCyclesIconEndOfTrackAndSavedValue() {
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        val button = view<View>(R.id.main_activity_button_play_loop)
        assertTrue(shows(button, R.drawable.ic_baseline_repeat_one_off_24))
        // Mode 0: the 3 s track stops at its end.
        tap(2, PCM.STATUS.PLAYER_PLAYING)
        idle(3500)
        // The tests treat status 0 as stopped.
        waitUntil("stopped") { status == 0 && playingRows().isEmpty() }
        button.performClick()
        waitUntil("loop 1") { button.isEnabled }
        assertEquals(1, prefs.getInt(PCM.SETTINGS.KEY_PLAYER_LOOP, -1))
        assertTrue(shows(button, R.drawable.ic_baseline_repeat_one_24))
        // Mode 1: the track repeats.
        tap(2, PCM.STATUS.PLAYER_PLAYING)
        // 7 s of clock is more than two runs of the 3 s track.
        idle(7000)
        assertEquals(PCM.STATUS.PLAYER_PLAYING, status)
        waitUntil("c still marked") { playingRows() == listOf(2) }
        for ((mode, icon) in listOf(2 to R.drawable.ic_baseline_repeat_off_24, 3 to R.drawable.ic_baseline_repeat_24,
            0 to R.drawable.ic_baseline_repeat_one_off_24)) {
            button.performClick()
            waitUntil("loop $mode") { button.isEnabled }
            assertEquals(mode, prefs.getInt(PCM.SETTINGS.KEY_PLAYER_LOOP, -1))
            assertTrue(shows(button, icon))
        }
    }

    @Test
    fun loopMode2StopsWhenBackAtTheStartingEntry() {
        // In mode 2 the player moves on through the list in order, wraps around to the top, and
        // stops on coming back to the entry where it started.
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3, PCM.SETTINGS.KEY_PLAYER_LOOP to 2))
        // Starting at b: b, c, then a (wrapping to the top), then stop.
        tap(1, PCM.STATUS.PLAYER_PLAYING)
        // b lasts 20 s, and the extra 100 ms leaves room for the switch.
        idle(20100)
        waitUntil("c playing") { playingRows() == listOf(2) }
        // c lasts 3 s.
        idle(3100)
        waitUntil("a playing") { playingRows() == listOf(0) }
        // a lasts 75 s. The next entry would be b, where playback began, so it stops instead.
        idle(75100)
        waitUntil("stopped") { status == 0 && playingRows().isEmpty() }
        assertTrue(shows(view(R.id.player_button_play), R.drawable.background_player_button_play))
    }

    @Test
    fun sortDialogReordersSavesAndReloadsInThatOrder() {
        // The default order is c, a, b. Dialog choices 0 to 3 are saved as sort values 1 to 4, and
        // orders holds the titles expected for each choice. Visiting 3, 1, 2, 0 makes every choice
        // change the list.
        start()
        assertEquals(listOf("c.wav", "a.wav", "b.wav"), titles())
        // In the default order, row 1 is a.wav.
        tap(1, PCM.STATUS.PLAYER_PLAYING)
        val button = view<View>(R.id.main_activity_button_sort)
        val orders = listOf(
            listOf("c.wav", "a.wav", "b.wav"), listOf("b.wav", "a.wav", "c.wav"),
            listOf("a.wav", "b.wav", "c.wav"), listOf("c.wav", "b.wav", "a.wav")
        )
        for (which in listOf(3, 1, 2, 0)) {
            button.performClick()
            // The button stays disabled while its dialog is open and is enabled again once a
            // choice is made.
            assertFalse(button.isEnabled)
            idle()
            chooseInDialog(which)
            assertTrue(button.isEnabled)
            assertEquals(which + 1, prefs.getInt(PCM.SETTINGS.KEY_PLAYER_SORT, -1))
            assertEquals(orders[which], titles())
            // The playing entry keeps its mark wherever it moved.
            assertEquals(listOf(orders[which].indexOf("a.wav")), playingRows())
            // Leaving the tab and returning reloads from the provider, and the saved sort must
            // give the same order.
            view<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
            view<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
            idle(200)
            waitUntil("reloaded") { list.adapter?.itemCount == 3 && !loading }
            assertEquals(orders[which], titles())
        }
        // a moves to the top; a tap on it pauses it where it is.
        button.performClick()
        idle()
        // Choice 2 sorts by name, which puts a.wav at row 0.
        chooseInDialog(2)
        val at = PCMManager.getManagerPlayerCurrentPosition()
        tap(0, PCM.STATUS.PLAYER_PAUSING)
        // The position after the pause must be within 100 ms of the one read before the tap.
        assertEquals(at.toDouble(), PCMManager.getManagerPlayerCurrentPosition().toDouble(), 100.0)
        button.performClick()
        idle()
        // Cancelling the dialog without a choice must also re-enable the button.
        latestDialog().cancel()
        idle()
        assertTrue(button.isEnabled)
    }

    @Test
    fun rowMenuRenamesDeletesAndShares() {
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        // The rename field is prefilled with the name minus .wav. The file becomes memo.wav in the
        // same Music/Recorder folder and sorts last.
        assertEquals("a", rename(0, "memo"))
        waitUntil("renamed") { titles() == listOf("b.wav", "c.wav", "memo.wav") }
        assertTrue(Host.fileOf(a)!!.path.endsWith("Music/Recorder/memo.wav"))

        // After the rename, b.wav is row 0. Confirming the delete removes its entry, so Host no
        // longer finds a file for it.
        rowMenu(0, 1)
        val confirm = latestDialog()
        assertEquals(app.getString(R.string.delete_file_confirm), message(confirm))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("deleted") { titles() == listOf("c.wav", "memo.wav") }
        assertNull(Host.fileOf(b))

        rowMenu(1, 2)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/*", send.type)
        @Suppress("DEPRECATION")
        assertEquals(a, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun renameRefusesForbiddenAndEmptyNames() {
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        // Each of the nine characters is refused with an error dialog. The empty name and the
        // unchanged name "a" must then leave the list and the provider's display names as they
        // were.
        for (ch in listOf("\\", "/", ":", "*", "?", "\"", "<", ">", "|")) {
            rename(0, "x${ch}y")
            assertEquals(app.getString(R.string.error_unusable_characters), message(latestDialog()))
            latestDialog().dismiss()
        }
        rename(0, "")
        rename(0, "a")
        // Gives any rename work time to finish before both lists are compared.
        idle(300)
        assertEquals(listOf("a.wav", "b.wav", "c.wav"), titles())
        // The display names are sorted by their string form, so the order of the provider's
        // entries does not matter.
        assertEquals(listOf("a.wav", "b.wav", "c.wav"), Host.entries().map { it[MediaStore.MediaColumns.DISPLAY_NAME] }.sortedBy { it.toString() })
    }

    @Test
    fun deletingThePlayingEntryStopsItFirst() {
        // Deleting the entry that is playing must stop playback, bring status to 0, reset the play
        // button and remove the file.
        start(saved = mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        tap(0, PCM.STATUS.PLAYER_PLAYING)
        rowMenu(0, 1)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("deleted and stopped") { titles() == listOf("b.wav", "c.wav") && status == 0 }
        assertTrue(shows(view(R.id.player_button_play), R.drawable.background_player_button_play))
        assertNull(Host.fileOf(a))
    }

    @Test
    fun brokenFileShowsErrorInsteadOfPlaying() {
        // The file's bytes are replaced with text, and zz.wav sorts last, at row 3. A tap must
        // show the broken-file dialog and leave the status at 0.
        Host.putWav("zz.wav", 1.0).also { Host.fileOf(it)!!.writeText("not a wave file") }
        start(4, mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        row(3).cell.performClick()
        waitUntil("broken file error") { dialogSays(R.string.error_broken_file) }
        assertEquals(0, status)
    }

    @Test
    fun damagedWavIsRepairedWhenListed() {
        // Sizes never written, and a LIST chunk (its size lost too) whose text holds "dat".
        val file = Host.fileOf(Host.putWav("zz.wav", 1.0))!!
        // Zeroes the RIFF size (bytes 4 to 8) and the data size (40 to 44). Inserting 12 bytes at
        // 36 moves the data id to 48 and its size field to 52, so samples start at 56. Listing
        // must write the RIFF size back as length - 8 and the data size as length - 56.
        val wav = file.readBytes().also { it.fill(0, 4, 8); it.fill(0, 40, 44) }
        file.writeBytes(wav.copyOfRange(0, 36) + "LIST\u0000\u0000\u0000\u0000date".toByteArray() + wav.copyOfRange(36, wav.size))
        start(4, mapOf(PCM.SETTINGS.KEY_PLAYER_SORT to 3))
        // Only the first 56 bytes, the header after repair, are read.
        val header = ByteBuffer.wrap(file.readBytes(), 0, 56).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(file.length() - 8, header.getInt(4).toLong())
        assertEquals("data", String(file.readBytes(), 48, 4))
        assertEquals(file.length() - 56, header.getInt(52).toLong())
    }

    @Test
    fun tapWhileRecordingShowsWarning() {
        // With both permissions granted, a RECORD action on PCMService starts recording. A tap on
        // a row then only shows the warning, and recording continues until it is stopped through
        // PCMManager.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        start()
        app.startService(Intent(app, PCMService::class.java).setAction(PCM.ACTION.RECORD))
        waitUntil("recording") { status == PCM.STATUS.RECORD_RECORDING }
        row(0).cell.performClick()
        waitUntil("warning") { dialogSays(R.string.warning_player_recording) }
        assertEquals(PCM.STATUS.RECORD_RECORDING, status)
        PCMManager.manageRecordStop()
        waitUntil("recording stopped") { status == 0 }
        app.stopService(Intent(app, PCMService::class.java))
    }
}
