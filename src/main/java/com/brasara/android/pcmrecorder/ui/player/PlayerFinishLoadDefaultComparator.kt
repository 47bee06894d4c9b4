package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerFinishLoadDefaultComparator: (PCMPlayerItem, PCMPlayerItem) -> Int {
    /**
     * Descending by created, the same order as PlayerFinishLoadDateDescendingComparator.
     */
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int = p2.created.compareTo(p1.created)
}
