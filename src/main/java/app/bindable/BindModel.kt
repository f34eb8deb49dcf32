package app.bindable

// A list item for BindableAdapter: id and hasSameContent drive its diff, spanSize its width in a grid.
interface BindModel {
    val id: Any
    val spanSize: Int
    fun hasSameContent(other: BindModel): Boolean
}
