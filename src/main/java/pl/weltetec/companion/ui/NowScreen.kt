/*
 * Builds the "Now" screen: a lazy list that takes each section from the server plan when one is
 * present and from the local planning engine otherwise, along with the quest cards and dialogs
 * used to act on quests. NowScreen creates one ActionDialogs holder and passes it both to
 * ActionDialogHost and down into the cards. Card actions set fields on that holder, and the host
 * shows each dialog whose field is set, clearing the field on confirm or cancel. The swap and
 * steps dialogs are driven by view-model flows instead. QuestCard and PlanBadge read UiState and
 * the shared ServerCache state to choose their labels.
 */
package pl.weltetec.companion.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.domain.Growth
import pl.weltetec.companion.domain.Progression
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Questions
import pl.weltetec.companion.domain.Rules
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.work.ServerCache

/**
 * Each dialog shows only while its trigger is set, so closing one means nulling its field, or
 * calling the view model's close method for swap and steps. Several dialogs can be open together
 * if several fields are set.
 */
@Composable
fun ActionDialogHost(vm: MainViewModel, d: ActionDialogs) {
    // The swap dialog stays open as long as the view model keeps swapUi non-null. Both confirm and
    // start close it after they act.
    val swapUi by vm.swapUi.collectAsState()
    swapUi?.let { ui ->
        SwapDialog(ui.quest, ui.options,
            onPick = { to, r -> vm.swap(ui.quest, to, r); vm.closeSwap() },
            onDismiss = { vm.closeSwap() },
            loading = ui.loading,
            message = ui.message,
            firstStepMin = ui.firstStepMin,
            onFirstStep = { vm.start(ui.quest); vm.closeSwap() })
    }
    // The view-model action runs before the field is cleared, while the captured dq still holds
    // the quest to act on.
    d.defer?.let { dq ->
        DeferDialog(dq,
            onPick = { at, r -> vm.defer(dq, at, r); d.defer = null },
            onDismiss = { d.defer = null })
    }
    d.drop?.let { dq ->
        DropDialog(dq,
            onConfirm = { r -> vm.drop(dq, r); d.drop = null },
            onDismiss = { d.drop = null })
    }
    d.note?.let { nq ->
        NoteComposerDialog(nq.uid, nq.title, { d.note = null })
    }
    // Rescheduling a fixed-term quest first unlocks it in the view model. It then opens the
    // reschedule dialog with a copy retyped as DEADLINE; tq itself is left unchanged.
    d.fixedTerm?.let { tq ->
        FixedTermDialog(tq,
            onCancel = { vm.cancelTerm(tq); d.fixedTerm = null },
            onReschedule = { d.fixedTerm = null; vm.unlockTerm(tq); d.reschedule = tq.copy(type = QuestType.DEADLINE) },
            onDismiss = { d.fixedTerm = null })
    }
    d.reschedule?.let { rq ->
        RescheduleDateDialog(rq,
            onSave = { at -> vm.reschedule(rq, at, "przełożony termin"); d.reschedule = null },
            onDismiss = { d.reschedule = null })
    }
    d.repeat?.let { rq ->
        RepeatDialog(rq,
            onPick = { rec -> vm.setRecurrence(rq, rec); d.repeat = null },
            onDismiss = { d.repeat = null })
    }
    // This trigger is a flag, not a quest. It opens a note composer with no uid or title, in the
    // "pomysly" category with promote set.
    if (d.loose) {
        NoteComposerDialog(questUid = null, questTitle = null, { d.loose = false }, initialCategory = "pomysly", initialQueued = true)
    }
    // Lista kroków zadania; każda zmiana listy jest od razu zapisywana.
    val stepsUi by vm.stepsUi.collectAsState()
    // Every edit is passed to saveSteps for this quest; closing only calls closeSteps.
    stepsUi?.let { ui ->
        StepsDialog(ui, { t -> vm.saveSteps(ui.quest, t) }) { vm.closeSteps() }
    }
}

// Pojedyncze zadanie ze swoim zbiorem akcji. `big` powiększa tytuł
// i dokłada dopisek XP.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuestCard(
    q: Quest,
    s: UiState,
    vm: MainViewModel,
    d: ActionDialogs,
    reasons: List<String> = emptyList(),
    big: Boolean = false,
) {
    val ctx = LocalContext.current
    // The handoff line appears when a pending outgoing partner entry carries this quest's uid.
    val partnerState by ServerCache.state.collectAsState()
    // forDone can return null. The XP line needs a non-null result, the big layout and a quest
    // that is not a server quest.
    val xp = Progression.forDone(q, s.now)
    // Aktywne zadanie dostaje obrys w kolorze ember.
    Panel(border = if (q.state == QuestState.ACTIVE) Palette.ember else null) {
        Text("${Palette.typeIcon(q.type)} ${q.title}",
            style = if (big) MaterialTheme.typography.titleLarge
                    else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // The realm label comes from the lexicon and falls back to the enum name when the lexicon
        // has no entry.
        QuestMeta(q, s.lex.realms[q.realm] ?: q.realm.name)
        if (partnerState.outgoing.any { it.questUid == q.uid && it.pending }) {
            Text("🤝 Przekazane · czeka na akceptację",
                color = Palette.accent, style = MaterialTheme.typography.labelSmall)
        }
        if (xp != null && big && !q.isServer) {
            Text("+${xp.xp} ${s.lex.xp} ${s.lex.professions[xp.profession]}",
                color = Palette.green, modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall)
        }
        q.note?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The "why" toggle is saved and keyed by the quest uid. It survives recreation and resets
        // when the card shows a different quest.
        var why by rememberSaveable(q.uid) { mutableStateOf(false) }
        // With the toggle on, reasons show only when non-empty and the type reason only when set,
        // so the toggle can reveal nothing.
        if (why) {
            if (reasons.isNotEmpty()) {
                Text("dlaczego: ${reasons.joinToString(" · ")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
            }
            q.typeReason?.let { Text("typ: $it", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        Spacer(Modifier.height(4.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // QuestActions gets the toggle value and its setter, so the button that flips "why"
            // sits among the actions.
            QuestActions(q, d, s, why, { why = it }, vm, big, reasons, ctx)
        }
    }
}

// Ekran "Teraz": wpis, plan na teraz, wzrost, kroki, bliskie terminy,
// pytania, "Dalej" i oczekujące.
@Composable
fun NowScreen(s: UiState, vm: MainViewModel) {
    // Plain remember ties the holder to this composition. The host is composed outside the list,
    // so dialogs do not depend on scroll position.
    val d = remember { ActionDialogs() }
    ActionDialogHost(vm, d)
    // Rozpoznane dokumenty trafiają do szybkiego dodawania w swojej kategorii.
    val docs = remember { DocFlow() }
    // A recognised document is submitted through quickAdd with its kind's category; trace messages
    // go to vm.say.
    DocumentFlowHost(docs, s.prefs, onTrace = { vm.say(it) },
        submit = { kind, t -> vm.quickAdd(t, kind.category) })
    var line by rememberSaveable { mutableStateOf("") }
    var delegate by rememberSaveable { mutableStateOf(false) }
    val partnerState by ServerCache.state.collectAsState()
    val category = Category.byKey(s.prefs.lastCategory)
    // Tekst z udostępnienia systemowego ląduje w polu wpisu.
    val shared by vm.sharedText.collectAsState()
    // Keyed on shared: new shared text is copied into the input once, then the flow is reset to
    // null so it is not applied again. The relaunch caused by that reset does nothing.
    LaunchedEffect(shared) {
        shared?.let { line = it; vm.sharedText.value = null }
    }

    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        item { NowIntro(s, vm) }
        // Pole wpisu.
        item { NowComposer(vm, line, { line = it }, category, delegate, { delegate = it }, s, partnerState, docs, d) }
        item { NowHeader(s, vm) }
        if (s.plan.warnings.isNotEmpty()) {
            item { NowWarnings(s) }
        }

        // Plan z serwera ma pierwszeństwo; bez niego wszystko pochodzi
        // z lokalnego silnika.
        val srv = s.server
        val now = srv?.now ?: s.plan.now
        // The window comes from the server whenever a server plan exists, while now and fixedSoon
        // fall back to the local plan when the server field is null.
        val win = if (srv != null) srv.freeWindowMin else s.plan.freeWindowMin
        val fixedSoon = srv?.fixedSoon ?: s.plan.fixedSoon
        item { NowWindow(s, win) }
        if (now.isEmpty()) {
            item { NowEmptyHint() }
        }
        // Teraz — to, co zrobić teraz.
        items(now.size, key = { "now-${now[it].quest.uid}" }) { i ->
            NowListItem(now[i], s, vm, d)
        }

        // The server's growth list is used only with a server plan and the "growth" capability,
        // and only when that list is non-null. Otherwise Growth.pick computes it locally from
        // quests, chaos level, the local free window and the current time.
        val growth = when {
            srv != null && partnerState.caps.has("growth") -> srv.growth
                ?: Growth.pick(s.quests, s.chaos.value, s.plan.freeWindowMin, s.now)
            else -> Growth.pick(s.quests, s.chaos.value, s.plan.freeWindowMin, s.now)
        }
        if (growth.isNotEmpty()) {
            item { GrowthHeader() }
            items(growth.size, key = { "growth-${growth[it].uid}" }) { i ->
                GrowthItem(growth[i], s, vm, d)
            }
        }

        // Steps come only from a server plan, so local mode shows no steps section.
        val steps = srv?.steps.orEmpty()
        if (steps.isNotEmpty()) {
            item { StepsHeader() }
            items(steps.size, key = { "st-${steps[it].first.uid}" }) { i ->
                StepItem(steps[i])
            }
        }

        if (fixedSoon.isNotEmpty()) {
            item { NowFixedSoonHeader(s) }
            items(fixedSoon.size, key = { "fx-${fixedSoon[it].uid}" }) { i ->
                FixedSoonItem(fixedSoon[i])
            }
        }

        // Pytania dwuznaczności.
        if (s.questions.isNotEmpty()) {
            item { QuestionsHeader() }
            items(s.questions, key = { it.key }) { q -> QuestionItem(q, vm) }
        }

        // "Dalej" pokazujemy tylko bez planu serwera.
        if (s.server == null && s.plan.next.isNotEmpty()) {
            item { NextHeader(s) }
            items(s.plan.next.size, key = { "next-${s.plan.next[it].quest.uid}" }) { i ->
                NextItem(s.plan.next[i])
            }
        }

        if (s.plan.waiting.isNotEmpty()) {
            item { WaitingHeader(s) }
            items(s.plan.waiting.size, key = { "w-${s.plan.waiting[it].uid}" }) { i ->
                WaitingItem(s.plan.waiting[i])
            }
        }

        item { NowFooter() }
    }
}

// Wybór kategorii zadania.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoryChips(selected: Category?, onPick: (Category) -> Unit) {
    // One chip per Category entry, in declaration order. A null selection leaves every chip
    // unselected.
    FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Category.entries.forEach { c ->
            FilterChip(
                selected = selected == c,
                onClick = remember(onPick, c) { { onPick(c) } },
                label = { CategoryChipLabel(c) },
                modifier = Modifier.semantics { contentDescription = "Kategoria: ${c.label}" },
            )
        }
    }
}

/**
 * Labels the plan's source: server with its fetch time, offline with the cached server plan's
 * fetch time, or the local engine alone. A cached error is appended after " · " in both local
 * cases; the server case is muted and the others yellow.
 */
@Composable
internal fun PlanBadge(s: UiState) {
    val pc = s.planCache
    val (text, color) = when {
        // The server branch wins even when planCache also holds a plan or an error.
        s.server != null -> "> plan z planer.example · ${Time.hm(s.server.fetchedAt)}" to Palette.muted
        pc.plan != null -> "> offline — lokalny silnik (ostatni plan serwera ${Time.fmt(pc.fetchedAt)})" +
            (pc.error?.let { " · $it" } ?: "") to Palette.yellow
        else -> "> lokalny silnik" + (pc.error?.let { " · $it" } ?: "") to Palette.yellow
    }
    Text(text, color = color, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(bottom = 4.dp))
}

/** Energia na dziś: od niej zależy dobór propozycji TERAZ. */
@Composable
private fun NowIntro(s: UiState, vm: MainViewModel) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("energia:", color = Palette.dim, style = MaterialTheme.typography.labelSmall)
        Energy.entries.forEach { e ->
            FilterChip(selected = s.prefs.energy == e, onClick = { vm.setEnergy(e) }, label = {
                Text(when (e) { Energy.LOW -> "niska"; Energy.NORMAL -> "normalna"; Energy.HIGH -> "wysoka" })
            })
        }
    }
}

/** Pole „$ szybki quest” z kategorią, przekazaniem, luźną notatką i skanem dokumentu. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NowComposer(
    vm: MainViewModel, line: String, onLine: (String) -> Unit, category: Category?,
    delegate: Boolean, onDelegate: (Boolean) -> Unit, s: UiState, partner: ServerCache.State,
    docs: DocFlow, d: ActionDialogs,
) {
    val add = {
        vm.quickAdd(line, category, delegate); onLine(""); onDelegate(false)
    }
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        OutlinedTextField(line, onLine, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("$ szybki quest") },
            placeholder = { Text("np. zadzwonić do urzędu jutro o 10 15m #dom") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { if (line.isNotBlank()) add() }))
        // Ponowny wybór tej samej kategorii ją zdejmuje.
        CategoryChips(category) { vm.setCategory(if (it == category) null else it) }
        FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TermButton(onClick = add, enabled = line.isNotBlank()) { Text("dodaj") }
            if (partner.caps.has("delegateOnCreate")) {
                FilterChip(selected = delegate, onClick = { onDelegate(!delegate) }, label = { Text("🤝 przekaż") })
            }
            TermTextButton(onClick = { d.loose = true }) { Text("💡 luźna notatka") }
            TermTextButton(onClick = { docs.scan() }) { Text("📄 dokument") }
        }
    }
}

/** Etykieta kategorii: ikona i nazwa; bez nazwy — klucz. */
@Composable
private fun CategoryChipLabel(c: Category) {
    Text(listOf(c.icon, c.label.ifBlank { c.key }).filter { it.isNotBlank() }.joinToString(" "))
}

@Composable
private fun NowWarnings(s: UiState) {
    Panel(border = Palette.yellow) {
        Column { s.plan.warnings.forEach { Text("⚠ ${it.text}", color = Palette.yellow, style = MaterialTheme.typography.bodySmall) } }
    }
}

/** Nagłówek TERAZ z wolnym oknem przed najbliższym stałym terminem. */
@Composable
private fun NowWindow(s: UiState, win: Int?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionTitle(s.lex.now)
        Spacer(Modifier.weight(1f))
        Text(win?.let { "okno: ${Time.span(it * Rules.MIN)}" } ?: "bez stałych terminów",
            color = Palette.muted, style = MaterialTheme.typography.labelSmall.copy(fontFamily = Fonts.numbers))
    }
}

@Composable
private fun NowEmptyHint() {
    Text("Nic na teraz. Dopisz quest wyżej albo odpocznij.", color = Palette.muted,
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
private fun NowListItem(sg: DecisionEngine.Suggestion, s: UiState, vm: MainViewModel, d: ActionDialogs) {
    QuestCard(sg.quest, s, vm, d, sg.reasons + listOfNotNull(s.server?.splitHints?.get(sg.quest.uid)), big = true)
}

@Composable
private fun GrowthHeader() = SectionTitle("rozwój")

@Composable
private fun GrowthItem(q: Quest, s: UiState, vm: MainViewModel, d: ActionDialogs) = QuestCard(q, s, vm, d)

@Composable
private fun StepsHeader() = SectionTitle("kroki")

@Composable
private fun StepItem(step: Pair<Quest, String>) {
    Text("▸ ${step.first.title}: ${step.second}", style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = 2.dp))
}

@Composable
private fun NowFixedSoonHeader(s: UiState) = SectionTitle(s.lex.fixed)

/** Jedna linia: godzina, ikona typu i tytuł. */
@Composable
private fun QuestLine(q: Quest, at: Long?) {
    Row(Modifier.padding(vertical = 2.dp)) {
        at?.let { Text("${Time.fmt(it)}  ", color = Palette.muted, style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers)) }
        Text("${Palette.typeIcon(q.type)} ${q.title}", color = Palette.type(q.type), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun FixedSoonItem(q: Quest) = QuestLine(q, q.dueAt)

@Composable
private fun QuestionsHeader() = SectionTitle("pytania")

/** Pytanie dwuznaczności z odpowiedziami do wyboru. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuestionItem(q: Questions.Question, vm: MainViewModel) {
    Panel {
        Column {
            Text(q.text, style = MaterialTheme.typography.bodyMedium)
            FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                q.options.forEach { a -> TermOutlinedButton(onClick = { vm.answer(q, a) }) { Text(a) } }
            }
        }
    }
}

@Composable
private fun NextHeader(s: UiState) = SectionTitle(s.lex.next)

@Composable
private fun NextItem(sg: DecisionEngine.Suggestion) = QuestLine(sg.quest, sg.quest.dueAt)

@Composable
private fun WaitingHeader(s: UiState) = SectionTitle(s.lex.waiting)

@Composable
private fun WaitingItem(q: Quest) = QuestLine(q, q.dueAt)

@Composable
private fun NowFooter() = Spacer(Modifier.height(24.dp))

/**
 * Akcje karty zadania, każda tylko gdy Rules (albo serwer) na nią pozwala. `big` (karty TERAZ)
 * wyróżnia start.
 */
@Composable
private fun QuestActions(
    q: Quest, d: ActionDialogs, s: UiState, why: Boolean, setWhy: (Boolean) -> Unit,
    vm: MainViewModel, big: Boolean, reasons: List<String>, ctx: Context,
) {
    if (q.state != QuestState.ACTIVE) {
        IconAction("▶", "Zacznij", { vm.start(q) }, if (big) IconStyle.PRIMARY else IconStyle.OUTLINED)
    }
    if (Rules.canComplete(q)) IconAction("✓", "Już zrobione", { vm.done(q) }, IconStyle.OUTLINED)
    if (Rules.canSwap(q)) IconAction("✋", "Nie chcę teraz", { vm.openSwap(q) })
    if (Rules.canDefer(q)) IconAction("⏳", "Później", { d.defer = q })
    if (Rules.canDrop(q)) IconAction("🚫", "Porzuć", { d.drop = q })
    if (Rules.canUnlock(q) || Rules.canCancel(q)) {
        IconAction("🔓", "Odblokuj termin lub oznacz jako odwołany", { d.fixedTerm = q })
    }
    if (Rules.canLock(q)) IconAction("🔒", "Zablokuj termin", { vm.lockTerm(q) })
    if (vm.canReschedule(q)) IconAction("🗓", "Termin", { d.reschedule = q })
    IconAction("🔁", "Powtarzanie", { d.repeat = q })
    IconAction("✂", "Rozbij na kroki", { vm.openSplit(q) })
    if (q.isServer) IconAction("💡", "Podpowiedź", { vm.openHint(q) })
    IconAction("📎", "Notatka do zadania", { d.note = q })
    IconAction("⚡", "Zapytaj Gemini", { vm.openGemini(q) })
    if (reasons.isNotEmpty() || q.typeReason != null) {
        IconAction(if (why) "▴" else "ℹ", "Dlaczego to?", { setWhy(!why) })
    }
    q.externalUrl?.let { url ->
        IconAction("↗", "Otwórz w ${sourceTag(q.source)}", {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        })
    }
    if (vm.canPropose(q)) IconAction("🤝", "Przekaż", { vm.proposeDelegate(q, null) })
}
