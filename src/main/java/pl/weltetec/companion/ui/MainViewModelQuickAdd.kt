/*
 * Adds a quest from one typed line, either by delegating it to the partner through the server or
 * by saving it through the repository to the current add target. Both paths report the outcome
 * through _messages and start an immediate sync once something has left the device. The delegation
 * path checks the server capability first and returns on every branch, so it never falls through
 * to the local path.
 */
package pl.weltetec.companion.ui

import java.time.Instant
import java.util.UUID
import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.QuickAdd
import pl.weltetec.companion.work.Scheduler

/**
 * Quick-add — per-backend.
 * Oddelegowanie (ikona 🤝) ignoruje wybór celu: idzie tylko na serwer.
 */
internal suspend fun MainViewModel.quickAdd(line: String, delegateToPartner: Boolean, category: Category?) {
    if (line.isBlank()) return
    if (delegateToPartner) {
        // Without the advertised capability the line is dropped with only a message, and nothing
        // is stored locally.
        if (!caps.has("delegateOnCreate")) {
            _messages.emit("Serwer nie ogłasza jeszcze przekazywania przy dodawaniu.")
            return
        }
        // kategoria z parsowania trafia na serwer jako nazwa projektu
        val q = QuickAdd.parse(line, System.currentTimeMillis(), category)
        // The category maps to a project name through the user's category-to-project settings; a
        // null category sends no project.
        val projectName = q.category?.let { Category.projectName(it, app.settings.prefs.value.categoryProjects) }
        serverCall {
            it.createItem(
                UUID.randomUUID().toString(), q.title,
                q.dueAt?.let { ms -> Instant.ofEpochMilli(ms).toString() },
                projectName, q.estimateMin, q.priority, delegateToPartner = true)
        }.fold(
            { created ->
                Scheduler.syncNow(app)
                _messages.emit("🤝 Dodane i przekazane Marcie: ${q.title} · ${created.questUid} (czeka na akceptację)")
            },
            { _messages.emit("Nie udało się przekazać zadania: ${it.message}") })
        return
    }
    val target = addTarget()
    val (q, rec) = repo.quickAdd(line, target, category)
    val dest = when (target) {
        Repository.AddTarget.VIKUNJA -> " → Vikunja" + (category?.let {
            " · ${it.icon} ${Category.projectName(it, app.settings.prefs.value.categoryProjects)}"
        } ?: "")
        Repository.AddTarget.TODOIST -> " → Todoist"
        else -> ""
    }
    _messages.emit("Dodane: ${q.title}$dest" + if (rec.isEmpty()) "" else " · ${rec.joinToString()}")
    if (target != Repository.AddTarget.NONE) Scheduler.syncNow(app)   // zsynchronizuj z serwisem od razu
}
