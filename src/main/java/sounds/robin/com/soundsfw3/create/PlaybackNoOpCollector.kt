package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector

import m9.m_2

internal class PlaybackNoOpCollector : suspend (FlowCollector<Long>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Long>) {
        m_2.e()
    }
}
