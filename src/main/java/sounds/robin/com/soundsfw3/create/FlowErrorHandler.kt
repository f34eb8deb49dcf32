package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector

// Swallows the error, so the flow completes without emitting.
internal class FlowErrorHandler {
    suspend operator fun <T> invoke(collector: FlowCollector<T>, e: Throwable) {
    }
}
