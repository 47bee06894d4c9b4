package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerSortDefaultComparator : (PCMPlayerItem, PCMPlayerItem) -> Int {
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int {
        // Descending by created, the same order as PlayerSortDateDescendingComparator.
        return p2.created.compareTo(p1.created)
    }
}
