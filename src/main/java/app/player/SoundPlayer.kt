/*
 * Plays one sound at a time. play stops any earlier sound, prepares a new MediaPlayer
 * synchronously and seeks to the trimmed start. When the trim ends before the file does, play also
 * schedules a stop on the main thread. Either the player's completion or that timer calls finish,
 * which releases the player and then runs the per-call callback followed by the shared ready
 * callback.
 */
package app.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.model.BuiltInSound
import app.model.Sound

// Plays one sound at a time with MediaPlayer, only its trimmed part; onReady runs each time a sound is done.
class SoundPlayer private constructor(private val context: Context) {
    private var player: MediaPlayer? = null
    private var readyCallback: (() -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    fun onReady(callback: () -> Unit) {
        readyCallback = callback
    }

    fun play(sound: Sound, onCompletion: (() -> Unit)?) {
        stop()
        val mediaPlayer = MediaPlayer()
        try {
            if (sound is BuiltInSound) {
                mediaPlayer.setDataSource(context, Uri.parse("android.resource://${context.packageName}/${sound.resId}"))
            } else {
                mediaPlayer.setDataSource(sound.file!!.absolutePath)
            }
            mediaPlayer.prepare()
        } catch (e: Exception) {
            // A sound that cannot be opened is logged and dropped. Neither onCompletion nor the
            // ready callback runs for it.
            Log.e("SoundPlayer", "Cannot play ${sound.name}", e)
            mediaPlayer.release()
            return
        }
        player = mediaPlayer
        // The fractions scale the prepared duration: a 3000 ms file trimmed 0.2 to 0.8 starts at
        // 600 and stops 1800 ms later.
        val start = (mediaPlayer.duration * sound.startFraction).toLong()
        val end = (mediaPlayer.duration * sound.endFraction).toLong()
        mediaPlayer.setOnCompletionListener { finish(onCompletion) }
        mediaPlayer.seekTo(start.toInt())
        mediaPlayer.start()
        // With endFraction 1.0 no timer is needed, because completion ends playback. The delay
        // counts from start, so it equals the trimmed length.
        if (sound.endFraction < 1.0) handler.postDelayed({ finish(onCompletion) }, end - start)
    }

    private fun finish(onCompletion: (() -> Unit)?) {
        stop()
        onCompletion?.invoke()
        readyCallback?.invoke()
    }

    fun stop() {
        // Removing every pending callback keeps a timer left from an earlier sound from cutting
        // the next one short.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }

    /**
     * Each build gives a new player with its own handler and state.
     */
    class Builder private constructor(private val context: Context) {
        fun build() = SoundPlayer(context)

        companion object {
            fun create(context: Context) = Builder(context)
        }
    }
}
