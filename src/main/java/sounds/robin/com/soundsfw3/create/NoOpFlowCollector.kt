package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.FlowCollector

import m9.m_2

internal class NoOpFlowCollector : suspend (FlowCollector<Any?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>) {
        m_2.e()
    }
}
