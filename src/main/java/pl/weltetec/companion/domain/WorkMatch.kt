/*
 * Decides whether a task belongs to a workplace by case-insensitive substring matching, trying the
 * area patterns first and falling back to the title patterns.
 */
package pl.weltetec.companion.domain

/**
 * Dopasowanie zadania do miejsca pracy. Dwa tory: najpierw `area` zadania względem
 * [Workplace.areaPatterns], potem tytuł względem [Workplace.titlePatterns].
 * Porównanie bez względu na wielkość liter, puste wzorce są pomijane.
 */
object WorkMatch {

    fun matches(wp: Workplace, area: String?, title: String): Boolean {
        val a = area?.trim()?.lowercase().orEmpty()
        val t = title.lowercase()
        // A null or blank area skips straight to the title track; pattern dom matches area
        // Dom-ogród.
        if (a.isNotEmpty() && wp.areaPatterns.any { it.isNotBlank() && a.contains(it.trim().lowercase()) }) {
            return true
        }
        return wp.titlePatterns.any { it.isNotBlank() && t.contains(it.trim().lowercase()) }
    }

    fun matches(wp: Workplace, q: Quest): Boolean = matches(wp, q.area, q.title)
}
