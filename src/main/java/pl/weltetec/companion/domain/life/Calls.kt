package pl.weltetec.companion.domain.life

import pl.weltetec.companion.domain.Rules

/** Klasyfikacja połączeń — czysta logika: normalizacja, „oddzwonić", follow-up,
 *  dopasowanie do nagrania i statystyki dnia. */
object Calls {
    data class Call(
        val id: Long,
        val at: Long, // start, ms
        val number: String,
        val name: String?,
        val durationSec: Int,
        val type: Type,
    ) {
        /**
         * The 1000L makes the product a Long, so a long call cannot overflow Int.
         */
        val endAt: Long get() = at + durationSec * 1000L
        val who: String get() = name?.takeIf { it.isNotBlank() } ?: number
    }

    enum class Type { INCOMING, OUTGOING, MISSED, REJECTED, OTHER }

    /** Znormalizowany numer: same cyfry, ostatnie 9 (bez prefiksu kraju). */
    fun normalize(n: String): String = n.filter { it.isDigit() }.takeLast(9)

    /** Nieodebrane bez oddzwonienia: nieodebrane z okna `lookback` (domyślnie 48 h), po których
     *  nie było odbytej rozmowy z tym numerem; jedno (najwcześniejsze) na numer. */
    fun callbacks(calls: List<Call>, now: Long, lookback: Long = 48 * Rules.HOUR): List<Call> {
        // Sorting by start makes distinctBy keep the earliest missed call per number. A later call
        // clears a missed one only if it is not MISSED and lasted over zero seconds. A zero-length
        // REJECTED call does not clear it.
        val recent = calls.filter { it.at >= now - lookback }.sortedBy { it.at }
        return recent
            .filter { c ->
                c.type == Type.MISSED && normalize(c.number).isNotEmpty() &&
                    recent.none { o -> o.at > c.at && normalize(o.number) == normalize(c.number) && o.durationSec > 0 && o.type != Type.MISSED }
            }
            .distinctBy { normalize(it.number) }
    }

    /**
     * The follow-up window is inclusive at both ends. A call whose computed end is after now is
     * not a follow-up yet.
     */
    const val FOLLOW_UP_MIN_SEC = 90
    const val FOLLOW_UP_WINDOW_MIN = 30

    /** Follow-up: rozmowa ≥90 s, której koniec wypadł w ciągu ostatnich 30 min. */
    fun followUps(calls: List<Call>, now: Long): List<Call> =
        calls.filter { c ->
            (c.type == Type.INCOMING || c.type == Type.OUTGOING) &&
                c.durationSec >= FOLLOW_UP_MIN_SEC &&
                (now - c.endAt) in 0..FOLLOW_UP_WINDOW_MIN * Rules.MIN
        }

    /** Do którego połączenia pasuje nagranie z danego momentu — ±2 min od startu albo w trakcie
     *  rozmowy do 2 min po jej końcu; najbliższe startem. */
    fun matchRecording(recordedAt: Long, calls: List<Call>): Call? =
        calls
            .filter { c ->
                Math.abs(c.at - recordedAt) <= 120_000L ||
                    (recordedAt <= c.endAt + 120_000L && c.at <= recordedAt)
            }
            .minByOrNull { Math.abs(it.at - recordedAt) }

    data class DayStats(val count: Int, val talkMin: Int, val missed: Int)

    fun dayStats(calls: List<Call>, from: Long, to: Long): DayStats {
        /**
         * The range is half-open, so a call starting exactly at to belongs to the next day.
         */
        val day = calls.filter { it.at in from until to }
        /**
         * Seconds are summed before dividing, so two 50 s calls give 1 minute.
         */
        return DayStats(
            count = day.size,
            talkMin = day.sumOf { it.durationSec } / 60,
            missed = day.count { it.type == Type.MISSED },
        )
    }
}
