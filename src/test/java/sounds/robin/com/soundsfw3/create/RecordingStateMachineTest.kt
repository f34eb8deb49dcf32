/*
 * Walks RecordingStateMachine through a full cycle. After each allowed step it checks that the
 * state flow reaches the expected state and that the listed steps not allowed from there throw.
 */
package sounds.robin.com.soundsfw3.create

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sounds.robin.com.soundsfw3.create.RecordingStateMachine.RecordingState.*

@RunWith(RobolectricTestRunner::class)
class RecordingStateMachineTest {
    @Test
    fun onlyTheRecorderStepsAreAllowed() {
        val machine = RecordingStateMachine()
        // Collects the state flow for up to 5 s until the state appears, so a transition emitted
        // asynchronously is still seen; a timeout throws.
        fun reached(state: RecordingStateMachine.RecordingState) = runBlocking { withTimeout(5000) { machine.stateFlow.first { it == state } } }
        // Each step only has to throw some Exception; its type is not checked.
        fun refused(vararg steps: () -> Unit) = steps.forEach { assertThrows(Exception::class.java) { it() } }

        refused(machine::stopRecording)
        machine.startRecording(); reached(RECORDING)
        refused(machine::startRecording, machine::play, machine::pause)
        machine.stopRecording(); reached(STOPPED)
        refused(machine::startRecording, machine::stopRecording)
        machine.play(); reached(PLAYING)
        refused(machine::play, machine::startRecording, machine::stopRecording)
        machine.pause(); reached(PAUSED)
        machine.play(); reached(PLAYING)
        machine.reset(); reached(IDLE)
        machine.startRecording(); reached(RECORDING)
    }
}
