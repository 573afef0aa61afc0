/*
 * Backs the Life screen by turning database flows into screen state and starting writes in the
 * ViewModel's coroutine scope. The selected day offset drives the timeline. Each change to it
 * drops the previous queries and recombines sleep, steps, location samples, calls, check-ins and
 * places for that day's window. Insights are built on demand from the previous thirty days and
 * published through their own state flow. The remaining actions each launch a coroutine that
 * writes through the database or the repository, and accepting a suggestion may also start a sync.
 */
package pl.weltetec.companion.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.CallEntity
import pl.weltetec.companion.data.CheckinEntity
import pl.weltetec.companion.data.PlaceEntity
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.data.SleepEntity
import pl.weltetec.companion.data.SuggestionEntity
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.life.Calls
import pl.weltetec.companion.domain.life.Insights
import pl.weltetec.companion.domain.life.Places
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.LifeEngine
import pl.weltetec.companion.work.Scheduler
import pl.weltetec.companion.work.SyncEngine

/** One day of the timeline: [offset] days back, starting at local midnight [start]. */
data class DayView(
    val offset: Int, val start: Long, val sleep: SleepEntity?, val steps: Int?,
    val visits: List<Places.Visit>, val awayMin: Int?, val calls: List<CallEntity>,
    val stats: Calls.DayStats, val checkins: List<CheckinEntity>,
)

/**
 * ViewModel for the Life tab: day timeline, insights, suggestions, mood
 * check-ins, call notes and named places.
 */
class LifeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the application class is CompanionApp.
     */
    private val app = application as CompanionApp
    private val life = app.db.life()

    /**
     * WhileSubscribed(5000) keeps the query running for five seconds after the last collector
     * leaves, so a short gap does not restart it; the value is empty until the first emission.
     */
    val pending: StateFlow<List<SuggestionEntity>> =
        life.observePending().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val places: StateFlow<List<PlaceEntity>> =
        life.observePlaces().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Days back from today for the timeline (0 = today, 1 = yesterday …). */
    val offset = MutableStateFlow(0)
    /**
     * flatMapLatest cancels the previous day's combine on each offset change, and start is
     * computed only then, so an open view keeps its day across midnight until the offset changes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val day: StateFlow<DayView?> = offset.flatMapLatest { d ->
        val start = Time.startOfDay(System.currentTimeMillis()) - d * Rules.DAY
        // For offset 2, start is today's start minus 2 × Rules.DAY, and end is one Rules.DAY
        // later.
        val end = start + Rules.DAY
        combine(
            life.observeSleep(), life.observeSteps(),
            // Location samples start one hour before the day.
            life.observeSamples(start - Rules.HOUR),
            life.observeCalls(start),
            combine(life.observeCheckins(start), life.observePlaces()) { c, p -> c to p },
        ) { sleep, steps, samples, calls, (checkins, places) ->
            val key = LifeEngine.day(start)
            // Converts stored places to the domain type that Places.visits matches samples
            // against.
            val pl = places.map { Places.Place(it.id, it.name, it.lat, it.lon, it.radiusM) }
            // The query bounds samples only from below, so samples at or after end are cut here
            // before building visits.
            val visits = Places.visits(
                samples.filter { it.at < end }.map { Places.Sample(it.at, it.lat, it.lon, it.accuracyM) },
                pl,
            )
            // Sleep and steps are matched to this day's key only.
            val sleepDay = sleep.firstOrNull { s -> s.day == key }
            // Null when no steps row carries this day's key.
            val stepsDay = steps.firstOrNull { s -> s.day == key }?.steps
            val away = Places.awayFromHomeMin(visits)
            // Per-day call stats.
            val dayCalls = calls.filter { c -> c.at >= start && c.at < end }
            val stats = Calls.DayStats(
                count = dayCalls.size,
                talkMin = dayCalls.sumOf { c -> c.durationSec } / 60,
                missed = dayCalls.count { c -> c.type == "MISSED" },
            )
            // Check-ins have no upper bound in the query; entries at or after end are dropped.
            val entries = checkins.filter { c -> c.at < end }
            DayView(d, start, sleepDay, stepsDay, visits, away, dayCalls, stats, entries)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Clamped to 0..29: shifting by -3 from 1 gives 0, and by +5 from 28 gives 29.
     */
    fun shiftDay(by: Int) { offset.value = (offset.value + by).coerceIn(0, 29) }

    /** Recomputes the insight lines from the last 30 days. */
    fun refreshInsights() = viewModelScope.launch {
        val now = System.currentTimeMillis()
        val start = Time.startOfDay(now)
        // 2,592,000,000 ms is 30 × 86,400,000, which is thirty days.
        val since = LifeEngine.day(start - 2_592_000_000L)
        val sleep = life.sleepSince(since).associateBy { it.day }
        val usage = app.db.misc().usagePerDay(since).associate { it.day to it.minutes }
        // Groups each check-in under the day key of its own day start, matching the keys built
        // below.
        val moodByDay = life.checkinsSince(start - 2_592_000_000L).groupBy { LifeEngine.day(Time.startOfDay(it.at)) }
        // Completed (not undone) Done decisions per day.
        val done = app.repo.decisionsSince(start - 2_592_000_000L)
            .filter { it.action == Action.DONE && !it.undone }
            .groupBy { LifeEngine.day(Time.startOfDay(it.at)) }.mapValues { it.value.size }
        // Steps are read per day, only for days that have another signal.
        val stepsByDay = HashMap<String, Int>()
        val days = buildList {
            // The loop starts at 1, so today is never part of the insights.
            for (back in 1..30) {
                val key = LifeEngine.day(start - back * Rules.DAY)
                // Null when the day has no check-ins, otherwise the mean of their moods.
                val mood = moodByDay[key]?.map { it.mood }?.average()
                // Only days with any signal produce an observation.
                if (sleep.containsKey(key) || usage.containsKey(key) || moodByDay.containsKey(key) || done.containsKey(key)) {
                    // Runs one steps query for each day with a signal.
                    life.steps(key)?.let { s -> stepsByDay[key] = s.steps }
                    add(Insights.Day(key, sleep[key]?.minutes, done[key] ?: 0, usage[key], mood, stepsByDay[key], null))
                }
            }
        }
        // Replaces all insight lines at once; an empty days list still goes to Insights.lines.
        insights.value = Insights.lines(days)
    }

    val insights = MutableStateFlow<List<String>>(emptyList())

    /** Accept a suggestion: mark it, and — if opted in and connected — add it as a task. */
    fun accept(s: SuggestionEntity) = viewModelScope.launch {
        // Uses the preference snapshot held at the time of the call.
        val prefs: Prefs = app.settings.prefs.value
        val target = when {
            // Prefer a connected Vikunja, else Todoist when quick-add is enabled.
            prefs.vikunjaUrl.isNotBlank() && app.secrets.has(SecretStore.Key.VIKUNJA_TOKEN) &&
                SyncEngine.status.value["Vikunja"]?.ok == true -> Repository.AddTarget.VIKUNJA
            prefs.quickAddToTodoist && app.secrets.has(SecretStore.Key.TODOIST_TOKEN) -> Repository.AddTarget.TODOIST
            else -> Repository.AddTarget.NONE
        }
        app.repo.acceptSuggestion(s.id, target)
        // A sync is requested only when the suggestion became a task.
        if (target != Repository.AddTarget.NONE) Scheduler.syncNow(app)
    }

    fun dismiss(s: SuggestionEntity) = viewModelScope.launch { app.repo.dismissSuggestion(s.id) }

    fun checkin(mood: Int) = viewModelScope.launch {
        life.insertCheckin(CheckinEntity(System.currentTimeMillis(), mood))
    }

    fun note(c: CallEntity, text: String) = viewModelScope.launch {
        // A note that is blank after trimming is stored as null.
        life.setCallNote(c.id, text.trim().ifEmpty { null })
    }

    fun namePlace(v: Places.Visit, name: String) = viewModelScope.launch {
        if (name.isBlank()) return@launch
        // The trimmed name is cut to 40 characters, and the radius is always 120.
        life.insertPlace(PlaceEntity(name = name.trim().take(40), lat = v.lat, lon = v.lon, radiusM = 120))
    }

    fun deletePlace(id: Long) = viewModelScope.launch { life.deletePlace(id) }

    fun syncNow() = viewModelScope.launch {
        SyncEngine.tickLocal(app)
        // refreshInsights launches its own coroutine, which this one does not wait for.
        refreshInsights()
    }
}
