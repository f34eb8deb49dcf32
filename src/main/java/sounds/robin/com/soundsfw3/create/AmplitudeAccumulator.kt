package sounds.robin.com.soundsfw3.create

// Appends each amplitude to the running list and passes the same list on.
internal class AmplitudeAccumulator : suspend (ArrayList<Float>, Float) -> ArrayList<Float> {
    override suspend fun invoke(p1: ArrayList<Float>, p2: Float): ArrayList<Float> {
        p1.add(p2)
        return p1
    }
}
