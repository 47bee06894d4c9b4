/*
 * Drives MainActivity and SettingsActivity under Robolectric to check the rebuild of the recording
 * list. The tests cover a copy into Music/Recorder/ that skips a file of the same name and size, a
 * Cancel sent through the service's binder interface while a copy is running, and the progress
 * dialog coming back when MainActivity receives a new intent. Every test starts from setUp, which
 * installs Host, grants READ_MEDIA_AUDIO and waits for the Record button before going on.
 */
package com.brasara.android.pcmrecorder

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import com.brasara.android.pcmrecorder.host.Host
import com.brasara.android.pcmrecorder.ui.settings.SettingsActivity
import com.brasara.android.pcmrecorder.ui.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Rebuilding the recording list from PCMRECORDER folders and its progress on return. */
@RunWith(RobolectricTestRunner::class)
class RebuildJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        Host.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // An enabled Record button is taken as the sign that the activity has bound its recorder,
        // so each test begins from a ready screen.
        waitUntil("recorder bound") { controller.get().findViewById<View>(R.id.recorder_btn_rec)!!.isEnabled }
    }

    @After
    fun tearDown() {
        // The rebuilding flag lives on PCMDBRebuild rather than on any activity, so a test that
        // sets it must not leave it set for the next one.
        PCMDBRebuild.mIsRebuilding = false
        controller.pause().stop().destroy()
        idle(100)
    }

    /**
     * Looks the progress dialog up by its fragment tag; the result is null until that fragment is
     * added, which the waits below treat as not shown yet.
     */
    private fun progressDialog(activity: androidx.fragment.app.FragmentActivity) =
        activity.supportFragmentManager.findFragmentByTag("PCMProgressDialog::PCMDBRebuild") as PCMProgressDialog?

    @Test
    fun rebuildCopiesOldRecordingsAndShowsCompletion() {
        // The source file is kept so that its length can be compared with the length of its copy.
        val old = Host.fileOf(Host.putWav("old.wav", relativePath = "PCMRECORDER/"))!!
        Host.putWav("kept.wav", seconds = 1.0, relativePath = "Music/PCMRECORDER/")
        // kept.wav already sits where the copies go, with the same 1 s size as the one under
        // Music/PCMRECORDER/, so the rebuild must leave it as it is.
        Host.putWav("kept.wav", seconds = 1.0)

        controller.get().findViewById<View>(R.id.main_activity_button_settings)!!.performClick()
        // Robolectric does not launch the activity that the click started, so the recorded intent
        // is taken from the shadow and built by hand.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup()
        idle(100)
        // The rebuild preference first asks for confirmation, and only the positive button of that
        // dialog starts the rebuild.
        settings.get().supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
            .findPreference<Preference>("KEY_SETTINGS_REBUILD_DB")!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val completed = settings.get().getString(R.string.rebuild_db_completed)
        // Completion is read from the dialog's message text, so the copies are checked only after
        // the dialog reports that it is done.
        waitUntil("completion") {
            progressDialog(settings.get())?.dialog?.findViewById<TextView>(R.id.pcm_progress_message)?.text == completed
        }

        // Maps each copied name to the size of its backing file; kept.wav at 1 s is 44 header
        // bytes plus 44100 × 2 = 88200 data bytes, 88244 in all.
        val copied = Host.entries().filter { it["relative_path"] == "Music/Recorder/" }
            .associate { it["_display_name"] to File(it["_data"] as String).length() }
        // The one of the same name and size already there is skipped.
        assertEquals(mapOf("kept.wav" to 44L + 44100 * 2, "old.wav" to old.length()), copied)
        // tearDown destroys only MainActivity, so the settings activity is torn down here.
        settings.pause().stop().destroy()
    }

    @Test
    fun cancelDuringACopyPublishesNoPartFile() {
        Host.putWav("old.wav", relativePath = "PCMRECORDER/")
        // The service is reached through the binder that onBind returns, without going through
        // MainActivity's connection.
        val service = IPCMService.Stub.asInterface(Host.service(PCMService::class.java)!!.onBind(null))
        var ended = false
        // The user's Cancel lands once the copy of the first file has begun.
        service.serviceAddListener(object : IPCMServiceListener.Stub() {
            override fun serviceReceiveMessage(what: Int, message: String) {
                // Progress messages end with a count such as (1/1), so the stop lands while the
                // only file is being copied.
                if (message.endsWith("(1/1)")) service.serviceRebuildDBStop()
                // The wait below depends on REBUILD_COMPLETION still arriving after a cancel.
                if (what == PCM.STATUS.REBUILD_COMPLETION) ended = true
            }
        })
        service.serviceRebuildDBStart()
        waitUntil("rebuild ended") { ended }
        // No published entry (is_pending 0) may appear in Music/Recorder/; an entry that is still
        // pending is not checked here.
        assertEquals(listOf<Any?>(), Host.entries().filter { it["relative_path"] == "Music/Recorder/" && it["is_pending"] == 0L })
    }

    @Test
    fun returningDuringRebuildShowsItsProgress() {
        // A rebuild is running when the notification's tap brings MainActivity back.
        PCMDBRebuild.mIsRebuilding = true
        // Only the flag is set and no rebuild runs, so the dialog can come only from MainActivity
        // reading the flag when the new intent arrives.
        controller.newIntent(Intent(app, MainActivity::class.java))
        waitUntil("progress dialog") { progressDialog(controller.get())?.dialog?.isShowing == true }
    }
}
