/*
 * A TabLayout subclass that adds nothing, so layouts can name it directly.
 */
package sounds.robin.com.soundsfw3.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.tabs.TabLayout

class SoundTabLayout(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs)
