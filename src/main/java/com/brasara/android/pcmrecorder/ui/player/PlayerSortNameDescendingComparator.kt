/*
 * Orders player items by name descending; swapping the operands reverses the name's natural
 * ordering.
 */
package com.brasara.android.pcmrecorder.ui.player

import com.brasara.android.pcmrecorder.PCMPlayerItem

internal object PlayerSortNameDescendingComparator : (PCMPlayerItem, PCMPlayerItem) -> Int {
    override fun invoke(p1: PCMPlayerItem, p2: PCMPlayerItem): Int {
        return p2.name.compareTo(p1.name)
    }
}
