/*
 * Preference screen for the sampling rate and the title-editing switch. It keeps each list's
 * summary showing the stored value, setting it once in onCreate and again on every change. The
 * activity registers itself as a change listener in onCreate and unregisters in onDestroy. An ad
 * banner is added at the bottom, and its start, stop and destroy follow the activity lifecycle.
 */
package com.brasara.android.pcmrecorder;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import mediba.ad.sdk.android.openx.MasAdView;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	private MasAdView mAd = null;
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	/**
	 * Evaluated once when the class loads and public so other classes can use it.
	 */
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private SharedPreferences mPref;
	private static final String KEY_SAMPLING_RATE = "key_sampling_rate";
	private static final String KEY_EDIT_TITLE = "key_edit_title";
	ListPreference mListSamplingRate;
	ListPreference mListEditTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_preference_activity);
		// The listener is registered on the screen's own SharedPreferences, while initial values
		// are read through mPref.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mListSamplingRate = (ListPreference) getPreferenceScreen().findPreference(KEY_SAMPLING_RATE);
		mListEditTitle = (ListPreference) getPreferenceScreen().findPreference(KEY_EDIT_TITLE);
		// This must run after both ListPreference fields are looked up, because it writes their
		// summaries.
		setSettings();
		mAd = new MasAdView(this);
		mAd.setAuid("YOUR_AD_UNIT_ID");
		mAd.setLayoutParams( new LinearLayout.LayoutParams(FP, LinearLayout.LayoutParams.WRAP_CONTENT));
		// A full-screen layout with bottom gravity, added through addContentView, places the
		// banner over the bottom of the preference list.
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.BOTTOM);
		layout.addView(mAd);
		this.addContentView(layout, new ViewGroup.LayoutParams(FP, FP));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The ad is stopped here and restarted in onResume, so it runs only while the screen is in
		// the foreground.
		mAd.stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAd.start();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The listener is unregistered so no change callbacks reach the activity after it is
		// destroyed.
		mAd.destroy();
		mAd=null;
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	public void setSettings() {
		// With no stored value this defaults to "48000", giving "48,000 Hz"; for example, a stored
		// "22050" shows "22,050 Hz", and any string outside the six listed leaves the summary
		// unchanged.
		String samplingRateString = mPref.getString(KEY_SAMPLING_RATE, "48000");
		if("8000".equals(samplingRateString))
        	mListSamplingRate.setSummary("8,000 Hz");
        else if("11025".equals(samplingRateString))
        	mListSamplingRate.setSummary("11,025 Hz");
        else if("16000".equals(samplingRateString))
        	mListSamplingRate.setSummary("16,000 Hz");
        else if("22050".equals(samplingRateString))
        	mListSamplingRate.setSummary("22,050 Hz");
        else if("44100".equals(samplingRateString))
        	mListSamplingRate.setSummary("44,100 Hz");
        else if("48000".equals(samplingRateString))
        	mListSamplingRate.setSummary("48,000 Hz");
		
		// Only "1" shows ON, so an unset value, which defaults to "0", shows OFF.
		String editTitleString = mPref.getString(KEY_EDIT_TITLE, "0");
		if("1".equals(editTitleString))
			mListEditTitle.setSummary("ON");
		else
			mListEditTitle.setSummary("OFF");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Changes to keys other than the two below are ignored.
		String str = prefs.getString(key, "null");
		if(key.equals(KEY_SAMPLING_RATE)){
			// This uses the same value-to-text mapping as setSettings, so a new rate must be added
			// in both places.
			if("8000".equals(str))
	        	mListSamplingRate.setSummary("8,000 Hz");
	        else if("11025".equals(str))
	        	mListSamplingRate.setSummary("11,025 Hz");
	        else if("16000".equals(str))
	        	mListSamplingRate.setSummary("16,000 Hz");
	        else if("22050".equals(str))
	        	mListSamplingRate.setSummary("22,050 Hz");
	        else if("44100".equals(str))
	        	mListSamplingRate.setSummary("44,100 Hz");
	        else if("48000".equals(str))
	        	mListSamplingRate.setSummary("48,000 Hz");
		}
		else if(key.equals(KEY_EDIT_TITLE)){
			// Matches the ON/OFF rule in setSettings, where any value except "1" shows OFF.
			if("1".equals(str))
				mListEditTitle.setSummary("ON");
			else
				mListEditTitle.setSummary("OFF");
		}
	}
}
