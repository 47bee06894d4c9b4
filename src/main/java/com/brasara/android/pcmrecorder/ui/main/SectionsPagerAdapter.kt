/*
 * Supplies the two pages of a tabbed pager: position 0 builds a recorder fragment and position 1 a
 * player fragment. Tab titles are returned only on tall screens.
 */
package com.brasara.android.pcmrecorder.ui.main

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.brasara.android.pcmrecorder.R
import com.brasara.android.pcmrecorder.ui.player.PlayerFragment
import com.brasara.android.pcmrecorder.ui.recorder.RecorderFragment

/**
 * Indexed by page position, so its order must match the cases in getItem.
 */
private val TAB_TITLES = arrayOf(
    R.string.tab_recorder,
    R.string.tab_player
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return when(position){
            0 -> RecorderFragment.newInstance()
            1 -> PlayerFragment.newInstance()
            else -> RecorderFragment.newInstance()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {

        val screenHeight = context.resources.displayMetrics?.let {
            it.heightPixels / it.density
        }
        // Height is in density-independent pixels. For example, 1920 px at density 3.0 gives 640,
        // which is below 780, so null is returned and the tab shows no title. At density 2.0 the
        // same screen gives 960, so the title is shown.
        if(screenHeight != null && screenHeight.toInt() >= 780) {
            return context.resources.getString(TAB_TITLES[position])
        }else{
            return null
        }

    }

    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }
}
