/*
 * Collects game state from each listed game through one client and merges it into a single list
 * imported under the LUNETA source. It returns how many items are not done out of the total.
 */
package pl.weltetec.companion.work

import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.integrations.WeltetecClient
import pl.weltetec.companion.integrations.Importers

/** Luneta: zadania z każdej gry, importowane jako jedno źródło. */
internal suspend fun importLuneta(
    prefs: Prefs,
    token: String,
    games: List<String>,
    a: CompanionApp,
    now: Long,
): String {
    val client = WeltetecClient(prefs.weltetecUrl, token)
    // flatMap joins the per-game results in game order, so an empty games list leads to importFrom
    // with an empty list.
    val all = games.flatMap { client.gameState(it) }
    a.repo.importFrom(Source.LUNETA, all.map { Importers.luneta(it, now) }, "luneta")
    // For example, 5 items with 2 done give "3/5".
    return "${all.count { !it.done }}/${all.size} do zrobienia"
}
