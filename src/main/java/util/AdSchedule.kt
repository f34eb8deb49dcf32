package util

class AdSchedule {
    companion object {
        // An interstitial on every second launch, none on the first.
        fun shouldShow(count: Int): Boolean = count > 0 && count % 2 == 0
    }
}
