package app.model

import java.io.File

// A sound the user recorded: its file and the trimmed part to play, as fractions of the file's length.
open class Sound(
    val id: String,
    val name: String,
    val file: File?,
    val startFraction: Double = 0.0,
    val endFraction: Double = 1.0,
    val duration: Long = 0L,
)

// A sound that ships with the app as a raw resource.
class BuiltInSound(name: String, val resId: Int, durationMs: Int) :
    Sound(name, name, null, duration = durationMs.toLong())
