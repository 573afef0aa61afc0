package pl.weltetec.companion.work

import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.data.Prefs
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.integrations.Importers
import pl.weltetec.companion.integrations.VikunjaClient
import pl.weltetec.companion.secrets.SecretStore

/** Vikunja: mirror otwartych zadań; zadania, które zniknęły z listy, domyka
 *  tylko po potwierdzeniu przez confirmClosed. */
internal suspend fun syncVikunja(prefs: Prefs, vkToken: String, a: CompanionApp, now: Long): String {
    val c = VikunjaClient(prefs.vikunjaUrl, vkToken)
    val version = c.version()
    val tasks = c.openTasks()

    // Samo zniknięcie z listy nie wystarcza — zamknięte są tylko te, które potwierdzi confirmClosed.
    val openIds = tasks.map { it.id.toString() }.toSet()
    // Repo IDs still open but absent now: repo {1,2,3} and server {2} give missing {1,3}.
    val missing = a.repo.openExternalIds(Source.VIKUNJA).filter { it !in openIds }
    // Only IDs returned here are passed to the import as closed.
    val confirmed = c.confirmClosed(missing, now)
    a.repo.importFrom(Source.VIKUNJA, tasks.map { Importers.vikunja(it, prefs.vikunjaUrl, now) }, "vikunja", confirmed)
    val legacyNote = if (a.secrets.has(SecretStore.Key.TODOIST_TOKEN) || a.secrets.has(SecretStore.Key.LEANTIME_KEY))
        " · Todoist/Leantime wyłączone (zastąpione)" else ""
    return "${tasks.size} otwartych · $version$legacyNote"
}
