/*
 * Checks recording from MainActivity's recorder screen under Robolectric. The tests cover the WAV
 * header and length, pause and resume into one file, pausing on a ringing call, the rename dialog,
 * mic-level scaling, settings refused while recording, and the AAC unlock. Each test first calls
 * start, which writes preferences before building the activity, and then drives Record and Stop
 * through tapRecord, record and tapStop, which wait on PCMManager's status and on the buttons'
 * enabled state. Results are read back from Host's entries under Music/Recorder/ and from the
 * files' bytes through header and samples.
 */
package com.brasara.android.pcmrecorder

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaRecorder
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceManager
import com.brasara.android.pcmrecorder.host.Host
import com.brasara.android.pcmrecorder.ui.settings.SettingsActivity
import com.brasara.android.pcmrecorder.ui.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Recording jobs and their notification, each started from MainActivity's recorder screen. */
@RunWith(RobolectricTestRunner::class)
class RecorderJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        Host.install(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_PHONE_STATE
        )
    }

    @After
    fun tearDown() {
        // The isInitialized check covers a test that fails before start; the destroyed check
        // covers recordWritesWavOfTheSettingsInTheForeground, which destroys the activity itself.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        // The service is stopped as well, since a test may leave it running after its activity is
        // gone.
        app.stopService(Intent(app, PCMService::class.java))
        idle(100)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private val recordButton get() = view<View>(R.id.recorder_btn_rec)
    private val stopButton get() = view<View>(R.id.recorder_btn_stop)
    private val duration get() = view<TextView>(R.id.recorder_duration)
    /**
     * tapStop reads a status of 0 as stopped.
     */
    private val status get() = PCMManager.getManagerStatus()

    private fun setPrefs(vararg prefs: Pair<String, Any>) {
        // commit writes synchronously, so the preferences are in place before start builds the
        // activity that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
            // Booleans and Ints keep their types, as KEY_RECORD_MIC_LEVEL to 7 does; any other
            // value is stored as text, so list settings get strings such as "16000".
            prefs.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else if (v is Int) putInt(k, v) else putString(k, "$v") }
        }.commit()
    }

    private fun start(vararg prefs: Pair<String, Any>) {
        setPrefs(*prefs)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("Record enabled") { recordButton.isEnabled }
    }

    /** Taps Record and waits for the recorder to reach [expect], recording or paused. */
    private fun tapRecord(expect: Int = PCM.STATUS.RECORD_RECORDING) {
        recordButton.performClick()
        // The test waits for both the status and an enabled Stop button, so the screen has caught
        // up with the service before the next tap.
        waitUntil("status $expect") { status == expect && stopButton.isEnabled }
    }

    private fun record(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Keeps calling idle until ms of wall-clock time have passed, so the recorder runs for
        // real time rather than under an advanced clock.
        while (System.currentTimeMillis() < end) idle()
    }

    private fun tapStop() {
        stopButton.performClick()
        waitUntil("stopped") { status == 0 && recordButton.isEnabled && !stopButton.isEnabled }
    }

    private fun recordings() = Host.entries().filter { it["relative_path"] == "Music/Recorder/" }
    /**
     * single() fails when more than one recording exists, so only tests that make exactly one
     * recording use this.
     */
    private fun recording() = File(recordings().single()["_data"] as String)

    /** [sample rate, channels, bits, RIFF size, data size], after checking the header's fixed fields. */
    private fun header(file: File): List<Int> {
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 4 to 7 hold the RIFF size, which changes from file to file, so they are masked
        // before the fixed tags in bytes 0 to 15 are compared.
        assertEquals("RIFF....WAVEfmt ", String(bytes, 0, 16, Charsets.ISO_8859_1).replaceRange(4, 8, "...."))
        assertEquals("data", String(bytes, 36, 4, Charsets.ISO_8859_1))
        // Standard 44-byte header offsets: channels at 22, sample rate at 24, bits per sample at
        // 34.
        val (rate, channels, bits) = listOf(b.getInt(24), b.getShort(22).toInt(), b.getShort(34).toInt())
        // The byte rate at 28 must match the format, e.g. 16000 × 2 × 16 / 8 = 64000.
        assertEquals(rate * channels * bits / 8, b.getInt(28))
        // The block align at 32 is the bytes per frame, e.g. 2 × 16 / 8 = 4.
        assertEquals(channels * bits / 8, b.getShort(32).toInt())
        return listOf(rate, channels, bits, b.getInt(4), b.getInt(40))
    }

    private fun samples(file: File): ShortArray {
        // Skips the 44-byte header; an odd trailing byte is dropped by the division by 2 below.
        val b = ByteBuffer.wrap(file.readBytes(), 44, file.length().toInt() - 44).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(b.remaining() / 2) { b.short }
    }

    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun recordWritesWavOfTheSettingsInTheForeground() {
        start(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE to "16000", PCM.SETTINGS.KEY_RECORD_CHANNELS to "2")
        // The label and the Record button are set by separate messages.
        waitUntil("quality label") { view<TextView>(R.id.recorder_label_quality).text.toString() == "WAV／16bit／16,000Hz／2ch" }
        tapRecord()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() also checks that recording posts exactly one notification.
        val notification = nm.allNotifications.single()
        assertEquals(PCM.CHANNEL_ID, notification.channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(PCM.CHANNEL_ID) != null)
        // The entry stays pending until Stop publishes it.
        assertEquals(1L, recordings().single()["is_pending"])
        // Recording for 2300 ms rather than 2000 gives the shown duration some margin past two
        // seconds.
        record(2300)
        assertEquals("00:00:02", duration.text.toString())
        tapStop()
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(0L, recordings().single()["is_pending"])
        assertEquals("00:00:00", duration.text.toString())

        // The notification's tap opens MainActivity, which gets it in onNewIntent.
        notification.contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The started intent is handed to the existing activity by hand.
        controller.newIntent(intent)

        val file = recording()
        assertTrue(file.name.endsWith(".wav"))
        val (rate, channels, bits, riff, data) = header(file)
        assertEquals(listOf(16000, 2, 16), listOf(rate, channels, bits))
        assertEquals(file.length() - 8, riff.toLong())
        assertEquals(file.length() - 44, data.toLong())
        // 2.3 s at 16000 Hz, 2 channels and 16 bits is 147200 bytes; the range from 115000 to
        // 192000 allows for timing slack.
        assertTrue("2 s of sound: $data bytes", data in 115_000..192_000)

        // Leaving the app with nothing running ends the service.
        controller.pause().stop().destroy()
        idle(100)
        // Host.service returning null shows that the service has ended.
        assertTrue(Host.service(PCMService::class.java) == null)
    }

    @Test
    fun pauseBlinksAndResumeKeepsOneFile() {
        start()
        tapRecord()
        record(1000)
        // A tap on Record while recording pauses, so RECORD_PAUSING is the state expected.
        tapRecord(PCM.STATUS.RECORD_PAUSING)
        var blinked = false
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            idle()
            // While paused, the duration label must turn invisible at least once within the 1.5 s.
            blinked = blinked || duration.visibility == View.INVISIBLE
        }
        assertTrue(blinked)
        tapRecord(PCM.STATUS.RECORD_RECORDING)
        record(1000)
        tapStop()
        val data = header(recording())[4]
        // The 1.5 s spent paused must add no data to the file, only the two 1 s stretches of
        // recording.
        assertTrue("2 s of sound, not 3.5: $data bytes", data in 150_000..250_000)
    }

    @Test
    fun ringingPausesAndIdleResumes() {
        start()
        tapRecord()
        record(1000)
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // The TelephonyManager shadow passes the new call state on to registered listeners; setUp
        // granted READ_PHONE_STATE so that the service can listen.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
        waitUntil("paused by the call") { status == PCM.STATUS.RECORD_PAUSING }
        record(1500)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
        waitUntil("resumed after the call") { status == PCM.STATUS.RECORD_RECORDING }
        record(1000)
        tapStop()
        val data = header(recording())[4]
        assertTrue("2 s of sound, not 3.5: $data bytes", data in 150_000..250_000)
    }

    @Test
    fun renameDialogAfterRecording() {
        start(PCM.SETTINGS.KEY_EDIT_TITLE_FINISH to true)
        // Three rounds run in turn: a name with a rejected character, an empty name and a valid
        // one, and only the last one renames the file.
        for (name in listOf("a:b", "", "memo")) {
            // The dialog shown before this round is kept so that the wait below needs a new dialog
            // and not the previous rename dialog.
            val shown = ShadowDialog.getLatestDialog()
            tapRecord()
            record(300)
            tapStop()
            waitUntil("rename dialog") { latestDialog().let { it != null && it !== shown } }
            val dialog = latestDialog() as AlertDialog
            val edit = editText(dialog.window!!.decorView)!!
            val old = recordings().last()["_display_name"] as String
            // The field is filled in beforehand with the current display name, without .wav.
            assertEquals(old.removeSuffix(".wav"), edit.text.toString())
            edit.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle(300)
            // The rejected name brings up the error_unusable_characters message, which has to be
            // dismissed by hand.
            if (name == "a:b") {
                assertEquals(activity.getString(R.string.error_unusable_characters), message(latestDialog()!!))
                latestDialog()!!.dismiss()
            }
            // The empty and the rejected names both leave the old name in place.
            val expected = if (name == "memo") "memo.wav" else old
            waitUntil("name $expected") { recordings().last()["_display_name"] == expected }
        }
    }

    /**
     * Searches the dialog's view tree depth-first for the first EditText and returns null if there
     * is none.
     */
    private fun editText(root: View): EditText? = when (root) {
        is EditText -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { editText(root.getChildAt(it)) }
        else -> null
    }

    @Test
    fun micLevelScalesAndClipsSamples() {
        start(PCM.SETTINGS.KEY_MIC_LEVEL_ON to true, PCM.SETTINGS.KEY_RECORD_MIC_LEVEL to 0)
        tapRecord()
        record(300)
        tapStop()
        // The microphone's tone peaks at 16384; level 0 halves it.
        assertTrue(samples(recording()).maxOf { it.toInt() } in 8150..8192)

        // Only the level changes, and the next recording is expected to read 7 from the stored
        // preferences.
        setPrefs(PCM.SETTINGS.KEY_RECORD_MIC_LEVEL to 7)
        tapRecord()
        record(300)
        tapStop()
        // Level 7 triples it, past full scale, so the peaks are clipped.
        val clipped = samples(File(recordings().last()["_data"] as String))
        // Clipping saturates at the 16-bit limits instead of wrapping around, so both extremes
        // appear in the samples.
        assertEquals(32767, clipped.maxOf { it.toInt() })
        assertEquals(-32768, clipped.minOf { it.toInt() })
    }

    @Test
    fun settingsAreRefusedWhileRecording() {
        start()
        tapRecord()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        idle(100)
        val fragment = settings.get().supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val sampleRate = fragment.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE)!!
        // A refused change makes callChangeListener return false and shows the recording warning.
        assertFalse(sampleRate.callChangeListener("8000"))
        assertEquals(activity.getString(R.string.warning_settings_recording), message(latestDialog()!!))
        tapStop()
        // Once stopped, the same change is accepted.
        assertTrue(sampleRate.callChangeListener("8000"))
        // The service stored it, and the next recording uses it.
        assertEquals(8000, PCM.getSettingsSampleRate(app))
        settings.pause().stop().destroy()
    }

    @Test
    fun aacNeedsTheUnlock() {
        // Format "1" without the unlock still produces a WAV file.
        start(PCM.SETTINGS.KEY_RECORD_FORMAT to "1")
        tapRecord()
        record(300)
        tapStop()
        assertTrue(recording().name.endsWith(".wav"))

        (Host.service(PCMService::class.java)!!.onBind(null) as IPCMService).serviceSetPreferenceUnlockAAC()
        // After serviceSetPreferenceUnlockAAC, the same format setting yields an .m4a file.
        tapRecord()
        record(300)
        tapStop()
        assertEquals(listOf("wav", "m4a"), recordings().map { (it["_display_name"] as String).substringAfterLast('.') })
    }

    @Test
    @Config(shadows = [ShadowRecorderWithoutData::class])
    fun aacStoppedBeforeAnyDataShowsAnError() {
        start(PCM.SETTINGS.KEY_RECORD_FORMAT to "1")
        // The service is waited for first, because onBind is called on it directly.
        waitUntil("service") { Host.service(PCMService::class.java) != null }
        (Host.service(PCMService::class.java)!!.onBind(null) as IPCMService).serviceSetPreferenceUnlockAAC()
        tapRecord()
        // Stop follows Record with no record() in between, so the shadow's stop throws before any
        // audio arrives.
        tapStop()
        // The exception from stop has to reach the user as the error_unknown dialog.
        waitUntil("error") { latestDialog()?.let(::message) == activity.getString(R.string.error_unknown) }
    }
}

/** As on a device, stopping a recorder that has not received any audio yet throws. */
@Implements(MediaRecorder::class)
class ShadowRecorderWithoutData : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // The shadow's own stop runs first, so its recorder state is updated before the exception
        // is thrown.
        super.stop()
        throw RuntimeException("stop failed")
    }
}
