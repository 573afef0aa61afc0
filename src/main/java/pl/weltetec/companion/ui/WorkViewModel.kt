/*
 * Drives the work-logging screen by combining a live list of WORK-kind notes from the database,
 * the selected workplace id kept in preferences, and a per-month snapshot from the repository.
 * `log` and `delete` change the repository queue, then ask `Scheduler` to sync and reload the
 * month via `refresh`. Each outcome is reported as a text on `messages`.
 */
package pl.weltetec.companion.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.NoteEntity
import pl.weltetec.companion.domain.DocKind
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.WorkEntry
import pl.weltetec.companion.domain.WorkLog
import pl.weltetec.companion.domain.WorkMonth
import pl.weltetec.companion.domain.Workplace
import pl.weltetec.companion.work.Scheduler

/**
 * Work logging ([WorkScreen]): exposes the WORK-kind docs, keeps the
 * currently selected workplace, the month's entries and the pending queue,
 * validates + enqueues a new entry and has it dispatched immediately.
 * Results are reported via [messages].
 */
class WorkViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as CompanionApp
    /**
     * A separate preferences file whose only key is the selected workplace id.
     */
    private val sp = application.getSharedPreferences("work_ui", Context.MODE_PRIVATE)

    /** Last selected workplace id, persisted in preferences. */
    val selected = MutableStateFlow(sp.getString(KEY_SELECTED, null))

    /** Docs filtered to the WORK kind. */
    val docs: StateFlow<List<NoteEntity>> =
        app.db.notes().observeNotes()
            .map { list -> list.filter { it.docKind == DocKind.WORK.key } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Month currently on screen. [data] present = online, null = fetch
     * failed (offline). [pending] is the local queue.
     */
    data class MonthUi(
        val month: YearMonth,
        val data: WorkMonth? = null,
        val pending: List<WorkEntry> = emptyList(),
        val loading: Boolean = false,
        val offline: Boolean = false,
    )

    /**
     * Starts at the current month in `Time.zone` with no data and not loading; nothing is fetched
     * until `refresh` runs.
     */
    val month = MutableStateFlow(MonthUi(YearMonth.now(Time.zone)))

    /** One-shot user-facing messages (confirmations, validation and error texts). */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    fun select(id: String) {
        // The flow is updated at once, while `apply` writes the preference in the background.
        selected.value = id
        sp.edit().putString(KEY_SELECTED, id).apply()
    }

    private var refreshJob: Job? = null

    /** Fetch the month and always refresh the local pending queue; an earlier fetch is cancelled. */
    fun refresh(m: YearMonth = month.value.month) = viewModelScope.launch {
        // `copy` keeps the previous `data` and `pending` on screen until the fetch below replaces
        // the whole state.
        month.value = month.value.copy(month = m, loading = true)
        // A failure here yields an empty queue, so a broken queue read never blocks the month
        // fetch.
        val pending = runCatching { app.repo.pendingWork() }.getOrDefault(emptyList())
        // A null `data` marks the month as offline instead of erroring.
        val data = runCatching { app.repo.workMonth(m) }.getOrNull()
        // `offline` follows only from `data`: if `workMonth` throws, then `data` is null and
        // `offline` is true, even when `pending` was read. A cancelled fetch writes nothing.
        ensureActive()
        month.value = MonthUi(m, data, pending, loading = false, offline = data == null)
    }.also { refreshJob?.cancel(); refreshJob = it }

    /**
     * Validate, enqueue, then send immediately. A successful enqueue
     * is confirmed via [messages].
     */
    fun log(
        wp: Workplace, date: LocalDate, minutes: Int?, km: Double?, note: String?,
        onDone: () -> Unit,
    ) = viewModelScope.launch {
        // `validate` returns an error text or null, and it is given today's date in `Time.zone`.
        val invalid = WorkLog.validate(wp, date, minutes, km, note, LocalDate.now(Time.zone))
        // On invalid input nothing is enqueued and `onDone` is not called.
        if (invalid != null) { messages.emit(invalid); return@launch }
        runCatching { app.repo.logWork(wp.id, date, minutes, km, note) }
            .onSuccess {
                messages.emit("⏱ ${wp.label}: ${entryText(wp, minutes, km)} · ${date.format(DAY)} → kolejka gateway.example")
                // Sync is requested only after the entry is stored in the queue.
                Scheduler.syncNow(app)      // immediate try
                // The caller's callback runs only after a successful enqueue.
                onDone()
                // Shows the month of the logged date, which may differ from the month currently on
                // screen.
                refresh(YearMonth.from(date))
            }
            .onFailure { messages.emit("Wpis nie zapisany: ${it.message ?: it.javaClass.simpleName}") }
    }

    /** Delete an entry from the queue. */
    fun delete(e: WorkEntry) = viewModelScope.launch {
        // On success the shown month is reloaded via `refresh`'s default argument, so the removed
        // entry disappears from `pending`.
        runCatching { app.repo.deleteWork(e) }
            .onSuccess { messages.emit("🗑 wpis z ${e.date.format(DAY)} usunięty"); Scheduler.syncNow(app); refresh() }
            .onFailure { messages.emit("Nie usunięto: ${it.message ?: it.javaClass.simpleName}") }
    }

    companion object {
        private const val KEY_SELECTED = "workplace"
    }
}
