/*
 * Hosts the settings screen: it places SettingsFragment in R.id.settings, shows an anchored
 * adaptive banner, and handles the fragment's two callbacks. A rebuild request shows one
 * non-cancelable progress dialog. A reward request shows a progress overlay, then loads and shows
 * a rewarded ad. Earning the reward stores SETTINGS_KEY_UNLOCK_AAC as true in the default shared
 * preferences and notifies the fragment. The fragment is looked up by type on each call, so a
 * missing fragment turns a notification into a no-op.
 */
package com.brasara.android.pcmrecorder.ui.settings

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.brasara.android.pcmrecorder.PCMProgressDialog
import com.brasara.android.pcmrecorder.R

class SettingsActivity : AppCompatActivity() , OnPcmSettingsListener {
    /**
     * Set on a successful load and cleared to null after a load failure, a show failure or a
     * dismissal, so the next request loads a fresh ad.
     */
    private var _rewardedAd: RewardedAd? = null
    private lateinit var _buttonCancelAd: AppCompatButton
    private lateinit var _layoutAd: LinearLayoutCompat
    private lateinit var _adView : AdView
    private lateinit var _progressDialog : PCMProgressDialog
    private lateinit var _layoutAdProgress: LinearLayoutCompat
    /**
     * Set when the reward is earned; the dismissal callback reads it to choose between only hiding
     * the overlay and also reporting the reward.
     */
    private var _isOkReward = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        supportFragmentManager
            .beginTransaction()
                .replace(R.id.settings, SettingsFragment.newInstance())
                .commit()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Created once and reused; onStartRebuildDB checks isAdded before showing it again.
        _progressDialog = PCMProgressDialog.newInstance(getString(R.string.rebuild_db_message))

        _layoutAdProgress = findViewById(R.id.settings_progress_ad)
        val cancelAd = findViewById<AppCompatButton>(R.id.settings_cancel_ad)
        cancelAd.setOnClickListener { cancelRewardedAdDialog() }
        _buttonCancelAd = cancelAd

        _layoutAd = findViewById(R.id.settings_layout_ad)
        val outMetrics = resources.displayMetrics
        // Width in dp, the unit the adaptive banner size expects; for example 1080 px at density
        // 2.75 gives 392.
        val adWidth = (outMetrics.widthPixels / outMetrics.density).toInt()
        val heightDp = (outMetrics.heightPixels / outMetrics.density).toInt()
        val adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth)
        _adView = AdView(this).apply {
            setAdSize(adSize)
        }
        _adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"

        // Taller screens get density-scaled padding on top of the banner height: up to 600 dp adds
        // nothing, 601–680 adds 4 dp, 681–780 adds 8 dp, and above that 16 dp; for example 1400 px
        // at density 2.0 is 700 dp, so 16 px are added.
        val adHeightPixels = when {
            heightDp <= 600 -> adSize.getHeightInPixels(this)
            heightDp in 601..680 -> (adSize.getHeightInPixels(this) + 4 * outMetrics.density).toInt()
            heightDp in 681..780 -> (adSize.getHeightInPixels(this) + 8 * outMetrics.density).toInt()
            else -> (adSize.getHeightInPixels(this) + 16 * outMetrics.density).toInt()
        }
        val params = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            adHeightPixels
        )
        _layoutAd.layoutParams = params
        // The container's height is fixed before the banner is added, so the banner fits inside
        // the padded space.
        _layoutAd.addView(_adView)
        val adRequest = AdRequest.Builder().build()
        _adView.loadAd(adRequest)
    }

    override fun onResume() {
        super.onResume()
        _adView.resume()
    }

    override fun onPause() {
        // The banner is paused before super.onPause and destroyed before super.onDestroy,
        // mirroring resume after super.onResume.
        _adView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        _adView.destroy()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Reward_AD作成
     */
    private fun createAndLoadRewardedAd() {
        // If an ad is already held, it is shown directly with the same reward handling and no new
        // load starts. The full-screen callback that was set when that ad loaded stays in effect.
        _rewardedAd?.let {
            it.show(this) {
                val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                pref?.edit()?.apply {
                    putBoolean(SETTINGS_KEY_UNLOCK_AAC, true)
                    apply()
                }
                _isOkReward = true
                successUserEarnedRewards()
            }
            return
        }
        val adRequest = AdRequest.Builder().build()
        // The load is asynchronous, and exactly one of the two callbacks below reports its result.
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID", adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                _rewardedAd = null
                // On failure the overlay is hidden and the fragment is asked to show its
                // load-failure dialog.
                cancelRewardedAdDialog()
                onFailRewardedAdLoaded()
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                _rewardedAd = rewardedAd
                showRewardedAdAdFromSettings()
            }
        })
    }

    /**
     * Reward_AD作成後、SettingsFragmentと連動
     */
    private fun onRewardedAdLoadedAtSettings() {
        val settings : SettingsFragment? = supportFragmentManager.fragments.find { it is SettingsFragment } as SettingsFragment?
        settings?.readyForRewardedAds()
    }

    private fun onFailRewardedAdLoaded() {
        val settings : SettingsFragment? = supportFragmentManager.fragments.find { it is SettingsFragment } as SettingsFragment?
        settings?.showDialogFailAdLoad()
    }

    /**
     * Reward_AD表示とコールバック
     */
    private fun showRewardedAdAdFromSettings() {
        _rewardedAd?.apply {
            // The callback is set before show, so a show failure and a dismissal are both
            // observed.
            fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    _rewardedAd = null
                    cancelRewardedAdDialog()
                }

                override fun onAdDismissedFullScreenContent() {
                    // Without an earned reward, dismissal only hides the overlay. With one, it
                    // hides the overlay and calls closeAndUserEarnedReward on the fragment.
                    if (!_isOkReward) {
                        cancelRewardedAdDialog()
                    } else {
                        onCloseAndUserEarnedRewardAtSettings()
                    }
                    // Cleared after handling because a rewarded ad can be shown only once.
                    _rewardedAd = null
                }

                override fun onAdClicked() {
                }

                override fun onAdImpression() {
                }
            }
        }
        // The lambda runs when the reward is earned. It persists the unlock flag, sets _isOkReward
        // for the dismissal branch and calls userEarnedReward on the fragment.
        _rewardedAd?.show(this) {
            val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            pref?.edit()?.apply {
                putBoolean(SETTINGS_KEY_UNLOCK_AAC, true)
                // apply() commits the edit to memory at once and writes it to disk in the
                // background.
                apply()
            }
            _isOkReward = true
            successUserEarnedRewards()
        }
    }

    private fun successUserEarnedRewards() {
        val settings : SettingsFragment? = supportFragmentManager.fragments.find { it is SettingsFragment } as SettingsFragment?
        settings?.userEarnedReward()
    }

    private fun onCloseAndUserEarnedRewardAtSettings() {
        cancelRewardedAdDialog()
        val settings : SettingsFragment? = supportFragmentManager.fragments.find { it is SettingsFragment } as SettingsFragment?
        settings?.closeAndUserEarnedReward()
    }

    private fun cancelRewardedAdAndReload() {
        // The fragment shows its loading state and a load starts only when the fragment is
        // present.
        val settings : SettingsFragment? = supportFragmentManager.fragments.find { it is SettingsFragment } as SettingsFragment?
        if (settings != null) {
            settings.loadingRewardedAds()
            createAndLoadRewardedAd()
        }
    }

    private fun cancelRewardedAdDialog() {
        // Only hides the progress overlay; the held ad and _isOkReward are left as they are.
        _layoutAdProgress.visibility = View.GONE
    }

    companion object {
        /**
         * Preference key that is written as true when the reward is earned.
         */
        const val SETTINGS_KEY_UNLOCK_AAC = "KEY_UNLOCK_AAC"
    }

    override fun onStartRebuildDB() {
        // The guard avoids adding the same dialog fragment twice, which the fragment manager
        // rejects.
        if (!_progressDialog.isAdded) {
            // Non-cancelable, so back presses and outside taps cannot dismiss it during the
            // rebuild.
            _progressDialog.isCancelable = false
            _progressDialog.show(supportFragmentManager, "PCMProgressDialog::PCMDBRebuild")
        }
    }

    override fun onClickOkRewardAd() {
        // The overlay is shown before the ad is loaded or shown, and hidden on load or show
        // failure or when the ad is dismissed.
        _layoutAdProgress.visibility = View.VISIBLE
        // Either shows an ad that is already held or starts a load; the overlay stays until a
        // failure or a dismissal hides it.
        createAndLoadRewardedAd()
    }

}
