/*
 * Builds the Life screen as one lazy list: a greeting row with day navigation, suggestions
 * awaiting review, the selected day's summary, calls and visits, then insights and a bottom
 * spacer. Data comes from LifeViewModel flows (day, pending, insights, places) collected as
 * Compose state, plus the preferences in the UiState passed in. Buttons only call view-model
 * methods, and the list redraws when those flows emit. The day sections need a loaded day, and
 * each source's chips and controls are gated by its preference flag. Call and visit rows keep
 * their own small editing state and hand finished text to the view model.
 */
package pl.weltetec.companion.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pl.weltetec.companion.data.CallEntity
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.data.SuggestionEntity
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.life.Places

/** Życie: sugestie do przejrzenia, przebieg dnia i wnioski. */
@Composable
fun LifeScreen(s: UiState, lvm: LifeViewModel = viewModel()) {
    // Each collectAsState recomposes the screen when its flow emits; day may be null, which hides
    // every day section below.
    val day by lvm.day.collectAsState()
    val pending by lvm.pending.collectAsState()
    val insights by lvm.insights.collectAsState()
    val p = s.prefs
    // Keyed on Unit, so insights refresh once when the screen enters composition, not on every
    // recomposition; the ⟳ in insightsSection refreshes them on demand.
    LaunchedEffect(Unit) { lvm.refreshInsights() }
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        item { greeting(p, lvm, day) }
        if (pending.isNotEmpty()) {
            item { pendingHeader(pending) }
            // Keying by suggestion id lets Compose keep each card's identity when accepted or
            // dismissed suggestions drop out of pending.
            items(pending, key = { "sg-${it.id}" }) { SuggestionCard(it, lvm) }
        }
        day?.let { d ->
            item { dayHeader(p, d) }
            item { dayDetails(p, d, lvm) }
            item { dayCalls(p, d, s, lvm) }
            item { dayVisits(d, lvm) }
        }
        item { insightsSection(lvm, insights) }
        item { footer() }
    }
}

@Composable
private fun greeting(p: Prefs, lvm: LifeViewModel, day: DayView?) {
    // Hours 0–4 and 18–23 count as evening: at 04:30 h is 4 and the text is Dobry wieczór, at
    // 05:00 it becomes Dzień dobry.
    val h = Time.hourOf(System.currentTimeMillis())
    // back is how many days before today are shown; with no day loaded it counts as today.
    val back = day?.offset ?: 0
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(if (h < 5 || h >= 18) "Dobry wieczór" else "Dzień dobry", Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // ‹ steps one day further back and is disabled at 29, so this row keeps the offset within
        // 0..29.
        TermTextButton({ lvm.shiftDay(1) }, enabled = back < 29) { Text("‹") }
        // For example, back 3 reads 3 dni temu.
        Text(when (back) { 0 -> "dziś"; 1 -> "wczoraj"; else -> "$back dni temu" },
            color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        // › steps toward today and is disabled at 0, so this row never reaches a future day.
        TermTextButton({ lvm.shiftDay(-1) }, enabled = back > 0) { Text("›") }
        TermTextButton({ lvm.syncNow() }) { Text("⟳") }
    }
    // Bez żadnego źródła dzień zostaje pusty.
    if (!(p.lifeSleep || p.lifeSms || p.lifeCalls || p.lifeLocation || p.lifeSteps || p.lifeCheckins))
        Text("Źródła życia są wyłączone — włączysz je w ustawieniach.", color = Palette.dim,
            style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun pendingHeader(pending: List<SuggestionEntity>) = SectionTitle("do przejrzenia: ${pending.size}")

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun dayHeader(p: Prefs, d: DayView) {
    // removeSuffix trims only when the formatted start ends in " 00:00", leaving just the date for
    // a midnight day start.
    SectionTitle(if (d.offset == 0) "dziś" else Time.fmt(d.start).removeSuffix(" 00:00"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Sleep and steps chips show — when their data is missing, while the away chip is left out
        // entirely when awayMin is null.
        if (p.lifeSleep) Chip("😴 " + (d.sleep?.let { Time.span(it.minutes * Rules.MIN) } ?: "—"), Palette.blue)
        if (p.lifeSteps) Chip("🚶 ${d.steps ?: "—"}", Palette.accent)
        if (p.lifeLocation) d.awayMin?.let { Chip("poza domem ${Time.span(it * Rules.MIN)}", Palette.muted) }
        if (p.lifeCalls) Chip("📞 ${d.stats.count} · ${d.stats.talkMin} min", Palette.soft)
    }
}

@Composable
private fun dayDetails(p: Prefs, d: DayView, lvm: LifeViewModel) = Column {
    d.sleep?.let {
        Text("sen ${Time.hm(it.start)}–${Time.hm(it.end)} · ${Time.span(it.minutes * Rules.MIN)} · pobudki: ${it.wakeups}",
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers))
    }
    d.steps?.let { Text("kroki: $it", style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers)) }
    // Check-ins are reversed before joining, so they display in the opposite order to d.checkins.
    if (d.checkins.isNotEmpty()) Text("nastrój: " + d.checkins.reversed().joinToString("  ") { "${Time.hm(it.at)} ${moodIcon(it.mood)}" },
        color = Palette.soft, style = MaterialTheme.typography.bodySmall)
    // Nastrój wpisuje się tylko za dziś.
    if (p.lifeCheckins && d.offset == 0) Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is followed by five buttons, scores 1 to 5, each sending its score to checkin;
        // 4 shows 🙂4.
        Text("nastrój:", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        (1..5).forEach { m -> TermTextButton({ lvm.checkin(m) }) { Text("${moodIcon(m)}$m") } }
    }
}

@Composable
private fun dayCalls(p: Prefs, d: DayView, s: UiState, lvm: LifeViewModel) {
    // Skipped only when the calls source is off and there are no calls, so already stored calls
    // still show after the source is disabled.
    if (!p.lifeCalls && d.calls.isEmpty()) return
    SectionTitle("rozmowy: ${d.stats.count} · ${d.stats.talkMin} min · nieodebrane: ${d.stats.missed}")
    d.calls.forEach { CallRow(it, lvm) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun dayVisits(d: DayView, lvm: LifeViewModel) {
    // Collected inside this item, so changes to saved places recompose this section.
    val places by lvm.places.collectAsState()
    // Hidden only when there are no visits and no saved places, so places stay removable on days
    // without visits.
    if (d.visits.isEmpty() && places.isEmpty()) return
    SectionTitle("miejsca")
    d.visits.forEach { VisitRow(it, lvm) }
    // Zapisane miejsca; ✕ zapomina miejsce (pobyty liczą się od nowa).
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        places.forEach { pl -> TermTextButton({ lvm.deletePlace(pl.id) }) { Text("✕ ${pl.name}") } }
    }
}

@Composable
private fun insightsSection(lvm: LifeViewModel, insights: List<String>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionTitle("wnioski", Modifier.weight(1f))
        TermTextButton({ lvm.refreshInsights() }) { Text("⟳") }
    }
    insights.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/** Zapas pod listą, by ostatni wiersz nie chował się pod krawędzią. */
@Composable
private fun footer() = Spacer(Modifier.height(24.dp))

@Composable
private fun SuggestionActions(lvm: LifeViewModel, sg: SuggestionEntity) {
    TermButton({ lvm.accept(sg) }) { Text("✓ do zadań") }
    TermTextButton({ lvm.dismiss(sg) }) { Text("✕ odrzuć") }
}

/**
 * Scores up to 2 give 😫, 3 gives 😐, 4 and above give 🙂.
 */
private fun moodIcon(m: Int): String = if (m <= 2) "😫" else if (m >= 4) "🙂" else "😐"

/**
 * Kinds not listed here are shown by lowercasing the raw kind in SuggestionCard.
 */
private val kindLabel = mapOf(
    "PARCEL" to "📦 paczka", "MEDICAL" to "🩺 zdrowie", "INVOICE" to "💳 płatność",
    "OFFICIAL" to "🏛 urząd", "SECURITY" to "🛡 bezpieczeństwo",
    "APPOINTMENT" to "📅 termin", "CALLBACK" to "📞 oddzwonić"
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SuggestionCard(sg: SuggestionEntity, lvm: LifeViewModel) {
    // Only SECURITY suggestions get a red border; other kinds pass null.
    Panel(border = if (sg.kind == "SECURITY") Palette.red else null) {
        Column {
            Text(
                kindLabel[sg.kind] ?: sg.kind.lowercase(),
                color = Palette.muted, style = MaterialTheme.typography.labelSmall
            )
            Text(
                sg.title,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold
            )
            sg.dueAt?.let {
                // With a time the full timestamp shows; otherwise a trailing 23:59 is stripped and
                // do is prefixed, and if nothing remains the text is do dziś.
                Text(
                    if (sg.hasTime) Time.fmt(it) else "do " + Time.fmt(it).removeSuffix("23:59").trim().ifEmpty { "dziś" },
                    color = Palette.yellow,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers)
                )
            }
            sg.secret?.let {
                Text(
                    "kod: $it",
                    color = Palette.accent,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = Fonts.numbers)
                )
            }
            Text("dlaczego: ${sg.why}", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SuggestionActions(lvm, sg)
            }
        }
    }
}

@Composable
private fun VisitRow(v: Places.Visit, lvm: LifeViewModel) {
    // Plain remember, unlike CallRow's rememberSaveable, so the toggle and typed name do not
    // survive a configuration change.
    var naming by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    Column(Modifier.padding(vertical = 3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${Time.hm(v.start)}–${Time.hm(v.end)}", color = Palette.muted,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers)
            )
            // Visits without a placeId are yellow and offer the nazwij button.
            Text(
                "  ${v.name}", modifier = Modifier.weight(1f),
                color = if (v.placeId == null) Palette.yellow else Palette.text,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                Time.span(v.minutes * Rules.MIN), color = Palette.muted,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers)
            )
            if (v.placeId == null) TermTextButton({ naming = !naming }) { Text("nazwij") }
        }
        if (naming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    name, { name = it }, singleLine = true,
                    placeholder = { Text("co to za miejsce") }, modifier = Modifier.weight(1f)
                )
                // Sends the visit with the typed name to namePlace and closes the field; name
                // itself is not cleared.
                TermTextButton({ lvm.namePlace(v, name); naming = false }) { Text("ok") }
            }
        }
    }
}

@Composable
private fun CallRow(c: CallEntity, lvm: LifeViewModel) {
    val ctx = LocalContext.current
    // Saved and keyed by call id, so both survive configuration changes and reset if the row shows
    // a different call.
    var editing by rememberSaveable(c.id) { mutableStateOf(false) }
    var text by rememberSaveable(c.id) { mutableStateOf(c.note ?: "") }
    Column(Modifier.padding(vertical = 3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                Time.hm(c.at), color = Palette.muted,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers)
            )
            // Duration shows as minutes:seconds, so 125 s gives 2:05; any type other than OUTGOING
            // gets ↙, and the number stands in when name is null.
            Text(
                "  ${if (c.type == "OUTGOING") "↗" else "↙"} ${c.name ?: c.number}" +
                    " · ${c.durationSec / 60}:${"%02d".format(c.durationSec % 60)}",
                modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium
            )
            c.recordingUri?.let { uri ->
                TermTextButton({
                    // runCatching absorbs failures such as no app able to open audio, so the tap
                    // does nothing rather than crashing; the opened app is granted read access to
                    // the URI.
                    runCatching {
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse(uri), "audio/*")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    }
                }) { Text("▶") }
            }
            TermTextButton({ editing = !editing }) {
                // The ✓ reflects the saved note, not unsaved text in the field.
                Text(if (c.note == null) "📝" else "📝✓")
            }
        }
        // The saved note is hidden while editing, so the text field takes its place.
        c.note?.takeIf { !editing }?.let {
            Text(it, color = Palette.soft, style = MaterialTheme.typography.bodySmall)
        }
        if (editing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    text, { text = it },
                    placeholder = { Text("o czym była rozmowa") }, modifier = Modifier.weight(1f)
                )
                // Saves through note and closes the editor; text keeps what was typed, so
                // reopening shows it again.
                TermTextButton({ lvm.note(c, text); editing = false }) { Text("ok") }
            }
        }
    }
}
