/*
 * Turns the top quest, the next fixed-time quest and an overdue count into the widget's three text
 * fields, plus the quest uid and a completion flag. The caller passes in the current time, and it
 * is used only to decide whether a deadline has passed.
 */
package pl.weltetec.companion.domain

/**
 * Zawartość widgetu: tytuł = główne zadanie, line2 = szacunek/termin
 * i kolejne zadanie o stałej porze albo źródło planu (nigdy puste),
 * badge = liczba zadań po terminie.
 */
data class WidgetContent(
    val title: String,
    val questUid: String?,
    val canComplete: Boolean,
    val line2: String,
    val badge: String?,
) {
    companion object {
        /**
         * Example: a top quest with estimateMin 20 and a DEADLINE dueAt before now gives line2
         * "~20 min · po terminie". With no top and no nextFixed, both parts are null and the
         * fallback applies. The badge stays null when overdue is zero or negative.
         */
        fun of(
            top: Quest?,
            nextFixed: Quest?,
            overdue: Int,
            fromServer: Boolean,
            now: Long,
        ) = WidgetContent(
            title = top
                ?.let { (if (it.state == QuestState.ACTIVE) "▶ " else "") + it.title }
                .orEmpty(),
            questUid = top?.uid,
            canComplete = top?.let(Rules::canComplete) == true,
            line2 = listOfNotNull(
                top?.let { q ->
                    listOfNotNull(
                        q.estimateMin?.let { "~$it min" },
                        if (q.type == QuestType.DEADLINE && q.dueAt != null)
                            if (q.dueAt < now) "po terminie" else "" + Time.fmt(q.dueAt)
                        else null,
                    ).joinToString(" · ")
                }?.ifEmpty { null },
                nextFixed?.let { f -> f.dueAt?.let { "" + Time.fmt(it) + " " + f.title } },
            ).joinToString(" · ").ifEmpty {
                // The fallback names where the plan came from, which keeps line2 from ever being
                // empty.
                if (fromServer) "plan z sync.example" else "plan lokalny"
            },
            badge = if (overdue > 0) "" + overdue else null,
        )
    }
}
