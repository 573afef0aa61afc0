/*
 * Reads calendar instances from the Android calendar provider for a window around a given time,
 * skips hidden ones, and turns each row into an Event whose Realm is guessed from keywords in its
 * title. upcoming builds the range URI, queries rows ordered by begin time and calls guessRealm
 * once per row.
 */
package pl.weltetec.companion.integrations

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import android.text.format.DateUtils
import pl.weltetec.companion.domain.Realm
import java.util.TimeZone

class CalendarSource(private val context: Context) {

    data class Event(
        val key: String,
        val title: String,
        val begin: Long,
        val end: Long,
        val allDay: Boolean,
        val realm: Realm,
    )

    fun upcoming(now: Long, days: Int = 14): List<Event> {
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                // The window starts six hours before now so events already under way still appear,
                // and ends days after now, 14 by default.
                ContentUris.appendId(it, now - 6 * DateUtils.HOUR_IN_MILLIS)
                ContentUris.appendId(it, now + days * DateUtils.DAY_IN_MILLIS)
            }.build()
        val proj = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.VISIBLE,
        )
        val out = mutableListOf<Event>()
        context.contentResolver.query(uri, proj, null, null, "${CalendarContract.Instances.BEGIN} ASC")
            ?.use { c ->
                while (c.moveToNext()) {
                    // Column indices follow the order of proj, so index 5 is VISIBLE.
                    if (c.getInt(5) == 0) continue // ukryty kalendarz
                    val title = c.getString(1)?.trim().orEmpty().ifEmpty { "(bez tytułu)" }
                    val allDay = c.getInt(4) == 1
                    var begin = c.getLong(2)
                    var end = c.getLong(3)
                    if (allDay) { // Instances działają w UTC — przesuwamy do strefy lokalnej
                        // The offset is taken at begin; at UTC+2, 7,200,000 ms is subtracted, so
                        // midnight UTC becomes 22:00 UTC, which is local midnight.
                        val off = TimeZone.getDefault().getOffset(begin)
                        begin -= off; end -= off
                    }
                    // The key joins the event id with the unshifted begin, so each instance of a
                    // repeating event gets its own key.
                    out.add(Event("${c.getLong(0)}:${c.getLong(2)}", title, begin, end, allDay, guessRealm(title)))
                }
            }
        return out
    }

    companion object {
        private val health = listOf("lekarz", "badanie", "dentyst", "stomatolog", "przychodni",
            "szczepien", "szczepień", "usg", "rtg", "morfologi", "wizyta")
        private val family = listOf("karate", "szkoł", "szkol", "przedszkol", "występ", "wystep",
            "urodziny", "imieniny", "zebranie", "wywiadów", "basen", "trening")
        private val work = listOf("standup", "daily", "spotkanie", "meeting", "sprint", "retro", "1:1")

        /**
         * Lists are checked in order, so a title matching both the health and work lists, such as
         * "Spotkanie u lekarza", becomes HEALTH.
         */
        fun guessRealm(title: String): Realm {
            val t = title.lowercase()
            return when {
                health.any { t.contains(it) } -> Realm.HEALTH
                family.any { t.contains(it) } -> Realm.FAMILY
                work.any { t.contains(it) } -> Realm.WORK
                else -> Realm.PERSONAL
            }
        }
    }
}
