/*
 * Picks, for the recording state passed in, which stream to forward to the collector. emitAll
 * suspends until the chosen flow completes, so in the playing state the call keeps running as long
 * as the position flow emits, while every other state returns at once.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState

// Emits playback positions only while playing, nothing in any other state.
class PlaybackStateFlow(
    private val viewModel: CreateSoundViewModel,
) : suspend (FlowCollector<Any?>, RecordingState) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Any?>,
        state: RecordingState
    ) {
        val flow = when (state) {
            RecordingState.IDLE,
            RecordingState.RECORDING,
            RecordingState.STOPPED,
            RecordingState.PAUSED -> emptyFlow()
            RecordingState.PLAYING -> {
                viewModel.setupTicker(16L)
                    .let { PlaybackPositionFlow(it, viewModel) }
            }
        }
        collector.emitAll(flow)
    }
}
