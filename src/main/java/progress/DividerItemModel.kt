package progress

import app.bindable.BindModel

// A tick between two timestamps on the recording's timeline.
class DividerItemModel(val position: Int) : BindModel {
    override val id: Any get() = "divider_$position"
    override val spanSize: Int get() = 1
    override fun hasSameContent(other: BindModel) = other is DividerItemModel && other.position == position
}
