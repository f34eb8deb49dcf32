package sounds.robin.com.soundsfw3.create

import audio.AudioHelper
import kotlinx.coroutines.flow.FlowCollector

internal class AudioDurationLoader(private val vm: CreateSoundViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Long>) {
        collector.emit(AudioHelper.getInstance(vm.context.applicationContext).getDuration(vm.tempAudioFile))
    }
}
