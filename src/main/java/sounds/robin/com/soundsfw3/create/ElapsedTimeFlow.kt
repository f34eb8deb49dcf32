/*
 * Turns a ticker into a stream of elapsed milliseconds. Each collection wraps the downstream
 * collector in ElapsedTimeCollector, which reads vm.recordingStartTime on every tick.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each tick to the time passed since the timestamp stored in vm.recordingStartTime.
class ElapsedTimeFlow(private val source: Flow<Number>, private val vm: CreateSoundViewModel) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(ElapsedTimeCollector(collector, vm))
    }

    class ElapsedTimeCollector(private val collector: FlowCollector<Long>, private val vm: CreateSoundViewModel) : FlowCollector<Number> {
        override suspend fun emit(value: Number) {
            // The tick's own value is ignored; for example, a start of 1000 and a tick at 1250
            // emit 250.
            collector.emit(System.currentTimeMillis() - vm.recordingStartTime)
        }
    }
}
