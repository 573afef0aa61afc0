/*
 * Renders the Terminy tab as one LazyColumn built from UiState.deadlines: an action row, then a
 * section for each bucket in BUCKETS order with its quests and its summarized game lines, then the
 * undated count, the codes and the per-game groups. Three remembered states shared with
 * DeadlinesActionRow decide what the overdue section shows: the one-by-one TriageCard, the bulk
 * selection panel or plain rows. TriageCard rebuilds its queue on each recomposition from all
 * quests minus the skipped set held in the view model, so acting on the shown quest moves on to
 * the next. BulkPanel holds no state and reports toggles, select-all and bulk actions through
 * callbacks.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.domain.Deadlines
import pl.weltetec.companion.domain.Games
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.integrations.Importers
import pl.weltetec.companion.work.CodesCache

/**
 * mapOf keeps insertion order, so sections always render overdue, today, tomorrow, this week,
 * later, whatever order view.buckets has; a bucket missing from this map is never shown.
 */
private val BUCKETS = mapOf(
    Deadlines.Bucket.OVERDUE to "🔥 Po terminie", Deadlines.Bucket.TODAY to "Dziś",
    Deadlines.Bucket.TOMORROW to "Jutro", Deadlines.Bucket.WEEK to "Ten tydzień", Deadlines.Bucket.LATER to "Do 2 tygodni",
)

/**
 * Terminy tab: the deadline buckets with their game lines, the one-by-one review of overdue quests
 * or the bulk panel in their place, then Luneta codes and game groups.
 */
@Composable
fun DeadlinesScreen(s: UiState, vm: MainViewModel) {
    val view = s.deadlines
    // These are plain remember, not rememberSaveable, so bulk mode, triage mode and the selection
    // reset whenever this screen leaves composition, for example on a tab switch.
    val bulk = remember { mutableStateOf(false) }
    val triage = remember { mutableStateOf(false) }
    // Holds quest uids; it is shared between the action row and the bulk panel item.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        item { DeadlinesActionRow(vm, view, bulk, triage, selected) }
        // Shown only when both quests and game lines are empty across all buckets; the undated
        // count, the codes and the game groups still render below it.
        if (view.buckets.isEmpty() && view.games.isEmpty()) item { Text("Nic nie pali się przez 2 tygodnie.", color = Palette.muted) }
        BUCKETS.forEach { (b, label) ->
            val qs = view.buckets[b].orEmpty()
            val games = view.games.filter { it.bucket == b }
            // A bucket with neither quests nor game lines gets no header.
            if (qs.isEmpty() && games.isEmpty()) return@forEach
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count covers quests only, not game lines.
                    SectionTitle("$label (${qs.size})", Modifier.weight(1f))
                    // The toggle is hidden in bulk mode, but a triage flag that is already on
                    // stays on.
                    if (b == Deadlines.Bucket.OVERDUE && !bulk.value)
                        TermTextButton({ triage.value = !triage.value }) { TermText(if (triage.value) "[zakończ]" else "Przejrzyj zaległe") }
                }
            }
            when {
                // Triage is checked first, so when both flags are on the card shows instead of the
                // bulk panel.
                b == Deadlines.Bucket.OVERDUE && triage.value -> item { TriageCard(s, vm) }
                b == Deadlines.Bucket.OVERDUE && bulk.value -> item { DeadlinesBulkPanelItem(s, view, vm, selected) }
                else -> items(qs, key = { "dl-${it.uid}" }) { q -> DeadlineRow(q, s) }
            }
            // LazyColumn keys must be unique, so this key depends on there being at most one game
            // line per bucket.
            items(games, key = { "g-${it.bucket}" }) { g ->
                Text("🎮 gry: ${g.count} · od ${Time.fmt(g.firstDue)}", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Hidden when the count is zero.
        if (view.noDate > 0) item { Text("+ ${view.noDate} bez terminu", color = Palette.dim, style = MaterialTheme.typography.labelSmall) }
        if (s.codes.isNotEmpty()) {
            item { SectionTitle("🎟 Kody (${s.codes.size})") }
            // The prefixes dl-, g-, c- and gg- keep keys from different item kinds apart within
            // the same list.
            items(s.codes, key = { "c-${it.id}" }) { c -> CodeRow(c, vm) }
        }
        // Game groups are always appended, even when every section above is empty.
        items(s.games, key = { "gg-${it.game}" }) { g -> GameGroup(g, vm) }
    }
}

@Composable
private fun DeadlineRow(q: Quest, s: UiState) = Column(Modifier.padding(vertical = 4.dp)) {
    Text("${Palette.typeIcon(q.type)} ${q.title}", style = MaterialTheme.typography.bodyMedium)
    // Falls back to the enum name when lex has no label for the realm.
    QuestMeta(q, s.lex.realms[q.realm] ?: q.realm.name)
}

/** Przegląd zaległych po jednym: zrobione, nowy termin, usuń, pomiń. */
@Composable
private fun TriageCard(s: UiState, vm: MainViewModel) {
    // Collected as state, so skipTriage recomposes the card with the next quest.
    val skipped by vm.triageSkipped.collectAsState()
    // Skipped uids are filtered here as well as being passed in, so they never show, whatever
    // triageQueue does with them. left.size includes the quest currently shown.
    val left = Deadlines.triageQueue(s.allQuests, s.now, skipped).filter { it.uid !in skipped }
    Panel(border = Palette.yellow) {
        val q = left.firstOrNull()
        // An empty queue shows the finished message; triage mode stays on until the toggle is
        // pressed.
        if (q == null) Text("✓ Zaległe przejrzane.", color = Palette.accent)
        else Column {
            Text("${q.title}  · zostało ${left.size}", style = MaterialTheme.typography.titleMedium)
            Text(Deadlines.lateBy(q, s.now), color = Palette.yellow, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Reschedule options appear only when vm.canReschedule(q) holds; otherwise this
                // row is empty.
                if (vm.canReschedule(q)) Deadlines.rescheduleOptions(s.now).forEach { (l, due) ->
                    TermTextButton({ vm.reschedule(q, due) }) { TermText(l) }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Delete and skip are always offered; done only when Rules.canComplete(q) allows
                // it.
                if (Rules.canComplete(q)) IconAction("✓", "Już zrobione", { vm.done(q) })
                IconAction("🗑", "Usuń", { vm.delete(q) })
                // Skip does not change the quest here; it only drops out of this queue through the
                // skipped set.
                IconAction("⏭", "Pomiń", { vm.skipTriage(q) })
            }
        }
    }
}

/** Zaznaczanie zaległych i wspólny nowy termin albo usunięcie. */
@Composable
fun BulkPanel(
    state: UiState,
    overdue: List<Quest>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    onSelectAll: () -> Unit,
    onBulk: (Long?, Boolean) -> Unit,
) {
    Panel(border = Palette.yellow) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reads like "zaznaczone: 2/5" for two of five overdue quests selected.
                Text("zaznaczone: ${selected.size}/${overdue.size}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                // The label turns to [żadne] once the selection size equals the overdue count;
                // what the click does is up to onSelectAll.
                TermTextButton(onSelectAll) { TermText(if (selected.size == overdue.size) "[żadne]" else "[wszystkie]") }
            }
            overdue.forEach { q ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(q.uid in selected, { onToggle(q.uid) })
                    Text(q.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(Deadlines.lateBy(q, state.now), color = Palette.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Each option passes its due time with false; only the delete button below passes
                // true, and the undated button passes null.
                Deadlines.rescheduleOptions(state.now).forEach { (l, due) ->
                    TermTextButton({ onBulk(due, false) }, enabled = selected.isNotEmpty()) { TermText("🗓 $l") }
                }
                // All bulk buttons stay disabled while nothing is selected.
                TermTextButton({ onBulk(null, false) }, enabled = selected.isNotEmpty()) { TermText("bez terminu") }
                TermTextButton({ onBulk(null, true) }, enabled = selected.isNotEmpty()) { TermText("🗑 usuń", Palette.red) }
            }
        }
    }
}

@Composable
private fun CodeRow(c: CodesCache.Code, vm: MainViewModel) {
    // Read during composition so the copy button's lambda can use it later.
    val clip = LocalClipboardManager.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(c.code, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = Fonts.numbers))
            // listOfNotNull drops a missing game and the "oficjalny" tag on unofficial codes. The
            // expiry appears only when parseDate succeeds, formatted from the first value of its
            // result.
            Text(listOfNotNull(c.game, if (c.official) "oficjalny" else null,
                Importers.parseDate(c.expiresAt)?.let { "do ${Time.fmt(it.first)}" }).joinToString(" · "),
                color = Palette.muted, style = MaterialTheme.typography.labelSmall)
        }
        // Copying changes no state; only the ✓ button reports the code to the view model.
        IconAction("📋", "Kopiuj", { clip.setText(AnnotatedString(c.code)) })
        IconAction("✓", "Wpisany", { vm.redeemCode(c) })
    }
}

@Composable
private fun GameGroup(g: Games.Group, vm: MainViewModel) = Column {
    // Shows open over total, for example 3/5.
    SectionTitle("🎮 ${g.game} (${g.open}/${g.total})")
    g.sections.forEach { sec ->
        Text(sec.period.label, color = Palette.muted, style = MaterialTheme.typography.labelSmall)
        sec.open.forEach { q ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Games.label(q), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Only open quests can be completed from here, and only when Rules.canComplete
                // allows it; done quests below are listed dimmed, with no actions.
                if (Rules.canComplete(q)) IconAction("✓", "Już zrobione", { vm.done(q) })
            }
        }
        sec.done.forEach { q -> Text("✓ ${Games.label(q)}", color = Palette.dim, style = MaterialTheme.typography.bodySmall) }
    }
}
