/*
 * Emits one value: the duration MediaHelper reports for vm.tempAudioFile, looked up through the
 * application context.
 */
package sounds.robin.com.soundsfw3.create

import util.device.MediaHelper
import kotlinx.coroutines.flow.FlowCollector

internal class AudioDurationLoader(private val vm: CreateSoundViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Long>) {
        collector.emit(MediaHelper.getInstance(vm.context.applicationContext).getVideoDurationMs(vm.tempAudioFile))
    }
}
