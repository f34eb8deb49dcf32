package app.bindable

// An item view that shows the model BindableAdapter binds to it.
interface BindableView<T : BindModel> {
    fun bind(model: T)
}
