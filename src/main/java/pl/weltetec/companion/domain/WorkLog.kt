/*
 * Checks a work entry against date, range, workplace and note rules in a fixed order, returning
 * the first failing message, and formats minute counts as hour text.
 */
package pl.weltetec.companion.domain

import java.time.LocalDate

/** Walidacja i formatowanie wpisu pracy. Reguła: czas lub km, nigdy nic. */
object WorkLog {
    const val MAX_MINUTES = 1440   // doba
    const val MAX_KM = 2000.0
    const val MAX_NOTE = 500
    const val MAX_AGE_DAYS = 400L

    /**
     * Zwraca komunikat błędu po polsku albo null, gdy wpis jest poprawny.
     * [today] wstrzyknięte, żeby reguła daty dała się testować bez zegara.
     */
    fun validate(
        wp: Workplace,
        date: LocalDate,
        minutes: Int?,
        km: Double?,
        note: String?,
        today: LocalDate
    ): String? {
        // Tomorrow is still allowed: with today on the 10th, the 11th passes and the 12th fails.
        if (date.isAfter(today.plusDays(1))) return "Data najwyżej jutro."
        if (date.isBefore(today.minusDays(MAX_AGE_DAYS))) return "Data najwyżej 400 dni wstecz."

        if (minutes != null) {
            if (minutes !in 0..MAX_MINUTES) return "Czas: 0–$MAX_MINUTES minut."
        }
        if (km != null) {
            // NaN is checked first because every comparison with NaN is false, so it would slip
            // through the range test.
            if (km.isNaN() || km < 0 || km > MAX_KM) return "Kilometry: 0–2000."
        }

        // funkcja wyłączona na miejscu pracy = komunikat, nie cisza
        if (minutes != null && minutes > 0 && !wp.logHours) return "${wp.label}: bez ewidencji godzin."
        if (km != null && km > 0 && !wp.logKm) return "${wp.label}: bez ewidencji km."

        // Null and zero both count as no value, so minutes 0 with km null is rejected here.
        val anyTime = (minutes ?: 0) > 0 || (km ?: 0.0) > 0.0
        if (!anyTime) return "Podaj czas albo kilometry."

        if ((note?.length ?: 0) > MAX_NOTE) return "Notatka do $MAX_NOTE znaków."
        return null
    }

    /** "2 min", "1 h", "2 h 15 min" */
    fun hours(minutes: Int): String = when {
        minutes < 60 -> "$minutes min"
        // 135 gives 2 h 15 min and 120 gives 2 h.
        minutes % 60 == 0 -> "${minutes / 60} h"
        else -> "${minutes / 60} h ${minutes % 60} min"
    }
}
