/*
 * Maps the server's JSON responses onto the app's models. plan and alternatives walk their arrays
 * and hand each entry to suggestion, component or quest. These read fields by key and put in a
 * default wherever a helper yields null. quest resolves times through Importers.parseDate and maps
 * the area to a Realm through the slug table. No state is kept between calls; now is passed down
 * so that each built quest gets it as createdAt.
 */
package pl.weltetec.companion.integrations

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import pl.weltetec.companion.domain.Caps
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Source

/**
 * Mapowanie odpowiedzi serwera na modele aplikacji. Parsowane przez JsonElement.
 */
object ServerParse {

    /**
     * Any array the helpers don't yield becomes an empty list, so the plan always has lists. chaos
     * and majster stay null when obj yields null. Each steps quest is paired with its status,
     * defaulting to "open". Each sync value is stringified, with "?" as the fallback. growth
     * quests are forced to isGrowth = true, whatever their own growth field says.
     */
    fun plan(j: JsonElement?, now: Long): ServerPlan = ServerPlan(
        generatedAt = str(get(j, "generatedAt")) ?: "",
        now = (get(j, "now") as? JsonArray ?: JsonArray(emptyList())).map { suggestion(it, now) },
        fixedSoon = (get(j, "fixedSoon") as? JsonArray ?: JsonArray(emptyList())).map { quest(it, now) },
        freeWindowMin = int(get(j, "freeWindowMin")),
        steps = (get(j, "steps") as? JsonArray ?: JsonArray(emptyList())).map { s ->
            quest(s, now) to (str(get(s, "status")) ?: "open")
        },
        chaos = obj(get(j, "chaos"))?.let { c ->
            ServerChaos(int(c["score"]) ?: 0, str(c["level"]) ?: "", str(c["levelLabel"]) ?: "",
                int(c["yesterday"]), obj(c["biggest"])?.let(::component),
                (c["components"] as? JsonArray ?: JsonArray(emptyList())).map(::component))
        },
        majster = obj(get(j, "majster"))?.let { m ->
            Majster(int(m["totalXp"]) ?: 0, int(m["level"]) ?: 0, int(m["percent"]) ?: 0,
                int(m["xpIntoLevel"]) ?: 0, int(m["xpForNextLevel"]) ?: 0)
        },
        sync = obj(get(j, "sync"))?.mapValues { str(it.value) ?: "?" } ?: emptyMap(),
        growth = (get(j, "growth") as? JsonArray ?: JsonArray(emptyList())).map { quest(it, now).copy(isGrowth = true) },
    )

    /**
     * With no fields at all, this gives mode "swap", an empty message, canSwap false and no
     * candidates. The candidates are parsed the same way as the plan's now entries.
     */
    fun alternatives(j: JsonElement, now: Long): Alternatives = Alternatives(
        mode = str(get(j, "mode")) ?: "swap",
        message = str(get(j, "message")) ?: "",
        canSwap = bool(get(j, "canSwap")) ?: false,
        firstStepMin = int(get(j, "firstStepMin")),
        candidates = (get(j, "candidates") as? JsonArray ?: JsonArray(emptyList()))
            .map { suggestion(it, now) },
    )

    /**
     * The quest field is required: if get yields null, the !! throws and aborts the whole plan or
     * alternatives parse. Reasons that str yields null for are dropped rather than kept as nulls.
     */
    private fun suggestion(j: JsonElement, now: Long) = ServerSuggestion(
        quest = quest(get(j, "quest")!!, now),
        estimateMin = int(get(j, "estimateMin")),
        reasons = (get(j, "reasons") as? JsonArray)?.mapNotNull { str(it) } ?: emptyList(),
        suggestSplit = str(get(j, "suggestSplit")),
    )

    /**
     * key and label fall back to an empty string, and count and points to 0, while wayDown stays
     * nullable.
     */
    private fun component(j: JsonElement) = ChaosComponent(
        key = str(get(j, "key")) ?: "",
        label = str(get(j, "label")) ?: "",
        count = int(get(j, "count")) ?: 0,
        points = int(get(j, "points")) ?: 0,
        wayDown = str(get(j, "wayDown")),
    )

    /**
     * Zadanie z serwera → Quest. Nieznany typ = FLEXIBLE; dla FIXED termin bierze się
     * z początku (startAt), o ile jest podany.
     */
    fun quest(j: JsonElement, now: Long): Quest {
        // A quest without a uid throws IllegalStateException, which also ends any enclosing plan
        // or alternatives parse. The same uid is reused as externalId.
        val uid = str(get(j, "uid")) ?: error("PhoneQuest bez uid")
        // valueOf needs the exact constant name, so "fixed" in lowercase, an unknown name or an
        // absent type (valueOf("")) throws IllegalArgumentException. runCatching turns that into
        // FLEXIBLE.
        val type = runCatching { QuestType.valueOf(str(get(j, "type")) ?: "") }
            .getOrDefault(QuestType.FLEXIBLE)
        // Keeps only the first element of the pair returned by Importers.parseDate.
        fun time(key: String): Long? = Importers.parseDate(str(get(j, key)))?.first

        // Lowercasing with Locale.ROOT makes the "leantime" check in realmOf independent of the
        // device locale. For example, "Leantime" becomes "leantime", and the note text uses the
        // same lowercased form.
        val sourceKey = str(get(j, "source"))?.lowercase(Locale.ROOT)
        // Read once because FIXED quests prefer it over dueAt; other types ignore startAt.
        val startAt = time("startAt")
        // Priority is clamped to 1..4: 7 gives 4, 0 gives 1, and a missing value gives 1. The note
        // joins the source and parent. Source "leantime" with parent "p1" gives "planner.example ·
        // leantime · krok z p1". With neither present, the note is null.
        return Quest(
            uid = uid,
            title = str(get(j, "title")) ?: "(bez tytułu)",
            type = type,
            state = if (str(get(j, "state")) == "ACTIVE") QuestState.ACTIVE else QuestState.OPEN,
            realm = realmOf(str(get(j, "area")), type, sourceKey),
            source = Source.WELTETEC,
            externalId = uid,
            externalUrl = str(get(j, "externalUrl")),
            estimateMin = int(get(j, "estimateMin")),
            dueAt = if (type == QuestType.FIXED) startAt ?: time("dueAt") else time("dueAt"),
            endAt = time("endAt"),
            priority = (int(get(j, "priority")) ?: 1).coerceIn(1, 4),
            deferredUntil = time("deferredUntil"),
            startedAt = time("startedAt"),
            createdAt = now,
            note = listOfNotNull(sourceKey?.let { "planner.example · $it" },
                str(get(j, "parentUid"))?.let { "krok z $it" }).joinToString(" · ").ifEmpty { null },
            // Bez pól z serwera: swap/defer/drop dla wszystkiego poza FIXED.
            caps = Caps(
                swap = bool(get(j, "canSwap")) ?: (type != QuestType.FIXED),
                defer = bool(get(j, "canDefer")) ?: (type != QuestType.FIXED),
                drop = bool(get(j, "canDrop")) ?: (type != QuestType.FIXED),
                complete = bool(get(j, "canComplete")) ?: true,
                lock = bool(get(j, "canLock")) ?: false,
                unlock = bool(get(j, "canUnlock")) ?: false,
                cancel = bool(get(j, "canCancel")) ?: false,
                delegate = bool(get(j, "canDelegate")) ?: false,
            ),
            typeReason = str(get(j, "typeReason")),
            isGrowth = bool(get(j, "growth")) ?: false,
            area = str(get(j, "area")),
        )
    }

    /** Slugi obszarów serwera (po angielsku i po polsku) → Realm. */
    private val areas: Map<String, Realm> = mapOf(
        "work" to Realm.WORK, "praca" to Realm.WORK,
        "web" to Realm.WEB, "www" to Realm.WEB,
        "trade" to Realm.TRADE, "granulat" to Realm.TRADE,
        "home" to Realm.HOME, "dom" to Realm.HOME,
        "family" to Realm.FAMILY, "rodzina" to Realm.FAMILY,
        "health" to Realm.HEALTH, "zdrowie" to Realm.HEALTH,
        "gaming" to Realm.GAMING, "gry" to Realm.GAMING,
        "personal" to Realm.PERSONAL, "osobiste" to Realm.PERSONAL,
    )

    private fun realmOf(area: String?, type: QuestType, source: String?): Realm {
        val key = area?.lowercase(Locale.ROOT)?.trim()
        areas[key]?.let { return it }
        // Dopasowanie częściowe: pierwszy slug zawarty w nazwie obszaru.
        if (key != null) areas.entries.firstOrNull { (k, _) -> key.contains(k) }?.let { return it.value }
        // Both a null area and an unmatched one end here, and only the source decides the realm.
        return if (source == "leantime") Realm.WEB else Realm.PERSONAL
    }
}
