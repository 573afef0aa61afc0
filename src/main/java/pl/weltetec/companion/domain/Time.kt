package pl.weltetec.companion.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatowanie i obliczenia czasu w strefie lokalnej (domyślnie Europe/Warsaw). */
object Time {
    /**
     * This is mutable and read on every call, so changing it affects all formatting and day
     * boundaries.
     */
    var zone: ZoneId = ZoneId.of("Europe/Warsaw")

    private val hm = DateTimeFormatter.ofPattern("HH:mm")
    private val dayHm = DateTimeFormatter.ofPattern("EEE d.MM HH:mm", Locale.forLanguageTag("pl"))

    /** Pełny znacznik: dziś sama godzina, inne dni z dniem tygodnia i datą **/
    fun fmt(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        // This compares against the current clock, not a passed-in now.
        val today = Instant.now().atZone(zone).toLocalDate()
        return t.format(if (t.toLocalDate() == today) hm else dayHm)
    }

    fun hm(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).format(hm)

    /** Samo trwanie: "1 h 30 min", "45 min", "2 dni" — bez przedrostka kierunku. **/
    fun span(ms: Long): String {
        // Negative durations become 0, and partial minutes are dropped.
        val min = (ms / Rules.MIN).coerceAtLeast(0)
        return when {
            min < 60 -> "$min min"
            // For example, 90 gives "1 h 30 min" and 120 gives "2 h". From 48 h on, the value is
            // whole days rounded down, so 71 h gives "2 dni".
            min < 48 * 60 -> "${min / 60} h ${min % 60} min".replace(" 0 min", "")
            else -> "${min / (24 * 60)} dni"
        }
    }

    /** Północ lokalna danego dnia. **/
    fun startOfDay(ms: Long): Long =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

    /** Godzina w strefie lokalnej **/
    fun hourOf(ms: Long): Int = Instant.ofEpochMilli(ms).atZone(zone).hour
}
