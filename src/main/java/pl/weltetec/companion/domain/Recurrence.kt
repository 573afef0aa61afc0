package pl.weltetec.companion.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Powtarzanie w stylu iCal/RRULE (podzbiór FREQ|INTERVAL|BYDAY|BYMONTHDAY).
 * Dzień terminu liczy się w strefie [Time.zone], powtórki zachowują godzinę terminu.
 */
data class Recurrence(
    val freq: Freq,
    /** co ile jednostek; 1..365. */
    val interval: Int = 1,
    /** dni wystąpień dla WEEKLY; pusty = dzień bazowego terminu. Puste dla innych freq. */
    val days: Set<DayOfWeek> = emptySet(),
    /** dzień miesiąca (MONTHLY); null = dzień bazowego terminu. Przycinane do końca miesiąca. */
    val monthDay: Int? = null,
) {
    enum class Freq { DAILY, WEEKLY, MONTHLY, YEARLY }

    init { require(interval in 1..365) { "interval 1..365" } }

    // ----- RRULE -----

    /** Postać RRULE, np. "FREQ=WEEKLY;INTERVAL=2;BYDAY=...". */
    fun rrule(): String = buildString {
        append("FREQ=").append(freq.name).append(";INTERVAL=").append(interval)
        if (freq == Freq.WEEKLY && days.isNotEmpty()) {
            append(";BYDAY=").append(days.sorted().joinToString(",") { RR_DAYS.getValue(it) })
        }
        if (freq == Freq.MONTHLY && monthDay != null) append(";BYMONTHDAY=").append(monthDay)
    }

    /**
     * Dla MONTHLY bez [monthDay] ustala dzień miesiąca z terminu [due].
     * No-op dla innych freq.
     */
    fun anchoredTo(due: Long): Recurrence =
        if (freq == Freq.MONTHLY && monthDay == null) copy(monthDay = local(due).dayOfMonth) else this

    /** Etykieta do UI. */
    fun label(): String {
        val d = days.sorted().joinToString(", ") { SHORT.getValue(it) }
        return when (freq) {
            Freq.DAILY -> if (interval == 1) "codziennie" else "$interval"
            Freq.WEEKLY -> when {
                interval == 1 && days == WORKDAYS -> "w dni robocze"
                interval == 1 && days == WEEKEND -> "w weekendy"
                interval == 1 && days.isNotEmpty() -> d
                interval == 1 -> ""
                days.isNotEmpty() -> "$interval$d)"
                else -> "$interval"
            }
            Freq.MONTHLY -> if (interval == 1) "co miesiąc" else "$interval mies."
            Freq.YEARLY -> if (interval == 1) "" else "$interval lata"
        }
    }

    // ----- Obliczanie wystąpień -----

    /**
     * Najbliższe wystąpienie po [prevDue] (i po [now]); czas = godzina [prevDue].
     * Kroki liczone od [prevDue]; pominięte okresy są przeskakiwane.
     */
    fun next(prevDue: Long, now: Long): Long {
        val anchor = local(prevDue)
        val bound = maxOf(prevDue, now)
        return when (freq) {
            Freq.DAILY -> stepUntil(anchor, bound) { anchor.plusDays(interval * it) }
            Freq.WEEKLY ->
                if (days.isEmpty()) stepUntil(anchor, bound) { anchor.plusWeeks(interval * it) }
                else weeklyNext(anchor, bound)
            Freq.MONTHLY -> stepUntil(anchor, bound) { k ->
                val d = anchor.plusMonths(interval * k)
                monthDay?.let { d.withDayOfMonth(minOf(it, d.toLocalDate().lengthOfMonth())) } ?: d
            }
            Freq.YEARLY -> stepUntil(anchor, bound) { anchor.plusYears(interval * it) }
        }
    }

    /** Pierwszy termin dla nowej serii: najbliższy pasujący dzień (dziś jeśli hm > teraz), potem [next]. */
    fun first(now: Long, hour: Int, minute: Int): Long {
        val today = local(now).toLocalDate()
        var d = today
        // 31 more days reach a monthly series' day of the month.
        repeat(7 * interval + 31) {
            val due = d.atTime(hour, minute)
            if (matchesDay(d) && due.toEpochMs() > now) return due.toEpochMs()
            d = d.plusDays(1)
        }
        return next(today.atTime(hour, minute).toEpochMs(), now)
    }

    // ----- Konwersja do Vikunji -----

    /**
     * Para (repeat_after w sekundach, repeat_mode) dla Vikunji;
     * null = serii nie da się oddać 1:1.
     */
    fun vikunja(): Pair<Long, Int>? = when (freq) {
        Freq.DAILY -> interval * DAY_S to 0
        Freq.WEEKLY -> if (days.size <= 1) interval * 7 * DAY_S to 0 else null
        Freq.MONTHLY -> if (interval == 1) 0L to 1 else null
        Freq.YEARLY -> null
    }

    // ----- Wewnętrzne -----

    private fun matchesDay(d: LocalDate) = when (freq) {
        Freq.WEEKLY -> days.isEmpty() || days.contains(d.dayOfWeek)
        Freq.MONTHLY -> monthDay == null || d.dayOfMonth == minOf(monthDay, d.lengthOfMonth())
        else -> true
    }

    private fun weeklyNext(anchor: LocalDateTime, bound: Long): Long {
        val anchorWeek = anchor.toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        var d = maxOf(anchor.toLocalDate().plusDays(1), local(bound).toLocalDate())
        repeat(7 * interval + 14) {
            val week = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val weeks = ChronoUnit.WEEKS.between(anchorWeek, week)
            val due = d.atTime(anchor.toLocalTime())
            if (d.dayOfWeek in days && weeks % interval == 0L && due.toEpochMs() > bound)
                return due.toEpochMs()
            d = d.plusDays(1)
        }
        error("brak wystąpienia w ${7 * interval + 14} dniach")
    }

    /** Pierwszy termin [at] dla k = 1, 2, … późniejszy niż [bound]. */
    private fun stepUntil(anchor: LocalDateTime, bound: Long, at: (Long) -> LocalDateTime): Long {
        var k = 1L
        while (k < 100000L) {
            val t = at(k).toEpochMs()
            if (t > bound) return t
            k++
        }
        return at(k).toEpochMs()
    }

    private fun local(epochMs: Long) =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), Time.zone)

    private fun LocalDateTime.toEpochMs() =
        atZone(Time.zone).toInstant().toEpochMilli()

    companion object {
        const val DAY_S = 86_400L

        val WORKDAYS = setOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
        )
        val WEEKEND = setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)

        private val RR_DAYS = mapOf(
            DayOfWeek.MONDAY to "MO", DayOfWeek.TUESDAY to "TU", DayOfWeek.WEDNESDAY to "WE",
            DayOfWeek.THURSDAY to "TH", DayOfWeek.FRIDAY to "FR", DayOfWeek.SATURDAY to "SA",
            DayOfWeek.SUNDAY to "SU",
        )
        private val SHORT = mapOf(
            DayOfWeek.MONDAY to "pn", DayOfWeek.TUESDAY to "wt", DayOfWeek.WEDNESDAY to "śr",
            DayOfWeek.THURSDAY to "czw", DayOfWeek.FRIDAY to "pt", DayOfWeek.SATURDAY to "sob",
            DayOfWeek.SUNDAY to "nd",
        )

        /** Gotowe wybory; część zależy od dnia terminu. */
        fun presets(dueDay: DayOfWeek): List<Recurrence> = listOf(
            Recurrence(Freq.DAILY),
            Recurrence(Freq.WEEKLY, days = WORKDAYS),
            Recurrence(Freq.WEEKLY, days = setOfNotNull(dueDay)),
            Recurrence(Freq.WEEKLY, interval = 2, days = setOfNotNull(dueDay)),
            Recurrence(Freq.MONTHLY),
            Recurrence(Freq.YEARLY),
        )

        /** Parsuje tekst RRULE; null gdy brak poprawnego FREQ. */
        fun parse(rrule: String?): Recurrence? {
            if (rrule.isNullOrBlank()) return null
            val parts = rrule.removePrefix("RRULE:").split(';')
                .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().uppercase() to it[1].trim().uppercase() } }
                .toMap()
            val freq = runCatching { Freq.valueOf(parts["FREQ"] ?: return null) }.getOrNull() ?: return null
            val interval = parts["INTERVAL"]?.toIntOrNull()?.takeIf { it in 1..365 } ?: 1
            val days = parts["BYDAY"]?.split(',')
                ?.mapNotNull { RR_DAYS.entries.firstOrNull { (_, rr) -> rr == it.trim() }?.key }
                ?.toSet() ?: emptySet()
            val monthDay = parts["BYMONTHDAY"]?.toIntOrNull()?.takeIf { it in 1..31 && freq == Freq.MONTHLY }
            return Recurrence(freq, interval, if (freq == Freq.WEEKLY) days else emptySet(), monthDay)
        }

        /**
         * Import z Vikunji: (repeat_after w sekundach, repeat_mode) na konfigurację;
         * null gdy wartości nie odpowiadają żadnej obsługiwanej serii.
         */
        fun fromVikunja(repeatAfter: Long, repeatMode: Int): Recurrence? = when {
            repeatMode == 1 -> Recurrence(Freq.MONTHLY)
            repeatAfter <= 0 -> null
            repeatAfter % (7 * DAY_S) == 0L && repeatAfter / (7 * DAY_S) in 1L..52L ->
                Recurrence(Freq.WEEKLY, interval = (repeatAfter / (7 * DAY_S)).toInt())
            repeatAfter % DAY_S == 0L && repeatAfter / DAY_S in 1L..365L ->
                Recurrence(Freq.DAILY, interval = (repeatAfter / DAY_S).toInt())
            else -> null
        }
    }
}
