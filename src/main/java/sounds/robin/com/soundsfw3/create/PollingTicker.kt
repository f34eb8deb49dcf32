package sounds.robin.com.soundsfw3.create

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

// Emits an increasing tick count every [interval] ms while the coroutine is active.
internal class PollingTicker(
    private val interval: Long,
) : suspend (FlowCollector<Int>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Int>) {
        var i = 0
        while (coroutineContext.isActive) {
            delay(interval)
            collector.emit(i)
            i++
        }
    }
}
