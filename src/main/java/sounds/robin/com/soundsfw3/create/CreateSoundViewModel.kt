/*
 * Records microphone audio into a temp cache file with MediaRecorder, then plays it back through
 * ExoPlayer between adjustable start and end fractions. The RecordingStateMachine's state flow is
 * the hub: it drives the elapsed-time, progress and histogram flows, and through
 * collectRecordingState it picks the ButtonState shown in each control slot. Button callbacks call
 * startRecording, stopRecording, resumePlayback, pausePlayback or clearRecording, and these move
 * the state machine on. prepareRecordingState must run before recording, because it prepares the
 * recorder and starts collecting state. clearInstance releases the player and recorder and cancels
 * both scopes.
 */
package sounds.robin.com.soundsfw3.create

import android.content.Context
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.robinvanrodeman.goat.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState
import ui.ButtonState
import java.io.File
import kotlin.random.Random

/**
 * Shared through the companion's getInstance, so the recorder, player and temp file live as long
 * as that single instance.
 */
class CreateSoundViewModel(internal val context: Context) {
    internal val TAG = "CreateSoundViewModel"

    /**
     * The main scope runs button updates and the recording flag, and it hosts the shared time and
     * histogram flows. The IO scope only collects state changes. clearInstance cancels both.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    val recorderState = RecordingStateMachine()

    internal val random = Random(System.currentTimeMillis())
    internal val timer = AmplitudeTimer(random)

    // Hidden button (visibility GONE)
    private val placeHolderButtonState = ButtonState(visibility = View.GONE)
    /**
     * cancelButton is the first value of controlsState. Its callback re-prepares the recorder and
     * resets the state machine.
     */
    internal val cancelButton = ButtonState(context.resources.getColor(android.R.color.white), true, R.drawable.ic_cancel_cross, Color.parseColor("#DE6562"), { clearRecording() }, View.VISIBLE)
    internal val playButton = ButtonState(Color.parseColor("#DE6562"), true, R.drawable.ic_baseline_play_arrow_24, callback = { resumePlayback() }, visibility = View.VISIBLE)
    internal val resumeButton = ButtonState(Color.parseColor("#DE6562"), true, R.drawable.ic_baseline_play_arrow_24, callback = { resumePlayback() }, visibility = View.VISIBLE)
    internal val pauseButton = ButtonState(Color.parseColor("#DE6562"), true, R.drawable.ic_baseline_pause_24, callback = { pausePlayback() }, visibility = View.VISIBLE)
    /**
     * Hands the recorded temp file to recordingListener. If no listener is set, pressing save does
     * nothing.
     */
    internal val saveButton = ButtonState(context.resources.getColor(android.R.color.white), true, R.drawable.ic_accept_check, Color.parseColor("#21052A"), { recordingListener?.invoke(tempAudioFile) }, View.VISIBLE)
    internal val recordButton = ButtonState(Color.parseColor("#DE6562"), true, R.drawable.ic_mic, callback = { startRecording() }, visibility = View.VISIBLE)
    internal val stopButton = ButtonState(Color.parseColor("#DE6562"), true, R.drawable.baseline_stop_24, callback = { stopRecording() }, visibility = View.VISIBLE)

    /**
     * API 31 and above take the context constructor; older versions use the no-argument one.
     */
    internal val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        MediaRecorder()
    }

    /**
     * Created once per instance. configureRecorder sets it as the recorder output, so every new
     * recording overwrites the same file.
     */
    val tempAudioFile: File = File.createTempFile("temp_recording", ".mp3", context.cacheDir)
    internal val player: ExoPlayer = ExoPlayer.Builder(context).build()

    // recorder state flows
    internal val _recording = MutableStateFlow(false)
    val recordingFlow: StateFlow<Boolean> = _recording.asStateFlow()

    private val _duration = MutableStateFlow(0L)

    /**
     * Eager sharing starts the timer flow when the object is built, and it keeps the last elapsed
     * time for late collectors, starting from 0.
     */
    val recordingTimeFlow: StateFlow<Long> = buildRecordingTimeFlow().stateIn(uiScope, SharingStarted.Eagerly, 0L)

    val progressFlow: Flow<Double> = buildProgressFlow()

    /**
     * Replay of 1 keeps the latest histogram list. stopRecording reads that value with first().
     */
    val histogramFlow: SharedFlow<List<Float>> = buildHistogramFlow().shareIn(uiScope, SharingStarted.WhileSubscribed(), 1)

    internal val controlsState = MutableStateFlow(cancelButton)
    val controls: StateFlow<ButtonState> = controlsState.asStateFlow()

    internal val playState = MutableStateFlow(playButton)
    val playControls: StateFlow<ButtonState> = playState.asStateFlow()

    internal val saveState = MutableStateFlow(saveButton)
    val saveControls: StateFlow<ButtonState> = saveState.asStateFlow()

    val isActiveFlow: Flow<Boolean> = IsActiveFlow(recorderState.stateFlow)

    val isActiveStateFlow: Flow<Boolean> = IsActiveStateFlow(recorderState.stateFlow)

    /**
     * -1 means no index is set. startRecording sets both indexes to -1. stopRecording sets
     * recordIndex to 0 and playIndex to the last histogram index: 50 bars give 49, and an empty
     * list gives -1.
     */
    var recordIndex = -1
        private set
    var playIndex = -1
    /**
     * Fraction of the duration that playback returns to after it ends. rewindPlayer recomputes the
     * position from this fraction, not from rewindMs.
     */
    var rewindFraction = 0.0
        private set
    private var rewindMs = 0
    /**
     * Progress at or above this fraction stops playback in progressFlow. configureRecorder resets
     * it to 1.0, the full length.
     */
    var endThreshold = 1.0
        private set
    private var endThresholdMs = 0
    var recordingListener: ((File) -> Unit)? = null
    private var playerListener: Player.Listener? = null

    internal var recordingStartTime = 0L

    /**
     * transformLatest cancels the tick block for the old state on every state change, so only the
     * current state's timer runs.
     */
    private fun buildRecordingTimeFlow(): Flow<Long> =
        recorderState.stateFlow.transformLatest(RecordingTickFlow(this)).onStart(ZeroEmitter())

    /**
     * Merges two sources. The first restarts the collector on each state change. The second clears
     * the bars with an empty list on IDLE, adds nothing while recording, playing or paused, and
     * runs the no-op collector on STOPPED. flatMapMerge does not cancel earlier inner flows.
     */
    private fun buildHistogramFlow(): Flow<List<Float>> = merge(
        recorderState.stateFlow.transformLatest(HistogramCollector(this)) as Flow<List<Float>>,
        recorderState.stateFlow.flatMapMerge { state ->
            Log.d(TAG, "createHistogram: State is $state")
            when (state) {
                RecordingState.IDLE -> flowOf(emptyList<Float>())
                RecordingState.RECORDING, RecordingState.PLAYING, RecordingState.PAUSED -> emptyFlow<List<Float>>()
                RecordingState.STOPPED -> flow<List<Float>>(PlaybackNoOpCollector())
            }
        }
    )

    private fun buildProgressFlow(): Flow<Double> {
        val playbackFlow = recorderState.stateFlow.transformLatest(PlaybackStateFlow(this))
        // Example: with endThreshold 0.8, a progress of 0.81 pauses the player and marks it
        // paused. The player then seeks to rewindFraction, so the next play starts there.
        return ProgressFlow(playbackFlow, this).onEach { progress ->
            if (progress >= endThreshold) {
                Log.d(TAG, "Progress crossed end thresshold, pausing")
                player.pause()
                onPlaybackEnded()
            }
        }
    }

    internal fun setupTicker(intervalMs: Long) = flow(PollingTicker(intervalMs))

    /**
     * Converts a fraction into milliseconds: 0.25 of an 8000 ms clip seeks to 2000 ms.
     */
    fun seekToProgress(progress: Double) {
        val ms = player.duration * progress
        Log.d(TAG, "Seeking to progress[$progress] in MS [$ms]")
        player.seekTo(ms.toLong())
        Log.d(
            TAG,
            "Mediaplayer currentPosition [${player.currentPosition} - ${player.duration}] - State:[${player.playbackState}]"
        )
    }

    /**
     * Writes recordIndex when the flag is set, otherwise playIndex.
     */
    fun updateIndex(isRecording: Boolean, index: Int) {
        if(isRecording) {
            recordIndex = index
        } else {
            playIndex = index
        }
    }

    /**
     * Uses the duration at the time of the call: 0.5 of 6000 ms stores 3000.
     */
    fun setRewindProgress(progress: Double) {
        rewindFraction = progress
        rewindMs = (progress * player.duration).toInt()
    }

    fun setEndProgress(progress: Double) {
        endThreshold = progress
        endThresholdMs = (progress * player.duration).toInt()
    }

    /**
     * The player pauses first. The recorder is then reset and prepared again on the same file,
     * which also resets both fractions, and the state machine goes back to its start.
     */
    internal fun clearRecording() {
        player.pause()
        configureRecorder()
        recorderState.reset()
        Firebase.analytics.logEvent("create_sound_dialog_clear_recording", null)
    }

    internal fun pausePlayback() {
        Log.d(TAG, "Mediaplayer pausing")
        player.pause()
        recorderState.pause()
        Firebase.analytics.logEvent("create_sound_dialog_pause", null)
    }

    /**
     * Plays from the current position. After an end this is the rewind point that onPlaybackEnded
     * set.
     */
    internal fun resumePlayback() {
        Log.d(
            TAG,
            "Mediaplayer resume playing pos[${player.currentPosition}]"
        )
        player.play()
        recorderState.play()
        Firebase.analytics.logEvent("create_sound_dialog_resume_playing", null)
    }

    private fun rewindPlayer() {
        val ms = (rewindFraction * player.duration).toLong()
        Log.d(TAG, "Rewinding to [$ms]")
        player.seekTo(ms)
    }

    /**
     * Needs a prepared recorder from prepareRecordingState or clearRecording. MediaRecorder.start
     * throws IllegalStateException otherwise.
     */
    internal fun startRecording() {
        Log.d(TAG, "Starting recorder")
        recordIndex = -1
        playIndex = -1
        mediaRecorder.start()
        Log.d(TAG, "Started recorder")
        emitRecordingState(true)
        recorderState.startRecording()
        Firebase.analytics.logEvent("create_sound_dialog_start_Recording", null)
    }

    /**
     * runBlocking blocks the calling thread, the main thread when a button calls this, until the
     * histogram has a value. playIndex is read before recorderState.stopRecording switches the
     * state that drives the histogram.
     */
    internal fun stopRecording() {
        Log.d(TAG, "Stopping recorder")
        mediaRecorder.stop()
        recordIndex = 0
        runBlocking {
            playIndex = histogramFlow.first().size - 1
        }
        loadAudioFile(tempAudioFile)
        emitRecordingState(false)
        recorderState.stopRecording()
        Firebase.analytics.logEvent("create_sound_dialog_stop_recording", null)
    }

    private fun loadAudioFile(audioFile: File) {
        Log.d(TAG, "Mediaplayer loading audio file")

        val mediaItem = MediaItem.fromUri(Uri.parse(audioFile.absolutePath))
        // ADTS streams carry no seek index. Constant-bitrate seeking lets ExoPlayer seek within
        // them, which seekToProgress and rewindPlayer need.
        val extractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        val dataSourceFactory = DefaultDataSource.Factory(context)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaItem)
        player.setMediaSource(mediaSource)
        player.repeatMode = Player.REPEAT_MODE_OFF
        // Playback starts by itself as soon as prepare finishes loading.
        player.playWhenReady = true
        player.shuffleModeEnabled = false
        // The previous listener is removed so repeated loads leave only one listener calling
        // onPlaybackEnded.
        playerListener?.let { player.removeListener(it) }
        player.addListener(object: Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                super.onEvents(player, events)
                (0 until events.size()).map { events.get(it) }.forEach { event ->
                    Log.d(TAG, "Exoplayer event flag $event")
                    Log.d(TAG, "Exoplayer duration after ${this@CreateSoundViewModel.player.duration}")
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                if(playbackState == Player.STATE_ENDED) {
                    Log.d(TAG, "mediaplayer state ended")
                    onPlaybackEnded()
                }
            }
        }.also { playerListener = it })
        player.prepare()
        endThresholdMs = (player.duration).toInt()
    }

    /**
     * Reached from both the ENDED listener and the progress threshold. It leaves the state paused
     * and seeks to rewindFraction.
     */
    internal fun onPlaybackEnded() {
        player.pause()
        recorderState.pause()
        rewindPlayer()
    }

    private fun onRecordingIdle() {
    }

    /**
     * reset clears the previous configuration. MediaRecorder needs the source, then the output
     * format, then the encoder set before prepare. Audio is AAC at 48 kHz.
     */
    private fun configureRecorder() {
        mediaRecorder.let {
            it.reset()
            it.setAudioSource(MediaRecorder.AudioSource.MIC)
            it.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            it.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            it.setAudioSamplingRate(48000)
            it.setOutputFile(tempAudioFile.absolutePath)
            it.prepare()
        }
        rewindFraction = 0.0
        endThreshold = 1.0
    }

    /**
     * Order matters: the recorder is configured first, then the state collection starts and sets
     * the buttons.
     */
    fun prepareRecordingState() {
        configureRecorder()
        collectRecordingState()
        onRecordingIdle()
    }

    /**
     * Each state is logged on IO, then handed to the main scope, where ButtonStateUpdater changes
     * the control flows.
     */
    private fun collectRecordingState() {
        recorderState.stateFlow.onEach {
            Log.d(TAG, "recording state is $it")
            dispatchState(it)
        }.launchIn(ioScope)
    }

    internal fun dispatchState(state: RecordingState) {
        uiScope.launch(block = ButtonStateUpdater(state, this))
    }

    /**
     * Emits on the main scope so recordingFlow collectors see the change on the main thread.
     */
    private fun emitRecordingState(state: Boolean) {
        uiScope.launch {
            Log.d(TAG, "Emitting recording state [$state]")
            _recording.emit(state)
        }
    }

    companion object {
        private var instance: CreateSoundViewModel? = null

        /**
         * Only the first call's context is used. Later contexts are ignored until clearInstance
         * sets the instance back to null.
         */
        fun getInstance(appContext: Context): CreateSoundViewModel {
            if (instance == null) {
                instance = CreateSoundViewModel(appContext)
            }
            return instance!!
        }

        fun clearInstance() {
            // Frees the player and recorder and stops the view model's work, once its dialog is gone.
            instance?.apply {
                player.release()
                mediaRecorder.release()
                uiScope.cancel()
                ioScope.cancel()
            }
            instance = null
        }

    }
}
