/*
 * Emits a single 0L to the collector it is called with, nothing more.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector

internal class ZeroEmitter : suspend (FlowCollector<Long>) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Long>) {
        collector.emit(0L)
    }
}
