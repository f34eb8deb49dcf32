package progress

import app.bindable.BindModel

// A timestamp on the recording's timeline, width pixels wide.
class TimestampItemModel(val index: Int, val timestamp: String, val width: Int) : BindModel {
    override val id: Any get() = "timestamp_$index"
    override val spanSize: Int get() = 1
    override fun hasSameContent(other: BindModel) =
        other is TimestampItemModel && other.timestamp == timestamp && other.width == width
}
