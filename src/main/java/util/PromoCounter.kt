package util

import java.util.concurrent.atomic.AtomicLong

// Counts the launches of the main screen in this process; count is this launch's number.
class PromoCounter {
    val count: Long = launches.incrementAndGet()

    private companion object {
        val launches = AtomicLong()
    }
}
