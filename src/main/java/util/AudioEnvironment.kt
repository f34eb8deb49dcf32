package util

import android.os.Build
import util.device.DeviceChecks

// Where recording has no real microphone signal: Robolectric and emulators.
object AudioEnvironment {
    fun isSimulated(): Boolean = Build.FINGERPRINT == "robolectric" || DeviceChecks.DEFAULT.isEmulator()
}
