/*
 * Adapter that keeps its own copy of the BindModel list and uses the layout id mapped to each
 * model's class as the view type, so onCreateViewHolder inflates that id directly. Binding
 * dispatches on the interface of the inflated root view. submitItems diffs the old list against
 * the new one by id and content, swaps the list, then notifies.
 */
package app.bindable

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class BindableAdapter(
    private var context: Context,
    private val layoutLibrary: Map<Class<out Any>, Int>,
    data: List<BindModel>
) : RecyclerView.Adapter<BindableViewHolder>() {
    private var inflater: LayoutInflater? = null
    val items = arrayListOf<BindModel>()

    init {
        items.addAll(data)
        // The inflater is created once here from the constructor context; onCreateViewHolder
        // depends on it being non-null.
        initInflater()
    }

    private fun initInflater() {
        inflater = LayoutInflater.from(context)
    }

    fun getItem(i: Int): BindModel = items[i]

    fun bindItem(holder: BindableViewHolder, i: Int) {
        val model = getItem(i)

        holder.itemView.run{
            // A root view implementing neither interface is left unbound; BindableListItemView
            // also receives the adapter position.
            when(this){
                is BindableView<*> ->
                    (this as BindableView<BindModel>).bind(model)

                is BindableListItemView<*> ->
                    (this as BindableListItemView<BindModel>).bind(model, i)

                    else -> {}
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindableViewHolder {
        return BindableViewHolder(inflater!!.inflate(viewType, parent, false))
    }


    fun submitItems(newItems: List<BindModel>) {

        // calculateDiff runs synchronously on the calling thread, so items still holds the old
        // list while the callbacks read it.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
                    = items[oldItemPosition].hasSameContent(newItems[newItemPosition])

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
                    = items[oldItemPosition].id == newItems[newItemPosition].id

            override fun getNewListSize(): Int = newItems.size
            override fun getOldListSize(): Int = items.size


        })

        // The list is replaced before dispatchUpdatesTo so the adapter already reports the new
        // size and items when RecyclerView handles the notifications.
        items.clear()
        items.addAll(newItems)
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val model = getItem(position)
        // The lookup uses the model's exact runtime class, so a subclass does not match its
        // parent's entry, and a class missing from layoutLibrary throws here.
        return layoutLibrary[model.javaClass]!!
    }

    override fun onBindViewHolder(holder: BindableViewHolder, position: Int) {
        bindItem(holder, position)
    }

}
