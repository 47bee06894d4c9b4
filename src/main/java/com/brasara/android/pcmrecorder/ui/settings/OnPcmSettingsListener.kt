/*
 * Callbacks a settings screen sends for rebuild start and reward consent.
 */
package com.brasara.android.pcmrecorder.ui.settings

interface OnPcmSettingsListener {
    fun onStartRebuildDB()
    fun onClickOkRewardAd()
}
