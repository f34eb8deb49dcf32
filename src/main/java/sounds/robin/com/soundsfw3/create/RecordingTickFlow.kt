/*
 * Chooses, for one recording state, which Long values go to the collector and forwards all of them
 * with emitAll before returning. IDLE yields a single 0, RECORDING yields the live elapsed time on
 * each tick, STOPPED yields the loaded duration, and the playback states yield nothing.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState

class RecordingTickFlow(private val vm: CreateSoundViewModel) : suspend (FlowCollector<Long>, RecordingState) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Long>, state: RecordingState) {
        val flow = when (state) {
            RecordingState.IDLE -> flowOf(0L)
            RecordingState.RECORDING -> {
                // This must be set before the ElapsedTimeFlow is collected, because every tick
                // subtracts it from the current time.
                vm.recordingStartTime = System.currentTimeMillis()
                ElapsedTimeFlow(vm.setupTicker(16L), vm)
            }
            RecordingState.PLAYING,
            RecordingState.PAUSED -> emptyFlow()
            RecordingState.STOPPED -> flow {
                AudioDurationLoader(vm)(this)
            }.catch {
                // A failed duration load ends this flow with no value instead of throwing out of
                // emitAll.
                FlowErrorHandler()(this, it)
            }
        }
        // For RECORDING, this call suspends until the ticker flow completes.
        collector.emitAll(flow)
    }
}
