/*
 * Orders player items by name ascending, comparing p1's name against p2's with compareTo.
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerSortNameAscendingComparator : (PCMPlayerItem, PCMPlayerItem) -> Int {

    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int {
        return p1.name.compareTo(p2.name)
    }
}
