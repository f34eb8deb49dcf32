/*
 * Binds a HeaderItem to a header row: it sets the title, shows or removes the add icon, and gives
 * the row a tap handler only when showAdd is set.
 */
package app.items

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.bindable.BindableView
import com.robinvanrodeman.goat.R

class HeaderListItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), BindableView<HeaderItem> {
    override fun bind(model: HeaderItem) {
        findViewById<TextView>(R.id.txt_header_title).text = model.title
        findViewById<View>(R.id.img_header_add).visibility = if (model.showAdd) View.VISIBLE else View.GONE
        // Passing null clears a listener left on a recycled row that had showAdd before.
        // isClickable is set afterwards because setting a non-null listener turns clickable on.
        setOnClickListener(if (model.showAdd) View.OnClickListener { model.onClick() } else null)
        isClickable = model.showAdd
    }
}
