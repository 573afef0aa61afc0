/*
 * Adds a quest from one typed line in one of two ways: delegated lines are parsed locally, queued
 * for the partner and synced at once, while others go through repo.quickAdd to the target chosen
 * by addTarget(). Both paths report the outcome through _messages, and blank lines do nothing.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.data.Repository
import pl.weltetec.companion.domain.Category
import pl.weltetec.companion.domain.QuickAdd
import pl.weltetec.companion.work.Scheduler

/**
 * Szybkie dodanie zadania z jednej linii: własnego albo przekazanego partnerce.
 */
internal suspend fun MainViewModel.quickAddBlock(
    line: String,
    delegateToPartner: Boolean,
    category: Category?,
) {
    if (line.isBlank()) return
    if (delegateToPartner) {
        // przekazanie przy tworzeniu wymaga obsługi po stronie serwera
        if (!caps.has("delegateOnCreate")) {
            _messages.emit("Serwer nie ogłasza jeszcze przekazywania przy dodawaniu.")
            return
        }
        val parsed = QuickAdd.parse(line, System.currentTimeMillis(), category)
        // A project name is resolved only when parsing yields a category, using the
        // category-to-project mapping in settings.
        val projectName = parsed.category?.let {
            Category.projectName(it, app.settings.prefs.value.categoryProjects)
        }
        repo.queueDelegatedItem(parsed, projectName)
        Scheduler.syncNow(app)
        _messages.emit(
            "🤝 ${parsed.title} → Ewa (wyśle się przy synchronizacji, " +
                "czeka na akceptację)",
        )
        return
    }
    val target = addTarget()
    val (q, rec) = repo.quickAdd(line, target, category)
    val where = when (target) {
        // Only Vikunja gets category details, for example " → Vikunja · icon name" when a category
        // was given.
        Repository.AddTarget.VIKUNJA -> " → Vikunja" + (category
            ?.let { " · ${it.icon} ${Category.projectName(it, app.settings.prefs.value.categoryProjects)}" }
            ?: "")
        Repository.AddTarget.TODOIST -> " → Todoist"
        else -> ""
    }
    _messages.emit(
        "Dodane: ${q.title}$where" +
            if (rec.isEmpty()) "" else " · ${rec.joinToString()}",
    )
    // With NONE no sync is started.
    if (target != Repository.AddTarget.NONE) Scheduler.syncNow(app)
}
