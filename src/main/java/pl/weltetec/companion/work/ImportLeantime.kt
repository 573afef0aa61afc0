/*
 * Fetches every open Leantime ticket, maps each into an import record, imports them under the
 * LEANTIME source and returns a count summary.
 */
package pl.weltetec.companion.work

import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.integrations.Importers
import pl.weltetec.companion.integrations.LeantimeClient

/** Leantime: mirror — każdy otwarty ticket. */
internal suspend fun importLeantime(prefs: Prefs, leKey: String, a: CompanionApp, now: Long): String {
    val issues = LeantimeClient(prefs.leantimeUrl, leKey).openTickets()
    // Each record is built with the same Leantime URL the client used and the same now timestamp.
    a.repo.importFrom(Source.LEANTIME, issues.map { Importers.leantime(it, prefs.leantimeUrl, now) }, "leantime")
    return "${issues.size} otwartych ticketów"
}
