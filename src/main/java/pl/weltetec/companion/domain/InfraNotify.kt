/*
 * Decides which infrastructure alerts to notify about and keeps the notified-set as text between
 * runs. decode restores the previous map, decide compares it with the current alerts and returns
 * the next map, and encode stores that map for the following call.
 */
package pl.weltetec.companion.domain

/**
 * Which infrastructure alerts should be surfaced as a notification the moment
 * they first appear. Pure function of its inputs.
 *
 * The caller passes in the map returned as [Decision.next] by the previous run.
 * That map is the "already notified" memory: a CRITICAL alert is returned again
 * only if its id is not already recorded at the critical level, and a WARNING
 * alert only if its id is not recorded at all. Only the alerts currently present
 * end up in the next map, so once an alert leaves the feed its id drops out and a
 * later recurrence is reported again. INFO alerts never notify and are never
 * recorded.
 */
object InfraNotify {
    data class Decision(
        val critical: List<InfraAlert>,
        val warning: List<InfraAlert>,
        val next: Map<String, String>,
    )

    /**
     * If one id appears twice with different levels, associate keeps the last occurrence's level
     * in next.
     */
    fun decide(seen: Map<String, String>, alerts: List<InfraAlert>): Decision = Decision(
        critical = alerts.filter {
            /**
             * An id recorded only as a warning still passes, so escalating from warning to
             * critical notifies again.
             */
            it.level == InfraLevel.CRITICAL && seen[it.id] != InfraLevel.CRITICAL.key
        }.distinctBy { it.id },
        warning = alerts.filter {
            // Any recorded level suppresses a warning, so a drop from critical to warning stays
            // silent.
            it.level == InfraLevel.WARNING && it.id !in seen
        }.distinctBy { it.id },
        next = alerts.filter { it.level != InfraLevel.INFO }.associate { it.id to it.level.key },
    )

    /**
     * Serializes the notified-set as one `id\tlevel` per line, sorted by id.
     * Entries whose id contains a tab or newline are skipped.
     */
    fun encode(state: Map<String, String>): String =
        state.entries
            .filter { '\t' !in it.key && '\n' !in it.key }
            .sortedBy { it.key }
            .joinToString("\n") { "${it.key}\t${it.value}" }

    /** Parses the output of [encode]; malformed lines are ignored. */
    fun decode(s: String?): Map<String, String> =
        (s ?: "").lineSequence().mapNotNull { line ->
            val parts = line.split('\t')
            // An empty line splits into one part and is skipped. A value containing a tab gives
            // more than two parts, so that line is dropped.
            if (parts.size == 2 && parts[0].isNotEmpty()) parts[0] to parts[1] else null
        }.toMap()

    /** "title — reason" (or just title when the reason is missing or blank). */
    fun line(a: InfraAlert): String =
        buildString {
            append(a.title)
            if (!a.reason.isNullOrBlank()) append(" — ").append(a.reason)
        }
}
