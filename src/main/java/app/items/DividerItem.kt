package app.items

import app.bindable.BindModel

// Space across the whole grid row.
class DividerItem(val index: Int) : BindModel {
    override val id: Any get() = "divider_$index"
    override val spanSize: Int get() = 2
    override fun hasSameContent(other: BindModel) = other is DividerItem && other.index == index
}
