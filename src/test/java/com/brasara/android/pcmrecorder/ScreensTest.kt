/*
 * Drives the app's screens under Robolectric. Each test builds an activity, runs the paused main
 * looper until posted work settles, and then checks views, preferences, dialogs and the intents
 * that were started. Host.install runs against the shared application before every test. The
 * default shared preferences are written directly to seed the settings screen and read back after
 * clicks to check what it stored. Dialog checks take ShadowDialog's latest dialog, so each check
 * has to come right after the click that opens that dialog. One test inflates every generated
 * binding class with the app theme and asserts that a view comes back.
 */
package com.brasara.android.pcmrecorder

import android.app.NotificationManager
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.brasara.android.pcmrecorder.databinding.ActivityMainBinding
import com.brasara.android.pcmrecorder.databinding.ActivityPrivacyPolicyBinding
import com.brasara.android.pcmrecorder.databinding.FragmentPlayerBinding
import com.brasara.android.pcmrecorder.databinding.FragmentRecorderBinding
import com.brasara.android.pcmrecorder.databinding.PcmProgressDialogBinding
import com.brasara.android.pcmrecorder.databinding.PlayerAdapterBinding
import com.brasara.android.pcmrecorder.databinding.SettingsActivityBinding
import com.brasara.android.pcmrecorder.host.Host
import com.brasara.android.pcmrecorder.ui.player.PlayerFragment
import com.brasara.android.pcmrecorder.ui.settings.SettingsFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import com.brasara.android.pcmrecorder.ui.settings.SettingsActivity as SettingsScreen

/** The screens and every binding class against its layout. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The Robolectric application is shared by every screen these tests build, so a preference
     * written here is seen by activities started later in the same test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the store the settings screen reads. Tests seed it before opening a screen and
     * inspect it after clicks.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs before each test so Host has the application before any activity is built; Host.service
     * is queried later in the same run.
     */
    @Before
    fun setUp() = Host.install(app)

    /**
     * Runs every task queued on the paused main looper. Clicks and fragment transactions post work
     * that only takes effect after this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the settings activity through create, start and resume, then flushes the looper so its
     * fragment is attached. first() throws if no SettingsFragment was added.
     */
    private fun openSettings(): SettingsFragment {
        val activity = Robolectric.buildActivity(SettingsScreen::class.java).setup().get()
        idle()
        return activity.supportFragmentManager.fragments.first { it is SettingsFragment } as SettingsFragment
    }

    /**
     * Fails if no dialog has been shown yet or if the last dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The !! fails the test when the dialog has no message view, as with a list-only dialog.
     */
    private fun messageOf(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun mainScreenHasTabsPlayerMenuBannerAndChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(2, tabs.tabCount)
        assertNotNull(tabs.getTabAt(0)!!.icon)
        assertNotNull(tabs.getTabAt(1)!!.icon)
        val playerMenu = activity.findViewById<View>(R.id.main_activity_player_menu)
        // The menu starts INVISIBLE rather than GONE while tab 0 is selected.
        assertEquals(View.INVISIBLE, playerMenu.visibility)
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(View.VISIBLE, playerMenu.visibility)
        // Index 1 assumes the fragment manager holds the page fragments in tab order.
        assertTrue(activity.supportFragmentManager.fragments[1] is PlayerFragment)
        tabs.getTabAt(0)!!.select()
        idle()
        assertEquals(View.INVISIBLE, playerMenu.visibility)
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.main_layout_ad).childCount)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(PCM.CHANNEL_ID))
        activity.findViewById<View>(R.id.main_activity_button_settings).performClick()
        // The settings screen is read from the shadow's queue of started intents and is not
        // actually launched.
        assertEquals(SettingsScreen::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun everyBindingClassBindsItsLayout() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        assertNotNull(ActivityMainBinding.inflate(inflater).viewPager)
        assertNotNull(ActivityPrivacyPolicyBinding.inflate(inflater).root)
        assertNotNull(FragmentPlayerBinding.inflate(inflater).root)
        assertNotNull(FragmentRecorderBinding.inflate(inflater).root)
        assertNotNull(PcmProgressDialogBinding.inflate(inflater).root)
        assertNotNull(PlayerAdapterBinding.inflate(inflater).root)
        assertNotNull(SettingsActivityBinding.inflate(inflater).root)
        // The final true is the flag the row shows by making list_palying visible, which is
        // checked below.
        val item = MusicItem("/x/a.wav", "a", "1MB", "00:01", "44100", "2024", Date(), true)
        // A null convertView makes the adapter inflate a fresh row for position 0, the only item.
        val row = MusicListAdapter(app, 0, listOf(item)).getView(0, null, FrameLayout(app))
        assertEquals("a", row.findViewById<TextView>(R.id.list_music_title).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.list_palying).visibility)
    }

    @Test
    fun settingsScreenShowsVersionAndNoSdWithoutCard() {
        val fragment = openSettings()
        assertEquals("1.0.0 (1)", fragment.findPreference<Preference>("KEY_APP_VERSION")!!.summary)
        val sd = fragment.findPreference<SwitchPreferenceCompat>("KEY_SAVE_AT_SD")!!
        // With no removable volume present, the switch cannot be selected and its summary carries
        // the no-SD string.
        assertFalse(sd.isSelectable)
        assertEquals(app.getString(R.string.settings_save_at_sd_no), sd.summary)
        // AAC format and bit rate stay hidden until the unlock
        assertNull(fragment.findPreference<Preference>("KEY_RECORD_FORMAT"))
        // The unlock entry is present while KEY_UNLOCK_AAC is unset, and the format setting is
        // absent.
        assertNotNull(fragment.findPreference<Preference>("KEY_UNLOCK_AAC_PREF"))
        // Clicking this preference starts the privacy policy activity, which is checked through
        // the activity's shadow.
        fragment.findPreference<Preference>("KEY_PRIVACY_POLICY")!!.performClick()
        assertEquals(PrivacyPolicyActivity::class.java.name,
            shadowOf(fragment.requireActivity()).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsKeepItsServiceAfterAnotherScreen() {
        val fragments = openSettings().parentFragmentManager
        fragments.beginTransaction().replace(R.id.settings, Fragment()).addToBackStack(null).commit()
        idle()
        fragments.popBackStack()
        idle()
        assertNotNull(Host.service(PCMService::class.java))
    }

    @Test
    fun resetAllKeepsTheUnlock() {
        prefs.edit().putBoolean("KEY_UNLOCK_AAC", true).putString("KEY_RECORD_SAMPLE_RATE", "8000")
            .putBoolean("KEY_EDIT_TITLE_FINISH", true).commit()
        val fragment = openSettings()
        // The format preference is present, which shows the seeded unlock was read when the screen
        // opened.
        assertNotNull(fragment.findPreference<Preference>("KEY_RECORD_FORMAT"))
        fragment.findPreference<Preference>("KEY_SETTINGS_INIT")!!.performClick()
        idle()
        // The reset runs only from the confirmation dialog's positive button.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getBoolean("KEY_UNLOCK_AAC", false))
        assertEquals("44100", prefs.getString("KEY_RECORD_SAMPLE_RATE", null))
        // The getter's default is true, so this fails if the key was deleted instead of being
        // written back as false.
        assertFalse(prefs.getBoolean("KEY_EDIT_TITLE_FINISH", true))
    }

    @Test
    fun unlockAacFailsWhenTheRewardedAdDoesNotLoad() {
        val fragment = openSettings()
        fragment.findPreference<Preference>("KEY_UNLOCK_AAC_PREF")!!.performClick()
        idle()
        val confirm = latestDialog()
        assertEquals(app.getString(R.string.confirm_unlock_aac), messageOf(confirm))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.settings_failed_ad_loading), messageOf(latestDialog()))
        // settings_progress_ad is in the activity's layout and not the fragment's, which is why
        // the lookup goes through requireActivity().
        assertEquals(View.GONE, fragment.requireActivity().findViewById<View>(R.id.settings_progress_ad).visibility)
        assertFalse(prefs.getBoolean("KEY_UNLOCK_AAC", false))
        assertNull(fragment.findPreference<Preference>("KEY_RECORD_FORMAT"))
    }

    @Test
    fun privacyPolicyLoadsThePolicyAddress() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.privacy_policy_web_view)
        // Only the file name at the end of the loaded URL is checked.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("app_policy_pcmrecorder_1_0_0.html"))
        assertEquals(app.getString(R.string.settings_privacy), activity.supportActionBar!!.title)
    }

    @Test
    fun olderSettingsScreenSummarizesRateAndTitle() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rate = activity.preferenceScreen.findPreference("key_sampling_rate")
        // With nothing stored, the summary shows 48000 formatted with a grouping comma.
        assertEquals("48,000 Hz", rate.summary)
        // The summaries are expected to change right after commit(), without idling the looper.
        prefs.edit().putString("key_sampling_rate", "8000").putString("key_edit_title", "1").commit()
        assertEquals("8,000 Hz", rate.summary)
        // A stored "1" for key_edit_title is summarized as ON.
        assertEquals("ON", activity.preferenceScreen.findPreference("key_edit_title").summary)
    }
}
