/*
 * A RecyclerView holder that only wraps the item view it is given.
 */
package app.bindable

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BindableViewHolder(view: View) : RecyclerView.ViewHolder(view)
