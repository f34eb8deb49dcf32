package sounds.robin.com.soundsfw3.create

import kotlin.random.Random

// The recording level where there is no microphone signal (see AmplitudeFlow): a random level per tick.
class AmplitudeTimer(private val random: Random) {
    fun currentAmplitude(): Float = 0.2f + 0.8f * random.nextFloat()
}
