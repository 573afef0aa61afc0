/*
 * Renders the day, notes, chronicle and world tabs from one shared UiState. ChronicleAndWorld
 * keeps the selected tab index in saveable state and shows one screen at a time. The chronicle
 * screen reads the same decision list twice: once through the chronicle extension as coloured
 * story lines, and once as audit rows whose undo button calls back into MainViewModel. The world
 * screen draws progress bars for the hero, each profession, levels from ServerCache's state and
 * realms. icon gives the glyph that both story lines and audit rows show for an Action.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.weltetec.companion.data.DecisionEntity
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.Progression
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.work.ServerCache

// ── Chronicle: fabuła + audyt decyzji ──

@Composable
fun ChronicleScreen(s: UiState, vm: MainViewModel) = LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
    // The header, every story line and the audit heading share one lazy item, so story lines are
    // composed together; only the decision rows below are lazy.
    item {
        Text("Kronika", fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(4.dp))
        Text("Fabuła gry + pełen dziennik decyzji: co mi proponowaliśmy i co ona przyjęła, co uciekło, co odrzuciła — plus zdarzenia świata. Nic nie znika.",
            color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
        // chronicle is recomputed on each read and keeps the order of s.decisions.
        s.chronicle.forEach { e ->
            val c = when (e.kind) {
                "quest" -> Palette.ember; "boss" -> Palette.red; "shadow" -> Palette.yellow
                "system" -> Palette.blue; "companion" -> Palette.soft; "player" -> Palette.accent; else -> Palette.text
            }
            // Kinds that chronicle never produces, such as "boss", still get a colour and a mark
            // here; any unknown kind falls back to Palette.text and "· ".
            val mark = when (e.kind) {
                "boss" -> "⚔ "; "quest" -> "※ "; "companion" -> "✦ "; "system" -> "■ "
                "player" -> "▶ "; "shadow" -> "▣ "; else -> "· "
            }
            // take(220) keeps at most 220 characters of each entry, so one long reason cannot fill
            // the screen.
            Text("$mark${e.text.take(220)}", color = c, fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp, horizontal = 4.dp))
        }
        Spacer(Modifier.height(4.dp)); Text("Decyzje (audyt przepływu)", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(4.dp))
    }
    // Shown only for an empty list, where the items call below adds no rows.
    if (s.decisions.isEmpty()) item { Text("Brak decyzji w zakresie — rób coś postaciem jak nie śpisz, a tu zobaczysz ślad.",
        color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
    // Rows are keyed by decision id, so each row keeps its identity when the list changes; a
    // duplicate id would make LazyColumn throw.
    items(s.decisions, key = { it.id }) { d -> DecisionRow(d, vm) }
    item { Spacer(Modifier.height(6.dp)) }
}

/** Wpis fabuły: rodzaj (barwa i znak) i treść. */
private data class ChronicleEntry(val kind: String, val text: String)

/** Fabuła z decyzji, od najnowszej: kto działał i co się stało z questem. */
private val UiState.chronicle: List<ChronicleEntry>
    get() = decisions.map { d ->
        val kind = when {
            // Actor checks run before action checks, so the first match wins: a non-user actor
            // marking DONE becomes "companion", not "quest", and "system" with DROP stays
            // "system".
            d.actor == "system" -> "system"
            d.actor != "user" -> "companion"
            d.action == Action.DONE -> "quest"
            d.action == Action.DROP -> "shadow"
            else -> "player"
        }
        /**
         * Each line reads: time, action glyph, quest title, then the reason.
         */
        ChronicleEntry(kind, "${Time.hm(d.at)} ${icon(d.action)} ${d.questTitle} — ${d.reason}")
    }

/** Decyzja z dziennika: kiedy, co, dlaczego; "↩ cofnij" gdy zostawiła stan do przywrócenia. */
@Composable
private fun DecisionRow(d: DecisionEntity, vm: MainViewModel) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp, horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // An undone decision keeps its row but its title is dimmed.
            Text("${icon(d.action)} ${d.questTitle}", color = if (d.undone) Palette.dim else Palette.text, fontSize = 13.sp)
            Text("${Time.fmt(d.at)} · ${d.actor} · ${d.reason}" + (d.detail?.let { " · $it" } ?: ""),
                color = Palette.muted, fontSize = 11.sp)
        }
        // The "cofnięte" label takes precedence; otherwise undo is offered only when prevJson
        // holds a previous state, and vm.undo(d) receives the whole entity.
        if (d.undone) Text("cofnięte", color = Palette.dim, fontSize = 11.sp)
        else if (d.prevJson != null) TermTextButton({ vm.undo(d) }) { Text("↩ cofnij") }
    }
}

/** Świat: poziom postaci i profesji z XP, poziomy z serwera i postęp w krainach. */
@Composable
fun WorldScreen(s: UiState) = LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
    item {
        SectionTitle(s.lex.hero)
        Bar("${s.lex.level} ${s.hero.level}", s.hero.percent, Palette.accent, "${s.hero.into}/${s.hero.forNext} ${s.lex.xp}")
        SectionTitle("profesje")
        Profession.entries.forEach { p ->
            val l = s.professions[p] ?: Progression.level(0)
            Bar("${s.lex.professions[p] ?: p.name} · ${s.lex.level} ${l.level}", l.percent, Palette.blue, "${l.into}/${l.forNext} ${s.lex.xp}")
        }
        // Poziomy liczone na serwerze (majster, adept, esper), gdy są pobrane.
        val progress = ServerCache.state.collectAsState().value.progress
        if (progress != null) {
            SectionTitle("serwer")
            // Each of the three tracks is nullable, and null ones draw no bar.
            listOf("majster" to progress.majster, "adept" to progress.adept, "esper" to progress.esper).forEach { (name, t) ->
                t?.let { Bar("$name · ${s.lex.level} ${it.level}", it.percent, Palette.ember, "${it.xpIntoLevel}/${it.xpForNextLevel} ${s.lex.xp}") }
            }
        }
        SectionTitle("krainy")
        if (s.realms.isEmpty()) Text("Brak questów w krainach.", color = Palette.muted, fontSize = 12.sp)
        s.realms.forEach { r ->
            Bar(s.lex.realms[r.realm] ?: r.realm.name, r.percent, Palette.yellow, "${r.done30}/${r.open + r.done30}")
        }
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * The when is exhaustive over Action, so a new constant will not compile until it gets a glyph
 * here.
 */
fun icon(a: Action) = when (a) {
    Action.START -> "▶"; Action.DONE -> "✓"; Action.SWAP -> "🔄"
    Action.DEFER -> "⏳"; Action.DROP -> "🗑️"; Action.UNDO -> "↩"
    Action.ADD -> "＋"; Action.ANSWER -> "❓"
    Action.RESCHEDULE -> "🗓"; Action.DELETE -> "🗑"; Action.REOPEN -> "↺"
    Action.DELEGATE -> "🤝"; Action.LOCK -> "🔒"; Action.UNLOCK -> "🔓"
    Action.CANCEL -> "🚫"; Action.REPEAT -> "🔁"
}

// Tabs switching between the day, notes, chronicle and world views
@Composable
fun ChronicleAndWorld(s: UiState, vm: MainViewModel) {
    // The index is kept across recomposition and saved instance state; values 0 to 3 follow the
    // chip list order.
    var view by rememberSaveable { mutableStateOf(0) }
    Column {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            listOf("Dzień", "Notatki", "Kronika", "Świat").forEachIndexed { i, t ->
                FilterChip(selected = view == i, onClick = { view = i }, label = { Text(t) })
                Spacer(Modifier.padding(horizontal = 3.dp))
            }
        }
        // The else branch handles index 3 and any other value.
        when (view) {
            0 -> LifeScreen(s)
            1 -> NotesScreen(s)
            2 -> ChronicleScreen(s, vm)
            else -> WorldScreen(s)
        }
    }
}
