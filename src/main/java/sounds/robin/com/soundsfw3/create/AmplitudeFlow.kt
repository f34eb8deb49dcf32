/*
 * Turns each upstream item, whatever its value, into a current amplitude reading and emits that
 * downstream. AmplitudeFlow only wraps the upstream collection in AmplitudeFlowCollector, which
 * reads from the shared CreateSoundViewModel at the moment each item arrives.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import util.AudioEnvironment

class AmplitudeFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: CreateSoundViewModel,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(AmplitudeFlowCollector(collector, viewModel))
    }
}

class AmplitudeFlowCollector(
    private val collector: FlowCollector<Any?>,
    private val viewModel: CreateSoundViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Without a real recording source the timer supplies the amplitude;
        // otherwise the recorder's max amplitude is scaled to 0..1.
        val maxAmp = if (AudioEnvironment.isSimulated()) {
            viewModel.timer.currentAmplitude()
        } else {
            // Example: a reading of 16384 becomes 16384 / 32767, about 0.5.
            viewModel.mediaRecorder.maxAmplitude.toFloat() / 32767
        }
        collector.emit(maxAmp)
    }
}
