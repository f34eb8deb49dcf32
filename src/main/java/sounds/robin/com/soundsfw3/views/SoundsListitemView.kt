package sounds.robin.com.soundsfw3.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.bindable.BindableView
import app.items.SoundListItem
import app.model.Sound
import com.robinvanrodeman.goat.R

// A sound tile; a bar grows across it while its sound plays.
class SoundsListitemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), BindableView<SoundListItem> {
    private var sound: Sound? = null
    private val progress by lazy { findViewById<View>(R.id.progress) }

    override fun bind(model: SoundListItem) {
        sound = model.sound
        findViewById<TextView>(R.id.txt_sound_name).text = model.sound.name
        setBackgroundColor(model.bgColor)
        setOnClickListener { model.onClick(this) }
        setOnLongClickListener {
            model.onLongPress()
            true
        }
        reset()
    }

    fun reset() = setBarWidth(0)

    // Ignored once the tile shows another sound; the bar goes away when the sound is done.
    fun setProgress(fraction: Float, sound: Sound) {
        if (sound.id != this.sound?.id) return
        setBarWidth(if (fraction >= 1f) 0 else (width * fraction).toInt())
    }

    private fun setBarWidth(px: Int) {
        progress.layoutParams = progress.layoutParams.apply { width = px }
    }
}
