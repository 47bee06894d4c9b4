/*
 * Orders player items by name in descending order, by comparing p2's name against p1's.
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerFinishLoadNameDescendingComparator: (PCMPlayerItem, PCMPlayerItem) -> Int {
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int = p2.name.compareTo(p1.name)
}
