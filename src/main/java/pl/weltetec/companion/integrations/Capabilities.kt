/*
 * Turns the backend's capability document into an immutable Capabilities value and answers
 * membership questions about it. parse reads each group leniently: a missing or non-array group
 * becomes empty, entries that yield no string are dropped, and workplace filters single workplace
 * objects. Callers then query the result through has and can, using the companion's string
 * constants.
 */
package pl.weltetec.companion.integrations

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import pl.weltetec.companion.domain.WorkMode
import pl.weltetec.companion.domain.Workplace

/**
 * What the connected backend offers: declared features, item actions, upload limit, document mail
 * recipients and workplaces. An empty instance means nothing is declared.
 */
@Serializable
data class Capabilities(
    val features: Set<String> = emptySet(),
    val actions: Set<String> = emptySet(),
    /** The server's cap (bytes) on a single inbox file upload — 0 = unknown. */
    val inboxFileMaxBytes: Long = 0,
    /** Mail recipients documents may be sent to, keyed by alias, value = display label
     *  (falls back to the key when no label is given). */
    val documentRecipients: Map<String, String> = emptyMap(),
    /** The user's configured workplaces (0..n). Empty ⇒ the backend declares none. */
    val workplaces: List<Workplace> = emptyList(),
    /** `true` once the capabilities were parsed from the backend's document. Distinguishes
     *  "nothing declared" from "not read yet". */
    val known: Boolean = false,
) {
    /**
     * Exact, case-sensitive match against the feature names, so flags must be spelled as the
     * constants below.
     */
    fun has(feature: String) = feature in features
    /**
     * Action names are upper case, unlike feature flags, so "reopen" would not match REOPEN.
     */
    fun can(action: String) = action in actions

    companion object {
        /** Feature flags (group `features`). */
        const val WORK = "work"; const val LIFE = "life"; const val ITEMS = "items"
        const val GROWTH = "growth"; const val INBOX = "inbox"; const val INBOX_FILES = "inboxFiles"
        const val PROGRESS = "progress"; const val DOCUMENT_MAIL = "documentMail"
        const val DELEGATE_ON_CREATE = "delegateOnCreate"; const val DOCUMENTS = "documents"
        const val WORK_LOG = "workLog"
        const val DELEGATE_PROPOSALS = "delegateProposals"

        /** Item actions (group `actions`). */
        const val REOPEN = "REOPEN"; const val RESCHEDULE = "RESCHEDULE"; const val DELEGATE = "DELEGATE"
        const val DELETE = "DELETE"

        /**
         * Always sets known to true, even when every group is absent, so an all-empty result still
         * counts as read. A recipient without a key is skipped, and one with key "boss" and no
         * label maps "boss" to "boss". Duplicate keys keep the last entry, through toMap.
         */
        fun parse(j: JsonElement): Capabilities = Capabilities(
            features = (j["features"] as? JsonArray).orEmpty().mapNotNull { it.str() }.toSet(),
            actions = (j["actions"] as? JsonArray).orEmpty().mapNotNull { it.str() }.toSet(),
            inboxFileMaxBytes = j["limits"]["inboxFileMaxBytes"].long() ?: 0,
            documentRecipients = (j["documentRecipients"] as? JsonArray).orEmpty()
                .mapNotNull { e -> e["key"].str()?.let { k -> k to (e["label"].str() ?: k) } }
                .toMap(),
            workplaces = (j["workplaces"] as? JsonArray).orEmpty().mapNotNull(::workplace),
            known = true,
        )

        /**
         * Returns null for an object that cannot become a Workplace, and parse then skips it.
         */
        fun workplace(j: JsonElement): Workplace? {
            /** A string list — trimmed, lowercased, empty entries dropped. */
            fun patternList(k: String): List<String> =
                (j[k] as? JsonArray).orEmpty().mapNotNull { it.str()?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }

            // A blank or missing id rejects the whole workplace.
            val id = j["id"].str()?.takeIf { it.isNotBlank() } ?: return null
            // When WorkMode.parse yields null the workplace is rejected too, with no default mode.
            val mode = WorkMode.parse(j["mode"].str()) ?: return null
            // Pattern lists are normalised, so " Office " and "OFFICE" both become "office". Hours
            // and km logging stay off unless a flag is read.
            return Workplace(
                id = id,
                label = j["label"].str() ?: id,
                icon = j["icon"].str() ?: "\ud83d\udcbc",
                mode = mode,
                areaPatterns = patternList("areaPatterns"),
                titlePatterns = patternList("titlePatterns"),
                scheduleWindowId = j["scheduleWindowId"].str()?.takeIf { it.isNotBlank() },
                logHours = j["log"]["hours"].bool() ?: false,
                logKm = j["log"]["km"].bool() ?: false,
            )
        }
    }
}
