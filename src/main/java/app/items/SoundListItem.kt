/*
 * Wraps a sound as a one-column grid tile. The diff treats two tiles as unchanged when the name
 * and colour match, and it ignores the callbacks.
 */
package app.items

import app.bindable.BindModel
import app.model.Sound
import sounds.robin.com.soundsfw3.views.SoundsListitemView

// A sound tile in the grid.
class SoundListItem(
    val sound: Sound,
    val onClick: (SoundsListitemView) -> Unit,
    val onLongPress: () -> Unit,
    val bgColor: Int,
) : BindModel {
    override val id: Any get() = sound.id
    override val spanSize: Int get() = 1
    override fun hasSameContent(other: BindModel) =
        other is SoundListItem && other.sound.name == sound.name && other.bgColor == bgColor
}
