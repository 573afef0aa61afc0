/*
 * Pairs a domain quest with its estimate, reasons and split hint.
 */
package pl.weltetec.companion.integrations

import pl.weltetec.companion.domain.Quest

data class ServerSuggestion(
    val quest: Quest,
    val estimateMin: Int?,
    val reasons: List<String>,
    val suggestSplit: String?,
)
