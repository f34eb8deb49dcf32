package app.items

import app.bindable.BindModel

// A section title across the grid; with showAdd it has an add icon and reacts to taps.
class HeaderItem(val title: String, val onClick: () -> Unit, val showAdd: Boolean) : BindModel {
    override val id: Any get() = "header_$title"
    override val spanSize: Int get() = 2
    override fun hasSameContent(other: BindModel) = other is HeaderItem && other.title == title && other.showAdd == showAdd
}
