/*
 * Turns a stream of recording states into booleans, one per incoming state: true only for PLAYING,
 * STOPPED or PAUSED.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState

class IsActiveFlow(private val source: Flow<RecordingState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(IsActiveCollector(collector))
    }

    class IsActiveCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<RecordingState> {
        /**
         * Repeated states are not filtered, so two STOPPED values in a row emit true twice.
         */
        override suspend fun emit(value: RecordingState) {
            val active = when (value) {
                RecordingState.IDLE -> false
                RecordingState.RECORDING -> false
                RecordingState.PLAYING -> true
                RecordingState.STOPPED -> true
                RecordingState.PAUSED -> true
            }
            collector.emit(active)
        }
    }
}
