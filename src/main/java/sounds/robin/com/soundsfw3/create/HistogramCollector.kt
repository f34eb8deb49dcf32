/*
 * Maps each recording state to a flow and emits everything from that flow into the collector.
 * While recording, ticker-driven amplitudes from AmplitudeFlow are kept only as floats and
 * accumulated by scan into a growing list. PLAYING, STOPPED and PAUSED emit nothing, and IDLE runs
 * the flow built from NoOpFlowCollector.
 */
package sounds.robin.com.soundsfw3.create

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.scan
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState

class HistogramCollector(private val vm: CreateSoundViewModel) : suspend (FlowCollector<Any?>, RecordingState) -> Unit {

    override suspend operator fun invoke(collector: FlowCollector<Any?>, state: RecordingState) {
        Log.d(vm.TAG, "Histogram received recording [$state]")
        val flow = when (state) {
            RecordingState.IDLE -> {
                flow(NoOpFlowCollector())
            }
            RecordingState.RECORDING -> {
                Log.d(vm.TAG, "Histogram is starting")
                // scan emits its empty starting list first, then one accumulated result for each
                // amplitude. filterIsInstance drops any value that is not a Float before scan sees
                // it.
                AmplitudeFlow(vm.setupTicker(32L), vm).filterIsInstance<Float>().scan(arrayListOf<Float>(), AmplitudeAccumulator())
            }
            RecordingState.PLAYING,
            RecordingState.STOPPED,
            RecordingState.PAUSED -> {
                emptyFlow()
            }
        }
        // emitAll suspends until the chosen flow completes, so a recording's histogram keeps this
        // call busy for as long as its flow runs.
        collector.emitAll(flow)
    }
}
