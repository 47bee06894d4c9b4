/*
 * Builds the app's main screen: a two-tab ViewPager, an adaptive banner ad, and a row of
 * player-only buttons that shows only while the second tab is selected. Taps on the speed, loop
 * and sort buttons are passed to the PlayerFragment, and each button stays disabled until that
 * fragment reports back through onChangePlayerSpeed, onChangePlayerLoop or dismissPlayerSort. A
 * new intent and the return from the settings screen are both passed on to the first
 * RecorderFragment found. The RecorderFragment side can ask for a database-rebuild progress
 * dialog, which is built once in onCreate and cannot be cancelled.
 */
package com.brasara.android.pcmrecorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.brasara.android.pcmrecorder.ui.main.SectionsPagerAdapter
import com.brasara.android.pcmrecorder.ui.player.PlayerFragment
import com.brasara.android.pcmrecorder.ui.recorder.OnPcmRecorderViewListener
import com.brasara.android.pcmrecorder.ui.recorder.RecorderFragment
import com.brasara.android.pcmrecorder.ui.settings.SettingsActivity

class MainActivity : AppCompatActivity(), PlayerFragment.OnPlayerFragmentListener, OnPcmRecorderViewListener {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    companion object {
        /**
         * Used both to start SettingsActivity and to recognise its result in onActivityResult.
         */
        const val START_SETTINGS_ACTIVITY_REQUEST_CODE = 3000
    }

    private lateinit var _adView: AdView
    private lateinit var _layoutAd: LinearLayoutCompat
    private lateinit var _layoutPlayerMenu: LinearLayout
    private lateinit var _buttonSettings: AppCompatImageButton
    private lateinit var _buttonPlaySpeed: AppCompatImageButton
    private lateinit var _buttonPlaySort: AppCompatImageButton
    private lateinit var _buttonPlayLoop: AppCompatImageButton

    /**
     * Built once per activity instance in onCreate and reused for every rebuild request, so
     * isAdded can stop it from being shown twice.
     */
    private lateinit var _progressDialog: PCMProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        // PageView
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)

        // Firebase
        firebaseAnalytics = Firebase.analytics

        // 通知
        createNotificationChannel()

        // 進捗ダイアログの作成
        _progressDialog = PCMProgressDialog.newInstance(getString(R.string.rebuild_db_message))

        // プリファレンスの取得
        val sharedPreferences: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // タブクリックイベント（0: レコーダー, 1: プレーヤー）
        tabs.setupWithViewPager(viewPager)
        // This listener is added after setupWithViewPager, and its body uses _layoutPlayerMenu,
        // which is only assigned further down; it works because tab events reach it only after
        // onCreate has finished.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 1) {
                    onTapTabPlayerView()
                }
            }

            // Visibility changes when a tab is unselected, not when one is selected: leaving tab 0
            // shows the player menu and leaving tab 1 hides it. With only two tabs, this tracks
            // which tab is now active.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) {
                    _layoutPlayerMenu.visibility = View.VISIBLE
                } else if (tab?.position == 1) {
                    _layoutPlayerMenu.visibility = View.INVISIBLE
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // タブアイコン設定
        tabs.getTabAt(0)?.setIcon(R.drawable.ic_tab_mic)
        tabs.getTabAt(1)?.setIcon(R.drawable.ic_tab_library_music_24)

        // アダプティブバナー広告の設定
        _layoutAd = findViewById(R.id.main_layout_ad)
        val displayMetrics = resources.displayMetrics
        // Converts pixels to dp and drops the fraction. For example, 1080 px at density 2.75 gives
        // 392.7, so 392 dp is passed as the banner width.
        val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
        val heightDp = (displayMetrics.heightPixels / displayMetrics.density).toInt()
        val adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth)
        _adView = AdView(this)
        _adView.adSize = adSize
        _adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // 画面の高さ(dp)に応じて広告領域に余白を加える
        val heightPixels =
                if (heightDp <= 600) {
                    adSize.getHeightInPixels(this)
                } else if (601 <= heightDp && heightDp < 681) {
                    (adSize.getHeightInPixels(this) + 4 * displayMetrics.density).toInt()
                } else if (681 <= heightDp && heightDp < 781) {
                    (adSize.getHeightInPixels(this) + 8 * displayMetrics.density).toInt()
                } else {
                    (adSize.getHeightInPixels(this) + 16 * displayMetrics.density).toInt()
                }
        _layoutAd.layoutParams =
                LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                        heightPixels
                )
        _layoutAd.addView(_adView)
        // The ad request is built and loaded only inside the initialisation callback, so no load
        // is attempted before the Mobile Ads SDK reports that it is ready.
        MobileAds.initialize(applicationContext) {
            val adRequest = AdRequest.Builder().build()
            _adView.loadAd(adRequest)
        }

        // 追加 Player専用メニュー配置場所
        _layoutPlayerMenu = findViewById(R.id.main_activity_player_menu)
        // Starts hidden because the pager opens on the recorder tab; after that, the tab listener
        // alone controls it.
        _layoutPlayerMenu.visibility = View.INVISIBLE

        // 追加 設定ボタン
        _buttonSettings = findViewById(R.id.main_activity_button_settings)
        _buttonSettings.setOnClickListener { showSettingsActivity() }

        // 追加 倍速ボタン
        _buttonPlaySpeed = findViewById(R.id.main_activity_button_play_speed)
        _buttonPlaySpeed.setOnClickListener {
            val fragments = supportFragmentManager.fragments
            // The PlayerFragment is expected to be the second of exactly two fragments. Any extra
            // fragment, such as the progress dialog once shown, changes the count and the tap does
            // nothing.
            if (fragments.count() == 2) {
                (fragments[1] as? PlayerFragment)?.let {
                    // The button is disabled before the fragment is called, and only
                    // onChangePlayerSpeed enables it again. If the fragment never calls back, the
                    // button stays disabled.
                    _buttonPlaySpeed.isEnabled = false
                    it.onClickPlayerSpeed()
                }
            }
        }
        // 追加 稼働倍速ボタン
        val speed = sharedPreferences.getInt(PCM.SETTINGS.KEY_PLAYER_SPEED, 0)
        // Uses the same mode-to-icon table as onChangePlayerSpeed. Any stored value outside 0–5
        // shows the 1x icon.
        _buttonPlaySpeed.setBackgroundResource(
                when (speed) {
                    0 -> R.drawable.ic_vector_player_speed_1
                    1 -> R.drawable.ic_vector_player_speed_125
                    2 -> R.drawable.ic_vector_player_speed_15
                    3 -> R.drawable.ic_vector_player_speed_2
                    4 -> R.drawable.ic_vector_player_speed_05
                    5 ->
                            R.drawable.ic_vector_player_speed_075
                    else -> R.drawable.ic_vector_player_speed_1
                }
        )

        // 追加 ループ再生ボタン
        _buttonPlayLoop = findViewById(R.id.main_activity_button_play_loop)
        _buttonPlayLoop.setOnClickListener {
            val fragments = supportFragmentManager.fragments
            if (fragments.count() == 2) {
                (fragments[1] as? PlayerFragment)?.let {
                    _buttonPlayLoop.isEnabled = false
                    it.onClickPlayerLoop()
                }
            }
        }
        // 追加 稼働ループ再生モード設定ボタン
        val loop = sharedPreferences.getInt(PCM.SETTINGS.KEY_PLAYER_LOOP, 0)
        // A stored value outside 0–3 maps to resource 0, which leaves the button with no
        // background.
        _buttonPlayLoop.setBackgroundResource(
                when (loop) {
                    0 -> R.drawable.ic_baseline_repeat_one_off_24
                    1 -> R.drawable.ic_baseline_repeat_one_24
                    2 -> R.drawable.ic_baseline_repeat_off_24
                    3 -> R.drawable.ic_baseline_repeat_24
                    else -> 0
                }
        )

        // 追加 ソートボタン
        _buttonPlaySort = findViewById(R.id.main_activity_button_sort)
        _buttonPlaySort.setOnClickListener {
            val fragments = supportFragmentManager.fragments
            if (fragments.count() == 2) {
                (fragments[1] as? PlayerFragment)?.let {
                    // Enabled again only by dismissPlayerSort.
                    _buttonPlaySort.isEnabled = false
                    it.onClickPlayerSort()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        _adView.resume()
    }

    override fun onPause() {
        // The ad is paused before super.onPause, the reverse of onResume, where it resumes after
        // super.
        _adView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Destroys the AdView before the activity is torn down, so it is released while the
        // activity still exists.
        _adView.destroy()
        super.onDestroy()
    }

    /**
     * 新規 Intent 受信
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the intent delivery is forwarded. The intent itself is not passed on or stored with
        // setIntent, so the fragment cannot read it through this call.
        receiveNewIntentMainActivity()
    }

    private fun receiveNewIntentMainActivity() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is RecorderFragment) {
                // Stops at the first RecorderFragment, so at most one fragment is notified.
                fragment.onReceivedNewIntent()
                break
            }
        }
    }

    /**
     * Activity 切り替え
     */
    private fun showSettingsActivity() {
        startActivityForResult(
                Intent(this, SettingsActivity::class.java),
                START_SETTINGS_ACTIVITY_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any return from settings, whatever its resultCode, makes the recorder reload its
        // settings. Other request codes go to the default handling.
        if (requestCode == START_SETTINGS_ACTIVITY_REQUEST_CODE) {
            notifyChangeMyAppSettings()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * 通知チャネルを作成
     */
    private fun createNotificationChannel() {
        // NotificationChannel の名前
        val name = getString(R.string.channel_name)
        // NotificationChannel の説明文
        val description = getString(R.string.channel_description)
        // IMPORTANCE_LOW is used, and this runs on every onCreate. Registering an existing channel
        // ID again only updates its name and description.
        val channel =
                NotificationChannel(PCM.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
        // チャネルの説明文を設定
        channel.description = description
        // NotificationManager にチャネルを登録
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun notifyChangeMyAppSettings() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is RecorderFragment) {
                fragment.onChangeMyAppSettings()
                break
            }
        }
    }

    private fun onTapTabPlayerView() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is PlayerFragment) {
                // Only the first PlayerFragment in the manager's list is notified. This runs each
                // time tab 1 becomes selected, but not when it is reselected.
                fragment.playerOnTapTab()
                break
            }
        }
    }

    /**
     * 再生速度変化時に呼び出される
     */
    override fun onChangePlayerSpeed(speedMode: Int) {
        _buttonPlaySpeed.setBackgroundResource(
                when (speedMode) {
                    0 -> R.drawable.ic_vector_player_speed_1
                    1 -> R.drawable.ic_vector_player_speed_125
                    2 -> R.drawable.ic_vector_player_speed_15
                    3 -> R.drawable.ic_vector_player_speed_2
                    4 -> R.drawable.ic_vector_player_speed_05
                    5 ->
                            R.drawable.ic_vector_player_speed_075
                    else -> R.drawable.ic_vector_player_speed_1
                }
        )
        // Enables the button that the speed click handler disabled, which completes the
        // disable-call-callback round trip.
        _buttonPlaySpeed.isEnabled = true
    }

    /**
     * ループモード変化時に呼び出される
     */
    override fun onChangePlayerLoop(loopMode: Int) {
        _buttonPlayLoop.setBackgroundResource(
                when (loopMode) {
                    0 -> R.drawable.ic_baseline_repeat_one_off_24
                    1 -> R.drawable.ic_baseline_repeat_one_24
                    2 -> R.drawable.ic_baseline_repeat_off_24
                    3 -> R.drawable.ic_baseline_repeat_24
                    else -> 0
                }
        )
        _buttonPlayLoop.isEnabled = true
    }

    /**
     * ソート終了時に呼び出される
     */
    override fun dismissPlayerSort() {
        // The sort handler has no icon state, so its callback only enables the button again.
        _buttonPlaySort.isEnabled = true
    }

    /**
     * DB 再構築の進捗表示要求時に呼び出される
     */
    override fun onPcmRecorderViewRequestShowRebuildProgress() {
        // Skips the call if this dialog instance is already attached, so repeated requests during
        // one rebuild do not add a second copy.
        if(!_progressDialog.isAdded) {
            // Set before show, so back presses and outside taps cannot close the dialog. It has to
            // be dismissed by code outside this activity.
            _progressDialog.isCancelable = false
            _progressDialog.show(supportFragmentManager, "PCMProgressDialog::PCMDBRebuild")
        }
    }

}
