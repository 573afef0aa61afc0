/*
 * Holds the app-wide UI state and turns user actions into repository, sync and server calls. Local
 * quests, decisions, XP, prefs, a 30-second clock, usage, outbox count, sync status, answered
 * questions and today's swap counts are combined with the server plan cache and the codes cache
 * into one UiState. build recomputes that state on every change, and stateIn keeps it alive for
 * five seconds after the last subscriber leaves. Card actions go through act, which runs the
 * repository call, refreshes the widget and swap counts, then posts one message; after then either
 * pushes server changes and fetches a fresh plan, or schedules a local sync. Separate
 * MutableStateFlows hold the sheet state for swaps, step splitting, triage skips and the Gemini
 * chat, and user-facing texts go through the shared messages flow.
 */
package pl.weltetec.companion.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.DecisionEntity
import pl.weltetec.companion.data.OutboxTarget
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.data.UsageEntity
import pl.weltetec.companion.domain.Action
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.Chaos
import pl.weltetec.companion.domain.Deadlines
import pl.weltetec.companion.domain.DecisionEngine
import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.domain.Games
import pl.weltetec.companion.domain.GeminiBridge
import pl.weltetec.companion.domain.Lexicons
import pl.weltetec.companion.domain.Profession
import pl.weltetec.companion.domain.Progression
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Questions
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Recurrence
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.domain.Time
import pl.weltetec.companion.domain.Updates
import pl.weltetec.companion.integrations.Capabilities
import pl.weltetec.companion.integrations.GeminiClient
import pl.weltetec.companion.integrations.Proposal
import pl.weltetec.companion.integrations.ServerApi
import pl.weltetec.companion.secrets.SecretStore
import pl.weltetec.companion.work.CodesCache
import pl.weltetec.companion.work.LifeEngine
import pl.weltetec.companion.work.NotesStore
import pl.weltetec.companion.work.NowWidget
import pl.weltetec.companion.work.PlanCache
import pl.weltetec.companion.work.Scheduler
import pl.weltetec.companion.work.ServerCache
import pl.weltetec.companion.work.SyncEngine
import pl.weltetec.companion.work.Updater

/**
 * Spójny stan dla całego UI: dane lokalne, plan z serwera i akcje użytkownika.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The Application must be a CompanionApp, since the cast throws at construction otherwise;
     * repo, settings and secrets are all reached through it.
     */
    internal val app = application as CompanionApp
    internal val repo = app.repo

    /**
     * Replay is zero, so messages emitted while nothing collects are dropped; with a collector
     * present, up to eight pending messages are buffered before emit suspends.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages
    val sharedText = MutableStateFlow<String?>(null)

    /**
     * Cold clock: each collection emits the current time at once and then every 30 s, so
     * time-dependent parts of the state such as plan freshness, deadlines and today's counts are
     * recomputed even when no data changes.
     */
    private val ticker: Flow<Long> = flow { while (true) { emit(System.currentTimeMillis()); delay(30_000) } }
    /**
     * Today's swap counts per quest as Repository reports them; they feed both the state pipeline
     * and the DecisionEngine context used for swap options.
     */
    private val swaps = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Base and Extras only bundle the results of two five-way combines, because the state needs
     * more inputs than the largest typed combine overload takes.
     */
    private data class Base(
        val quests: List<Quest>,
        val decisions: List<DecisionEntity>,
        val xp: Map<Profession, Int>,
        val prefs: Prefs,
        val now: Long,
    )
    private data class Extras(
        val usage: List<UsageEntity>,
        val outbox: Int,
        val sync: Map<String, SyncEngine.Status>,
        val answered: Set<String>,
        val swaps: Map<String, Int>,
    )

    /** Dane lokalne + ustawienia + minutnik. */
    private val base: Flow<Base> = combine(
        repo.observeQuests(), repo.observeDecisions(), repo.observeXp(),
        app.settings.prefs, ticker,
    ) { q, d, x, p, now -> Base(q, d, x, p, now) }

    /**
     * The usage day is taken from LocalDate.now in Time.zone once, when this flow is built.
     */
    private val extras: Flow<Extras> = combine(
        repo.observeUsage(LocalDate.now(Time.zone).toString()),
        repo.observeOutboxCount(), SyncEngine.status,
        repo.observeAnswered(), swaps,
    ) { u, o, s, a, sw -> Extras(u, o, s, a, sw) }

    /** UiState = lokalne + serwerowe (PlanCache) + kody BO. */
    val state: StateFlow<UiState> = combine(
        base, extras, PlanCache.state, CodesCache.state,
    ) { b, e, pc, codes -> build(b, e, pc, codes) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    /** Otwarta lista alternatyw (null = zamknięta). */
    val swapUi = MutableStateFlow<SwapUi?>(null)

    /** Otwarta propozycja podziału zadania (null = nie pokazuj). */
    data class StepsUi(
        val quest: Quest,
        val steps: List<Pair<String, Int>>,
        val loading: Boolean,
        val message: String? = null,
        val fromHint: Boolean = false,
    )

    /** Dzisiejsze przesunięcia per zadanie (z Repository). */
    private fun refreshSwaps() =
        viewModelScope.launch { swaps.value = repo.swapsToday() }

    // Na starcie: odśwież przesunięcia, wypchnij kolejkę i pobierz plan.
    init {
        // Both calls launch independent coroutines, and neither waits for the other.
        refreshSwaps()
        pushAndRefresh()
    }

    /** Wypycha kolejkę wyjściową i pobiera świeży plan z serwera. */
    private fun pushAndRefresh() =
        viewModelScope.launch {
            // The outbox is flushed before the plan is fetched, so a plan fetched afterwards can
            // include what was just pushed. Each step is wrapped separately, so a failed flush
            // still lets the refresh run, and neither failure reaches the user.
            runCatching { SyncEngine.flushOutbox(app) }
            runCatching { SyncEngine.refreshPlan(app) }
        }

    /** Zadania pominięte w triażu w tej sesji. */
    val triageSkipped = MutableStateFlow<Set<String>>(emptySet())

    /** Otwarty podział zadania (propozycja do edycji). */
    val stepsUi = MutableStateFlow<StepsUi?>(null)

    /**
     * Exposes the updater's own state flow directly; checkUpdate and installUpdate report their
     * results through messages.
     */
    val update: StateFlow<Updater.State> = Updater.state

    /**
     * Depends only on its inputs except for ServerCache.state, which is read as a current value
     * and not observed, so delegation changes appear on the next recompute, at the latest on the
     * next clock tick.
     */
    private fun build(all: Base, e: Extras, pc: PlanCache.State, codes: List<CodesCache.Code>): UiState {
        // Server and game quests are removed for the local plan, chaos, realms and questions. The
        // unfiltered all.quests is still used below for the server view, deadlines, the full quest
        // list and game groups.
        val b = all.copy(quests = all.quests.filterNot { it.isServer || Games.isGame(it) })
        val ctx = DecisionEngine.Context(b.now, b.prefs.energy, e.swaps)
        // since is the start of the local day for the clock value. swapsToday counts only swaps
        // that were not undone, while askedToday below counts answers whether undone or not.
        val since = Time.startOfDay(b.now)
        val swapsToday = b.decisions.count { d -> d.action == Action.SWAP && !d.undone && d.at >= since }
        // Zadania z oczekującą propozycją przekazania nie trafiają do planu.
        val delegatedPending = ServerCache.state.value.outgoing.filter { it.pending }.map { it.questUid }.toSet()
        // Only the plan and the chaos reading use this filtered list; realms, questions and the
        // quest list still include delegated quests.
        val decisionQuests = b.quests.filterNot { it.uid in delegatedPending }
        // Liczba wątków projektowych (notatki „Projekt:…”) dla odczytu chaosu.
        val projectQuests = b.quests.filter { it.state == QuestState.OPEN && it.note?.startsWith("Projekt:") == true }
        // Counts distinct note texts, not quests: three open quests noted "Projekt:A", "Projekt:A"
        // and "Projekt:B" give 2.
        val questlines = projectQuests.mapNotNull { it.note }.distinct().size

        val askedToday = b.decisions.count { d -> d.action == Action.ANSWER && d.at >= since }
        // XP is clamped at zero before levels are computed: a sum of -2 gives the level for 0, and
        // a profession missing from the map counts as 0.
        val xpTotal = b.xp.values.sum()
        // Tylko domeny z otwartymi lub ukończonymi zadaniami.
        val realms = Realm.entries.map { r ->
            RealmState(r,
                b.quests.count { it.realm == r && (it.state == QuestState.OPEN || it.state == QuestState.ACTIVE) },
                b.quests.count { it.realm == r && it.state == QuestState.DONE })
        }.filter { it.open + it.done30 > 0 }

        // Język UI per wybrana skórka.
        val lexicon = Lexicons.of(b.prefs.skin)

        // Arguments are positional in UiState's declared order, so reordering them on either side
        // silently shifts values wherever neighbouring types match. The server view gets a uid map
        // of the server quests alone, and lunetaGames is split on commas with each entry trimmed.
        return UiState(
            b.now, b.prefs, lexicon,
            b.quests,
            DecisionEngine.plan(decisionQuests, ctx),
            Chaos.read(Chaos.Input(b.now, decisionQuests, swapsToday, questlines)),
            Progression.level(xpTotal.coerceAtLeast(0)),
            Profession.entries.associateWith { Progression.level((b.xp[it] ?: 0).coerceAtLeast(0)) },
            realms, b.decisions,
            Questions.pending(b.quests, b.now, e.answered, askedToday),
            e.usage, e.outbox, e.sync,
            serverView(pc, all.quests.filter { it.isServer }.associateBy { it.uid }, b.now),
            pc,
            Deadlines.view(all.quests.filterNot { Games.isGame(it) }, b.now),
            all.quests.filterNot { Games.isGame(it) },
            CodesCache.pending(codes, b.now),
            Games.groups(all.quests, b.now, b.prefs.lunetaGames.split(',').map { it.trim() }),
        )
    }

    /**
     * Returns null when there is no plan, when the cache is offline, or when the plan is older
     * than PlanCache.FRESH_MS, leaving the UI on the local plan.
     */
    private fun serverView(pc: PlanCache.State, local: Map<String, Quest>, now: Long): ServerView? {
        val p = pc.plan ?: return null
        // Świeżość: offline albo plan starszy niż 45 min — nie pokazujemy.
        // Zadania już zamknięte lokalnie (stan z `local`) odpadają od razu.
        if (!pc.online || now - pc.fetchedAt > PlanCache.FRESH_MS) return null
        // Swaps the plan's copy of a quest for the local one with the same uid, so a quest
        // finished or deferred on the phone shows its new state before the next fetch.
        fun fix(q: Quest): Quest = local[q.uid] ?: q
        // A quest is live unless it is done or dropped, or deferred into the future: a null
        // deferredUntil counts as 0 and passes, while one an hour ahead hides the quest.
        fun live(q: Quest): Boolean = when (q.state) {
            QuestState.DONE, QuestState.DROPPED -> false
            else -> (q.deferredUntil ?: 0L) <= now
        }
        val nowFixed = p.now.map { it.copy(quest = fix(it.quest)) }.filter { live(it.quest) }
        // Server suggestions carry score 0 with the server's reasons, and split hints are keyed by
        // quest uid. Steps get local copies but are not filtered, growth gets both, and fixedSoon
        // is passed on as received.
        return ServerView(
            nowFixed.map { DecisionEngine.Suggestion(it.quest, 0, it.reasons) },
            nowFixed.mapNotNull { it.suggestSplit?.let { s -> it.quest.uid to s } }.toMap(),
            p.fixedSoon,
            p.freeWindowMin,
            p.steps.map { (q, s) -> fix(q) to s },
            p.growth.map { fix(it) }.filter { live(it) },
            p.chaos,
            p.majster,
            pc.fetchedAt,
        )
    }

    // ---------------- akcje ----------------

    /** Otwórz listę alternatyw. */
    fun openSwap(q: Quest) = viewModelScope.launch {
        // Swap counts are reloaded before the sheet opens, so the options reflect swaps made since
        // the last refresh.
        swaps.value = repo.swapsToday()
        openSwapUi(q)
    }

    fun closeSwap() { swapUi.value = null }

    /** Alternatywy liczone na żywo z bieżącego stanu. */
    fun swapOptions(q: Quest): List<DecisionEngine.Suggestion> {
        // Uses the current snapshot and the wall clock at each call, not the state's own now, so
        // options are computed against up-to-date time and swap counts.
        val s = state.value
        return DecisionEngine.swapOptions(q, s.quests, DecisionEngine.Context(System.currentTimeMillis(), s.prefs.energy, swaps.value))
    }

    /**
     * Runs [block], refreshes the widget, then shows the returned error (or [ok]); swaps are
     * refreshed after every action, successful or not. With neither an error nor ok, nothing is
     * emitted.
     */
    private fun act(block: suspend () -> String?, ok: String? = null) = viewModelScope.launch {
        // The block runs on this coroutine, and its string result is the error, with null meaning
        // success.
        val err = block()
        // Widget refresh failures are swallowed, so they never replace the action's message.
        runCatching { NowWidget.refresh(app) }
        // refreshSwaps starts its own coroutine, so the message below may be emitted before the
        // counts update. Example: when repo.done returns null and ok is "✓ Title", "✓ Title" is
        // shown; when it returns an error text, that text is shown instead.
        refreshSwaps()
        (err ?: ok)?.let { _messages.emit(it) }
    }

    /** Szybkie dopisanie zadania jedną linią. */
    fun quickAdd(
        line: String,
        category: Category? = null,
        delegateToPartner: Boolean = false,
    ) = viewModelScope.launch {
        // Choosing a category also stores it as the last used one through updatePrefs, which
        // reschedules briefings. The line gets a tag appended, so "buy milk" with key home becomes
        // "buy milk #home".
        category?.let { setCategory(it) }
        // The category reaches the quest as its tag, which QuickAdd.parse reads.
        val err = repo.quickAdd(category?.let { "$line #${it.key}" } ?: line, addTarget(), delegateToPartner)
        // The confirmation echoes the line as typed, without the tag, and any error from the
        // repository replaces it.
        _messages.emit(err ?: "📝 $line")
    }

    fun setCategory(c: Category?) {
        // A null category stores an empty key through orEmpty.
        updatePrefs { it.copy(lastCategory = c?.key.orEmpty()) }
    }

    /**
     * Gdzie leci szybkie dopisanie: Vikunja, gdy jest adres, token i ostatni
     * sync się udał; inaczej Todoist, gdy włączony i jest token; NONE = lokalnie.
     */
    internal fun addTarget(): Repository.AddTarget {
        // Prefs and secret presence are read at call time, so the target is worked out afresh for
        // each add.
        val p = app.settings.prefs.value
        return when {
            // The first target also needs a successful last sync for that source. A source missing
            // from the status map counts as failed, so the check falls through to the next branch.
            p.vikunjaUrl.isNotBlank() && app.secrets.has(SecretStore.Key.VIKUNJA_TOKEN) &&
                SyncEngine.status.value["Vikunja"]?.ok == true -> Repository.AddTarget.VIKUNJA
            p.quickAddToTodoist && app.secrets.has(SecretStore.Key.TODOIST_TOKEN) ->
                Repository.AddTarget.TODOIST
            else -> Repository.AddTarget.NONE
        }
    }

    /** Po udanej zmianie: zadanie z serwera → wypchnij i odśwież plan, lokalne → sync. */
    private fun after(err: String?, isServer: Boolean) {
        // A failed change triggers no sync or refresh.
        if (err != null) return
        // Server quests need the outbox pushed and the plan refetched, while local quests only
        // need a sync run scheduled.
        if (isServer) pushAndRefresh() else Scheduler.syncNow(app)
    }

    /**
     * Each card action passes its repository result through after inside the block, so a sync
     * follows only a success, and act then shows that error or the emoji confirmation.
     */
    fun start(q: Quest) = act({ repo.start(q.uid).also { after(it, q.isServer) } }, "▶ ${q.title}")
    fun done(q: Quest) = act({ repo.done(q.uid).also { after(it, q.isServer) } }, "✓ ${q.title}")
    /**
     * A swap counts as a server change if either quest comes from the server.
     */
    fun swap(from: Quest, to: Quest, reason: String) =
        act({ repo.swap(from.uid, to.uid, reason).also { after(it, from.isServer || to.isServer) } }, "🔄 ${to.title}")

    /**
     * The confirmation shows the target time as formatted by Time.fmt.
     */
    fun defer(q: Quest, until: Long, reason: String) =
        act({ repo.defer(q.uid, until, reason).also { after(it, q.isServer) } }, "⏳ ${q.title} → ${Time.fmt(until)}")

    fun drop(q: Quest, reason: String) =
        act({ repo.drop(q.uid, reason).also { after(it, q.isServer) } }, "🗑️ porzucone: ${q.title}")

    /** Reguła powtarzania; null zdejmuje powtarzanie. */
    fun setRecurrence(q: Quest, rule: Recurrence?) = act({ repo.setRecurrence(q.uid, rule).also { after(it, q.isServer) } },
        "🔁 ${q.title}: ${rule?.label() ?: "bez powtarzania"}")

    fun lockTerm(q: Quest) = act({ repo.lockTerm(q.uid).also { after(it, q.isServer) } }, "🔒 ${q.title}")

    fun unlockTerm(q: Quest) = act({ repo.unlockTerm(q.uid).also { after(it, q.isServer) } }, "🔓 ${q.title}")

    fun cancelTerm(q: Quest) = act({ repo.cancelTerm(q.uid).also { after(it, q.isServer) } }, "🚫 odwołano: ${q.title}")

    /**
     * The decision carries only the quest uid, so the "aq:" prefix is the test for a server quest,
     * and a null uid counts as local.
     */
    fun undo(d: DecisionEntity) =
        act({ repo.undo(d.id).also { after(it, d.questUid?.startsWith("aq:") == true) } }, "↩ cofnięto")

    /**
     * The answer is recorded; one that names an action does it through the card actions'
     * repository calls ("przesuń na jutro": tomorrow, at the due time of day). Their error, if
     * any, replaces the confirmation.
     */
    fun answer(q: Questions.Question, a: String) = act({
        // The answer is recorded first and its result is ignored, so only the follow-up action's
        // error can replace the confirmation.
        repo.answer(q.key, q.questUid, a)
        // When no quest is found the block ends with null, leaving just the recorded answer and
        // the confirmation, and after treats it as a local change.
        val quest = repo.get(q.questUid)
        when {
            quest == null -> null
            a == "zrobione" || a == "zrobiłem" -> repo.done(quest.uid)
            // Keeps the due time of day and moves it to tomorrow in Time.zone. A quest due last
            // week at 9:00 moves to tomorrow at 9:00, not to the day after its old due date, and a
            // quest without a due time passes null as the due.
            a == "przesuń na jutro" -> repo.reschedule(quest.uid, quest.dueAt?.let {
                LocalDate.now(Time.zone).plusDays(1).atTime(Instant.ofEpochMilli(it).atZone(Time.zone).toLocalTime())
                    .atZone(Time.zone).toInstant().toEpochMilli()
            }, a, app.secrets.has(SecretStore.Key.VIKUNJA_TOKEN), caps.can("RESCHEDULE"))
            a == "porzuć" -> repo.drop(quest.uid, a)
            else -> null
        }.also { after(it, quest?.isServer == true) }
    }, "Zapisane: $a")

    /** Pomiń zadanie w triażu do końca sesji. */
    fun skipTriage(q: Quest) {
        // This is set addition, so skipping twice changes nothing; the set lives only in this
        // ViewModel and is lost with it.
        triageSkipped.value = triageSkipped.value + q.uid
    }

    // ---------------- przegląd zaległości ----------------

    /** Uprawnienia ogłoszone przez serwer. */
    internal val caps: Capabilities get() = ServerCache.state.value.caps

    /**
     * Czy termin da się zmienić: własne zadania zawsze; serwerowe, gdy serwer
     * pozwala na RESCHEDULE; lustro z Vikunji, gdy jest token.
     */
    fun canReschedule(q: Quest): Boolean =
        q.type != QuestType.FIXED && (q.source == Source.MANUAL
            || (q.isServer && caps.can("RESCHEDULE"))
            || (repo.vikunjaIdOf(q) != null && app.secrets.has(SecretStore.Key.VIKUNJA_TOKEN)))

    /** due null = „bez terminu". */
    fun reschedule(
        q: Quest, due: Long?, reason: String = "przegląd zaległości",
    ) = act({
        // Token presence and the server capability are read at the moment of the action and handed
        // to the repository together with the quest uid.
        val repoOk = app.secrets.has(SecretStore.Key.VIKUNJA_TOKEN)
        val capsOk = caps.can("RESCHEDULE")
        repo.reschedule(q.uid, due, reason, repoOk, capsOk).also { after(it, q.isServer) }
    }, "🗓 ${q.title} → ${due?.let { Time.fmt(it) } ?: "bez terminu"}")

    fun delete(
        q: Quest, reason: String = "przegląd zaległości: usunięte",
    ) = act({
        // The DELETE capability is passed along, and a refusal comes back as the error string that
        // replaces the confirmation.
        repo.delete(q.uid, reason, caps.can("DELETE")).also { after(it, q.isServer) }
    }, "🗑 ${q.title}")

    /**
     * Zbiorcza zmiana terminu albo usunięcie, po kolei dla każdego zadania;
     * odrzucone liczone w komunikacie jako „bez zmian".
     */
    fun bulk(qs: List<Quest>, due: Long?, deleteAll: Boolean) = viewModelScope.launch {
        // Runs one quest at a time in list order on a single coroutine; rejected quests are only
        // collected by title and never retried.
        var ok = 0
        val skipped = mutableListOf<String>()
        // Uprawnienia sprawdzane raz na partię.
        val capsR = caps.can("RESCHEDULE")
        val capsD = caps.can("DELETE")
        for (q in qs) {
            val err = if (deleteAll) {
                repo.delete(q.uid, "przegląd hurtowy: usunięte", capsD)
            } else {
                // Token presence is checked for each quest inside the loop, unlike the two
                // capabilities.
                repo.reschedule(q.uid, due, "przegląd hurtowy", app.secrets.has(SecretStore.Key.VIKUNJA_TOKEN), capsR)
            }
            if (err == null) ok++ else skipped += q.title
        }
        // The push, refresh and sync run after the loop even when no quest changed.
        pushAndRefresh()
        Scheduler.syncNow(app)
        val head = if (deleteAll) "🗑 usunięte: " else "🗓 nowy termin: "
        val tail = if (skipped.isEmpty()) "" else
            " · bez zmian: ${skipped.size} (termin zmienisz w źródle)"
        // Example: five quests with two rejections give "🗓 nowy termin: 3 · bez zmian: 2 (termin
        // zmienisz w źródle)"; when none is rejected, the tail is empty.
        _messages.emit(head + ok + tail)
    }

    // ---------------- partnerstwo / kolejka / kody BO ----------------

    /** Wywołanie serwera z tokenem z SecretStore; brak tokenu = błąd. */
    internal suspend fun <T> serverCall(block: (ServerApi) -> T): Result<T> {
        // The token is read once, and when it is absent the caller gets a failed Result before any
        // network work starts.
        val token = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
            ?: return Result.failure(IllegalStateException("Brak tokenu portal.example (Portale)."))
        // The call runs on the IO dispatcher through the overload that takes the token explicitly.
        return withContext(Dispatchers.IO) {
            serverCall(block, token)
        }
    }

    /** Propozycja przekazania: zadanie z serwera, gdy serwer na to pozwala. */
    fun canPropose(q: Quest): Boolean =
        q.isServer && caps.has("delegateProposals") && caps.can("DELEGATE")

    fun proposeDelegate(q: Quest, note: String?) = viewModelScope.launch {
        // A null or blank note falls back to a default text.
        val n = note?.takeIf { it.isNotBlank() } ?: "przekazanie z telefonu"
        val err = repo.delegate(q.uid, n)
        // A sync is scheduled only on success, and an error is shown as returned.
        if (err == null) {
            Scheduler.syncNow(app)
            _messages.emit("🤝 Propozycja przekazania: ${q.title} — zostaje u Ciebie, dopóki odbiorca nie przyjmie")
        } else _messages.emit(err)
    }

    /** Odpowiedź na propozycję przejęcia zadania. */
    fun respondProposal(p: Proposal, accept: Boolean) = viewModelScope.launch { respondProposal(accept, p) }

    fun pullOverdue() = viewModelScope.launch {
        // Shows whatever summary text SyncEngine returns.
        _messages.emit(SyncEngine.pullOverdue(app))
    }

    /** Kod z BO: oznacz jako wpisany i zgłoś go przez kolejkę wyjściową. */
    fun redeemCode(c: CodesCache.Code) = viewModelScope.launch {
        // The code is marked locally first, then queued as a JSON object holding game and code for
        // the outbox target.
        CodesCache.markRedeemed(app, c.game, c.code)
        val payload = buildJsonObject {
            put("game", c.game); put("code", c.code)
        }
        repo.enqueue(OutboxTarget.WELTETEC_LUNETA, "code", payload)
        _messages.emit("🎟 ${c.code} — zapisane jako wpisany")
        // The sync is scheduled after the enqueue, so the queued entry already exists when the
        // sync starts.
        Scheduler.syncNow(app)
    }

    fun openSplit(q: Quest) {
        // propozycja startowa: jeden pusty krok na 15 min, do ręcznej edycji
        stepsUi.value = StepsUi(q, listOf("" to 15), loading = false)
    }

    /** Podpowiedź kroków z serwera; pusta odpowiedź = jeden pusty krok. */
    fun openHint(q: Quest) = viewModelScope.launch {
        // The sheet opens at once in loading state with no steps, and is then replaced whole with
        // the hint's steps and message.
        stepsUi.value = StepsUi(q, emptyList(), loading = true, fromHint = true)
        val r = SyncEngine.hint(app, q.uid)
        // An empty hint becomes a single blank 15-minute step, so the editor always has a row.
        val steps = r.steps.ifEmpty { listOf("" to 15) }
        stepsUi.value = StepsUi(q, steps, loading = false, message = r.message, fromHint = true)
    }

    /**
     * Zatwierdzenie podziału. Zadanie z serwera: najpierw zapis kroków na
     * serwerze; inaczej kroki lądują jako osobne zadania przez szybkie dopisanie.
     */
    fun saveSteps(q: Quest, steps: List<Pair<String, Int>>) = viewModelScope.launch {
        // The sheet closes before any network work, so a slow server save leaves no editor open.
        closeSteps()
        if (q.isServer) {
            val r = SyncEngine.split(app, q.uid, steps)
            // An unsaved server split falls through to the local path below, so the steps are
            // still created.
            if (r.saved) {
                _messages.emit("✂ ${q.title}: ${steps.size} kroków zapisanych na serwerze")
                return@launch
            }
        }
        // Each step becomes a quick-add line made of title, minutes and realm tag: ("Call", 20) in
        // the home realm gives "Call 20m #dom", and the personal realm's empty tag leaves a
        // trailing space that trim removes.
        val tag = realmTag(q.realm)
        val target = addTarget()
        for ((title, min) in steps) {
            // Errors from each add are ignored, and the message counts every step requested.
            repo.quickAdd("$title ${min}m $tag".trim(), target)
        }
        // A sync is scheduled only when the steps went to an external target.
        if (target != Repository.AddTarget.NONE) Scheduler.syncNow(app)
        _messages.emit("✂ Dodano ${steps.size} kroków dla „${q.title}”")
    }

    fun closeSteps() { stepsUi.value = null }

    /**
     * Posts any text to the shared message stream.
     */
    fun say(msg: String) = viewModelScope.launch { _messages.emit(msg) }

    /** Komunikaty innych ekranów (np. WorkViewModel) trafiają do tego samego paska. */
    fun snackbarCollector() = FlowCollector<String> { _messages.emit(it) }

    /** Usuwa wskazane dane zebrane przez LifeEngine. */
    fun forgetLife(what: String) = viewModelScope.launch {
        // The message is emitted after forget returns.
        LifeEngine.forget(app, what)
        _messages.emit("Usunięto dane: $what")
    }

    // ---------------- sterowanie ----------------

    fun setEnergy(e: Energy) {
        // Energy changes go straight to settings, without the briefing rescheduling that
        // updatePrefs adds.
        app.settings.update { it.copy(energy = e) }
    }
    fun updatePrefs(f: (Prefs) -> Prefs) {
        app.settings.update(f)
        // Every prefs change reschedules briefings, whichever field changed.
        Scheduler.scheduleBriefings(app)
    }
    fun setSecret(k: SecretStore.Key, v: String?) {
        // The secret is written synchronously, and only the message is launched.
        app.secrets.put(k, v)
        viewModelScope.launch {
            // A null or blank value is reported as removal of the key.
            _messages.emit(if (v.isNullOrBlank()) "Usunięto ${k.name}" else "Zapisano ${k.name} (Keystore)")
        }
    }
    fun hasSecret(k: SecretStore.Key) = app.secrets.has(k)

    /**
     * The message is taken from Updater.state after check completes, and nothing is shown if it
     * holds none.
     */
    fun checkUpdate() = viewModelScope.launch { Updater.check(app); Updater.state.value.message?.let { _messages.emit(it) } }
    /**
     * Only a non-null result from downloadAndInstall is shown.
     */
    fun installUpdate(r: Updates.Release) =
        viewModelScope.launch { Updater.downloadAndInstall(app, r)?.let { _messages.emit(it) } }

    /** Sync na żądanie: najpierw lokalny tick, potem sieć; na końcu lista źródeł z błędem. */
    fun syncNow() = viewModelScope.launch {
        // The progress message is emitted first, then both sync steps run in order on this
        // coroutine.
        _messages.emit("Synchronizacja…")
        SyncEngine.tickLocal(app); SyncEngine.syncNetwork(app)
        // Failures are read from the whole status map after the run, and the message lists each
        // failing source name.
        val bad = SyncEngine.status.value.values.filter { !it.ok }
        _messages.emit(if (bad.isEmpty()) "Synchronizacja OK" else "Problemy: " + bad.joinToString { it.source })
    }

    // ---------------- gemini chat ----------------

    /** Stan arkusza czatu z Gemini; focusQuest = zadanie, o które pytamy. */
    data class GeminiUi(
        val visible: Boolean = false,
        val focusQuest: Quest? = null,
        val initialDraft: String = "",
        val busy: Boolean = false,
        val turns: List<GeminiBridge.Turn> = emptyList(),
        /** Klucze akcji już zastosowanych w tej sesji. */
        val appliedKeys: Set<String> = emptySet(),
        val error: String? = null,
        /** Wynik ostatniego pingu. */
        val pingStatus: String? = null,
        /** id propozycji → status decyzji („…", „✓ zlecone…", „✗ odrzucone"). */
        val agentTasks: Map<String, String> = emptyMap(),
    )

    /**
     * Every chat function below updates this state by copying its current value.
     */
    val geminiUi = MutableStateFlow(GeminiUi())

    fun openGemini(focus: Quest? = null, draft: String = "") {
        val cur = geminiUi.value
        /**
         * A new focus wins; without one, the existing focus is kept only while the sheet is
         * already open, so reopening a closed sheet starts unfocused. A blank draft keeps the
         * previous draft, and any old error is cleared.
         */
        geminiUi.value = cur.copy(
            visible = true,
            focusQuest = focus ?: if (cur.visible) cur.focusQuest else null,
            // `initialDraft` tylko wypełnia pole tekstowe, nic nie wysyła.
            initialDraft = draft.ifBlank { cur.initialDraft },
            error = null,
        )
    }

    fun clearGeminiFocus() { geminiUi.value = geminiUi.value.copy(focusQuest = null) }

    fun clearGemini() {
        val cur = geminiUi.value
        // Resets the conversation, applied keys, agent task states and error, keeping only
        // visibility, focus and the last ping result.
        geminiUi.value = GeminiUi(visible = cur.visible, focusQuest = cur.focusQuest,
            pingStatus = cur.pingStatus)
    }

    fun closeGemini() {
        // Hides the sheet and clears draft and error but keeps the turns and focus, so reopening
        // shows the same conversation.
        geminiUi.value = geminiUi.value.copy(visible = false, initialDraft = "", error = null)
    }

    /** Migawka stanu aplikacji dla Gemini. */
    private fun buildGeminiSnapshot(focus: Quest?): GeminiBridge.AppSnapshot {
        val s = state.value
        val server = s.server
        // Prefers the fresh server view when there is one, else the local plan, and the free
        // window and chaos score follow the same choice.
        val nowQuests = (server?.now ?: s.plan.now).map { it.quest }
        val openQuests = s.allQuests.filter { it.state == QuestState.OPEN || it.state == QuestState.ACTIVE }
        // Capabilities are read once, so features and actions come from the same value.
        val c = caps
        return GeminiBridge.AppSnapshot(
            System.currentTimeMillis(),
            s.prefs.energy,
            s.prefs.skin,
            server != null,
            if (server != null) server.freeWindowMin else s.plan.freeWindowMin,
            server?.chaos?.score ?: s.chaos.value,
            focus,
            nowQuests,
            openQuests,
            c.features,
            c.actions,
        )
    }

    /**
     * Sends the prompt, the conversation history and an app snapshot to Gemini and
     * appends the reply to the conversation, or shows the error.
     */
    fun askGemini(prompt: String) = viewModelScope.launch {
        val clean = prompt.trim()
        // A blank prompt or a request still in flight ends here without any feedback; busy is the
        // only guard against overlapping requests.
        if (clean.isEmpty() || geminiUi.value.busy) return@launch
        val p = app.settings.prefs.value
        val weltetecToken = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
        // Without a direct URL the gateway token is required.
        if (p.geminiUrl.isBlank() && weltetecToken.isNullOrBlank()) {
            geminiUi.value = geminiUi.value.copy(
                error = "Brak adresu API Gemini (lub tokenu companion.example) — skonfiguruj go w zakładce Wrota / Portale."
            )
            return@launch
        }
        val focus = geminiUi.value.focusQuest
        // The snapshot and history are taken before the user turn is appended, so the client
        // receives the earlier turns as history and this prompt on its own.
        val snapshot = buildGeminiSnapshot(focus)
        val history = geminiUi.value.turns
        // The user turn is shown at once and stays even if the request fails.
        geminiUi.value = geminiUi.value.copy(
            busy = true,
            error = null,
            turns = history + GeminiBridge.Turn(role = "user", text = clean)
        )
        // Building the client and sending the request both run on IO inside runCatching, so an
        // exception becomes the error text below instead of ending the coroutine.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                GeminiClient(
                    primaryUrl = p.geminiUrl,
                    fallbackUrl = p.geminiFallbackUrl,
                    apiKey = app.secrets.get(SecretStore.Key.GEMINI_KEY),
                    model = p.geminiModel,
                    weltetecUrl = p.weltetecUrl,
                    weltetecToken = weltetecToken
                ).ask(
                    snapshot = snapshot,
                    includeQuests = p.geminiContextQuests,
                    history = history,
                    prompt = clean
                )
            }
        }
        // On success the turn's endpoint label holds source and timing, e.g. "label · 840 ms".
        result.onSuccess { gr ->
            val reply = GeminiBridge.Turn(
                role = "assistant",
                text = gr.reply.text,
                actions = gr.reply.actions,
                endpointLabel = gr.sourceLabel + " · " + gr.durationMs + " ms",
                model = gr.reply.model ?: p.geminiModel,
                proposedTask = gr.reply.proposedTask
            )
            // Appends to the current turns, not to the captured history, so the user turn added
            // above is kept; a reply without a model name falls back to the configured model.
            geminiUi.value = geminiUi.value.copy(
                busy = false,
                turns = geminiUi.value.turns + reply
            )
        }.onFailure { e ->
            geminiUi.value = geminiUi.value.copy(busy = false, error = e.message ?: "Błąd wywołania Gemini.")
        }
    }

    /**
     * Decyzja o zadaniu agenta wysyłana przez [serverCall]; nieudana wysyłka
     * zdejmuje stan, więc można zdecydować ponownie.
     */
    fun decideAgentTask(p: GeminiBridge.AgentTaskProposal, confirm: Boolean) =
        viewModelScope.launch {
            // Any entry for the proposal, including the in-flight "…", blocks a second decision on
            // it.
            if (geminiUi.value.agentTasks[p.id] != null) return@launch
            geminiUi.value = geminiUi.value.copy(
                agentTasks = geminiUi.value.agentTasks + (p.id to "…"),
            )
            val r = serverCall { it.agentTaskDecision(p.id, if (confirm) "confirm" else "reject") }
            // On success the server's status text is shown, or the proposal title if none came
            // back.
            r.onSuccess { status ->
                val msg = if (confirm) "✓ zlecone: ${status ?: p.title}" else "✗ odrzucone"
                geminiUi.value = geminiUi.value.copy(
                    agentTasks = geminiUi.value.agentTasks + (p.id to msg),
                )
                _messages.emit(msg)
            }.onFailure { e ->
                geminiUi.value = geminiUi.value.copy(agentTasks = geminiUi.value.agentTasks - p.id)
                _messages.emit("Nie wysłano decyzji: ${GeminiBridge.AgentTaskProposal.errorText(e)}")
            }
        }

    fun pingGemini() = viewModelScope.launch {
        val p = app.settings.prefs.value
        val weltetecTok = app.secrets.get(SecretStore.Key.WELTETEC_TOKEN)
        // Bez adresu API i bez tokenu nie ma czym się połączyć.
        if (p.geminiUrl.isBlank() && weltetecTok.isNullOrBlank()) {
            val msg = "Wpisz adres API Gemini albo zapisz token portal.example we Wrotach."
            geminiUi.value = geminiUi.value.copy(pingStatus = msg)
            _messages.emit(msg)
            return@launch
        }
        // A progress text is set first, so the sheet shows that the check is running.
        geminiUi.value = geminiUi.value.copy(pingStatus = "Sprawdzam połączenie z Gemini…")
        // The ping result is produced on IO, then shown both in the sheet and as a message.
        val msg = withContext(Dispatchers.IO) { pingGeminiMessage(p, weltetecTok) }
        geminiUi.value = geminiUi.value.copy(pingStatus = msg)
        _messages.emit(msg)
    }

    // ---------------- lookup helpery ----------------

    /** Zadanie po uid: z pełnej listy albo zadanie w fokusie czatu. */
    private fun findQuest(uid: String): Quest? =
        state.value.allQuests.firstOrNull { it.uid == uid }
            ?: geminiUi.value.focusQuest?.takeIf { it.uid == uid }

    /** Etykieta domeny dopisywana do szybkiego dodania. */
    private fun realmTag(r: Realm): String = when (r) {
        // Each realm maps to one fixed tag, and PERSONAL maps to an empty tag that the quick-add
        // lines trim away.
        Realm.HOME -> "#dom"
        Realm.WORK -> "#praca"
        Realm.WEB -> "#www"
        Realm.TRADE -> "#granulat"
        Realm.FAMILY -> "#rodzina"
        Realm.HEALTH -> "#zdrowie"
        Realm.GAMING -> "#gry"
        Realm.PERSONAL -> ""
    }

    /** Zastosowanie akcji zaproponowanej przez Gemini; każda tylko raz na sesję. */
    fun applyGeminiAction(a: GeminiBridge.ProposedAction) = viewModelScope.launch {
        // The key is marked as applied before the action runs, so a failed action or one naming a
        // missing quest cannot be repeated in this session either.
        if (a.key in geminiUi.value.appliedKeys) return@launch
        geminiUi.value = geminiUi.value.copy(appliedKeys = geminiUi.value.appliedKeys + a.key)
        // Most branches call the public action functions, which launch their own coroutines, so
        // their confirmations arrive independently of this one.
        when (a) {
            is GeminiBridge.ProposedAction.AddQuest -> quickAdd(a.line)
            is GeminiBridge.ProposedAction.StartQuest -> {
                val q = findQuest(a.questUid)
                // Quests are looked up in the full list first, then in the chat's focus quest; an
                // unknown uid only produces a message.
                if (q != null) start(q) else _messages.emit("Nie znaleziono zadania ${a.questUid}")
            }
            is GeminiBridge.ProposedAction.DoneQuest -> {
                val q = findQuest(a.questUid)
                if (q != null) done(q) else _messages.emit("Nie znaleziono zadania ${a.questUid}")
            }
            is GeminiBridge.ProposedAction.DeferQuest -> {
                val q = findQuest(a.questUid)
                if (q != null) defer(q, a.untilMs, a.reason) else _messages.emit("Nie znaleziono zadania ${a.questUid}")
            }
            is GeminiBridge.ProposedAction.RescheduleQuest -> {
                val q = findQuest(a.questUid)
                if (q != null) reschedule(q, a.dueMs, a.reason) else _messages.emit("Nie znaleziono zadania ${a.questUid}")
            }
            is GeminiBridge.ProposedAction.DropQuest -> {
                val q = findQuest(a.questUid)
                if (q != null) drop(q, a.reason) else _messages.emit("Nie znaleziono zadania ${a.questUid}")
            }
            is GeminiBridge.ProposedAction.SplitQuest -> {
                // Follows the same flow as saveSteps, except that the quest may be unknown: then
                // no server save is tried, the steps get no realm tag, and the message uses the
                // title from the action.
                val q = findQuest(a.questUid)
                // Zadanie z serwera: najpierw próba zapisu kroków na serwerze.
                if (q != null && q.isServer) {
                    val r = SyncEngine.split(app, q.uid, a.steps)
                    if (r.saved) {
                        _messages.emit("✂ ${q.title}: ${a.steps.size} kroków zapisanych na serwerze")
                        return@launch
                    }
                }
                // W przeciwnym razie kroki lądują jako osobne zadania przez szybkie dopisanie.
                val tag = q?.let { realmTag(it.realm) } ?: ""
                val target = addTarget()
                for ((stTitle, stMin) in a.steps) {
                    repo.quickAdd("$stTitle ${stMin}m $tag".trim(), target)
                }
                if (target != Repository.AddTarget.NONE) Scheduler.syncNow(app)
                _messages.emit("✂ Dodano ${a.steps.size} kroków dla „${a.title}”")
            }
            is GeminiBridge.ProposedAction.CreateNote -> {
                // The note is created with an empty list, and a queued note also schedules a sync.
                NotesStore.create(
                    app, a.text, emptyList(),
                    questUid = a.questUid, category = a.category, queued = a.queued,
                )
                if (a.queued) Scheduler.syncNow(app)
                _messages.emit("📝 Zapisano notatkę" + if (a.queued) " → kolejka portal.example" else "")
            }
            is GeminiBridge.ProposedAction.SetEnergy -> {
                // Goes through setEnergy, so briefings are not rescheduled.
                setEnergy(a.energy)
                _messages.emit("⚡ Energia: ${a.energy.name}")
            }
            // Runs the same full sync as the sync button, with its own progress and result
            // messages.
            GeminiBridge.ProposedAction.SyncNow -> syncNow()
        }
    }

    /**
     * Launches one coroutine per action in list order. When called on the main thread, a key
     * repeated in the list is applied only once, because each launch checks and marks appliedKeys
     * before its first suspension point.
     */
    fun applyAllGeminiActions(actions: List<GeminiBridge.ProposedAction>) {
        for (action in actions) applyGeminiAction(action)
    }
}
