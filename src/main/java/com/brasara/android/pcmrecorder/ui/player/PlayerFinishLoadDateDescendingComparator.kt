/*
 * Orders player items by largest created value first, by comparing p2's value against p1's.
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerFinishLoadDateDescendingComparator: (PCMPlayerItem, PCMPlayerItem) -> Int {
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int = p2.created.compareTo(p1.created)
}
