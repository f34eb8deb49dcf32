/*
 * Drives the sound detail dialog through MainActivity under Robolectric. Each test launches the
 * activity, lays out the sound grid to find its tiles, long-presses a tile and clicks a dialog
 * button. It then checks the snackbar text, the rows inserted into the content resolver, the
 * default ringtone and notification uris, and the bytes behind them. Permissions are played
 * through by hand: write-settings through the app-ops mode and an activity result, storage through
 * the app's dialog and onRequestPermissionsResult. SDK_INT is changed by reflection for the path
 * up to Android 9 and set back in finally.
 */
package app.grid

import android.app.*
import android.content.*
import android.graphics.Typeface
import android.media.RingtoneManager.*
import android.net.Uri
import android.os.*
import android.os.Looper.getMainLooper
import android.provider.*
import android.provider.MediaStore.Audio.Media.*
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.data.SoundRepository
import com.google.android.material.R.id.*
import com.robinvanrodeman.goat.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import sounds.robin.com.soundsfw3.MainActivity

// Robolectric's own media store (FakeMediaProvider) takes the sounds where no test sets RowsOnly.
@RunWith(RobolectricTestRunner::class)
class SoundDetailFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The low tone's raw bytes, which every copy written by the app must match exactly.
     */
    private val tone = app.resources.openRawResource(R.raw.tone_low).use { it.readBytes() }
    private lateinit var activity: MainActivity

    // A media store that takes rows (with _data, as up to Android 9) but no file contents.
    class RowsOnly : ContentProvider() {
        /**
         * Each insert takes the next id, so the first row is 1 and the second is 2; the test up to
         * Android 9 checks these ids through the default uris.
         */
        private var rows = 0L
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, ++rows)
        /**
         * openFile is not overridden, so opening a stream on any row fails. This is why writing a
         * sound into this store fails from Android 10.
         */
        override fun getType(uri: Uri) = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    @Before // FileProvider caches its roots statically: the folders of the test that came first
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * The values of the i-th insert recorded by the shadow content resolver, counted in call order
     * over the whole test.
     */
    private fun inserted(i: Int) = shadowOf(app.contentResolver).insertStatements[i].contentValues
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    private fun idle() = shadowOf(getMainLooper()).idle()
    /**
     * The default uri currently stored for a RingtoneManager type.
     */
    private fun defaultUri(type: Int) = getActualDefaultRingtoneUri(app, type)
    private fun <T : View> dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<T>(id)
    /**
     * The text of the snackbar now on screen, found by the Material library's view id.
     */
    private fun snackbar() = activity.findViewById<TextView>(snackbar_text).text.toString()
    /**
     * Matches only dialogs whose class is exactly Dialog, so AlertDialog subclasses such as the
     * detail and storage dialogs never count.
     */
    private fun adShown() = ShadowDialog.getShownDialogs().any { it.javaClass == Dialog::class.java } // the stand-in

    // Starts the app from the launcher, with a recording saved first as the recorder saves it.
    private fun launch(recording: String? = null) {
        // Saved with fractions 0.0 and 1.0 before launch, so the grid lists the whole recording
        // from the start. Because the source is rec.wav, the copy is named "<recording>.wav".
        if (recording != null) runBlocking {
            val file = File(app.cacheDir, "rec.wav").apply { writeBytes(tone) }
            SoundRepository.getInstance(app).saveSound(file, recording, 0.0, 1.0)
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup runs the activity through create, start and resume. idle then drains the posted
        // work, such as filling the grid.
        activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        idle()
    }

    /**
     * Measures and lays out the grid at a fixed 1080 × 3000 so the RecyclerView creates its tile
     * views. The tiles are returned keyed by their shown sound name, and rows without a name view,
     * such as headers, are skipped.
     */
    private fun tiles(): Map<String, View> {
        val grid = activity.findViewById<RecyclerView>(R.id.grd_sounds)
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 3000)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
            .mapNotNull { v -> v.findViewById<TextView>(R.id.txt_sound_name)?.let { it.text.toString() to v } }.toMap()
    }

    // Once the last snackbar has gone.
    private fun longPressThenClick(sound: String, button: Int = 0) {
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        tiles().getValue(sound).performLongClick()
        idle()
        // A button id of 0 only opens the dialog and leaves it showing.
        if (button != 0) dialogView<View>(button).performClick()
        idle()
    }

    @Test
    fun descriptionNamesTheSoundInBoldAndOnlyRecordingsCanBeDeleted() {
        // The recording adds a tile that can be deleted, next to the built-in ones.
        launch("My sound")
        longPressThenClick("Low tone")
        val text = dialogView<TextView>(R.id.txt_description).text as Spanned
        assertEquals("What do you want to do with Low tone?", text.toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("Low tone", text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
        // A built-in sound hides the delete button.
        assertEquals(View.GONE, dialogView<View>(R.id.btn_delete).visibility)

        // Dismissed so that the next long press opens a fresh dialog for dialogView to read.
        ShadowDialog.getLatestDialog().dismiss()
        longPressThenClick("My sound", R.id.btn_delete)
        // The latest dialog is still the recording's, whose delete button was visible when it was
        // clicked.
        assertEquals(View.VISIBLE, dialogView<View>(R.id.btn_delete).visibility)
        assertEquals("Sound deleted", snackbar())
        // The copy the repository made, named after the id and the .wav extension, is gone.
        assertFalse(File(app.filesDir, "sounds/My sound.wav").exists())
        assertFalse("My sound" in tiles())
    }

    /**
     * Sets this app's app-ops mode for WRITE_SETTINGS, which decides whether the app may change
     * the default sounds.
     */
    private fun writeSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, mode)

    // The first time, the user allows it on the system's screen; the dialog is gone when they come back.
    @Test
    fun ringtoneAndNotificationAreWrittenToTheMediaStoreAndMadeTheDefault() {
        launch()
        // With the errored mode, the ringtone action first sends the user to the system's settings
        // screen.
        writeSettings(AppOpsManager.MODE_ERRORED)
        longPressThenClick("Low tone", R.id.btn_save_ringtone)
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        // The mode changes before the result comes back, as if the user had allowed it on that
        // screen.
        writeSettings(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        idle()
        assertEquals("Ringtone set", snackbar())
        // The ad dialog shows after the ringtone is set.
        assertTrue(adShown())
        longPressThenClick("Low tone", R.id.btn_save_notification)
        assertEquals("Notification sound set", snackbar())

        // Insert 0 is the ringtone and insert 1 the notification, each with its own flag.
        assertEquals(true, inserted(0).getAsBoolean(IS_RINGTONE))
        assertEquals(true, inserted(1).getAsBoolean(IS_NOTIFICATION))
        // Both defaults point into the external audio table, and reading them back gives the
        // tone's bytes, so the content was really written.
        for (type in listOf(TYPE_RINGTONE, TYPE_NOTIFICATION)) {
            assertEquals(EXTERNAL_CONTENT_URI, ContentUris.removeId(defaultUri(type)))
            assertArrayEquals(tone, read(defaultUri(type)))
        }
    }

    // The app's storage dialog, then the system's request, allowed; the detail dialog is gone by then.
    private fun allowStorage() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false) // as the result's delivery does
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, given for exactly the permissions
        // the activity last asked for.
        activity.onRequestPermissionsResult(1, shadowOf(activity).lastRequestedPermission.requestedPermissions, intArrayOf(0))
        idle()
    }

    /**
     * Overwrites the static SDK_INT so the app's code takes the branch for that version.
     */
    private fun sdk(version: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", version)

    // Up to Android 9 storage is asked for, and the sound goes to the public Ringtones folder.
    @Test
    fun aMediaStoreWithoutFilesServesUpToAndroid9AndFailsFrom10() {
        // Registers RowsOnly under the media store authority: inserts get rows but no file
        // contents.
        Robolectric.setupContentProvider(RowsOnly::class.java, MediaStore.AUTHORITY)
        launch()
        // Set after launch, so only the dialog's actions see Android 9.
        sdk(Build.VERSION_CODES.P)
        try {
            longPressThenClick("Low tone", R.id.btn_save_sound)
            allowStorage()
            assertEquals("Sound saved", snackbar())
            longPressThenClick("Low tone", R.id.btn_save_ringtone)
            allowStorage()
            longPressThenClick("Low tone", R.id.btn_save_notification)
            allowStorage()
        } finally {
            // Restored even when a step fails; the rest of this test runs on Android 10 or later.
            sdk(Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        @Suppress("DEPRECATION")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Low tone.wav")
        assertArrayEquals(tone, file.readBytes())
        @Suppress("DEPRECATION")
        assertEquals(file.absolutePath, inserted(0).getAsString(MediaStore.MediaColumns.DATA))
        assertEquals(true, inserted(0).getAsBoolean(IS_RINGTONE))
        assertEquals(true, inserted(1).getAsBoolean(IS_NOTIFICATION))
        // The notification row carries only its own flag.
        assertFalse(inserted(1).containsKey(IS_RINGTONE))
        // The ids come from RowsOnly's counter: the ringtone row is 1 and the notification row is
        // 2.
        assertEquals(1L, ContentUris.parseId(defaultUri(TYPE_RINGTONE)!!))
        assertEquals(2L, ContentUris.parseId(defaultUri(TYPE_NOTIFICATION)!!))

        // From Android 10 on the sound itself is written to the media store.
        longPressThenClick("Low tone", R.id.btn_save_ringtone)
        // RowsOnly cannot open a row for writing, so from Android 10 both actions end in their
        // failure messages.
        assertEquals("Setting the ringtone failed", snackbar())
        longPressThenClick("Low tone", R.id.btn_save_notification)
        assertEquals("Setting the notification sound failed", snackbar())
    }

    @Test
    fun saveWritesToMusicAndOpenViewsItThroughTheFileProvider() {
        // A plain file is created before launch at the path that getExternalFilesDir uses for the
        // music folder.
        val music = File(app.getExternalFilesDir(null), Environment.DIRECTORY_MUSIC).apply { writeText("") }
        launch() // a file in the folder's place: nothing can be written there
        longPressThenClick("Low tone", R.id.btn_save_sound)
        assertEquals("Saving the sound failed", snackbar())
        // Once the file is removed, the same action succeeds.
        music.delete()
        longPressThenClick("Low tone", R.id.btn_save_sound)
        assertEquals("Sound saved", snackbar())
        // The snackbar action opens the saved sound. The started intent carries the view intent in
        // EXTRA_INTENT.
        activity.findViewById<View>(snackbar_action).performClick()
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("audio/mpeg", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The view intent grants read access to the FileProvider uri, and reading through it gives
        // back the tone's bytes.
        assertArrayEquals(tone, read(view.data!!))
    }
}
