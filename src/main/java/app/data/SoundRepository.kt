/*
 * Keeps the sounds the app can play: three built-in raw tones, whose durations are measured once,
 * and recordings copied into a private sounds folder, whose trim fractions sit in preferences
 * under "<id>.start" and "<id>.end". saveSound copies a recording in and stores its fractions.
 * customSounds reads files and fractions back on every access, and deleteSound removes both.
 * getInstance shares one repository per application context.
 */
package app.data

import android.content.Context
import app.model.BuiltInSound
import app.model.Sound
import com.robinvanrodeman.goat.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.device.MediaHelper
import java.io.File

// The app's sounds: the built-in raw resources and the recordings saved under files/sounds,
// whose trimmed part is kept in shared preferences.
class SoundRepository private constructor(private val context: Context) {
    /**
     * saveSound creates this folder on the first save, so until then listFiles returns null and
     * customSounds is empty.
     */
    private val folder = File(context.filesDir, "sounds")
    private val trims = context.getSharedPreferences("custom_sounds", Context.MODE_PRIVATE)

    /**
     * Computed on first access and then kept for the repository's lifetime, so the durations are
     * read only once.
     */
    val builtInSounds: List<BuiltInSound> by lazy {
        val media = MediaHelper.getInstance(context)
        BUILT_IN.map { (name, resId) -> BuiltInSound(name, resId, media.getRawResourceDuration(resId)) }
    }

    /**
     * Recomputed on every read by listing the folder again, oldest modification first, so a newly
     * saved recording comes last. Missing trim keys default to the whole file, 0 to 1.
     */
    val customSounds: List<Sound>
        get() = (folder.listFiles() ?: emptyArray()).sortedBy { it.lastModified() }.map { file ->
            val id = file.nameWithoutExtension
            val start = trims.getFloat("$id.start", 0f).toDouble()
            val end = trims.getFloat("$id.end", 1f).toDouble()
            val length = MediaHelper.getInstance(context).getVideoDurationMs(file)
            // Id and name are both the file name without extension. The duration is the length of
            // the trimmed part: a 4000 ms file trimmed 0.25 to 0.75 gives 4000 × 0.5 = 2000.
            Sound(id, id, file, start, end, (length * (end - start)).toLong())
        }

    /**
     * Built-in sounds always come first, then recordings in file age order.
     */
    val sounds: List<Sound>
        get() = builtInSounds + customSounds

    /**
     * Runs on the IO dispatcher. A file with the same id and extension is overwritten, and the
     * fractions are stored as floats, so they come back with float precision.
     */
    suspend fun saveSound(file: File, id: String, rewindFraction: Double, endThreshold: Double) =
        withContext(Dispatchers.IO) {
            folder.mkdirs()
            file.copyTo(File(folder, "$id.${file.extension}"), overwrite = true)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next customSounds read already sees the new fractions.
            trims.edit().putFloat("$id.start", rewindFraction.toFloat()).putFloat("$id.end", endThreshold.toFloat()).apply()
        }

    /**
     * A built-in sound has no file, so the delete is skipped and only the preference keys are
     * removed.
     */
    fun deleteSound(sound: Sound) {
        sound.file?.delete()
        trims.edit().remove("${sound.id}.start").remove("${sound.id}.end").apply()
    }

    companion object {
        private val BUILT_IN = listOf("Low tone" to R.raw.tone_low, "Middle tone" to R.raw.tone_mid, "High tone" to R.raw.tone_high)
        /**
         * getInstance replaces this when it is called with a different application context.
         */
        private var instance: SoundRepository? = null

        // A name the user typed, made safe to use as a file name.
        fun sanitize(name: String): String = name.replace(Regex("[^A-Za-z0-9 _-]"), "_")

        fun getInstance(context: Context): SoundRepository {
            val app = context.applicationContext
            // The cached instance is reused only when it holds the very same application context
            // object; otherwise a new one is built and stored.
            return instance?.takeIf { it.context === app } ?: SoundRepository(app).also { instance = it }
        }
    }
}
