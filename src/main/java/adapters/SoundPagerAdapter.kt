package adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.grid.SoundsFragment
import com.robinvanrodeman.goat.R

// The pages of MainActivity's ViewPager: the sound grid.
class SoundPagerAdapter(fragmentManager: FragmentManager, private val context: Context) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount() = 1

    override fun getItem(position: Int): Fragment = SoundsFragment()

    override fun getPageTitle(position: Int): CharSequence = context.getString(R.string.tab_sounds)
}
