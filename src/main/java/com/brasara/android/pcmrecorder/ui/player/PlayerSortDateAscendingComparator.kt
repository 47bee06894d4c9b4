/*
 * Orders two items by created, oldest first, as a function usable wherever a comparator lambda is
 * expected.
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerSortDateAscendingComparator : (PCMPlayerItem, PCMPlayerItem) -> Int {

    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int {
        // Ascending by created.
        return p1.created.compareTo(p2.created)
    }
}
