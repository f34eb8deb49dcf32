package progress

import app.bindable.BindModel

// One amplitude bar of a recording; disabled (faded) when it lies outside the trimmed part.
class HistogramItem(val index: Int, val height: Int, var isDisabled: Boolean) : BindModel {
    override val id: Any get() = index
    override val spanSize: Int get() = 1
    override fun hasSameContent(other: BindModel) =
        other is HistogramItem && other.height == height && other.isDisabled == isDisabled

    fun setFaded(faded: Boolean) {
        isDisabled = faded
    }
}
