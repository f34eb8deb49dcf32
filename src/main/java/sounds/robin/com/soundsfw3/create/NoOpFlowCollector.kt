/*
 * Collector block that emits nothing and returns at once, giving an empty stream.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector



internal class NoOpFlowCollector : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
    }
}
