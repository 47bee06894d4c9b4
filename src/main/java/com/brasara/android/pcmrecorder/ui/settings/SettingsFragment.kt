/*
 * Shows the app's settings screen from a preference XML resource and binds to the recording
 * service, forwarding most setting changes to it over the IPCMService interface.
 * onCreatePreferences inflates the screen, starts the bind, and caches each preference in a
 * nullable field so that later listeners and the public reward methods can add or remove entries
 * in the record category. Most change and click listeners first ask the service for its status and
 * veto the action with a dialog while it is recording or paused. The host activity, taken in
 * onAttach as an OnPcmSettingsListener, receives database-rebuild and reward-ad requests and calls
 * back the reward methods. The binding is released in onDestroy.
 */
package com.brasara.android.pcmrecorder.ui.settings

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.os.IBinder
import android.os.RemoteException
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.brasara.android.pcmrecorder.IPCMService
import com.brasara.android.pcmrecorder.PCM
import com.brasara.android.pcmrecorder.PCMService
import com.brasara.android.pcmrecorder.R

class SettingsFragment : PreferenceFragmentCompat(){

    /**
     * These preference references are cached in onCreatePreferences and stay set after
     * removePreference takes an entry out of the category, so userEarnedReward and the format
     * listener can add the same objects back later.
     */
    private var _switchMicLevel : SwitchPreferenceCompat? = null
    private var _seekMicLevel : SeekBarPreference? = null
    private var _preferenceCategoryRecord: PreferenceCategory? = null
    private var _listPreferenceBitRate : ListPreference? = null
    private var _listPreferenceSampleRate : ListPreference? = null
    private var _listPreferenceFormat : ListPreference? = null
    private var _listPreferenceChannels : ListPreference? = null
    private var _switchEditTitleFinish: SwitchPreferenceCompat? = null
    private var _switchSaveAtSd : SwitchPreferenceCompat? = null
    private var _preferenceAllReset : PreferenceScreen? = null
    private var _physicalStorageLocation : PreferenceScreen? = null
    private var _preferenceUnlockAAC : PreferenceScreen? = null
    private var _preferenceRebuildDB : PreferenceScreen? = null
    /**
     * Set by readyForRewardedAds and cleared by loadingRewardedAds, both called from outside this
     * class.
     */
    private var _isRewardAdLoaded = false
    /**
     * Null until onServiceConnected runs, and again after unbinding or an unexpected disconnect;
     * every call uses ?., so service calls made before the connection are skipped.
     */
    private var iPCMService: IPCMService? = null
    /**
     * Holds the result of bindService, so unbindPCMService only unbinds after a bind that the
     * system accepted.
     */
    private var _isBind = false
    /**
     * Null when the host does not implement the interface, in which case the rebuild and reward-ad
     * callbacks are skipped.
     */
    private var settingsFragmentListener: OnPcmSettingsListener? = null

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Returns true only when the service reports RECORD_RECORDING or RECORD_PAUSING, after showing
     * message in a notice dialog whose only button is labelled cancel. If the service is unbound,
     * status falls back to -1 and the result is false, so the change is allowed. A
     * DeadObjectException is swallowed and also yields false.
     */
    private fun checkNowRecording(message:String):Boolean{
        try {
            val status = iPCMService?.servicePcmStatus ?: -1
            // service statuses that count as an ongoing recording
            if(status==PCM.STATUS.RECORD_RECORDING || status==PCM.STATUS.RECORD_PAUSING){
                val title = getString(R.string.notice)
                showAlertMessage(title,message,null)
                return true
            }
        }catch (e: DeadObjectException){

        }
        return false
    }

    fun readyForRewardedAds(){
        _isRewardAdLoaded = true
    }

    fun loadingRewardedAds(){
        _isRewardAdLoaded = false
    }

    /**
     * Asks the service to store the unlock. A DeadObjectException is ignored, so the success
     * dialog is shown whether or not the service got the call; other RemoteExceptions propagate to
     * the caller, as declared.
     */
    @Throws(RemoteException::class)
    fun closeAndUserEarnedReward(){
        try {
            iPCMService?.serviceSetPreferenceUnlockAAC()
        }catch (e: DeadObjectException){

        }
        val title = getString(R.string.confirm)
        val message = getString(R.string.confirm_unlock_aac_success_message)
        val buttonTitle = getString(R.string.ok)
        showAlertMessage(title,message,buttonTitle)
    }

    fun showDialogFailAdLoad(){
        val title = getString(R.string.confirm)
        val message = getString(R.string.settings_failed_ad_loading)
        val buttonTitle = getString(R.string.ok)
        showAlertMessage(title,message,buttonTitle)
    }

    /**
     * Changes the record category to its unlocked layout without recreating the screen. Each add
     * or remove is guarded by findPreference, so an entry is never added twice. Example: with
     * format "1", the unlock entry goes, format and bit rate are added and sample rate is removed.
     * With format "0", bit rate is removed and sample rate stays, because the locked layout never
     * removed it.
     */
    fun userEarnedReward(){
        if(_preferenceCategoryRecord?.findPreference<PreferenceScreen>("KEY_UNLOCK_AAC_PREF")!=null) {
            _preferenceUnlockAAC?.let {_preferenceCategoryRecord?.removePreference(it) }
        }
        if(_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_FORMAT)==null) {
            _listPreferenceFormat?.let { _preferenceCategoryRecord?.addPreference(it) }
        }
        if(_listPreferenceFormat?.value=="1") {
            if (_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_BIT_RATE) == null) {
                _listPreferenceBitRate?.let{ _preferenceCategoryRecord?.addPreference(it) }
            }
            if(_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE)!=null) {
                _listPreferenceSampleRate?.let { _preferenceCategoryRecord?.removePreference(it)}
            }
        }else{
            if(_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_BIT_RATE)!=null){
                _listPreferenceBitRate?.let { _preferenceCategoryRecord?.removePreference(it)}
            }
        }
    }

    /**
     * Returns early while a service proxy is held, so repeated calls do not bind again.
     * BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
     * asynchronously, so iPCMService is still null when this returns.
     */
    private fun bindPCMService(){
        if(iPCMService!=null) {
            return
        }
        context?.let {
            val mServiceIntent = Intent(it, PCMService::class.java)
            mServiceIntent.action = IPCMService::class.java.name
            _isBind = it.bindService(
                mServiceIntent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    /**
     * iPCMService is cleared here because onServiceDisconnected is only called when a connection
     * is lost, not when the client unbinds.
     */
    private fun unbindPCMService(){
        if(_isBind) {
            _isBind = false
            context?.unbindService(serviceConnection)
            iPCMService = null
        }
    }

    /**
     * A null buttonTitle falls back to the cancel string; the single button only dismisses the
     * dialog.
     */
    private fun showAlertMessage(title:String, message:String, buttonTitle:String?){
        val buttonTitle = buttonTitle ?: getString(R.string.cancel)
        getActivity()?.let {
            val builder = AlertDialog.Builder(it)
            builder.setNegativeButton(buttonTitle) { _, _ -> }
            builder.setTitle(title)
            builder.setMessage(message)
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Only the positive button does anything, by passing the request to the host through
     * onClickOkRewardAd.
     */
    private fun confirmOpenRewardAds(){
        getActivity()?.let {
            val builder = AlertDialog.Builder(it)
            builder.setNegativeButton(R.string.cancel) { _, _ -> }
            builder.setPositiveButton(R.string.ok_unlock_aac) { _, _ ->
                settingsFragmentListener?.onClickOkRewardAd()
            }
            builder.setTitle(getString(R.string.confirm))
            builder.setMessage(getString(R.string.confirm_unlock_aac))
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Returns the external label only when the stored KEY_SAVE_AT_SD flag is true and active is
     * true; every other case, including a missing context, gives the internal label. Both labels
     * end in DEFAULT_RELATIVE_PATH. Example: getStorageLocation(false) always gives the internal
     * label.
     */
    private fun getStorageLocation(active:Boolean):String{
        val sharedPreferences = context?.let{ PreferenceManager.getDefaultSharedPreferences(it) }
        return if(sharedPreferences?.getBoolean(PCM.SETTINGS.KEY_SAVE_AT_SD, false)==true && active) {
            getString(R.string.settings_external_storage) + PCM.SETTINGS.DEFAULT_RELATIVE_PATH
        }else{
            getString(R.string.settings_internal_storage) + PCM.SETTINGS.DEFAULT_RELATIVE_PATH
        }
    }

    /**
     * The safe cast leaves the listener null instead of throwing when the host does not implement
     * OnPcmSettingsListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        settingsFragmentListener = context as? OnPcmSettingsListener
    }

    /**
     * The order matters here: the resource must be inflated before any findPreference call, and
     * the unlock-dependent layout at the end needs every cached reference and the record category
     * to be set first.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        bindPCMService()
        // KEY_APP_VERSION ---
        findPreference<PreferenceScreen>("KEY_APP_VERSION")?.apply {
            summary = this@SettingsFragment.context?.let {
                // longVersionCode exists only from API 28 (P); older devices use the deprecated
                // int versionCode.
                val pInfo = it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_META_DATA)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.versionName+" ("+pInfo.longVersionCode.toString()+")"
                }else{
                    @Suppress("DEPRECATION")
                    pInfo.versionName+" ("+pInfo.versionCode+")"
                }
            }
            // Made unselectable so the entry only displays the version.
            isSelectable = false
        }
        // KEY_MIC_LEVEL_ON ---
        findPreference<SwitchPreferenceCompat>(PCM.SETTINGS.KEY_MIC_LEVEL_ON)?.apply {
            // Vetoes the toggle during recording, and also when the format is "1", which always
            // keeps the mic-level switch off. An accepted change enables the reset entry and sends
            // the switch state and level to the service.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener{ _, newValue ->
                val message = getString(R.string.warning_settings_recording)
                if(checkNowRecording(message)){return@OnPreferenceChangeListener false}
                if(_listPreferenceFormat?.value=="1"){
                    val title = getString(R.string.confirm)
                    val message = getString(R.string.confirm_mic_level_on_pcm)
                    showAlertMessage(title,message,getString(R.string.ok))
                    return@OnPreferenceChangeListener false
                }
                _preferenceAllReset?.isEnabled = true
                if(newValue is Boolean) {
                    if(!newValue){
                        // Turning the switch off resets the seek bar before the level is read, so
                        // the service receives (false, DEFAULT_MIC_LEVEL).
                        _seekMicLevel?.value = PCM.SETTINGS.DEFAULT_MIC_LEVEL
                    }
                    val level = _seekMicLevel?.value ?: PCM.SETTINGS.DEFAULT_MIC_LEVEL
                    try {
                        iPCMService?.serviceSetPreferenceMicLevel(newValue,level)
                    }catch (e: DeadObjectException){}
                }
                true
            }
            _switchMicLevel = this
        }
        findPreference<SeekBarPreference>(PCM.SETTINGS.KEY_RECORD_MIC_LEVEL)?.apply {
            // Does not check the recording state; every new integer level is sent with the enabled
            // flag fixed to true.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener{ _, newValue ->
                if (newValue is Int){
                    try {
                        iPCMService?.serviceSetPreferenceMicLevel(true,newValue)
                    }catch (e: DeadObjectException) {}
                }
                true
            }
            _seekMicLevel = this
        }
        findPreference<SwitchPreferenceCompat>(PCM.SETTINGS.KEY_EDIT_TITLE_FINISH)?.apply{
            // This switch is not sent to the service; a change only enables the reset entry.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener{ _, _ ->
                _preferenceAllReset?.isEnabled = true
                true
            }
            _switchEditTitleFinish = this
        }
        findPreference<PreferenceScreen>("KEY_SETTINGS_REBUILD_DB")?.apply{
            onPreferenceClickListener = Preference.OnPreferenceClickListener  {
                confirmRebuildDB()
                true
            }
            _preferenceRebuildDB = this
        }
        findPreference<PreferenceScreen>("KEY_SETTINGS_INIT")?.apply{
            // Shows a confirmation dialog, and the reset only happens in its positive button. The
            // click is vetoed while recording.
            onPreferenceClickListener = Preference.OnPreferenceClickListener  {
                val message = getString(R.string.warning_operation_recording)
                if(checkNowRecording(message)){return@OnPreferenceClickListener false}
                getActivity()?.let {
                    val builder = AlertDialog.Builder(it)
                    builder.setNegativeButton(R.string.cancel) { _, _ -> }
                    builder.setPositiveButton(R.string.ok) { _, _ ->
                        builder.context.also { context ->
                            val pref = PreferenceManager.getDefaultSharedPreferences(context)
                            // The unlock flag is read before resetAllSettings and written back
                            // after it, so a full reset never takes the purchased unlock away.
                            // Reading it later would return the reset value.
                            val isUnlockAAC = pref.getBoolean("KEY_UNLOCK_AAC",false)
                            // Returns defaults that are passed to the service together with the
                            // saved unlock flag.
                            val settings = PCM.resetAllSettings(context)
                            try {
                                iPCMService?.serviceSetPreferenceAllReset(settings,isUnlockAAC)
                            }catch (e: DeadObjectException) {}
                            // Setting value or isChecked on the cached widgets also persists those
                            // values, so the screen and stored preferences agree on channels "1",
                            // format "0", bit rate "128000" and sample rate "44100". The reset
                            // entry stays disabled until the next accepted change.
                            _seekMicLevel?.value = PCM.SETTINGS.DEFAULT_MIC_LEVEL
                            _switchMicLevel?.isChecked = false
                            _preferenceAllReset?.isEnabled = false
                            _switchSaveAtSd?.isChecked = false
                            _switchEditTitleFinish?.isChecked = false
                            _physicalStorageLocation?.isEnabled = false
                            _physicalStorageLocation?.setSummary(getStorageLocation(false))
                            _listPreferenceChannels?.value = "1"
                            _listPreferenceFormat?.value = "0"
                            _listPreferenceBitRate?.value = "128000"
                            val editor = pref.edit()
                            editor.putBoolean("KEY_UNLOCK_AAC",isUnlockAAC)
                            editor.apply()
                            // The format is now "0", so the record category gets the non-"1"
                            // layout: bit rate hidden and sample rate shown.
                            if(_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_BIT_RATE)!=null){
                                _listPreferenceBitRate?.let{ _preferenceCategoryRecord?.removePreference(it) }
                            }
                            if(_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE)==null){
                                _listPreferenceSampleRate?.let{ _preferenceCategoryRecord?.addPreference(it) }
                            }
                            _listPreferenceSampleRate?.value = "44100"
                        }
                    }
                    builder.setTitle(getString(R.string.confirm))
                    builder.setMessage(getString(R.string.settings_all_reset_confirm))
                    val dialog = builder.create()
                    dialog.show()
                }
                true
            }
            _preferenceAllReset = this
        }
        // Fetched before the listeners that use it can run, and before the layout code at the end
        // of this method.
        _preferenceCategoryRecord = findPreference<PreferenceCategory>("KEY_PREF_CATEGORY_RECORD")
        findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_FORMAT)?.apply {
            // Sends the new format to the service, then swaps which rate entry is shown. Example:
            // choosing "1" removes sample rate, adds bit rate and forces the mic-level switch off
            // with the default level. Choosing any other value removes bit rate and adds sample
            // rate back.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val message = getString(R.string.warning_settings_recording)
                    if(checkNowRecording(message)){return@OnPreferenceChangeListener false}
                    if (newValue is String)
                        try {
                            iPCMService?.serviceSetPreferenceFormat(newValue)
                        }catch (e: DeadObjectException){}
                    if (newValue == "1") {
                        if (_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE)!=null) {
                            _listPreferenceSampleRate?.let { _preferenceCategoryRecord?.removePreference(it) }
                        }
                        if (_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_BIT_RATE)==null) {
                            _listPreferenceBitRate?.let{ _preferenceCategoryRecord?.addPreference(it) }
                        }
                        _switchMicLevel?.isChecked = false
                        _seekMicLevel?.value = PCM.SETTINGS.DEFAULT_MIC_LEVEL
                    } else {
                        if(_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_BIT_RATE) != null){
                            _listPreferenceBitRate?.let { _preferenceCategoryRecord?.removePreference(it) }
                        }
                        if (_preferenceCategoryRecord?.findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE)==null) {
                            _listPreferenceSampleRate?.let{ _preferenceCategoryRecord?.addPreference(it) }
                        }
                    }
                    _preferenceAllReset?.isEnabled = true
                    true
                }
            _listPreferenceFormat = this
        }
        // Applies the same rule at startup: when the stored format is "1", the mic-level switch is
        // off and the seek bar is at its default.
        if(_listPreferenceFormat?.value=="1"){
            _switchMicLevel?.isChecked = false
            _seekMicLevel?.value = PCM.SETTINGS.DEFAULT_MIC_LEVEL
        }
        findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_BIT_RATE)?.apply {
            // Sends a new bit rate string to the service and enables the reset entry, unless
            // recording vetoes the change.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val message = getString(R.string.warning_settings_recording)
                    if(checkNowRecording(message)){return@OnPreferenceChangeListener false}
                    if(newValue is String)
                        try {
                            iPCMService?.serviceSetPreferenceBitRate(newValue)
                        }catch (e: DeadObjectException){}
                    _preferenceAllReset?.isEnabled = true
                    true
                }
            _listPreferenceBitRate = this
        }
        findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_SAMPLE_RATE)?.apply {
            // Same pattern as bit rate, for the sample rate string.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val message = getString(R.string.warning_settings_recording)
                    if(checkNowRecording(message)){return@OnPreferenceChangeListener false}
                    if(newValue is String)
                        try {
                            iPCMService?.serviceSetPreferenceSampleRate(newValue)
                        }catch (e: DeadObjectException){}
                    _preferenceAllReset?.isEnabled = true
                    true
                }
            _listPreferenceSampleRate = this
        }
        findPreference<PreferenceScreen>("KEY_UNLOCK_AAC_PREF")?.apply{
            // Opens the reward-ad confirmation unless recording is in progress.
            onPreferenceClickListener = Preference.OnPreferenceClickListener  {
                val message = getString(R.string.warning_settings_recording)
                if(checkNowRecording(message)){return@OnPreferenceClickListener false}
                confirmOpenRewardAds()
                true
            }
            _preferenceUnlockAAC = this
        }
        findPreference<ListPreference>(PCM.SETTINGS.KEY_RECORD_CHANNELS)?.apply {
            // Same pattern as bit rate, for the channel count string.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val message = getString(R.string.warning_settings_recording)
                    if(checkNowRecording(message)){return@OnPreferenceChangeListener false}
                    if (newValue is String)
                        try {
                            iPCMService?.serviceSetPreferenceChannels(newValue)
                        }catch (e: DeadObjectException){}
                    _preferenceAllReset?.isEnabled = true
                    true
                }
            _listPreferenceChannels = this
        }
        findPreference<PreferenceScreen>("KEY_STORAGE_LOCATION")?.apply {
            // The click only runs the recording check; the entry is made unselectable later in
            // this method.
            onPreferenceClickListener = Preference.OnPreferenceClickListener  {
                val message = getString(R.string.warning_settings_recording)
                if(checkNowRecording(message)){return@OnPreferenceClickListener false}
                true
            }
            _physicalStorageLocation = this
        }
        findPreference<SwitchPreferenceCompat>(PCM.SETTINGS.KEY_SAVE_AT_SD)?.apply {
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener{ _, newValue ->
                    val message = getString(R.string.warning_settings_recording)
                    if(checkNowRecording(message)){return@OnPreferenceChangeListener false}
                    _preferenceAllReset?.isEnabled = true
                    if(newValue==true){
                        try {
                            iPCMService?.serviceSetPreferenceSaveAtSD(true,null)
                        }catch (e: DeadObjectException) {}
                        _physicalStorageLocation?.apply{
                            summary = getString(R.string.settings_external_storage) + PCM.SETTINGS.DEFAULT_RELATIVE_PATH
                        }
                        _physicalStorageLocation?.isSelectable = false
                        true
                    }else if(newValue==false){
                        _physicalStorageLocation?.apply{
                            summary = getStorageLocation(false)
                            isSelectable = false
                        }
                        try {
                            iPCMService?.serviceSetPreferenceSaveAtSD(false,null)
                        }catch (e: DeadObjectException) {}
                        true
                    }else{
                        false
                    }
                }
            _switchSaveAtSd = this
        }
        var isSDAvailable = false
        // SD counts as available only when some storage volume is removable and
        // getExternalStorageState reports MEDIA_MOUNTED.
        val storageManager = context?.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        if(storageManager?.storageVolumes?.any{ it.isRemovable } == true
            && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED){
            isSDAvailable = true
            _physicalStorageLocation?.summary = getStorageLocation(true)
            _physicalStorageLocation?.isSelectable = (_switchSaveAtSd?.isChecked ?: false)
        }
        // Without an SD card the switch is unchecked, which also stores false. It is made
        // unselectable and shows the not-available summary, and the location shows the internal
        // path.
        if(!isSDAvailable){
            _switchSaveAtSd?.isSelectable = false
            _switchSaveAtSd?.isChecked = false
            val notAvailable = context?.resources?.getString(R.string.settings_save_at_sd_no)
            _switchSaveAtSd?.summary = notAvailable
            _physicalStorageLocation?.summary = getStorageLocation(false)
            _physicalStorageLocation?.isSelectable = false
        }
        _physicalStorageLocation?.isSelectable = false
        // The stored unlock flag picks the record layout. While locked, format and bit rate are
        // removed and sample rate stays. Once unlocked, the unlock entry is removed and only one
        // rate entry is kept, depending on the format.
        val unlockAAC = context?.let{PreferenceManager.getDefaultSharedPreferences(it)}?.getBoolean("KEY_UNLOCK_AAC",false)!!
        if(!unlockAAC){
            _listPreferenceFormat?.let{ _preferenceCategoryRecord?.removePreference(it) }
            _listPreferenceBitRate?.let { _preferenceCategoryRecord?.removePreference(it) }
        }else{
            // すでにアンロック済みであれば広告の設定項目は削除
            if(_preferenceCategoryRecord?.findPreference<PreferenceScreen>("KEY_UNLOCK_AAC_PREF")!=null){
                _preferenceUnlockAAC?.let{ _preferenceCategoryRecord?.removePreference(it) }
            }
            // These removals are not guarded by findPreference because, right after inflation,
            // both rate entries are still in the category.
            if(_listPreferenceFormat?.value=="1") {
                _listPreferenceSampleRate?.let { _preferenceCategoryRecord?.removePreference(it) }
            }else{
                _listPreferenceBitRate?.let { _preferenceCategoryRecord?.removePreference(it) }
            }
        }
    }

    /**
     * Unbinds before the superclass call; the other cached preferences are left as they are.
     */
    override fun onDestroy() {
        unbindPCMService()
        _physicalStorageLocation = null
        _switchSaveAtSd = null
        super.onDestroy()
    }

    /**
     * Vetoed while recording. With permission already granted, a confirmation dialog leads to
     * onStartRebuildDB. Otherwise checkMyPermissions has shown a rationale or started a request,
     * and a grant then starts the rebuild from the launcher callback without this dialog.
     */
    private fun confirmRebuildDB(){
        val message = getString(R.string.warning_operation_recording)
        if(checkNowRecording(message)){return}
        if (checkMyPermissions()) {
            getActivity()?.let{
                val builder = AlertDialog.Builder(it)
                builder.setNegativeButton(R.string.cancel) { _, _ -> }
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    settingsFragmentListener?.onStartRebuildDB()
                }
                builder.setTitle(getString(R.string.confirm))
                builder.setMessage(getString(R.string.confirm_rebuild_db))
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, audio files need READ_MEDIA_AUDIO; earlier versions use
     * READ_EXTERNAL_STORAGE.
     */
    private fun getMyPermission():String{
        @Suppress("DEPRECATION")
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            Manifest.permission.READ_MEDIA_AUDIO
        }else{
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it either shows the
     * rationale dialog or launches the system request, and returns false in both cases.
     */
    private fun checkMyPermissions():Boolean{
        if(context?.checkSelfPermission(getMyPermission())==PackageManager.PERMISSION_GRANTED){
            return true
        }else if(shouldShowRequestPermissionRationale(getMyPermission())){
            showPermissionAlert()
        }else{
            requestPermissionLauncher.launch(getMyPermission())
        }
        return false
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as registerForActivityResult requires. A grant starts the
     * rebuild. A denial that still allows a rationale shows the alert again. Any other denial
     * points the user to the app's system settings.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()){ isGranted ->
        if(isGranted){
            settingsFragmentListener?.onStartRebuildDB()
        }else if(shouldShowRequestPermissionRationale(getMyPermission())){
            showPermissionAlert()
        }else{
            openSystemSettingView()
        }
    }

    /**
     * The positive button launches the runtime permission request again through
     * requestPermissionLauncher.
     */
    private fun showPermissionAlert(){
        val message = getString(R.string.confirm_permission_access_file)
        getActivity()?.let{
            val builder = AlertDialog.Builder(it)
            builder.setPositiveButton(R.string.permission_open_settings) { _, _ ->
                requestPermissionLauncher.launch(getMyPermission())
            }
            builder.setNegativeButton(R.string.cancel) { _, _ -> }
            builder.setTitle(getString(R.string.confirm))
            builder.setMessage(message)
            builder.create()
            builder.show()
        }
    }

    /**
     * The positive button opens the system app-details screen for this package, using a package:
     * URI built from the activity's package name.
     */
    private fun openSystemSettingView(){
        getActivity()?.let{
            val builder = AlertDialog.Builder(it)
            builder.setPositiveButton(R.string.permission_open_settings) { _, _ ->
                val uri = Uri.parse("package:${it.packageName}")
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            builder.setNegativeButton(R.string.cancel) { _, _ -> }
            builder.setTitle(getString(R.string.confirm))
            builder.setMessage(getString(R.string.please_open_settings_for_permission))
            builder.create()
            builder.show()
        }
    }

    /**
     * onServiceConnected wraps the binder in an IPCMService proxy. onServiceDisconnected clears it
     * when the connection is lost, but _isBind stays true because the binding itself is still
     * registered.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
            iPCMService = IPCMService.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            iPCMService = null
        }
    }
}
