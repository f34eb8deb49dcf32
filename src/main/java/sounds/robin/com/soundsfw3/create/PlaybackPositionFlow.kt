/*
 * Turns each upstream item into the player's current playback position and ignores the item's
 * value. PlaybackPositionFlow wraps the upstream collection in PlaybackPositionCollector, so the
 * player is read once per upstream emission, such as each ticker tick.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaybackPositionFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: CreateSoundViewModel,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(PlaybackPositionCollector(collector, viewModel))
    }
}

class PlaybackPositionCollector(
    private val collector: FlowCollector<Any?>,
    private val viewModel: CreateSoundViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val currentTime = viewModel.player.currentPosition
        collector.emit(currentTime)
    }
}
