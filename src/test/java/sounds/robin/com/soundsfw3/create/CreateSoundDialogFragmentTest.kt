/*
 * Drives the sound-creation dialog inside MainActivity under Robolectric. Each test opens the
 * dialog from a grid tile, then records, stops, plays, trims and saves by clicking the three
 * action buttons, checking both the view model's RecordingStateMachine state and the centre
 * button's icon. Recording and playback also run on real background threads, so until alternates
 * main-looper idling with short sleeps while it polls a condition. advance moves the looper clock
 * in 16 ms frames.
 */
package sounds.robin.com.soundsfw3.create

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bindable.BindableAdapter
import app.data.SoundRepository
import com.google.android.material.button.MaterialButton
import com.robinvanrodeman.goat.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import progress.HistogramItem
import sounds.robin.com.soundsfw3.MainActivity
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CreateSoundDialogFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * The sounds screen is taken to be the activity's first fragment and the dialog its only
     * child; single throws when there is none or more than one.
     */
    private val sounds get() = activity.supportFragmentManager.fragments[0]
    private val dialog get() = sounds.childFragmentManager.fragments.single() as CreateSoundDialogFragment
    /**
     * The view model is one shared instance per application, read anew on each use, which is why
     * forgetViewModel clears it after every test.
     */
    private val vm get() = CreateSoundViewModel.getInstance(app)
    private val state get() = vm.recorderState.stateFlow.value
    private fun view(id: Int) = dialog.requireView().findViewById<View>(id)
    /**
     * Compares icons by the drawable resource id Robolectric noted when the drawable was made; a
     * button with no icon gives null.
     */
    private fun icon(id: Int) = (view(id) as MaterialButton).icon?.let { shadowOf(it).createdFromResId }
    private fun click(id: Int) = view(id).performClick()
    private val MID = R.id.btn_action_center
    private val LEFT = R.id.btn_action_left
    private val RIGHT = R.id.btn_action_right
    private val PLAY = R.drawable.ic_baseline_play_arrow_24

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
    }

    @After
    fun forgetViewModel() = CreateSoundViewModel.clearInstance()

    // Lets the real threads (Dispatchers.Default, ExoPlayer's) catch up; moves the clock step ms a time.
    private fun until(step: Long = 0, what: () -> Boolean) {
        // Ten seconds of wall-clock time; when it runs out, the failure message is the recorder
        // state.
        val end = System.currentTimeMillis() + 10_000
        // With step 0 only tasks already due run; a step of 16 also moves the looper clock one
        // frame per round, so timed callbacks such as playback progress fire.
        do { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(step)); if (what()) return; Thread.sleep(5) } while (System.currentTimeMillis() < end)
        fail("$state")
    }

    /**
     * Whole 16 ms frames only: 1500 ms becomes 93 frames, or 1488 ms; the 2 ms sleeps give
     * background threads time between frames.
     */
    private fun advance(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(2) }

    private fun tile(text: String): View {
        val grid = activity.findViewById<RecyclerView>(R.id.grd_sounds)
        val size = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        // A fixed 1080 px square makes the grid lay out and bind its children, since only laid-out
        // children are searched; first throws if no tile shows the text.
        grid.measure(size, size)
        grid.layout(0, 0, 1080, 1080)
        return (0 until grid.childCount).map { grid.getChildAt(it) }.first { v ->
            listOf(R.id.txt_sound_name, R.id.txt_header_title).any { v.findViewById<TextView>(it)?.text == text }
        }
    }

    private fun open() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        tile("Add new sound").performClick()
        until { icon(MID) == R.drawable.ic_mic }
    }

    // MediaRecorder writes nothing here, so the test writes what it would: AAC in ADTS frames, 16 silent ones
    // of 128 ms. With no AAC decoder here, ExoPlayer plays them on Robolectric's clock.
    private fun recordAndStop(ms: Long = 1500) {
        click(MID)
        until { state == RECORDING }
        advance(ms)
        val header = intArrayOf(0xFF, 0xF1, 0x6C, 0x40, 0x0C, 0x9F, 0xFC) // AAC LC 8 kHz mono, 100 bytes
        // Byte i is header[i % 100] where that index exists and 0 otherwise, so each 100-byte
        // frame starts with the seven header bytes, and 1600 bytes give the 16 frames.
        vm.tempAudioFile.writeBytes(ByteArray(1600) { header.getOrElse(it % 100) { 0 }.toByte() })
        click(MID)
        until { state == STOPPED }
    }

    @Test
    fun headerAsksForTheMicrophoneAndOnlyAGrantPreparesTheRecorder() {
        // With no permission granted, tapping the header tile asks for RECORD_AUDIO with request
        // code 3; the test answers through onRequestPermissionsResult because no system dialog
        // runs here.
        tile("Your sounds").performClick()
        shadowOf(getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3, request.requestCode)
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(3, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        shadowOf(getMainLooper()).idle()
        assertNull(icon(MID))

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(3, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_GRANTED))
        until { icon(MID) == R.drawable.ic_mic }
        assertFalse(view(LEFT).isEnabled)
        assertFalse(view(RIGHT).isEnabled)
    }

    @Test
    fun recordingGrowsTheHistogramFromTheTimerAndShowsTheTime() {
        open()
        click(MID)
        until { icon(MID) == R.drawable.baseline_stop_24 }
        assertFalse(view(LEFT).isEnabled || view(RIGHT).isEnabled)
        advance(800)
        val bars = (view(R.id.lst_histogram) as RecyclerView).adapter as BindableAdapter
        // before counts the bars after 800 ms; the assertion needs at least one bar by then and
        // more after another 800 ms, so bars keep growing while recording.
        val before = bars.itemCount
        advance(800)
        assertTrue(before in 1 until bars.itemCount)
        assertTrue(bars.items.all { (it as HistogramItem).height > 0 }) // no microphone: AmplitudeTimer's levels
        assertEquals(View.VISIBLE, view(R.id.frm_progress_container).visibility)
        // Two timeline entries for every full 12 bars, plus ten more: 30 bars give 2 × (2 + 5) =
        // 14.
        assertEquals(2 * (bars.itemCount / 12 + 5), (view(R.id.lst_timeline) as RecyclerView).adapter!!.itemCount)
        val ms = vm.recordingTimeFlow.value
        assertTrue(ms > 0)
        // Minutes, seconds and hundredths: 1234 ms shows as 00.01.23.
        assertEquals("%02d.%02d.%02d".format(ms / 60000, ms / 1000 % 60, ms % 1000 / 10), (view(R.id.txt_length) as TextView).text)

        // The shadow retriever will report 2000 ms for the temp file, and after stopping the
        // length label shows that value rather than the timer's.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(vm.tempAudioFile)), METADATA_KEY_DURATION, "2000")
        click(MID)
        until { icon(MID) == PLAY }
        assertTrue(view(LEFT).isEnabled && view(RIGHT).isEnabled)
        until { (view(R.id.txt_length) as TextView).text == "00.02.00" } // the recording's length
    }

    @Test
    fun playbackPausesResumesStopsAtTheTrimmedEndAndClearingStopsIt() {
        open()
        recordAndStop()
        click(LEFT) // while the recording plays on its own
        until { state == IDLE && icon(MID) == R.drawable.ic_mic }
        // Three seconds of frames with nothing restarting playback show that the clear really
        // stopped it.
        advance(3000)
        assertEquals(IDLE, state)
        assertFalse(vm.player.playWhenReady)
        assertEquals(View.INVISIBLE, view(R.id.frm_progress_container).visibility)
        assertEquals("00.00.00", (view(R.id.txt_length) as TextView).text)

        recordAndStop(3000) // longer than the list is wide: it scrolls to the end
        until(16) { state == PAUSED } // played once by itself, now waits
        assertFalse(vm.player.playWhenReady)
        assertTrue((view(R.id.lst_histogram) as RecyclerView).computeHorizontalScrollOffset() > 0)
        fun center(id: Int) = view(id).run { x + width / 2 }
        for ((handle, dx) in listOf(R.id.handle_left to 40f, R.id.handle_right to -40f)) {
            val h = view(handle)
            // One ACTION_MOVE each, with no ACTION_DOWN first: the left handle's event lies 40 px
            // past its right edge, the right handle's 40 px short of it.
            h.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, h.x + h.width + dx, 0f, 0))
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16)) // a frame: the list lays out
        }
        assertTrue(0.0 < vm.rewindFraction && vm.rewindFraction < vm.endThreshold && vm.endThreshold < 1.0)
        assertEquals(center(R.id.handle_left), center(R.id.handle_play), 0.5f) // kept at the start handle

        click(MID)
        until { icon(MID) == R.drawable.ic_baseline_pause_24 && state == PLAYING }
        assertTrue(vm.player.playWhenReady)
        click(MID)
        until { icon(MID) == PLAY && state == PAUSED }
        assertFalse(vm.player.playWhenReady)
        click(MID)
        until { state == PLAYING } // its progress ticks from here
        var furthest = 0L
        // Polls on 16 ms frames, keeping the furthest position seen, until the machine pauses by
        // itself.
        until(16) { furthest = maxOf(furthest, vm.player.currentPosition); state == PAUSED }
        val duration = vm.player.duration
        // A file of 16 frames of 128 ms lasts 2048 ms; with an end handle at 0.8, say, the
        // furthest point must lie within 100 ms of 1638 ms.
        assertEquals(vm.endThreshold * duration, furthest.toDouble(), 100.0) // stopped at the end handle
        assertFalse(vm.player.playWhenReady)
        assertEquals((vm.rewindFraction * duration).toLong(), vm.player.currentPosition) // back at the start handle
    }

    @Test
    fun saveStoresTheTrimmedRecordingUnderItsNameAndTheGridPlaysIt() {
        open()
        recordAndStop()
        vm.setRewindProgress(0.25)
        vm.setEndProgress(0.75)
        val recording = vm.tempAudioFile.readBytes()
        val (exo, progress) = vm.player to view(R.id.sound_progress)
        click(RIGHT)
        until { dialog.childFragmentManager.fragments.isNotEmpty() }
        val save = dialog.childFragmentManager.fragments.single() as SaveSoundDialogFragment
        // Empty and whitespace-only names keep Save disabled; each name doubles as the assertion
        // message.
        for ((name, enabled) in listOf("" to false, " \t " to false, "My goat!" to true)) {
            save.inputField.setText(name)
            assertEquals(name, enabled, save.saveButton.isEnabled)
        }
        save.saveButton.performClick()
        until { sounds.childFragmentManager.fragments.isEmpty() }
        assertTrue(exo.isReleased) // and the histogram stops following the closed recorder
        // Read by reflection from the progress view, whose coroutine scope must have been
        // cancelled.
        assertFalse(ReflectionHelpers.getField<CoroutineScope>(progress, "mainScope").isActive)

        val sound = SoundRepository.getInstance(app).customSounds.single()
        // Stored as "My goat_": the "!" of the typed name has become "_".
        assertEquals("My goat_", sound.name)
        assertEquals(0.25, sound.startFraction, 1e-6)
        assertEquals(0.75, sound.endFraction, 1e-6)
        assertArrayEquals(recording, sound.file!!.readBytes())
        // Tells the shadow MediaPlayer that the stored file lasts 20000 ms, so the grid's player
        // has a duration to seek in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.file!!.absolutePath), ShadowMediaPlayer.MediaInfo(20000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of whichever MediaPlayer is created next, here the one behind the tile.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val clicked = SystemClock.uptimeMillis()
        tile("My goat_").performClick()
        shadowOf(getMainLooper()).idle() // its frames move the clock on too
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        // Playback starts at 25% of 20 s, which is 5000 ms, and has run for as long as the clock
        // moved since the click, give or take 100 ms.
        assertEquals(5000.0 + SystemClock.uptimeMillis() - clicked, player!!.currentPositionRaw.toDouble(), 100.0)
        var heard = 0
        // Advances 16 ms frames while the player runs, remembering the last position before it
        // ended.
        while (player!!.state == ShadowMediaPlayer.State.STARTED) { heard = player!!.currentPositionRaw; advance(16) }
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        assertEquals(15000.0, heard.toDouble(), 500.0) // 25 % to 75 % of 20 s, not to the file's end
    }

    @Test
    fun keyboardDoneSavesToo() {
        open()
        recordAndStop()
        click(RIGHT)
        until { dialog.childFragmentManager.fragments.isNotEmpty() }
        val input = (dialog.childFragmentManager.fragments.single() as SaveSoundDialogFragment).inputField
        input.setText(" ")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE) // no name: nothing is saved
        input.setText("Goat")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        until { sounds.childFragmentManager.fragments.isEmpty() }
        assertEquals(listOf("Goat"), SoundRepository.getInstance(app).customSounds.map { it.name })

        open() // closed while the save is under way: the sound is still saved, and nothing fails
        recordAndStop()
        click(RIGHT)
        until { dialog.childFragmentManager.fragments.isNotEmpty() }
        val save = dialog.childFragmentManager.fragments.single() as SaveSoundDialogFragment
        save.inputField.setText("Kid")
        // Uncaught exceptions on the test thread are gathered instead of thrown, so a failure from
        // the save finishing after the dialog is gone shows up in the final assertion.
        val (thread, crashes) = Thread.currentThread() to mutableListOf<Throwable>()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            save.saveButton.performClick()
            // Dismissed straight after the click, so the save completes with its dialog already
            // closed.
            dialog.dismiss()
            until { sounds.childFragmentManager.fragments.isEmpty() && SoundRepository.getInstance(app).customSounds.size == 2 }
            advance(160)
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)
    }
}
