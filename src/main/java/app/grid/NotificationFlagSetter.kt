/*
 * Callable object that flags a ContentValues row as a notification sound by putting
 * IS_NOTIFICATION true; instance is one shared copy.
 */
package app.grid

import android.content.ContentValues
import android.provider.MediaStore

internal class NotificationFlagSetter : (ContentValues) -> Unit {

    override fun invoke(values: ContentValues) {
        applyTo( values )
    }

    fun applyTo(values: ContentValues ) {
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
    }

    companion object {
        val instance = NotificationFlagSetter()
    }
}
