/*
 * Pushes the three button states for one RecordingState into the view model's controlsState,
 * playState and saveState, always in that order. In IDLE and RECORDING, cancel and save are sent
 * as disabled copies tinted with the disabled colour from resources. In the other three states,
 * all three slots take the view model's buttons unchanged.
 */
package sounds.robin.com.soundsfw3.create

import com.robinvanrodeman.goat.R
import kotlinx.coroutines.CoroutineScope
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState

internal class ButtonStateUpdater(
    private val state: RecordingState,
    private val vm: CreateSoundViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        when (state) {
            RecordingState.IDLE -> {
                // The copy keeps every other field of the view model's button and overrides only
                // enabled and tint.
                vm.controlsState.emit(
                    vm.cancelButton.copy(
                        enabled = false,
                        tint = disabledColor()
                    )
                )
                vm.playState.emit(vm.recordButton)
                vm.saveState.emit(
                    vm.saveButton.copy(
                        enabled = false,
                        tint = disabledColor()
                    )
                )
            }
            RecordingState.RECORDING -> {
                vm.controlsState.emit(
                    vm.cancelButton.copy(
                        enabled = false,
                        tint = disabledColor()
                    )
                )
                // While recording, the play slot carries vm.stopButton, and cancel and save stay
                // disabled exactly as in IDLE.
                vm.playState.emit(vm.stopButton)
                vm.saveState.emit(
                    vm.saveButton.copy(
                        enabled = false,
                        tint = disabledColor()
                    )
                )
            }
            RecordingState.PLAYING -> {
                // From here on only the play slot differs between states: pause while playing,
                // resume while paused, play when stopped.
                vm.controlsState.emit(vm.cancelButton)
                vm.playState.emit(vm.pauseButton)
                vm.saveState.emit(vm.saveButton)
            }
            RecordingState.PAUSED -> {
                vm.controlsState.emit(vm.cancelButton)
                vm.playState.emit(vm.resumeButton)
                vm.saveState.emit(vm.saveButton)
            }
            RecordingState.STOPPED -> {
                vm.controlsState.emit(vm.cancelButton)
                vm.playState.emit(vm.playButton)
                vm.saveState.emit(vm.saveButton)
            }
        }
    }

    /**
     * The colour is read from vm.context's resources on each call rather than cached.
     */
    private fun disabledColor(): Int = vm.context.resources.getColor(R.color.btn_create_sound_disabled)
}
