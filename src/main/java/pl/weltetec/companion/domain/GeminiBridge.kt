/*
 * Builds a chat-completions request from a snapshot of the app's state and turns the model's reply
 * into actions that the user confirms. buildRequestBody puts systemPrompt first, with the
 * buildContext summary and its per-quest lines embedded, then up to eight history turns, then the
 * new prompt, masking free text through sanitizeText. parseResponse extracts the reply content and
 * reads either a whole JSON object or fenced json blocks. It maps each entry through parseAction
 * into a ProposedAction. chatUrl normalises the endpoint, and the object keeps no mutable state
 * beyond its precompiled patterns.
 */
package pl.weltetec.companion.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pl.weltetec.companion.integrations.Http
import pl.weltetec.companion.integrations.HttpError
import pl.weltetec.companion.integrations.bool
import pl.weltetec.companion.integrations.get
import pl.weltetec.companion.integrations.int
import pl.weltetec.companion.integrations.str

/**
 * "Most" do modelu Gemini 3.8 Flash:
 * - kontekst z telefonu + prompt -> model proponuje akcje (dodaj / rozbij / odłóż /
 *   zacznij / ukończ / ...), które użytkownik zatwierdza w aplikacji.
 * - Kontekst jest sanityzowany (kody odbioru, tokeny, telefony lecą do [ukryte]).
 */
object GeminiBridge {

    /** Domyślny model mostu. */
    const val DEFAULT_MODEL = "gemini-3.8-flash-high"

    // -------------------------------------------------------------- klient

    /** Normalizuje baseUrl → pełny endpoint OpenAI chat/completions. */
    fun chatUrl(baseUrl: String): String {
        // Trailing slashes are stripped first, so a base ending in "/v1/" still hits the "/v1"
        // case below; several trailing slashes are all removed.
        val clean = baseUrl.trim().trimEnd('/')
        // A blank base URL fails here with IllegalArgumentException carrying this message, before
        // any request is built.
        require(clean.isNotEmpty()) { "Brak adresu API Gemini (ustaw we Wrotach)." }
        // Branches are checked top to bottom. A base ending in "/v1" becomes
        // ".../v1/chat/completions", and anything unrecognised, such as a bare host, gets
        // "/v1/chat/completions" appended.
        return when {
            clean.endsWith("/v1/chat/completions") -> clean
            clean.endsWith("/chat/completions") -> clean
            // This path is returned unchanged rather than having a chat/completions suffix
            // appended.
            clean.endsWith("/api/companion/gemini") -> clean
            clean.endsWith("/v1") -> "$clean/chat/completions"
            else -> "$clean/v1/chat/completions"
        }
    }

    /**
     * The patterns are applied in list order, and each match becomes "[ukryte]". The phone pattern
     * matches 9–15 characters that start and end with a digit and are not next to another digit.
     * For example, "600 123 456" is hidden, but "12345678" (8 digits) and a date such as
     * "2026-03-15" are not.
     */
    private val secretPatterns = listOf(
        // Kody odbioru, tokeny (lnt_/tk_/lt_) i nagłówki Bearer.
        Regex("(?i)kod\\s+odbioru\\s*:\\s*\\S+"),
        Regex("\\b(lnt|tk|lt)_[A-Za-z0-9_-]{6,}\\b"),
        Regex("(?i)bearer\\s+[A-Za-z0-9._-]+"),
        // Numery telefonów: cały ciąg cyfr ze spacjami/myślnikami zastępowany znacznikiem.
        Regex("(?<!\\d)(?!\\d{4}-\\d\\d-\\d\\d(?!\\d))\\+?\\d[\\d -]{7,13}\\d(?!\\d)"),
    )

    // Blok ```json { ... } ``` w odpowiedzi modelu; grupa 1 to sam obiekt JSON.
    private val fencedJsonRegex = Regex("```(?:json)?\\s*(\\{[\\s\\S]*?\\})\\s*```", RegexOption.IGNORE_CASE)

    /**
     * fold feeds the output of each pattern into the next. For example, "Bearer abc.def kod
     * odbioru: 1234" becomes "[ukryte] [ukryte]": the pickup-code pattern masks "kod odbioru:
     * 1234" and the bearer pattern masks "Bearer abc.def". Only the ends are trimmed, so inner
     * spacing is kept.
     */
    fun sanitizeText(input: String): String {
        val out = secretPatterns.fold(input) { acc, rx -> acc.replace(rx, "[ukryte]") }
        return out.trim()
    }

    fun sanitizeQuestNote(note: String?): String? {
        if (note.isNullOrBlank()) return null
        // A note naming a pickup code is dropped whole instead of masked, so none of its text
        // reaches the model. This check needs exactly one space before the colon; other spacings
        // are still masked by the first pattern in sanitizeText.
        if (note.contains("kod odbioru:", ignoreCase = true)) return null
        // If masking leaves only whitespace, the result is null, so formatQuestLine omits the
        // notatka field.
        return sanitizeText(note).takeIf { it.isNotBlank() }
    }

    // -------------------------------------------------------------- kontekst

    /** Snapshot aplikacji przekazywany do modelu. */
    data class AppSnapshot(
        val nowMs: Long,
        val energy: Energy = Energy.NORMAL,
        val skin: Skin = Skin.FANTASY,
        val online: Boolean = false,
        val freeWindowMin: Int? = null,
        val chaosScore: Int = 0,
        val focusQuest: Quest? = null,
        val nowQuests: List<Quest> = emptyList(),
        val openQuests: List<Quest> = emptyList(),
        val serverFeatures: Set<String> = emptySet(),
        val serverActions: Set<String> = emptySet(),
    )

    /** Kompaktowe, LLM-przyjazne streszczenie aktualnego stanu aplikacji. */
    fun buildContext(s: AppSnapshot, includeQuests: Boolean): String = buildString {
        /**
         * Epoch milliseconds are converted to the zone in Time.zone; hour and minute are
         * zero-padded, so 9:05 prints as "09:05".
         */
        val zdt = Instant.ofEpochMilli(s.nowMs).atZone(Time.zone)
        appendLine("Czas: ${zdt.toLocalDate()} ${"%02d:%02d".format(zdt.hour, zdt.minute)} (${Time.zone.id})")
        /**
         * The online flag only selects which plan-mode text the model sees.
         */
        appendLine("Tryb planu: ${if (s.online) "online (wspólny silnik companion-hub.example)" else "offline (lokalny silnik DecisionEngine)"}")
        appendLine("Energia: ${s.energy.name} · Chaos: ${s.chaosScore}% · Skórka: ${s.skin.name}")
        /**
         * The line is written whenever freeWindowMin is non-null, including a value of 0.
         */
        s.freeWindowMin?.let { appendLine("Wolne okno do najbliższego stałego wydarzenia (FIXED): $it min") }
        /**
         * Sets are sorted before joining, so the line does not depend on set iteration order. It
         * is omitted only when both sets are empty.
         */
        if (s.serverFeatures.isNotEmpty() || s.serverActions.isNotEmpty()) {
            appendLine(
                "companion-hub.example API v2: funkcje=${s.serverFeatures.sorted().joinToString(",")} " +
                    "akcje=${s.serverActions.sorted().joinToString(",")}"
            )
        }

        /**
         * The focus quest is written before the includeQuests check, so it appears even when the
         * quest lists are switched off. It is also printed again under TERAZ if it is among the
         * first five nowQuests.
         */
        s.focusQuest?.let {
            appendLine()
            appendLine("Wybrane zadanie (fokus):")
            appendLine(formatQuestLine(it))
        }

        if (includeQuests) {
            if (s.nowQuests.isNotEmpty()) {
                appendLine()
                // The header shows the full count while only five lines follow. With 8 now-quests
                // the header reads "(8)" and lists five.
                appendLine("Propozycje TERAZ (${s.nowQuests.size}):")
                s.nowQuests.take(5).forEach { appendLine(formatQuestLine(it)) }
            }
            // Only the five listed above are excluded here, so quests past the fifth are listed
            // with the rest.
            val reszta = s.openQuests.filter { q ->
                s.nowQuests.take(5).none { it.uid == q.uid } && s.focusQuest?.uid != q.uid
            }
            // The header counts every remaining quest but at most 30 are listed; with 45
            // remaining, the header says 45 and 30 lines follow.
            if (reszta.isNotEmpty()) {
                appendLine()
                appendLine("Pozostałe otwarte zadania (${reszta.size}, pokazano do 30):")
                reszta.take(30).forEach { appendLine(formatQuestLine(it)) }
            }
        } else {
            // Only the quest lists are replaced by this notice; time, energy, server capabilities
            // and the focus quest are still sent.
            appendLine("Lista zadań wyłączona przełącznikiem prywatności we Wrotach.")
        }
    }.trim()

    // -------------------------------------------------------------- prompt

    fun systemPrompt(s: AppSnapshot, includeQuests: Boolean): String = """
Jesteś wbudowanym mostem Gemini 3.8 Flash w aplikacji Android „Companion” (Companion Hub).
Odpowiadasz po polsku, konkretnie, zwięźle i bez lania wody (styl terminalowy, pod ADHD/spektrum: jasna kolejność, małe kroki, zero poczucia winy).

TWOJE DWA ZADANIA:
1. Wyjaśniać opcje, skróty i działanie aplikacji Companion prosto w aplikacji.
2. Pomagać w nieprzewidzianych sytuacjach i wykonywać rzeczy w aplikacji przez proponowane akcje (`actions`), które użytkownik zatwierdza jednym dotknięciem.

JAK DZIAŁA COMPANION (ŚCIĄGA OPCJI):
- Zakładka „Teraz”:
  - Pokazuje maksymalnie 3 propozycje na TERAZ dobrane do wolnego okna czasu (przed najbliższym FIXED) i poziomu energii (niska / normalna / wysoka).
  - Pole „$ szybki quest” rozumie po polsku:
    · daty i godziny: `dziś`, `jutro`, `pojutrze`, dni tygodnia (`w poniedziałek`…), `za 3 dni`, `do 15.10`, `o 18`, `o 17:30`;
    · czas trwania: `5m`, `15m`, `25m`, `45m`, `1h`, `2h`;
    · obszary: `#dom`, `#praca`, `#www`, `#granulat`, `#rodzina`, `#zdrowie`, `#gry`;
    · typy: `!fixed` (stałe w kalendarzu, nieprzesuwalne), `!czeka` (WAITING — czeka na kogoś, nie wchodzi do TERAZ), `!opcja` (OPTIONAL — miłe do zrobienia);
    · priorytet: `p1` (zwykłe) .. `p4` (pilne) albo `!!` / `!!!`.
  - Przycisk „💡 luźna notatka” pod szybkim dodawaniem tworzy notatkę (kategorie: `dom`, `projekty`, `praca`, `pomysly`) z opcją „📤 do kolejki na companion-hub.example”.
  - Na karcie zadania: `▶ Zacznij`, `✓ Zrobione`, `🔄 Zamień` / `✋ Nie chcę teraz` (proponuje zamienniki lub pierwszy mały krok), `⏳ Później` (odkłada przed termin), `🚫 Porzuć` (z powodem do Kroniki), `✂ Rozbij` i `💡 Podpowiedź` (dla zadań `aq:` z serwera), `📎` (notatka ze zdjęciem/wideo/głosem/plikiem), `⚡ Gemini`.
- Zakładka „Terminy”:
  - Kubełki: Po terminie / Dziś / Jutro / Ten tydzień / Do 2 tygodni.
  - „Przejrzyj zaległe” (po jednym: zrobione, nowy termin, usuń, pomiń) albo „☰ hurtem” (wspólny nowy termin lub usunięcie wielu naraz).
  - „⬇ pobierz zaległe z companion-hub.example” pobiera zaległe z Companion API v2.
  - Na dole: kody do gier z Lunety (`/api/luneta/codes`) z kopiowaniem i „✓ wpisany”.
- Zakładka „Questy / Zadania”: wszystkie otwarte zadania z filtrem po obszarze.
- Zakładka „Życie” (4 podwidoki):
  - `Dzień`: lokalne czujniki (sen, kroki, samopoczucie, propozycje z SMS, połączenia z pytaniem „co ustaliliście?”, oś miejsc) i wnioski z 30 dni. Dane Życia są ściśle prywatne i NIGDY nie trafiają do LLM.
  - `Notatki`: notatki tekstowe i głosowe, zdjęcia, wideo, PDF-y oraz stan wysyłki do kolejki companion-hub.example (`czeka` / `w kolejce` / `przyjęte → zadanie`).
  - `Kronika`: pełna historia decyzji z powodem i przyciskiem `↩ cofnij` (odwraca decyzję lokalnie i na serwerze).
  - `Świat`: poziomy Majster / Adept / Esper i postęp w obszarach.
- Zakładka „Portale / Wrota”:
  - Konfiguracja companion-hub.example (`lnt_…`), Vikunji (`time.companion-hub.example`, `tk_…`), Todoist, Leantime, czujników Życia (każdy z przyciskiem „zapomnij”), aktualizacji APK z Forgejo (`git.companion-hub.example`), skórek (`Fantasy`, `Kowadło`, `Terminal`), godzin raportów i mostu Gemini.

PROPONOWANIE AKCJI W APLIKACJI:
Gdy użytkownik chce coś zrobić (np. dodać zadanie, rozbić coś na małe kroki, zapisać notatkę/pomysł do kolejki companion-hub.example, zacząć/ukończyć/odłożyć/zmienić termin/porzucić zadanie, zmienić energię albo zsynchronizować), na końcu odpowiedzi dołącz blok ```json z tablicą `actions`:

```json
{
  "actions": [
    {"kind": "add_quest", "line": "jutro o 18 kupić taśmę izolacyjną 15m #dom p2"},
    {"kind": "start", "questUid": "aq:812", "title": "Oferta granulatu"},
    {"kind": "done", "questUid": "aq:812", "title": "Oferta granulatu"},
    {"kind": "defer", "questUid": "aq:812", "title": "Oferta granulatu", "minutesFromNow": 120, "reason": "nie teraz"},
    {"kind": "reschedule", "questUid": "aq:812", "title": "Oferta granulatu", "dueIso": "2026-10-14T10:00", "reason": "nowy plan"},
    {"kind": "drop", "questUid": "aq:812", "title": "Oferta granulatu", "reason": "nieaktualne"},
    {"kind": "split", "questUid": "aq:900", "title": "Półka", "steps": [{"title": "zmierzyć wnękę", "estimateMin": 10}, {"title": "przyciąć deski", "estimateMin": 20}]},
    {"kind": "note", "text": "Sprawdzić ofertę transportu", "category": "praca", "queued": true},
    {"kind": "energy", "level": "LOW"},
    {"kind": "sync"}
  ]
}
```
Zasady dla `actions`:
- Dodawaj tylko te akcje, które wynikają z prośby użytkownika. Jeśli użytkownik tylko pyta o opcję lub radę, nie dodawaj bloku `actions` (albo zostaw pusty).
- Dla zadań spoza serwera (UID bez prefiksu `aq:`), gdy użytkownik prosi o rozbicie na kroki, możesz użyć `"kind": "split"` (z istniejącym `questUid`) ALBO kilku `"kind": "add_quest"` ze składnią szybkiego dodawania.
- Nie wymyślaj nieistniejących `questUid` — używaj wyłącznie UID z kontekstu poniżej.

AKTUALNY KONTEKST APLIKACJI:
${buildContext(s, includeQuests)}
""".trimIndent()

    /** Ciało żądania chat/completions: prompt systemowy, do 8 ostatnich tur i pytanie użytkownika. */
    fun buildRequestBody(
        model: String,
        snapshot: AppSnapshot,
        includeQuests: Boolean,
        history: List<Turn>,
        userPrompt: String,
    ): JsonObject = buildJsonObject {
        // A blank model name falls back to DEFAULT_MODEL; any other value is passed through
        // untrimmed.
        put("model", model.ifBlank { DEFAULT_MODEL })
        put("temperature", 0.3)
        // Message order is system prompt, then history oldest-first, then the new prompt, so the
        // current question is always the last message.
        put("messages", buildJsonArray {
            add(buildJsonObject {
                put("role", "system")
                put("content", systemPrompt(snapshot, includeQuests))
            })
            // takeLast(8) keeps the most recent eight turns in their original order; with 12
            // turns, turns 5–12 are sent. Only each turn's role and text are sent; its actions,
            // model and proposal stay local.
            history.takeLast(8).forEach { t ->
                add(buildJsonObject {
                    // Any role other than "assistant" is sent as "user", so only two role values
                    // ever leave the app.
                    put("role", if (t.role == "assistant") "assistant" else "user")
                    // History text is masked again on every request, so turns stored before
                    // masking are still sent masked.
                    put("content", sanitizeText(t.text))
                })
            }
            add(buildJsonObject {
                put("role", "user")
                // The new prompt goes through the same masking as history.
                put("content", sanitizeText(userPrompt))
            })
        })
    }

    /**
     * Produces one context line per quest, such as "- [aq:812] „Oferta” | typ=… stan=… obszar=…
     * źródło=… | ~25m | p2 | termin=… | notatka=…". The estimate, due date and note fields are
     * left out when absent.
     */
    private fun formatQuestLine(q: Quest): String = buildString {
        // The title is masked but the uid is not, so the model can quote the uid back in questUid
        // fields.
        append("- [${q.uid}] „${sanitizeText(q.title)}”")
        append(" | typ=${q.type.name} stan=${q.state.name} obszar=${q.realm.name} źródło=${q.source.name}")
        q.estimateMin?.let { append(" | ~${it}m") }
        append(" | p${q.priority}")
        q.dueAt?.let { append(" | termin=${Time.fmt(it)}") }
        // The note is masked first and then cut to its first 80 characters.
        sanitizeQuestNote(q.note)?.let { append(" | notatka=${it.take(80)}") }
    }

    // -------------------------------------------------------------- akcje

    /** Akcja, którą most może zaproponować. */
    sealed interface ProposedAction {
        /** Unikalny klucz (do dedupe). */
        val key: String
        val buttonLabel: String
        val summary: String

        /** Rozbij zadanie na kroki (split). */
        data class SplitQuest(
            val questUid: String,
            val title: String,
            val steps: List<Pair<String, Int>>, // tytuł, min
        ) : ProposedAction {
            /**
             * Step titles are joined with the default ", " separator. Two splits of one quest with
             * different step titles therefore both survive deduplication, but splits that differ
             * only in estimates collapse to the first.
             */
            override val key = "split:$questUid:${steps.joinToString { it.first }}"
            /**
             * With three steps, the label reads "✂ Rozbij (3)".
             */
            override val buttonLabel = "✂ Rozbij (${steps.size})"
            /**
             * Steps (zmierzyć wnękę, 10) and (przyciąć deski, 20) for "Półka" give "Rozbij
             * „Półka”: zmierzyć wnękę (10m) → przyciąć deski (20m)".
             */
            override val summary = "Rozbij „$title”: " +
                steps.joinToString(" → ") { "${it.first} (${it.second}m)" }
        }

        /** Dodaj szybko quest ze składnią Companion. */
        data class AddQuest(val line: String) : ProposedAction {
            /**
             * The whole line is the key, so only identical lines merge; lines that differ in case
             * or spacing stay separate.
             */
            override val key = "add:$line"
            override val buttonLabel = "＋ Dodaj"
            override val summary = "Szybkie dodanie: $line"
        }

        /** Zacznij zadanie. */
        data class StartQuest(val questUid: String, val title: String) : ProposedAction {
            /**
             * The key is the uid alone, so two starts of one quest with different titles merge
             * into the first.
             */
            override val key = "start:$questUid"
            override val buttonLabel = "▶ Zacznij"
            override val summary = "Rozpocznij: „$title”"
        }

        /** Ukończ zadanie. */
        data class DoneQuest(val questUid: String, val title: String) : ProposedAction {
            override val key = "done:$questUid"
            override val buttonLabel = "✓ Zrobione"
            override val summary = "Ukończ: „$title”"
        }

        /** Odłóż zadanie (do untilIso albo o minutesFromNow; domyślnie +120 min). */
        data class DeferQuest(
            val questUid: String,
            val title: String,
            val untilMs: Long,
            val reason: String,
        ) : ProposedAction {
            /**
             * untilMs is part of the key, so deferring one quest to two different times yields two
             * separate actions.
             */
            override val key = "defer:$questUid:$untilMs"
            override val buttonLabel = "⏳ Odłóż (${Time.fmt(untilMs)})"
            override val summary = "Odłóż „$title” do ${Time.fmt(untilMs)} ($reason)"
        }

        /** Zmień energię dnia. */
        data class SetEnergy(val energy: Energy) : ProposedAction {
            /**
             * The when has no else branch, so adding an Energy constant stops this from compiling
             * until a label is added.
             */
            private val label = when (energy) {
                Energy.LOW -> "niska"; Energy.NORMAL -> "normalna"; Energy.HIGH -> "wysoka"
            }
            override val key = "energy:${energy.name}"
            override val buttonLabel = "⚡ Energia: $label"
            override val summary = "Przełącz energię na: $label"
        }

        /** Porzuć zadanie z zapisaniem powodu (do Kroniki). */
        data class DropQuest(
            val questUid: String,
            val title: String,
            val reason: String,
        ) : ProposedAction {
            /**
             * The reason is not part of the key, so two drops of the same quest with different
             * reasons keep only the first.
             */
            override val key = "drop:$questUid"
            override val buttonLabel = "🚫 Porzuć"
            override val summary = "Porzuć „$title” ($reason)"
        }

        /** Zapisz notatkę (lokalnie albo do kolejki serwera, opcjonalnie z kategorią). */
        data class CreateNote(
            val text: String,
            val category: String?,
            val queued: Boolean,
            val questUid: String? = null,
        ) : ProposedAction {
            /**
             * The key uses category, queued and the first 40 characters of text, but not questUid.
             * Two notes sharing their first 40 characters and settings merge into one.
             */
            override val key = "note:${category ?: ""}:$queued:${text.take(40)}"
            override val buttonLabel =
                if (queued) "📤 Notatka → companion-hub.example" else "📝 Zapisz notatkę"
            /**
             * The summary shows at most 120 characters of the note text, while the action itself
             * keeps the full text.
             */
            override val summary =
                (if (queued) "Notatka do kolejki companion-hub.example" else "Lokalna notatka") +
                    (if (category != null) " [$category]" else "") + ": ${text.take(120)}"
        }

        /** Zmień termin zadania (null = bez terminu). */
        data class RescheduleQuest(
            val questUid: String,
            val title: String,
            val dueMs: Long?,
            val reason: String,
        ) : ProposedAction {
            /**
             * A null due date gives "none" in the key, so clearing a date and setting one for the
             * same quest stay distinct.
             */
            override val key = "resched:$questUid:${dueMs ?: "none"}"
            override val buttonLabel = "🗓 Termin: ${dueMs?.let { Time.fmt(it) } ?: "bez daty"}"
            override val summary =
                "Zmień termin „$title” → ${dueMs?.let { Time.fmt(it) } ?: "bez terminu"} ($reason)"
        }

        /** Synchronizuj teraz z serwerem i źródłami. */
        data object SyncNow : ProposedAction {
            /**
             * As a single object, at most one sync action survives deduplication.
             */
            override val key = "sync:now"
            override val buttonLabel = "⇅ Synchronizuj"
            override val summary = "Synchronizuj teraz z serwerem i źródłami"
        }
    }

    // -------------------------------------------------------------- parse

    /** Wynik pełnej rundy czatu z opcjonalną propozycją agenta. */
    data class Reply(
        val text: String,
        val actions: List<ProposedAction>,
        val model: String?,
        val proposedTask: AgentTaskProposal? = null,
    )

    /** Propozycja zadania dla agenta zwrócona w odpowiedzi serwera. */
    data class AgentTaskProposal(
        val id: String,
        val target: String,
        val title: String,
        val body: String,
        val expiresAt: String?,
    ) {
        /**
         * Returns true only when expiresAt is present, parses with Instant.parse, and lies before
         * nowMs. A missing or unparseable value counts as not expired.
         */
        fun expired(nowMs: Long): Boolean =
            expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()?.let { it < nowMs } } ?: false

        companion object {
            fun parse(j: JsonElement?): AgentTaskProposal? {
                // Anything other than a JSON object yields no proposal.
                val o = j as? JsonObject ?: return null
                // id and title are required after trimming, and either one missing or blank
                // rejects the whole proposal. target defaults to empty, title is capped at 300
                // characters, and body is capped at 4000 characters without trimming.
                val id = o["id"].str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = o["title"].str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                return AgentTaskProposal(
                    id = id,
                    target = o["target"].str()?.trim().orEmpty(),
                    title = title.take(300),
                    body = (o["body"].str() ?: "").take(4000),
                    expiresAt = o["expiresAt"].str(),
                )
            }

            /**
             * An HttpError with status 404 is further split by errorCode; any other status, or any
             * other throwable, falls back to the exception message or "błąd sieci".
             */
            fun errorText(e: Throwable): String {
                val err = e as? HttpError
                return when (err?.code) {
                    // e is smart-cast here: err?.code is non-null only when e is an HttpError.
                    404 -> if (e.errorCode == "unknown_proposal") "propozycja wygasła albo już ją użyto"
                    else "companion-hub.example nie ma jeszcze potwierdzania zadań (agent-task-proposals)"
                    403 -> "zlecać zadania agentom może tylko główny właściciel"
                    401 -> "zły albo wygasły token companion-hub.example"
                    else -> e.message ?: "błąd sieci"
                }
            }
        }
    }

    /** Tura historii: rola + opcjonalne akcje + model. */
    data class Turn(
        val role: String,             // "user" | "assistant"
        val text: String,
        val actions: List<ProposedAction> = emptyList(),
        val endpointLabel: String? = null,
        val model: String? = null,
        val proposedTask: AgentTaskProposal? = null,
    )

    /**
     * Odczytuje odpowiedź modelu. Cała odpowiedź w postaci {"reply", "actions"}
     * jest brana wprost; w przeciwnym razie wyciąga bloczki ```json {"actions":[...]} ```
     * i mapuje je na ProposedAction. Reszta tekstu zostaje jako wiadomość asystenta.
     * Tolerancyjne na markdown / sloppy modele.
     */
    fun parseResponse(root: JsonElement, nowMs: Long): Reply {
        /**
         * model and proposedTask are read from the root on every path, including when content
         * comes from the fallback fields.
         */
        val model = root.get("model").str()
        val proposedTask = AgentTaskProposal.parse(root.get("proposedTask"))
        /**
         * The first non-null source wins: choices[0].message.content, then the root "text", then
         * the root "content". If all are missing, error() throws IllegalStateException with this
         * message.
         */
        val content = (root.get("choices") as? JsonArray)?.firstOrNull()?.get("message")?.get("content").str()?.trim()
            ?: root.get("text").str()?.trim()
            ?: root.get("content").str()?.trim()
            ?: error("Pusta odpowiedź modelu Gemini.")

        /**
         * The whole-object path is tried only when the content is wrapped in braces. A parse
         * failure is swallowed by runCatching, and the content continues to the fenced-block path.
         */
        if (content.startsWith("{") && content.endsWith("}")) {
            val whole = runCatching { Http.json.parseToJsonElement(content) as? JsonObject }.getOrNull()
            // Without "reply" or "actions", an object such as {"foo":1} is not taken as a
            // structured reply and is treated as plain text below.
            if (whole != null && (whole.containsKey("reply") || whole.containsKey("actions"))) {
                // A missing or empty reply is replaced by a prompt to pick an action, so the
                // bubble is never blank.
                val replyText = (whole["reply"].str()?.trim() ?: "").ifEmpty { "Gotowe — wybierz akcję poniżej." }
                val actions = parseActions(whole["actions"] as? JsonArray, nowMs)
                return Reply(replyText, actions, model, proposedTask)
            }
        }

        /**
         * Fenced-block path: actions are collected and their blocks cut from the text, and what
         * remains is shown as the assistant's message.
         */
        val actions = mutableListOf<ProposedAction>()
        var cleanText = content
        // Od końca, żeby zakresy wcześniejszych bloków pozostały aktualne po wycięciu.
        for (m in fencedJsonRegex.findAll(content).toList().asReversed()) {
            // Invalid JSON, a non-object, or an object without an "actions" array skips the block
            // and leaves it in the text.
            val obj = runCatching { Http.json.parseToJsonElement(m.groupValues[1]) as? JsonObject }.getOrNull()
            val arr = obj?.get("actions") as? JsonArray ?: continue
            // Because blocks are visited last-first, inserting at index 0 restores document order:
            // for blocks A then B, B gives [B] and then A gives [A, B].
            actions.addAll(0, parseActions(arr, nowMs))
            // content was trimmed on extraction, so the leading trim can shift text only when the
            // first block is removed. That happens in the final iteration, which keeps the earlier
            // ranges valid.
            cleanText = cleanText.removeRange(m.range).trim()
        }
        /**
         * If removal empties the text, the placeholder is used when actions exist. If a block had
         * an actions array whose entries were all rejected, the original content, JSON included,
         * is shown instead.
         */
        val text = cleanText.ifEmpty { if (actions.isNotEmpty()) "Zaproponowane akcje:" else content }
        /**
         * distinctBy keeps the first action for each key and preserves order.
         */
        return Reply(text, actions.distinctBy { it.key }, model, proposedTask)
    }

    internal fun parseActions(arr: JsonArray?, nowMs: Long): List<ProposedAction> {
        if (arr == null) return emptyList()
        // Entries that parseAction rejects are dropped silently; the survivors keep their array
        // order.
        return arr.mapNotNull { el -> parseAction(el, nowMs) }
    }

    private fun parseAction(j: JsonElement, nowMs: Long): ProposedAction? {
        // kind is matched case-insensitively and each action accepts several aliases; a missing
        // kind or an unknown one yields null.
        val kind = j.get("kind").str()?.lowercase()?.trim() ?: return null
        return when (kind) {
            "split", "split_quest" -> {
                // Every quest action requires a non-blank questUid, and a missing title falls back
                // to the uid.
                val uid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = j.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: uid
                // Steps without a title are dropped. Estimates default to 15 and are clamped to
                // 5–60, so 3 becomes 5, 90 becomes 60 and a missing value becomes 15. With no
                // steps left, the whole split is rejected.
                val steps = (j.get("steps") as? JsonArray).orEmpty().mapNotNull { st ->
                    val t = st.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    t to (st.get("estimateMin").int() ?: 15).coerceIn(5, 60)
                }
                if (steps.isEmpty()) null else ProposedAction.SplitQuest(uid, title, steps)
            }
            "add", "add_quest", "quick_add" -> {
                // The line is only trimmed here; the quick-add syntax inside it is not checked.
                val line = j.get("line").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                ProposedAction.AddQuest(line)
            }
            "start", "start_quest" -> {
                val uid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = j.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: uid
                ProposedAction.StartQuest(uid, title)
            }
            "complete", "done_quest", "done" -> {
                val uid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = j.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: uid
                ProposedAction.DoneQuest(uid, title)
            }
            "defer", "defer_quest" -> {
                val uid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = j.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: uid
                // untilIso is tried first, and if it is missing or fails to parse, a positive
                // minutesFromNow is used. Otherwise the quest is deferred by two hours. For
                // example, minutesFromNow 0 or -5 falls through to nowMs + 2 * Rules.HOUR.
                val untilMs = j.get("untilIso").str()?.let { parseIsoOrLocal(it) }
                    ?: j.get("minutesFromNow").int()?.takeIf { it > 0 }?.let { nowMs + it * Rules.MIN }
                    ?: (nowMs + 2 * Rules.HOUR)
                val reason = j.get("reason").str()?.trim()?.takeIf { it.isNotEmpty() } ?: "przez most Gemini"
                ProposedAction.DeferQuest(uid, title, untilMs, reason)
            }
            "energy", "set_energy" -> {
                // Upper-casing lets "low" match LOW; an unknown level makes valueOf throw, which
                // runCatching turns into a rejected action.
                val level = j.get("level").str()?.trim()?.uppercase() ?: return null
                val e = runCatching { Energy.valueOf(level) }.getOrNull() ?: return null
                ProposedAction.SetEnergy(e)
            }
            "drop", "drop_quest" -> {
                val uid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = j.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: uid
                val reason = j.get("reason").str()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "porzucone przez most Gemini"
                ProposedAction.DropQuest(uid, title, reason)
            }
            "note", "create_note" -> {
                val text = j.get("text").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                // Only the four known categories are kept; any other category becomes null and the
                // note is still created without one.
                val cat = j.get("category").str()?.trim()?.lowercase()
                    ?.takeIf { it in setOf("dom", "projekty", "praca", "pomysly") }
                // A missing queued flag makes a local note rather than a queued one.
                val queued = j.get("queued").bool() ?: false
                val questUid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() }
                ProposedAction.CreateNote(text, cat, queued, questUid)
            }
            "reschedule", "reschedule_quest" -> {
                val uid = j.get("questUid").str()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val title = j.get("title").str()?.trim()?.takeIf { it.isNotEmpty() } ?: uid
                // A blank dueIso, the words "null" or "none", a missing field, and a string that
                // parseIsoOrLocal rejects all give dueMs = null. That value produces the no-date
                // form of the action.
                val dueMs = j.get("dueIso").str()?.trim()
                    ?.takeIf { it.isNotEmpty() && it != "null" && it != "none" }
                    ?.let { parseIsoOrLocal(it) }
                val reason = j.get("reason").str()?.trim()?.takeIf { it.isNotEmpty() } ?: "przez most Gemini"
                ProposedAction.RescheduleQuest(uid, title, dueMs, reason)
            }
            "sync", "sync_now" -> ProposedAction.SyncNow
            else -> null
        }
    }

    /** ISO-8601 z offsetem lub lokalna data-godzina / sama data o 9:00 (strefa app). */
    internal fun parseIsoOrLocal(s: String): Long? {
        // Formats are tried from strictest to loosest. Each return inside the inline runCatching
        // lambda exits the whole function on the first success, and a parse failure is caught and
        // leads to the next attempt.
        val t = s.trim()
        // This attempt accepts an instant in the form yyyy-MM-ddTHH:mm:ssZ.
        runCatching { return Instant.parse(t).toEpochMilli() }
        // This attempt accepts a date-time with an explicit offset or zone, such as one ending in
        // +02:00.
        runCatching { return ZonedDateTime.parse(t).toInstant().toEpochMilli() }
        runCatching {
            // Replacing the space with T lets "yyyy-MM-dd HH:mm" parse the same as
            // "yyyy-MM-ddTHH:mm"; the result is read in Time.zone.
            return LocalDateTime.parse(t.replace(' ', 'T'))
                .atZone(Time.zone).toInstant().toEpochMilli()
        }
        runCatching {
            // A date alone maps to 09:00 of that day in Time.zone.
            return LocalDate.parse(t).atTime(9, 0).atZone(Time.zone).toInstant().toEpochMilli()
        }
        // Reached only when all four parsers fail.
        return null
    }

    /** Szybkie pytania-szablony (etykieta → prompt), zależne od wybranego zadania. */
    fun quickPrompts(focus: Quest?): List<Pair<String, String>> {
        // With a focus quest, each template embeds its title and uid, so the model has a real uid
        // for questUid in its actions. Without one, four general templates are offered.
        return if (focus != null) {
            listOf(
                "✂ Rozbij na małe kroki" to "Rozbij zadanie „${focus.title}” (${focus.uid}) na 3–4 konkretne kroki po 10–20 minut i zaproponuj akcję podziału.",
                "🚀 Pierwszy krok 5 min" to "Mam niską energię. Podaj jeden najprostszy 5-minutowy pierwszy krok do zadania „${focus.title}” (${focus.uid}), żebym mógł od razu ruszyć.",
                "🗓 Przesuń / odłóż" to "Zaproponuj sensowne odłożenie lub nowy termin dla zadania „${focus.title}” (${focus.uid}) biorąc pod uwagę obecny plan.",
                "❓ Co mogę z tym zrobić?" to "Wyjaśnij jakie mam opcje w aplikacji dla zadania „${focus.title}” (${focus.uid}) i dlaczego ma takie uprawnienia.",
            )
        } else {
            listOf(
                "🎯 Co teraz?" to "Spójrz na mój aktualny plan i powiedz krótko, za co najlepiej zabrać się w tej chwili i dlaczego.",
                "⚡ Nieprzewidziana sytuacja" to "Wpadła mi nieprzewidziana sprawa — pomóż mi przeorganizować dzisiejsze zadania i dodać potrzebne kroki.",
                "📖 Opcje i składnia apki" to "Pokaż mi praktyczną ściągę: jakie mam opcje w zakładkach Companion i jak pisać szybkie questy ze znacznikami.",
                "🧹 Porządek w otwartych" to "Przejrzyj moje otwarte zadania i zaproponuj 2–3 szybkie porządki (co zamknąć od ręki, co rozbić, a co odłożyć).",
            )
        }
    }
}
