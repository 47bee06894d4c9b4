/*
 * Orders player items by name in ascending order, using the name's natural compareTo.
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerFinishLoadNameAscendingComparator: (PCMPlayerItem, PCMPlayerItem) -> Int {
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int = p1.name.compareTo(p2.name)
}
