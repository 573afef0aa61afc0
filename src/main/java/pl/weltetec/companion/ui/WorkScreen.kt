/*
 * Renders the work tab: it picks the selected workplace from the server capabilities and splits
 * the open quests that match it into dated deadlines, an undated pool and, for learning places,
 * growth quests. It also lists the chosen month's logged entries and queued entries next to lesson
 * materials. Capabilities come from ServerCache, quests from UiState, and selection, month data
 * and documents from WorkViewModel flows. All of these feed a single LazyColumn. Two remembered
 * holders, logFor and toDelete, decide whether the add-entry dialog or the delete confirmation is
 * shown, and WorkLogDialog validates input through parseWorkLog before handing values to its
 * onSave lambda.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import pl.weltetec.companion.data.NoteEntity
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.WorkEntry
import pl.weltetec.companion.domain.WorkLog
import pl.weltetec.companion.domain.WorkMatch
import pl.weltetec.companion.domain.WorkMode
import pl.weltetec.companion.domain.WorkSummary
import pl.weltetec.companion.domain.Workplace
import pl.weltetec.companion.integrations.Capabilities
import pl.weltetec.companion.work.ServerCache

/**
 * Day and month without a year, for example 5 March prints as "5.03"; used for entry rows and the
 * delete confirmation text.
 */
internal val DAY = DateTimeFormatter.ofPattern("d.MM")
private val MONTH = DateTimeFormatter.ofPattern("MM.yyyy")

/**
 * Whole values drop the fraction, so 12.0 gives "12 km", while 3.5 gives "3.5 km"; the format uses
 * the default locale, so the separator may print as a comma.
 */
private fun fmtKm(km: Double): String =
    (if (km % 1.0 == 0.0) km.toLong().toString() else "%.1f".format(km)) + " km"

/**
 * A part is added only when the workplace logs that quantity and the value is positive, e.g.
 * minutes=90 with km=0.0 yields just the hours text; with no parts the result is "—".
 */
internal fun entryText(wp: Workplace, minutes: Int?, km: Double?): String = buildList {
    if (minutes != null && wp.logHours && minutes > 0) add(WorkLog.hours(minutes))
    if (km != null && wp.logKm && km > 0) add(fmtKm(km))
}.joinToString(" · ").ifEmpty { "—" }

private fun modeLabel(wp: Workplace): String = when (wp.mode) {
    WorkMode.FIXED -> "stałe godziny" + (wp.scheduleWindowId?.let { " · okno $it" } ?: "")
    WorkMode.SEASONAL -> "sezon / na zlecenie"
    WorkMode.LEARNING -> "w nauce"
}

/**
 * Recomposes when ServerCache capabilities change, independently of the UiState snapshot passed in
 * as s.
 */
@Composable
fun WorkScreen(s: UiState, vm: MainViewModel, wvm: WorkViewModel = viewModel()) {
    // Reaktywne: caps (ewidencja/miejsca) z ServerCache, nie snapshot UiState.
    val caps = ServerCache.state.collectAsState().value.caps
    val places = caps.workplaces
    val logOn = caps.has("workLog")
    val sel by wvm.selected.collectAsState()
    val docs by wvm.docs.collectAsState()
    val month by wvm.month.collectAsState()
    // A non-null value opens WorkLogDialog for that workplace; clearing it closes the dialog.
    var logFor by remember { mutableStateOf<Workplace?>(null) }
    // A non-null entry shows the delete confirmation; both cancel and confirm set it back to null.
    var toDelete by remember { mutableStateOf<WorkEntry?>(null) }

    // Komunikaty z WorkViewModel trafiają do MainViewModel.
    LaunchedEffect(Unit) { wvm.messages.collect(vm.snackbarCollector()) }
    // Odświeża ewidencję, gdy caps włączy workLog.
    LaunchedEffect(logOn) { if (logOn) wvm.refresh() }

    // With no workplaces the screen shows only a notice and returns early, so neither the list nor
    // any dialog is composed.
    if (places.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            SectionTitle("Praca")
            Text("companion.example nie ogłosił jeszcze miejsc pracy.",
                style = MaterialTheme.typography.bodySmall, color = Palette.muted)
        }
        return
    }

    // Falls back to the first place when the selected id matches none; places is non-empty here
    // because of the early return above.
    val wp = places.firstOrNull { it.id == sel } ?: places.first()
    // Both OPEN and ACTIVE quests count as work to show.
    val open = s.allQuests.filter { it.state == QuestState.OPEN || it.state == QuestState.ACTIVE }
    val mine = open.filter { WorkMatch.matches(wp, it) }
    // Terminy (dueAt) rosnąco, maks. 8; pula bez terminu osobno.
    val terms = mine.filter { it.dueAt != null && !it.isGrowth }.sortedBy { it.dueAt }.take(8)
    // Growth quests are excluded from both deadlines and pool; they surface only in the learning
    // list. Deadlines are sorted before take(8), so the eight earliest dueAt values are kept.
    val pool = mine.filter { it.dueAt == null && !it.isGrowth }
    // LEARNING: otwarte zlecenia rozwojowe (s.allQuests + s.server.growth, bez duplikatów po uid)
    // pasujące do titlePatterns miejsca.
    val learning = if (wp.mode != WorkMode.LEARNING) emptyList()
        else (open.filter { it.isGrowth } + (s.server?.growth ?: emptyList()))
            .distinctBy { it.uid }
            .filter { q -> wp.titlePatterns.any { pat -> q.title.contains(pat, ignoreCase = true) } }
    // Ewidencja wybranego miesiąca: wpisy z serwera i oczekujące w kolejce dla tego miejsca.
    val data = month.data
    // Server entries for this place only, newest date first.
    val entries = (data?.entries ?: emptyList())
        .filter { it.workplaceId == wp.id }.sortedByDescending { it.date }
    // Queued entries are also filtered to the displayed month, so an entry queued for another
    // month does not appear here.
    val pending = month.pending
        .filter { it.workplaceId == wp.id && YearMonth.from(it.date) == month.month }
    // May be null when month data is not loaded yet or has no summary for this place.
    val summary = data?.summary?.firstOrNull { it.workplaceId == wp.id }
    val screenModifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)

    // Lazy keys carry per-section prefixes (p-, e-, t-, q-, d-) so items from different lists
    // never collide.
    LazyColumn(screenModifier) {
        item { PlaceHeader(places = places, wp = wp, wvm = wvm) }

        item { WorkLogHeader(logOn = logOn, wp = wp, logFor = { logFor = it }) }
        // The log section needs both the workLog capability and a place that records hours or km;
        // queued entries are listed before server entries.
        if (logOn && (wp.logHours || wp.logKm)) {
            item { WorkSummaryRow(summary = summary, wp = wp, wvm = wvm, month = month) }
            items(pending, key = { "p-${it.clientId}" }) { e -> EntryRow(wp, e) { toDelete = e } }
            items(entries, key = { "e-${it.clientId}-${it.id}" }) { e -> EntryRow(wp, e) { toDelete = e } }
        }

        // Open growth quests come first in the list built above, so distinctBy keeps the local
        // copy when the server sends the same uid; matching is a case-insensitive substring test,
        // and a place with no titlePatterns shows no items.
        if (wp.mode == WorkMode.LEARNING) {
            item { LearningHeader(items = learning, s = s, vm = vm) }
        }

        if (terms.isNotEmpty()) {
            item { SectionTitle("⏱ Terminy (${terms.size})") }
            items(terms, key = { "t-${it.uid}" }) { q -> WorkQuestRow(q, s.now, vm) }
        }
        item { SectionTitle("📋 Do pracy (${pool.size})") }
        if (pool.isEmpty()) item { QuestEmptyHint("Luz. Wpadnij do „Moje” po zadania.") }
        items(pool, key = { "q-${it.uid}" }) { q -> WorkQuestRow(q, s.now, vm) }

        item { SectionTitle("📎 Materiały do lekcji (zarządza agent)") }
        if (docs.isEmpty()) item { QuestEmptyHint("Brak — agent doda, gdy pojawi się korepetycja (z ClassBridge/powiadomień po E2b) albo ogłoszenie.") }
        // At most ten documents are shown; the empty hint checks the full list, which gives the
        // same result.
        val docsList = docs.take(10) // materiały do lekcji, maks. 10
        items(docsList, key = { "d-${it.id}" }) { d -> DocRow(d) }
        item { Spacer(Modifier.height(10.dp)) }
    }

    // onSave forwards to wvm.log together with a lambda that clears logFor; dismissing clears it
    // directly.
    logFor?.let { w ->
        WorkLogDialog(w,
            onSave = { date, minutes, km, note -> wvm.log(w, date, minutes, km, note) { logFor = null } },
            onDismiss = { logFor = null })
    }
    // Potwierdzenie usunięcia wpisu.
    toDelete?.let { e ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = { TermButton({ wvm.delete(e); toDelete = null }) { ConfirmLabel() } },
            dismissButton = { TermTextButton({ toDelete = null }) { DismissLabel() } },
            title = { DeleteEntryTitle() },
            text = { Text("${e.date.format(DAY)} · ${entryText(wp, e.minutes, e.km)}${e.note?.let { " — $it" } ?: ""}") },
        )
    }
}

/**
 * Shows a fixed 52dp date column, the amount text built from the current workplace's settings, and
 * an optional second line joining the note with a queue marker, tinted yellow while the entry is
 * pending.
 */
@Composable
private fun EntryRow(wp: Workplace, e: WorkEntry, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(e.date.format(DAY), modifier = Modifier.width(52.dp), color = Palette.muted,
            style = MaterialTheme.typography.labelLarge)
        Column(Modifier.weight(1f)) {
            Text(entryText(wp, e.minutes, e.km), style = MaterialTheme.typography.bodyMedium)
            val sub = listOfNotNull(e.note, if (e.pending) "⏳ czeka w kolejce" else null).joinToString(" · ")
            if (sub.isNotEmpty())
                Text(sub, color = if (e.pending) Palette.yellow else Palette.muted,
                    style = MaterialTheme.typography.labelSmall)
        }
        IconAction("🗑", "Usuń wpis", onDelete)
    }
}

/** Wiersz zadania; termin na czerwono, gdy już minął. Badge „🔁" = powtarzalne. */
@Composable
private fun WorkQuestRow(q: Quest, now: Long, vm: MainViewModel) {
    // Priority 3 or higher is set semibold; the due time turns red once it is earlier than now,
    // and the check action appears only when Rules.canComplete allows it.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(q.title, style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (q.priority >= 3) FontWeight.SemiBold else FontWeight.Normal)
            q.dueAt?.let { Text((if (q.repeat != null) "🔁 " else "") + Time.fmt(it), style = MaterialTheme.typography.labelSmall,
                color = if (it < now) Palette.red else Palette.muted) }
        }
        if (Rules.canComplete(q))
            IconAction("✓", "Już zrobione", onClick = { vm.done(q) })
    }
}

/** Dialog wpisu godzin/km; pola zależnie od logHours/logKm miejsca. */
@Composable
fun WorkLogDialog(wp: Workplace, onSave: (LocalDate, Int?, Double?, String?) -> Unit, onDismiss: () -> Unit) {
    // today is recomputed in Time.zone on every composition, while date is remembered and starts
    // at the first value of today.
    val today = LocalDate.now(Time.zone)
    // Start = dziś; inny dzień wybierany chipami.
    var date by remember { mutableStateOf(today) }
    var hours = remember { mutableStateOf("") }
    var mins = remember { mutableStateOf("") }
    var km = remember { mutableStateOf("") }
    var note = remember { mutableStateOf("") }
    var err = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TermTextButton({
                // Fields are parsed at click time, and the checks run in order: a future date
                // first, then no values, then more than 1440 minutes, then non-positive km. For
                // example, hours "24" with minutes "30" gives 1470 and is rejected.
                val (minutes, kmVal, noteVal) = parseWorkLog(wp, hours, mins, km, note)
                // Brak godzin i km = nic do wpisania.
                when {
                    date.isAfter(today) -> err.value = "Ta data jest w przyszłości — wybierz dziś lub wcześniej."
                    minutes == null && kmVal == null -> err.value = "Podaj co najmniej godziny lub kilometry."
                    minutes != null && minutes > WorkLog.MAX_MINUTES -> err.value = "Max 24h na wpis."
                    kmVal != null && kmVal <= 0 -> err.value = "Kilometry muszą być > 0."
                    else -> onSave(date, minutes, kmVal, noteVal)
                }
            }) { SaveLabel() }
        },
        dismissButton = { TermTextButton(onClick = onDismiss) { DismissLabel() } },
        title = { Text("⏱ Wpis: ${wp.icon} ${wp.label}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DateChips(today, date) { date = it }
                }
                Text("Data: ${date.format(DateTimeFormatter.ofPattern("d.MM.yyyy"))}",
                    style = MaterialTheme.typography.labelMedium, color = Palette.muted)
                if (wp.logHours) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Hours keep at most two digits and minutes at most three, so 1 h 90 min is
                    // accepted as 150 minutes; every edit clears the current error.
                    OutlinedTextField(hours.value,
                        { hours.value = it.filter(Char::isDigit).take(2); err.value = null },
                        modifier = Modifier.weight(1f), label = { HoursLabel() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    OutlinedTextField(mins.value,
                        { mins.value = it.filter(Char::isDigit).take(3); err.value = null },
                        modifier = Modifier.weight(1f), label = { MinutesLabel() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                }
                // Up to seven digits, commas or dots are kept; text like "1.2.3" fails to parse
                // and is then treated as empty.
                if (wp.logKm) OutlinedTextField(km.value,
                    { km.value = it.filter { c -> c.isDigit() || c == ',' || c == '.' }.take(7); err.value = null },
                    modifier = Modifier.fillMaxWidth(), label = { KmLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                // The note is capped at 500 characters and, unlike the other fields, may span
                // several lines.
                OutlinedTextField(note.value, { note.value = it.take(WorkLog.MAX_NOTE); err.value = null },
                    modifier = Modifier.fillMaxWidth(), label = { NoteLabel() })
                err.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Palette.red) }
                Text("Ewidencja idzie tylko na companion.example (bez LLM).",
                    style = MaterialTheme.typography.labelSmall, color = Palette.dim)
            }
        },
    )
}

/** Wyciąga wartości z pól dialogu (godziny i minuty sklejone w minuty); null = puste. */
private fun parseWorkLog(
    wp: Workplace,
    hours: androidx.compose.runtime.MutableState<String>,
    mins: androidx.compose.runtime.MutableState<String>,
    km: androidx.compose.runtime.MutableState<String>,
    note: androidx.compose.runtime.MutableState<String>,
): Triple<Int?, Double?, String?> {
    // A missing part counts as zero when the other is present: "2" and "" give 120, "" and "45"
    // give 45, and both empty give null. Fields for quantities the workplace does not log yield
    // null whatever they contain, and a comma is turned into a dot so "12,5" becomes 12.5. A blank
    // note becomes null.
    val h = hours.value.trim().toIntOrNull(); val m = mins.value.trim().toIntOrNull()
    val minutes = if (wp.logHours && (h != null || m != null)) (h ?: 0) * 60 + (m ?: 0) else null
    val kmVal = if (wp.logKm) km.value.trim().replace(',', '.').toDoubleOrNull() else null
    return Triple(minutes, kmVal, note.value.trim().ifEmpty { null })
}

/** Zakładka Praca: serwer ma funkcję „work” i co najmniej jedno miejsce pracy. */
fun workTabVisible(caps: Capabilities): Boolean = caps.has("work") && caps.workplaces.isNotEmpty()

/** Wybór miejsca pracy (chipy, gdy jest ich więcej) i jego tryb. */
@Composable
private fun PlaceHeader(places: List<Workplace>, wp: Workplace, wvm: WorkViewModel) = Column {
    SectionTitle("${wp.icon} ${wp.label}")
    if (places.size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        places.forEach { p ->
            FilterChip(selected = p.id == wp.id, onClick = { wvm.select(p.id) }, label = { Text("${p.icon} ${p.label}") })
        }
    }
    Text(modeLabel(wp), style = MaterialTheme.typography.labelSmall, color = Palette.muted)
}

/** Nagłówek ewidencji z „+ wpis”; bez workLog na serwerze albo bez godzin/km — tylko dopisek. */
@Composable
private fun WorkLogHeader(logOn: Boolean, wp: Workplace, logFor: (Workplace) -> Unit) = Column {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionTitle("⏱ Ewidencja", Modifier.weight(1f))
        if (logOn && (wp.logHours || wp.logKm)) TermTextButton({ logFor(wp) }) { TermText("+ wpis") }
    }
    if (!logOn) QuestEmptyHint("Serwer nie prowadzi ewidencji (brak „workLog”).")
    else if (!wp.logHours && !wp.logKm) QuestEmptyHint("${wp.label}: bez ewidencji godzin i km.")
}

/** Miesiąc ‹ › i jego suma dla miejsca; offline = tylko kolejka. */
@Composable
private fun WorkSummaryRow(summary: WorkSummary?, wp: Workplace, wvm: WorkViewModel, month: WorkViewModel.MonthUi) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TermTextButton({ wvm.refresh(month.month.minusMonths(1)) }) { TermText("‹") }
        Text(month.month.format(MONTH), style = MaterialTheme.typography.labelLarge)
        TermTextButton({ wvm.refresh(month.month.plusMonths(1)) }) { TermText("›") }
        Spacer(Modifier.weight(1f))
        Text(when {
            month.loading -> "…"
            month.offline -> "offline"
            summary == null -> "brak wpisów"
            else -> "Σ ${summary.days} d · ${entryText(wp, summary.minutes, summary.km)}"
        }, style = MaterialTheme.typography.labelMedium, color = if (month.offline) Palette.yellow else Palette.accent)
    }
}

/** Nauka: zlecenia rozwojowe pasujące do miejsca. */
@Composable
private fun LearningHeader(items: List<Quest>, s: UiState, vm: MainViewModel) = Column {
    SectionTitle("🎓 Nauka (${items.size})")
    if (items.isEmpty()) QuestEmptyHint("Brak zleceń rozwojowych dla tego miejsca.")
    items.forEach { q -> WorkQuestRow(q, s.now, vm) }
}

/** Materiał do lekcji: pierwsza linia, data i stan na serwerze. */
@Composable
private fun DocRow(d: NoteEntity) {
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(d.text.lineSequence().firstOrNull().orEmpty().ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        Text(listOfNotNull(Time.fmt(d.at), d.serverStatus).joinToString(" · "),
            style = MaterialTheme.typography.labelSmall, color = Palette.muted)
    }
}

@Composable
private fun QuestEmptyHint(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = Palette.muted, modifier = Modifier.padding(vertical = 4.dp))

/** Dziś / wczoraj / przedwczoraj, a „−1 d” cofa wybrany dzień o jeden. */
@Composable
private fun DateChips(today: LocalDate, date: LocalDate, onPick: (LocalDate) -> Unit) {
    listOf("dziś" to today, "wczoraj" to today.minusDays(1), "przedwczoraj" to today.minusDays(2)).forEach { (l, d) ->
        FilterChip(selected = date == d, onClick = { onPick(d) }, label = { Text(l) })
    }
    FilterChip(selected = false, onClick = { onPick(date.minusDays(1)) }, label = { Text("−1 d") })
}

@Composable private fun SaveLabel() = Text("Zapisz")
@Composable private fun DismissLabel() = Text("Anuluj")
@Composable private fun ConfirmLabel() = Text("Usuń")
@Composable private fun DeleteEntryTitle() = Text("Usunąć wpis?")
@Composable private fun HoursLabel() = Text("godziny")
@Composable private fun MinutesLabel() = Text("minuty")
@Composable private fun KmLabel() = Text("km")
@Composable private fun NoteLabel() = Text("notatka")
