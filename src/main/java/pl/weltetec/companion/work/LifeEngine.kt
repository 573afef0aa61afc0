/*
 * Collects life signals from the phone on each tick and turns some of them into stored rows,
 * suggestions and notifications. `tick` runs up to five independent sections: sleep, SMS, calls,
 * location and steps. A section runs only when its preference flag is on, and each one runs inside
 * the caller's `report` wrapper, which gets a label and a block that returns a short status
 * string. `enqueueDaySummary` later reads those stored rows back to build one JSON summary per day
 * for the outbox. `forget` deletes each kind of data, and for SMS it also resets the cursor that
 * `tick` relies on.
 */
package pl.weltetec.companion.work

import android.content.Context

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import pl.weltetec.companion.app
import pl.weltetec.companion.data.CallEntity
import pl.weltetec.companion.data.LocationSampleEntity
import pl.weltetec.companion.data.OutboxTarget
import pl.weltetec.companion.data.SleepEntity
import pl.weltetec.companion.data.StepsEntity
import pl.weltetec.companion.data.SuggestionEntity
import pl.weltetec.companion.domain.ReminderPolicy
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.life.Calls
import pl.weltetec.companion.domain.life.Places
import pl.weltetec.companion.domain.life.Sleep
import pl.weltetec.companion.domain.life.SmsRules
import pl.weltetec.companion.integrations.UsageSource
import pl.weltetec.companion.integrations.life.LifeSources

/** Zbiera sygnały życiowe: sen, SMS, połączenia, lokalizację i kroki. */
object LifeEngine {

    /**
     * `report` is called once per enabled section; its Boolean result is not used here. `now` is
     * read once, so every window and cutoff in a single tick shares the same moment.
     */
    suspend fun tick(ctx: Context, report: suspend (label: String, block: suspend () -> String) -> Boolean) {
        val app = ctx.app
        val p = app.settings.prefs.value
        val src = LifeSources(ctx)
        val now = System.currentTimeMillis()
        val life = app.db.life()

        if (p.lifeSleep && UsageSource(ctx).hasPermission()) {
            report("Sen") {
                var last: Sleep.Night? = null
                // Dwie ostatnie noce.
                for (back in 0..1) {
                    // `back` 0 is today's day start and `back` 1 is the day start one `Rules.DAY`
                    // earlier. Each start is passed to `Sleep.window` to get that night's search
                    // window.
                    val day = Time.startOfDay(now) - back * Rules.DAY
                    val (start, end) = Sleep.window(day)
                    // The window end is clamped to `now`, so screen events are never requested
                    // from the future. When `detect` returns null, that day is skipped and nothing
                    // is stored for it.
                    val night = Sleep.detect(src.screenEvents(start, minOf(end, now)), start, minOf(end, now))
                        ?: continue
                    if (night.end >= now - 5 * Rules.MIN) continue        // noc mogła jeszcze trwać
                    life.upsertSleep(
                        SleepEntity(day(day), night.start, night.end, night.minutes, night.wakeups),
                    )
                    // Only the night for `back` 0 feeds the status text. If only yesterday's night
                    // is found, it is still stored, but the status shows the fallback message.
                    if (back == 0) last = night
                }
                last?.let { "ostatnia noc ${Time.span(it.end - it.start)}" } ?: "brak nocy ≥ 3 h w oknie (nie zgaduję)"
            }
        }

        if (p.lifeSms) {
            report("SMS") {
                // Pierwsze uruchomienie: ostatnie 14 dni, nie cała skrzynka.
                val mark = app.settings.mark("sms").takeIf { it > 0L } ?: (now - 14 * Rules.DAY)
                val sms = src.smsSince(mark)
                var added = 0
                for (s in sms) {
                    val f = SmsRules.classify(s.address, s.body, s.date)
                    // OTP and IGNORE messages never become suggestions and are not counted as
                    // added. They still count in `sms.size` and still move the cursor forward.
                    if (f.kind == SmsRules.Kind.OTP || f.kind == SmsRules.Kind.IGNORE) continue
                    // Terminy starsze niż doba nie trafiają do propozycji.
                    val asProposal = f.dueAt == null || f.dueAt!! >= now - Rules.DAY
                    if (!asProposal) continue
                    val fresh = life.insertSuggestion(
                        SuggestionEntity(
                            kind = f.kind.name,
                            title = f.title,
                            why = f.why,
                            dueAt = f.dueAt,
                            hasTime = f.hasTime,
                            secret = f.secret,
                            key = "sms:${s.id}",
                            source = "sms",
                            createdAt = s.date,
                        ),
                    )
                    // Only a positive return value from `insertSuggestion` increments `added`.
                    if (fresh > 0) added++
                }
                // Kursor przesuwa się do najnowszej pobranej wiadomości.
                sms.maxOfOrNull { it.date }?.let { app.settings.setMark("sms", it) }
                "${sms.size} nowych, propozycji: $added"
            }
        }

        if (p.lifeCalls) {
            report("Połączenia") {
                val calls = src.callsSince(now - 14 * Rules.DAY)
                // note/recordingUri/askedAt nie przychodzą z systemu — przenosimy je z zapisanych wierszy.
                val known = life.callsSince(now - 14 * Rules.DAY).associateBy { it.id }
                life.upsertCalls(calls.map { c ->
                    CallEntity(
                        id = c.id, at = c.at, number = c.number, name = c.name,
                        durationSec = c.durationSec, type = c.type.name,
                        note = known[c.id]?.note, recordingUri = known[c.id]?.recordingUri,
                        askedAt = known[c.id]?.askedAt,
                    )
                })

                val callbacks = Calls.callbacks(calls, now)
                for (b in callbacks) {
                    life.insertSuggestion(
                        SuggestionEntity(
                            kind = "CALLBACK",
                            title = "Oddzwonić: ${b.who}",
                            why = "nieodebrane ${Time.fmt(b.at)}, potem bez rozmowy",
                            // Termin: koniec dzisiejszego dnia.
                            dueAt = Time.startOfDay(now) + Rules.DAY - Rules.MIN,
                            hasTime = false,
                            secret = null,
                            key = "callback:${b.id}",
                            source = "call",
                            createdAt = b.at,
                        ),
                    )
                }

                // Pytania o rozmowy tylko poza godzinami ciszy; askedAt chroni przed powtórką.
                if (!ReminderPolicy.quiet(now)) {
                    for (c in Calls.followUps(calls, now)) {
                        val stored = known[c.id]
                        // `askedAt` comes from `known`, which was loaded before this tick, so a
                        // call is asked about at most once across ticks. `markAsked` records the
                        // time of the question.
                        if (stored?.askedAt == null) {
                            Notifier.postCallFollowUp(ctx, c)
                            life.markAsked(c.id, now)
                        }
                    }
                }

                // Parowanie nagrań tylko gdy wskazano folder.
                if (p.recordingsUri.isNotBlank()) {
                    // Calls are reloaded after the upsert, so calls stored in this tick are
                    // included. Only calls without a recording are candidates for pairing.
                    val unpaired = life.callsSince(now - 14 * Rules.DAY)
                        .filter { it.recordingUri == null }
                        .map { e ->
                            Calls.Call(e.id, e.at, e.number, e.name, e.durationSec, Calls.Type.valueOf(e.type))
                        }
                    for (r in src.recordings(p.recordingsUri, now - 14 * Rules.DAY)) {
                        // When `matchRecording` finds no call for a recording's time, that
                        // recording is skipped.
                        val c = Calls.matchRecording(r.recordedAt, unpaired) ?: continue
                        life.setRecording(c.id, r.uri)
                    }
                }

                "${calls.size} w 14 dni, do oddzwonienia: ${Calls.callbacks(calls, now).size}"
            }
        }

        if (p.lifeLocation) {
            report("Lokalizacja") {
                val s = src.location(now)
                // Pruning runs before the null check, so samples older than 30 days are removed
                // even when no new sample arrives.
                life.pruneSamples(now - 30 * Rules.DAY)
                if (s == null) return@report "brak świeżej próbki (uprawnienie albo lokalizacja wyłączona)"
                life.insertSample(LocationSampleEntity(s.at, s.lat, s.lon, s.accuracyM))
                "próbka ±${s.accuracyM.toInt()} m"
            }
        }

        if (p.lifeSteps) {
            report("Kroki") {
                val total = src.stepCounter() ?: return@report "brak czujnika albo uprawnienia"
                val today = day(Time.startOfDay(now))
                val prev = life.steps(today)
                // Licznik zerowany przy reboocie: wtedy bierzemy odczyt jako przyrost.
                val steps = when {
                    prev == null -> 0
                    total >= prev.lastCounter -> prev.steps + (total - prev.lastCounter).toInt()
                    else -> prev.steps + total.toInt()
                }
                life.upsertSteps(StepsEntity(today, steps, total))
                "$steps dziś"
            }
        }
    }

    /** Wrzuca do outboksa podsumowanie doby — tylko zaznaczone typy danych. */
    suspend fun enqueueDaySummary(ctx: Context, dayStart: Long) {
        val app = ctx.app
        // The comma list is trimmed and empties are removed, so "sleep, steps," becomes {sleep,
        // steps}. An empty setting disables the summary completely.
        val types = app.settings.prefs.value.lifeUpload.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (types.isEmpty()) return
        val life = app.db.life()
        val day = day(dayStart)
        val next = dayStart + Rules.DAY
        val payload = buildJsonObject {
            put("day", day)
            // `sleepSince` may return later days too, so only the row whose `day` equals this day
            // is used.
            if ("sleep" in types) life.sleepSince(day).firstOrNull { it.day == day }?.let {
                put("sleep", buildJsonObject {
                    put("start", Instant.ofEpochMilli(it.start).toString())
                    put("end", Instant.ofEpochMilli(it.end).toString())
                    put("minutes", it.minutes)
                    put("wakeups", it.wakeups)
                })
            }
            if ("steps" in types) life.steps(day)?.let { put("steps", it.steps) }
            if ("mood" in types) {
                // Check-ins are limited to the half-open range [dayStart, next).
                val checkins = life.checkinsSince(dayStart).filter { it.at < next }
                if (checkins.isNotEmpty()) put("mood", buildJsonObject {
                    put("avg", checkins.map { it.mood }.average())
                    put("count", checkins.size)
                })
            }
            if ("places" in types) {
                val places = life.places().map { Places.Place(it.id, it.name, it.lat, it.lon, it.radiusM) }
                val samples = life.samples(dayStart, next).map { Places.Sample(it.at, it.lat, it.lon, it.accuracyM) }
                val visits = Places.visits(samples, places)
                if (visits.isNotEmpty()) {
                    // Visits are grouped by place name, and each group's minutes are summed into
                    // one entry.
                    put("places", JsonArray(visits.groupBy { it.name }.map { (name, v) ->
                        buildJsonObject {
                            put("name", name)
                            put("minutes", v.sumOf { it.minutes })
                        }
                    }))
                }
            }
            if ("calls" in types) {
                val calls = life.callsSince(dayStart).filter { it.at < next }
                // This object is added whenever "calls" is selected, even with a count of zero,
                // and it then counts toward the size check below.
                put("calls", buildJsonObject {
                    put("count", calls.size)
                    // Integer division rounds down, so a total of 150 seconds reports 2 minutes.
                    put("talkMin", calls.sumOf { it.durationSec } / 60)
                    put("missed", calls.count { it.type == "MISSED" })
                })
            }
        }
        // Pusta doba (bez snu, kroków, nastrojów) nie zostaje wysłana jako "zero".
        if (payload.size <= 1) return
        // The fourth argument is "life-" followed by the local date string.
        app.repo.enqueue(OutboxTarget.WELTETEC_API, "life.day", payload, "life-$day")
    }

    /**
     * The instant is converted to a local date in `Time.zone` and printed as ISO yyyy-MM-dd, for
     * example "2024-03-09". Both the stored `day` keys and the summary use this format.
     */
    fun day(dayStart: Long): String =
        Instant.ofEpochMilli(dayStart).atZone(Time.zone).toLocalDate().toString()

    /** Usuwa zapisane dane wskazanego rodzaju wraz z powiązanymi rekordami. */
    suspend fun forget(ctx: Context, what: String) {
        val dao = ctx.app.db.life()
        // An unrecognised value matches no branch, so nothing is deleted. Calls also drop their
        // suggestions, and location also drops saved places.
        when (what) {
            "sms" -> { dao.forgetSms(); ctx.app.settings.setMark("sms", 0L) }
            "calls" -> { dao.forgetCalls(); dao.forgetCallSuggestions() }
            "location" -> { dao.forgetSamples(); dao.forgetPlaces() }
            "sleep" -> dao.forgetSleep()
            "steps" -> dao.forgetSteps()
            "recordings" -> dao.forgetRecordings()
            "checkins" -> dao.forgetCheckins()
        }
    }
}
