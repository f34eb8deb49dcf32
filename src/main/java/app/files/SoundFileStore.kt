/*
 * Copies a sound's bytes out of the app in three ways. writeSound fills a media store uri the
 * caller already holds, insert writes a file to the public ringtones folder and registers it with
 * the media store, and save writes into the app's external music folder and returns a FileProvider
 * uri. Each copy reads from open, which picks the raw resource or the recording file, and is named
 * by fileName. toContentValues supplies the title, display name and mime type shared by the media
 * store paths.
 */
package app.files

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.TypedValue
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.model.BuiltInSound
import app.model.Sound
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

// Copies sounds out of the app: into the media store (ringtones, notifications) and to shared storage.
class SoundFileStore(val context: Context) {

    /**
     * For a built-in sound the extension is taken from the resource's packaged file path, which
     * TypedValue resolves: a resource stored as tone_low.wav gives "Low tone.wav". Any other sound
     * must have a file, and its extension is used.
     */
    private fun fileName(sound: Sound): String = when (sound) {
        is BuiltInSound -> "${sound.name}." + TypedValue().also { context.resources.getValue(sound.resId, it, true) }
            .string.toString().substringAfterLast('.')
        else -> "${sound.name}.${sound.file!!.extension}"
    }

    /**
     * The caller owns the returned stream; each call site closes it with use.
     */
    private fun open(sound: Sound): InputStream =
        if (sound is BuiltInSound) context.resources.openRawResource(sound.resId) else FileInputStream(sound.file!!)

    fun toContentValues(sound: Sound): ContentValues = ContentValues().apply {
        val name = fileName(sound)
        put(MediaStore.MediaColumns.TITLE, sound.name)
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.')) ?: "audio/*")
        // RELATIVE_PATH exists only from Android 10. It places the entry in the Ringtones
        // directory of shared storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
        }
    }

    /**
     * The uri must already exist, for example from the caller inserting toContentValues. Both
     * streams are closed after the copy, and a null output stream throws.
     */
    fun writeSound(uri: Uri, sound: Sound) {
        context.contentResolver.openOutputStream(uri)!!.use { out -> open(sound).use { it.copyTo(out) } }
    }

    // Up to Android 9: the file goes to the public ringtones folder and is then added to the media store.
    fun insert(sound: Sound, flagSetter: (ContentValues) -> Unit): Uri {
        // mkdirs creates the public ringtones folder if it is missing. A file with the same name
        // is overwritten by the copy below.
        @Suppress("DEPRECATION")
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).apply { mkdirs() }
        val file = File(folder, fileName(sound))
        file.outputStream().use { out -> open(sound).use { it.copyTo(out) } }
        val values = toContentValues(sound).apply {
            @Suppress("DEPRECATION")
            put(MediaStore.MediaColumns.DATA, file.absolutePath)
            // flagSetter runs last, so it can add flags such as IS_RINGTONE or overwrite the
            // values put before it.
            flagSetter(this)
        }
        // Throws when no content uri matches the path or when the insert returns null.
        return context.contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)!!, values)!!
    }

    // Writes the sound to the app's music folder on shared storage; the uri lets other apps open it.
    fun save(sound: Sound): Uri? = try {
        // getExternalFilesDir returns null when shared storage is not available. That exception,
        // like any failed write, is caught below and turns into a null result.
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.apply { mkdirs() }
        val file = File(folder, fileName(sound))
        file.outputStream().use { out -> open(sound).use { it.copyTo(out) } }
        // The authority is the package name plus ".fileprovider". getUriForFile throws if the
        // folder is not among that provider's roots, and that also ends in null.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
