/*
 * Orders PCMPlayerItem values from oldest to newest created, as a function wrapped by
 * Comparator(...).
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerFinishLoadDateAscendingComparator: (PCMPlayerItem, PCMPlayerItem) -> Int {
    /**
     * Ascending by created.
     */
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int = p1.created.compareTo(p2.created)
}
