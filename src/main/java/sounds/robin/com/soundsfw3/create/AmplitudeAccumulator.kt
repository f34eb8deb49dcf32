package sounds.robin.com.soundsfw3.create

// Appends each amplitude to the running list and passes the same list on.
internal class AmplitudeAccumulator : suspend (ArrayList<Float>, Float) -> ArrayList<Float> {
    override suspend fun invoke(amplitudes: ArrayList<Float>, amplitude: Float): ArrayList<Float> {
        amplitudes.add(amplitude)
        return amplitudes
    }
}
