/*
 * Collector block for float lists that emits nothing and returns at once.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector



internal class PlaybackNoOpCollector : suspend (FlowCollector<List<Float>>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Float>>) {
    }
}
