package adapters

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.grid.SoundsFragment
import com.robinvanrodeman.goat.R

// The pages of MainActivity's ViewPager: the sound grid.
class SoundPagerAdapter(private val fragmentManager: FragmentManager, private val context: Context) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount() = 1

    override fun getItem(position: Int): Fragment = SoundsFragment()

    // A turn of the phone gives MainActivity a new pager with a new adapter: a page still shown in the old pager is
    // detached first, so that the attach of this adapter makes its view again in the new pager.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = super.instantiateItem(container, position) as Fragment
        if (page.view != null && page.view?.parent !== container) {
            fragmentManager.beginTransaction().detach(page).commitNowAllowingStateLoss()
        }
        return page
    }

    override fun getPageTitle(position: Int): CharSequence = context.getString(R.string.tab_sounds)
}
