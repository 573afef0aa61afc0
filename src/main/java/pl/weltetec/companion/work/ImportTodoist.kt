package pl.weltetec.companion.work

import pl.weltetec.companion.CompanionApp
import pl.weltetec.companion.domain.Source
import pl.weltetec.companion.integrations.Importers
import pl.weltetec.companion.integrations.TodoistClient

/** Todoist: mirror — każde aktywne zadanie. */
internal suspend fun importTodoist(token: String, a: CompanionApp, now: Long): String {
    val tasks = TodoistClient(token).activeTasks()
    // Every mapped record gets the same now timestamp.
    a.repo.importFrom(Source.TODOIST, tasks.map { Importers.todoist(it, now) }, "todoist")
    return "${tasks.size} aktywnych"
}
