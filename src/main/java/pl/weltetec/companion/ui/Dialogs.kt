/*
 * Shows an alert dialog for a quest's deadline, with title built from the quest and action buttons
 * gated by Rules checks; the dialog holds no state and reports every choice through the caller's
 * callbacks.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.GeminiBridge
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.secrets.SecretStore

@Composable
fun FixedTermDialog(q: Quest, onCancel: () -> Unit, onReschedule: () -> Unit, onDismiss: () -> Unit) {
    // Back press or tapping outside calls onDismiss, the same callback as the close button.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            Column {
                // When both Rules checks fail, the confirm slot renders an empty Column and only
                // the close button remains.
                if (Rules.canCancel(q)) TermTextButton(onCancel) { Text("+1 punkt za uczciwość") }
                if (Rules.canUnlock(q)) TermTextButton(onReschedule) { Text("Przenieś (odblokuj)") }
            }
        },
        dismissButton = { TermTextButton(onDismiss) { Text("Zamknij") } },
        title = { Text("Termin: ${q.title}") },
        text = {
            Text("Czy z tym gadżetem da się skończyć ciągle przy życiu?")
        })
}

/*
 * Shows a dialog for choosing how a quest repeats, offering preset rules built from the weekday of
 * its due date. The choice goes back through onPick, where null clears repetition, and onDismiss
 * runs when the dialog is cancelled.
 */
@Composable
fun RepeatDialog(q: Quest, onPick: (Recurrence?) -> Unit, onDismiss: () -> Unit) {
    // Dzień tygodnia z terminu zadania; bez terminu — dzisiejszy.
    val day = (q.dueAt ?: System.currentTimeMillis()).let {
        // Epoch milliseconds are converted in Time.zone, so the weekday follows that zone.
        Instant.ofEpochMilli(it).atZone(Time.zone).dayOfWeek
    }
    // Keyed on the weekday, so presets are rebuilt only when it changes.
    val presets = remember(day) { Recurrence.presets(day) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🔁 Powtarzanie: ${q.title}") },
        text = {
            Column {
                val now = q.repeat?.label()?.let { "Teraz: $it." } ?: "Zadanie jest jednorazowe."
                Text(
                    "$now Po „zrobione” wraca z następnym terminem; zajęcia stałe " +
                        "przechodzą dalej same.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // distinct() uses Recurrence equality, so presets that coincide show only one
                // button; each tap passes its rule to onPick.
                presets.distinct().forEach { r -> TermTextButton({ onPick(r) }) { Text(r.label()) } }
                Text(
                    "Inne reguły wpiszesz w szybkim dodawaniu: „co 3 dni”, " +
                        "„co pn i czw”, „w weekendy”.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = {
            if (q.repeat != null) TermTextButton({ onPick(null) }) { Text("Usuń powtarzanie") }
        },
        dismissButton = { TermTextButton(onDismiss) { Text("Anuluj") } },
    )
}

/*
 * Compose dialogs for quest actions. RescheduleDateDialog keeps the typed text in remembered
 * state, re-parses it on every recomposition, and on confirm converts the parsed local time in
 * Time.zone to epoch milliseconds for the caller. ReasonChips shows a wrapping row of chips with
 * one selected option.
 */
@Composable
fun RescheduleDateDialog(q: Quest, onSave: (Long) -> Unit, onDismiss: () -> Unit) {
    // Remembered so the formatter is not rebuilt on each recomposition.
    val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") }
    // Starts from the quest's due time, or tomorrow at 09:00 when it has none
    var value by remember {
        mutableStateOf(
            (q.dueAt?.let { Instant.ofEpochMilli(it).atZone(Time.zone).toLocalDateTime() }
                ?: LocalDateTime.now(Time.zone).plusDays(1).withHour(9).withMinute(0)).format(formatter)
        )
    }
    // Any parse failure, whether a wrong format or an out-of-range field, becomes null. That
    // disables the save button and marks the field as an error. Trimming lets surrounding spaces
    // pass.
    val parsed = runCatching { LocalDateTime.parse(value.trim(), formatter) }.getOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TermTextButton(onClick = {
            parsed?.let { dt ->
                val millis = dt.atZone(Time.zone).toInstant().toEpochMilli()
                // Only reached with a valid parse. The dialog does not dismiss itself here.
                onSave(millis)
            }
        }, enabled = parsed != null) { Text("Zapisz") } },
        dismissButton = { TermTextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Przełóż zadanie") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Wpisz datę i godzinę (RRRR-MM-DD GG:MM).")
                OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true,
                    isError = parsed == null)
            }
        },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReasonChips(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Selection is by string equality, so duplicate options all show as selected together.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            FilterChip(selected = selected == o, onClick = { onSelect(o) },
                label = { Text(o) })
        }
    }
}

/*
 * Shows a dialog that offers replacement quests for the current one. The user first picks a
 * reason, then taps a suggestion. The reason is kept in remembered local state and is passed
 * together with the tapped quest to onPick. There is no confirm button, so tapping a row is the
 * only way to choose, and closing goes through onDismiss. The loading text, the message and the
 * first-step offer appear only when the caller passes them.
 */
/**
 * The first-step button needs both firstStepMin and onFirstStep; if either one is null, it is
 * hidden.
 */
@Composable
fun SwapDialog(
    current: Quest,
    options: List<DecisionEngine.Suggestion>,
    onPick: (Quest, reason: String) -> Unit,
    onDismiss: () -> Unit,
    loading: Boolean = false,
    message: String? = null,
    firstStepMin: Int? = null,
    onFirstStep: (() -> Unit)? = null,
) {
    // Domyślny powód: niska energia.
    var reason by remember { mutableStateOf("niska energia") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TermTextButton(onDismiss) { Text("Zamknij") } },
        title = { Text("Nie masz ochoty na „${current.title}”?") },
        text = {
            Column {
                Text("Powód (zapisze się w Kronice):", style = MaterialTheme.typography.bodySmall)
                val reasons = listOf("niska energia", "brak głowy", "nie zdążę", "chcę coś innego")
                // Tapping a chip replaces reason, and the remembered value survives recomposition.
                // Each row's click reads the reason that is current when the row is tapped.
                ReasonChips(reasons, selected = reason) { reason = it }
                if (message != null) {
                    Text(message, modifier = Modifier.padding(top = 10.dp), color = Palette.yellow)
                }
                if (loading) {
                    Text("Pytam quests.example o zamienniki…", modifier = Modifier.padding(top = 12.dp))
                }
                if (firstStepMin != null && onFirstStep != null) {
                    TermTextButton(onFirstStep) {
                        Text("Może pierwsza kropla: zacznij od ~$firstStepMin min i zobacz")
                    }
                }
                // Shown only when nothing is loading, there are no options and there is no
                // first-step offer, for example loading=false, options empty and
                // firstStepMin=null.
                if (!loading && options.isEmpty() && firstStepMin == null) {
                    Text("Brak zamienników, które mieszczą się w czasie.",
                        modifier = Modifier.padding(top = 12.dp))
                }
                options.forEach { s ->
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onPick(s.quest, reason) }
                            .padding(vertical = 8.dp),
                    ) {
                        val est = s.quest.estimateMin
                        // The minutes prefix is left out when estimateMin is null. A 25-minute
                        // quest reads icon, "25 min — ", title; a quest with no estimate reads
                        // icon then title.
                        Text(Palette.typeIcon(s.quest.type) +
                                " " + (est?.let { "$it min — " } ?: "") + s.quest.title)
                        Text(s.reasons.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // This line is always shown, whatever the options are.
                Text("„${current.title}” zostaje w kolejce POTEM.",
                    modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/*
 * Shows a dialog for postponing a quest to one of several preset moments, along with a short
 * reason. Each moment is computed as epoch milliseconds in Time.zone and checked with
 * DecisionEngine.deferRefusal. A refused moment appears as a disabled button showing the refusal
 * text. Picking an allowed moment passes its milliseconds and the current reason to onPick.
 */
@Composable
fun DeferDialog(q: Quest, onPick: (Long, String) -> Unit, onDismiss: () -> Unit) {
    // Kept in remember so the picked reason survives recomposition; it starts on the first reason
    // chip's label.
    val reason = remember { mutableStateOf("nie teraz") }
    val zone = Time.zone
    // Read again on every recomposition, so "za 2 h" and the presence of "dziś 19:00" follow the
    // current clock.
    val now = ZonedDateTime.now(zone)
    val today = now.toLocalDate()
    // "dziś 19:00" is offered only when the current hour is below 18, so at 17:59 but not at
    // 18:00. next(SATURDAY) is strictly after today, so on a Saturday the weekend chip lands on
    // the following Saturday at 10:00.
    val chips = listOfNotNull(
        "za 2 h" to now.plusHours(2).toInstant().toEpochMilli(),
        if (now.hour < 18) "dziś 19:00" to deferAt(today, 19) else null,
        "jutro 9:00" to deferAt(today.plusDays(1), 9),
        "jutro 17:00" to deferAt(today.plusDays(1), 17),
        "w weekend" to deferAt(today.with(TemporalAdjusters.next(DayOfWeek.SATURDAY)), 10),
        "za tydzień" to deferAt(today.plusDays(7), 9),
    )
    // The dialog has no confirm action, because tapping an enabled time button is the choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TermTextButton(onDismiss) { Text("Anuluj") } },
        title = { Text("Kiedy wrócić do „${q.title}”?") },
        text = {
            Column {
                ReasonChips(
                    listOf("nie teraz", "brak czasu", "czekam na coś", "zła pora"),
                    reason.value,
                ) { reason.value = it }
                // When latestDefer returns null, no deadline hint is shown.
                Rules.latestDefer(q)?.let {
                    Text(
                        "Termin pozwala najpóźniej na ${Time.fmt(it)}.",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                chips.forEach { (label, at) ->
                    val refusal = DecisionEngine.deferRefusal(q, at)
                    TermTextButton(
                        onClick = { onPick(at, reason.value) },
                        enabled = refusal == null,
                    ) {
                        Text(if (refusal == null) "$label · ${Time.fmt(at)}" else "$label · $refusal")
                    }
                }
            }
        },
    )
}

// Epoch milliseconds of the given date at full hour h in the app's time zone.
private fun deferAt(d: LocalDate, h: Int) =
    d.atTime(LocalTime.of(h, 0)).atZone(Time.zone).toInstant().toEpochMilli()

/*
 * Shows a confirmation dialog for abandoning a quest, sending the chosen reason to onConfirm, or
 * closing through onDismiss without one.
 */
@Composable
fun DropDialog(q: Quest, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Starts at the first chip's label, so confirming without touching the chips still sends a
    // listed reason; remember keeps the pick across recompositions while the dialog is shown.
    var reason by remember { mutableStateOf("brak wartości") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TermTextButton(onClick = { onConfirm(reason) }) { Text("Porzuć") } },
        dismissButton = { TermTextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Porzucić „${q.title}”?") },
        text = {
            Column {
                Text("Porzucenie złego pomysłu to postęp, nie porażka. Można cofnąć w Kronice.",
                    style = MaterialTheme.typography.bodySmall)
                // The callback overwrites reason, so onConfirm always receives the most recently
                // picked label.
                ReasonChips(listOf("brak wartości", "nieaktualne", "zrobi ktoś inny", "za duże — rozbiję"),
                    reason) { reason = it }
            }
        }
    )
}

/*
 * Shows a dialog where the user reviews and edits a quest's steps. Each step has a title and a
 * length in minutes. The dialog works on a local mutable copy of the steps from `StepsUi`. The full list
 * goes back through `onSave` only on confirm, and dismissing drops the edits. Loading, hint and
 * message flags from the same state decide which notes appear and whether saving is allowed.
 */
// Alert dialog for editing quest steps: a list of editable step rows with their
// values, a confirm button that saves them, and a dismiss button.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StepsDialog(
    u: MainViewModel.StepsUi,
    onSave: (List<Pair<String, Int>>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on `u.steps`, so a new list from the view model replaces any local edits, while
    // ordinary recomposition keeps them.
    val rows = remember(u.steps) {
        // Steps are immutable pairs, so each edit swaps the element at its index, and the state
        // list sees that change.
        mutableStateListOf(*u.steps.toTypedArray())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TermTextButton(onClick = { onSave(rows.toList()) }, enabled = !u.loading) {
                // Confirm is disabled while loading, and `toList()` hands over a snapshot rather
                // than the live state list.
                Text("Zapisz")
            }
        },
        dismissButton = {
            TermTextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = {
            val pref = if (u.fromHint) "💡 Podpowiedź: „" else "✂ Rozbij „"
            Text("$pref${u.quest.title}”")
        },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                if (u.loading) Text("Chwila…", modifier = Modifier.padding(bottom = 8.dp))
                // The note appears only for hint-sourced steps once loading has finished and no
                // message is pending.
                if (u.fromHint && !u.loading && u.message == null) {
                    Text(
                        "Kroki zaproponował Gienek. Popraw, jeśli trzeba — zapisuje się dopiero po „Zapisz”.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Editing a title keeps the row's minutes and cuts the text to 200 characters, so
                // pasting 250 keeps the first 200.
                rows.forEachIndexed { i, (title, minutes) ->
                    OutlinedTextField(
                        value = title,
                        onValueChange = { rows[i] = it.take(200) to minutes },
                        label = { Text("Krok ${i + 1}") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Minutes can only be picked from these six values, so a row that arrives
                        // with 12 shows no selected chip until one is tapped.
                        listOf(5, 10, 15, 20, 25, 30).forEach { p ->
                            FilterChip(
                                selected = p == minutes,
                                onClick = { rows[i] = title to p },
                                label = { Text("$p min") },
                            )
                        }
                    }
                }
                // Only adding is capped: a list of six or more rows hides the button, and new rows
                // start empty at 15 minutes.
                if (rows.size < 6) {
                    TermTextButton(onClick = { rows.add("" to 15) }) { Text("+ krok") }
                }
                u.message?.let {
                    Text(
                        it,
                        color = Palette.yellow,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
    )
}

/*
 * Renders a scrollable Gemini conversation panel from the screen state and a GeminiUi snapshot,
 * and sends every user action to the view model. The draft text is local Compose state seeded
 * from u.initialDraft. Sending hands the draft to vm.askGemini and then clears it. Each assistant
 * reply lists the actions it proposes, each applied with vm.applyGeminiAction, all at once with
 * vm.applyAllGeminiActions, and its agent-task proposal as an AgentTaskCard.
 */
// ─── Gemini dialogue ──────────────────────────────────────────────────

@Composable
fun GeminiDialog(s: UiState, u: MainViewModel.GeminiUi, vm: MainViewModel) {
    // Keying remember on u.initialDraft resets the field whenever the view model supplies a new
    // initial draft, while user edits survive ordinary recompositions.
    var input by remember(u.initialDraft) { mutableStateOf(u.initialDraft) }
    // Setup counts as missing only when the backend URL is blank and no token is stored, so either
    // one alone enables sending.
    val needsSetup = s.prefs.geminiUrl.isBlank() &&
        !vm.hasSecret(SecretStore.Key.WELTETEC_TOKEN)
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        item {
            Text(
                "Gemini",
                color = Palette.accent2, fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
            Text(
                "W trybie FULL rozmowa jest wspierana backendem funkcyjnym i Twoim lokalnym stanem.",
                color = Palette.dim, fontSize = 12.sp
            )
            Row {
                TermTextButton(onClick = { vm.pingGemini() }) { Text("ping") }
                TermTextButton(onClick = { vm.clearGemini() }) { Text("wyczyść") }
                TermTextButton(onClick = { vm.closeGemini() }) { Text("zamknij") }
            }
            u.pingStatus?.let { Text(it, color = Palette.muted, fontSize = 12.sp) }
        }
        if (needsSetup) item {
            Text(
                "Ustaw URL backendu oraz token w ekranie Ustawienia, zanim Gemini odpowie pełnym kontekstem.",
                color = Palette.red, fontSize = 13.sp
            )
        }
        // The quest shortcut appears only when a focus quest is set, and it asks about that quest
        // directly without using the typed draft.
        u.focusQuest?.let { q ->
            item {
                OutlinedButton(
                    onClick = { vm.askGemini("Jak się zabrać za wyzwanie: ${q.title}?") },
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.surface)
                ) {
                    Text("Zapytaj Gemini o wyzwanie: ${q.title}", fontWeight = FontWeight.Bold)
                }
            }
        }
        item {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Np.: przygotuj mi plan na dziś, dziś mam stres i chcę lekki dzień") }
            )
        }
        item {
            // Sending needs both completed setup and a non-blank draft, so whitespace-only text is
            // never sent; the field is cleared right after the view model receives the text.
            Button(
                onClick = { vm.askGemini(input); input = "" },
                enabled = !needsSetup && input.isNotBlank() && !u.busy,
                colors = ButtonDefaults.buttonColors(containerColor = Palette.fill),
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (u.busy) "…" else "WYŚLIJ", fontWeight = FontWeight.Bold) }
            u.error?.let { Text(it, color = Palette.red, fontSize = 13.sp) }
        }
        // Each card is keyed by role plus the text's hash, so cards keep their identity as turns
        // are added.
        items(u.turns, key = { "${it.role}-${it.text.hashCode()}" }) { turn ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (turn.role == "user") Palette.fill else Palette.surface
                )
            ) {
                Column(Modifier.padding(10.dp)) {
                    Text(if (turn.role == "user") "Ty" else "Gemini",
                        color = Palette.dim, fontSize = 11.sp)
                    Text(turn.text, color = Palette.text, fontSize = 14.sp)
                    // Each proposed action applies once; the confirm button applies all of them.
                    turn.actions.forEach { a ->
                        OutlinedButton(onClick = { vm.applyGeminiAction(a) }, enabled = a.key !in u.appliedKeys) {
                            Text(a.buttonLabel)
                        }
                    }
                    if (turn.actions.size > 1) {
                        OutlinedButton(onClick = { vm.applyAllGeminiActions(turn.actions) }) { Text("POTWIERDŹ I DODAJ") }
                    }
                    turn.proposedTask?.let { AgentTaskCard(it, u.agentTasks[it.id], vm) }
                }
            }
        }
        // The trailing spacer keeps the last card clear of the list's bottom edge.
        item { Spacer(Modifier.height(20.dp)) }
    }
}

/*
 * Renders one agent-task proposal as a header, title and body preview, then a single status area
 * chosen from the status argument and the clock. A null status means undecided, the ellipsis
 * string means a send is in progress, and any other string is shown as the result. Only undecided,
 * unexpired proposals get buttons, and those hand the decision to the view model's
 * decideAgentTask.
 */
// Card for a proposed agent task: target, title and body preview, then either the expiry
// note, the sending/result status, or accept and decline buttons while it is still open.
@Composable
fun AgentTaskCard(p: GeminiBridge.AgentTaskProposal, status: String?, vm: MainViewModel) {
    // Expiry is checked only while status is null, so a decided proposal keeps its status after
    // expiry; the time is read during composition, and nothing here recomposes the card when that
    // moment passes.
    val expired = status == null && p.expired(System.currentTimeMillis())
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            "$ zadanie dla agenta → ${p.target.ifBlank { "?" }}",
            color = Palette.soft, style = MaterialTheme.typography.labelSmall
        )
        Text(
            p.title, color = Palette.text, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp)
        )
        // Blank bodies drop the line entirely, and longer ones are cut to their first 400
        // characters.
        if (p.body.isNotBlank()) Text(
            p.body.take(400), color = Palette.muted,
            style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp)
        )
        when {
            expired -> Text(
                "propozycja wygasła", color = Palette.dim,
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp)
            )
            // This check must stay above the generic non-null branch, or the in-progress marker
            // would be shown in green as if it were a result.
            status == "…" -> Text(
                "wysyłam…", color = Palette.muted,
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp)
            )
            status != null -> Text(
                status, color = Palette.green,
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp)
            )
            else -> Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both buttons pass the same proposal, and only the boolean differs: true accepts
                // and false declines.
                TermButton(onClick = { vm.decideAgentTask(p, true) }) { Text("[AKCEPTUJĘ]") }
                Spacer(Modifier.width(8.dp))
                TermOutlinedButton(onClick = { vm.decideAgentTask(p, false) }) { Text("[ODRZUĆ]") }
            }
        }
    }
}
