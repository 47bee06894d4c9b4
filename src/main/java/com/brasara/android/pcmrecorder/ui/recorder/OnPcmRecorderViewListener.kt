/*
 * Callback contract through which a recorder view asks for rebuild progress.
 */
package com.brasara.android.pcmrecorder.ui.recorder

interface OnPcmRecorderViewListener {
    fun onPcmRecorderViewRequestShowRebuildProgress()
}
