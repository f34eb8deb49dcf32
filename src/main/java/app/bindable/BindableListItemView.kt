package app.bindable

// An item view that is also told its position when BindableAdapter binds it.
interface BindableListItemView<T : BindModel> {
    fun bind(model: T, position: Int)
}
