/*
 * A plain Fragment that adds nothing; it is open so others can extend it.
 */
package app.grid

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
