/*
 * Turns upstream playback positions into a fraction of the player's duration. ProgressFlow wraps
 * the upstream collection in ProgressFlowCollector, which logs each position with the player's
 * duration and playing state before it emits the ratio.
 */
package sounds.robin.com.soundsfw3.create

import android.util.Log

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: CreateSoundViewModel,
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(ProgressFlowCollector(collector, viewModel))
    }
}

class ProgressFlowCollector(
    private val collector: FlowCollector<Double>,
    private val viewModel: CreateSoundViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val currentPosition = (value as Number).toLong()
        Log.d(viewModel.TAG, "Mediaplayer progress [${currentPosition} - ${viewModel.player.duration}] isPlaying [${viewModel.player.isPlaying}]")
        // Playback progress as a fraction of the total duration.
        val progress = currentPosition.toDouble() / viewModel.player.duration
        collector.emit(progress)
    }
}
