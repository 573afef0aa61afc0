/*
 * Imports upcoming calendar events through Importers.calendar into the repository under
 * Source.CALENDAR and returns a count report.
 */
package pl.weltetec.companion.work

import android.content.Context
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.integrations.CalendarSource
import pl.weltetec.companion.integrations.Importers

/** Jeden obrót. Zwraca jednoliniowy raport. */
internal suspend fun calendarTick(ctx: Context, now: Long, a: CompanionApp): String {
    val events = CalendarSource(ctx).upcoming(now)
    a.repo.importFrom(Source.CALENDAR, events.map { Importers.calendar(it, now) }, "calendar")
    // The 14-day label is fixed text, not derived from the events.
    return "${events.size} wydarzeń / 14 dni"
}
