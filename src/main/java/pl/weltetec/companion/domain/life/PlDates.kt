/*
 * Finds a due date, and optionally a clock time, in free Polish text and turns it into epoch
 * milliseconds in Time.zone. find drives it. dateOf tries an ISO date, then a day with a Polish
 * month word, then day.month numbers, then the words for today, tomorrow and the day after
 * tomorrow, and the first form that matches decides. withYear fills in a missing year relative to
 * the receive time, and timeOf looks for an hour separately. With a date but no time, the moment
 * is 23:59 that day.
 */
package pl.weltetec.companion.domain.life

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.Locale
import pl.weltetec.companion.domain.Time

object PlDates {

    /**
     * at is epoch millis; hasTime false means the 23:59 default was used.
     */
    data class Found(val at: Long, val hasTime: Boolean)

    // Polish month name prefixes; longer prefixes come first so they win on lookup
    private val months = mapOf(
        "stycz" to 1, "lut" to 2, "marz" to 3, "mar" to 3, "kwie" to 4, "kwi" to 4,
        "maj" to 5, "czerw" to 6, "cze" to 6, "lip" to 7, "sierp" to 8, "sie" to 8,
        "wrze" to 9, "wrz" to 9, "paźdz" to 10, "pazdz" to 10, "paź" to 10, "paz" to 10,
        "listop" to 11, "lis" to 11, "grud" to 12, "gru" to 12
    )

    private val numeric = Regex("""\b(\d{1,2})[.\-/](\d{1,2})(?:[.\-/](\d{2,4}))?\b""")
    private val iso = Regex("""\b(20\d{2})-(\d{2})-(\d{2})\b""")
    private val worded = Regex(
        "\\b(\\d{1,2})\\s+(stycz\\w*|lut\\w*|marc\\w*|mar\\b|kwie\\w*|kwi\\b|maj\\w*|czerw\\w*|cze\\b|" +
            "lip\\w*|sierp\\w*|sie\\b|wrze\\w*|wrz\\b|paźdz\\w*|pazdz\\w*|paź\\b|paz\\b|" +
            "listop\\w*|lis\\b|grud\\w*|gru\\b)\\.?(?:\\s+(20\\d{2}))?",
        RegexOption.IGNORE_CASE
    )
    /**
     * The first alternative fills groups 1 and 2 (hour and minutes after godz, "o", a comma or a
     * space); the second fills only group 3, an hour after godz with no minutes.
     */
    private val clock = Regex(
        "(?:\\bgodz(?:\\.|ina|inie)?\\s*|\\bo\\s+|,\\s*|\\s)(\\d{1,2})[:.](\\d{2})\\b" +
            "|\\bgodz(?:\\.|ina|inie)?\\s*(\\d{1,2})\\b",
        RegexOption.IGNORE_CASE
    )

    fun find(text: String, receivedAt: Long): Found? {
        val received = Instant.ofEpochMilli(receivedAt).atZone(Time.zone)
        val date = dateOf(text, received) ?: return null
        val time = timeOf(text)
        val at = if (time != null) date.atTime(time) else date.atTime(23, 59)
        return Found(at = at.atZone(Time.zone).toInstant().toEpochMilli(), hasTime = time != null)
    }

    private fun dateOf(text: String, received: ZonedDateTime): LocalDate? {
        val low = text.lowercase(Locale.ROOT)

        // An ISO match ends the search even when its date is invalid: 2024-02-30 gives null
        // without trying the other forms.
        iso.find(text)?.let {
            return try {
                LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
            } catch (_: Throwable) {
                null
            }
        }
        worded.find(low)?.let {
            val day = it.groupValues[1].toInt()
            // Keys are checked in map order and the first prefix that matches wins; if none
            // matches, dateOf returns null.
            val month = months.entries.firstOrNull { m -> it.groupValues[2].startsWith(m.key) }?.value ?: return null
            return withYear(day, month, it.groupValues[3].toIntOrNull(), received)
        }
        for (dm in numeric.findAll(text)) {
            val d = dm.groupValues[1].toInt()
            val m = dm.groupValues[2].toInt()
            val before = text.substring(0, dm.range.first).lowercase(Locale.ROOT)
            // A number right after "godz" is a clock time, not a date
            if (m !in 1..12 || d !in 1..31 || before.trimEnd().endsWith("godz") ||
                before.trimEnd().endsWith("godz.")) continue
            val yy = dm.groupValues[3].toIntOrNull()
            // Two-digit years are read as 20xx, so 5.03.25 gives 2025-03-05.
            val y = yy?.let { if (it < 100) 2000 + it else it }
            return withYear(d, m, y, received)
        }
        // These relative words are checked only after every explicit date form has failed, so an
        // explicit date wins.
        if (Regex("\\bpojutrze\\b").containsMatchIn(low)) return received.toLocalDate().plusDays(2)
        if (Regex("\\bjutro\\b").containsMatchIn(low)) return received.toLocalDate().plusDays(1)
        if (Regex("\\bdzi(ś|s)\\b|\\bdzisiaj\\b").containsMatchIn(low)) return received.toLocalDate()
        return null
    }

    private fun withYear(d: Int, m: Int, y: Int?, received: ZonedDateTime): LocalDate? {
        if (y != null) return try {
            LocalDate.of(y, m, d)
        } catch (_: Throwable) {
            null
        }
        // For example, if the text was received on 2024-12-20, "3.01" gives 2024-01-03, which is
        // before 2024-12-13, so it becomes 2025-01-03; "15.12" stays 2024-12-15.
        val nowDate = received.toLocalDate()
        val candidate = try {
            LocalDate.of(received.year, m, d)
        } catch (_: Throwable) {
            return null
        }
        // Without a year, dates more than a week in the past roll over to next year
        // and give null, like above, when that year lacks the day (29.02).
        return if (candidate.isBefore(nowDate.minusDays(7))) candidate.plusYears(1).takeIf { it.dayOfMonth == d } else candidate
    }

    private fun timeOf(text: String): LocalTime? {
        for (tm in clock.findAll(text)) {
            // Group 1 is empty when the bare-hour alternative matched, so the hour comes from
            // group 3 and the minutes default to 0: "godz. 9" gives 09:00.
            val h = (tm.groupValues[1].ifEmpty { tm.groupValues[3] }).toIntOrNull() ?: continue
            val min = tm.groupValues[2].toIntOrNull() ?: 0
            // An out-of-range value such as 25:10 moves on to the next match rather than ending
            // the search.
            if (h !in 0..23 || min !in 0..59) continue
            val bare = tm.groupValues[1].isNotEmpty()
            // "12.30" without "godz" is ambiguous with a date, so skip it
            if (bare && tm.value.contains('.') && !tm.value.lowercase(Locale.ROOT).contains("godz")) continue
            return LocalTime.of(h, min)
        }
        return null
    }
}
