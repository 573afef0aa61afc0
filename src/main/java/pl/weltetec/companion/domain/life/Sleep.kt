package pl.weltetec.companion.domain.life

import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time

/** Finds the night's sleep in screen on/off events. */
object Sleep {

    data class ScreenEvent(val at: Long, val on: Boolean)

    /** Wake-ups shorter than this don't break the night. */
    const val BLIP_MIN = 5
    const val MIN_SLEEP_MIN = 180

    /**
     * The night within [from]..[to]: the longest screen-off stretch of at least
     * [MIN_SLEEP_MIN] minutes that starts between 20:00 and 06:00.
     */
    fun detect(events: List<ScreenEvent>, from: Long, to: Long): Night? {
        data class Block(val start: Long, val end: Long, val wakeups: Int)

        // Out-of-window events are dropped and the rest sorted, so input order doesn't matter.
        val ev = events.filter { it.at in from..to }.sortedBy { it.at }
        if (ev.isEmpty()) return null

        // OFF intervals between an "off" and the next "on".
        val off = mutableListOf<LongRange>()
        // If the first event is "on", the screen was off before it, so that stretch starts at
        // from.
        var offStart: Long? = if (ev.first().on) from else null
        for (e in ev) {
            if (!e.on && offStart == null) offStart = e.at
            if (e.on && offStart != null) {
                off += offStart..e.at
                offStart = null
            }
        }
        // Still off after the last event: the stretch closes at to.
        if (offStart != null) off += offStart..to

        // Merge across short wake-ups.
        val merged = mutableListOf<Block>()
        for (r in off) {
            val last = merged.lastOrNull()
            // The gap is next start minus previous end; 5 min = 300,000 ms. Each merge adds one
            // wake-up.
            if (last != null && r.first - last.end <= BLIP_MIN * Rules.MIN) {
                merged[merged.lastIndex] = Block(last.start, r.last, last.wakeups + 1)
            } else {
                merged += Block(r.first, r.last, 0)
            }
        }

        // Only the start hour is checked: a block starting at 06:30 is rejected however long it
        // is.
        val night = merged
            .filter { it.end - it.start >= MIN_SLEEP_MIN * Rules.MIN }
            .filter { isNight(it.start) }
            .maxByOrNull { it.end - it.start } ?: return null

        return Night(night.start, night.end, night.wakeups)
    }

    private fun isNight(at: Long): Boolean {
        val h = Time.hourOf(at)
        return h >= 20 || h < 6
    }

    /** Evening → morning, anchored to [dayStart] (local midnight). */
    fun window(dayStart: Long): Pair<Long, Long> =
        dayStart - 6 * Rules.HOUR to dayStart + 14 * Rules.HOUR

    data class Night(val start: Long, val end: Long, val wakeups: Int) {
        val minutes: Int get() = ((end - start) / Rules.MIN).toInt()
    }
}
