/*
 * Tracks a recording screen's state as one of five enum values, allowing only certain transitions
 * and throwing on the rest. Each transition method checks the current value, then emits the new
 * one inside an undispatched coroutine. Emitting to a MutableStateFlow does not suspend, so the
 * new state is set before the method returns. Observers read stateFlow, which logs each value it
 * passes on.
 */
package sounds.robin.com.soundsfw3.create

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class RecordingStateMachine  {
    private val logTag = "CreateFlowStateMachine"
    enum class RecordingState {
        IDLE,
        RECORDING,
        PLAYING,
        STOPPED,
        PAUSED
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    private val state: MutableStateFlow<RecordingState> = MutableStateFlow(RecordingState.IDLE)

    /**
     * stateIn collects from state only while something subscribes. With no subscriber nothing is
     * logged, and stateFlow.value can lag behind state, starting at IDLE.
     */
    val stateFlow: StateFlow<RecordingState> = state
        .onEach {
            Log.d(logTag, "New state [$it]")
        }

        .stateIn(scope, SharingStarted.WhileSubscribed(),  RecordingState.IDLE)

    fun reset() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            state.emit(RecordingState.IDLE)
        }
    }

    fun pause() {
        // PAUSED is allowed from every state except RECORDING. Pausing again while PAUSED emits an
        // equal value, which StateFlow ignores.
        when(state.value) {
            RecordingState.IDLE,
            RecordingState.PAUSED,
            RecordingState.STOPPED,
            RecordingState.PLAYING -> {
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    state.emit(RecordingState.PAUSED)
                }
            }
            else -> throw Exception("Cant pause from state ${state.value}")
        }
    }

    fun play() {
        // Throws from PLAYING and RECORDING.
        when(state.value) {
            RecordingState.IDLE,
            RecordingState.PAUSED,
            RecordingState.STOPPED -> {
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    state.emit(RecordingState.PLAYING)
                }
            }

            else -> throw  Exception("Cant play from state ${state.value}")
        }
    }

    fun startRecording() {
        // Allowed only from IDLE, so recording again after STOPPED needs reset() first.
        when(state.value) {
            RecordingState.IDLE -> {
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    state.emit(RecordingState.RECORDING)
                }
            }

            else -> throw  Exception("Cant record from state ${state.value}")
        }
    }

    fun stopRecording() {
        when(state.value) {
            // RECORDING is left only through this method or reset().
            RecordingState.RECORDING -> {
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    state.emit(RecordingState.STOPPED)
                }
            }

            else -> throw  Exception("Cant stop record from state ${state.value}")
        }
    }
}
