/*
 * Holds one quest as an immutable value: only uid, title, type and createdAt must be given, and
 * the rest default to an open, personal, manual, priority-1 entry. Both derived properties are
 * computed on every read, so copies made with copy() always agree with their fields.
 */
package pl.weltetec.companion.domain

data class Quest(
    val id: Long = 0,
    val uid: String,
    val title: String,
    val type: QuestType,
    val state: QuestState = QuestState.OPEN,
    val realm: Realm = Realm.PERSONAL,
    val source: Source = Source.MANUAL,
    val externalId: String? = null,
    val externalUrl: String? = null,
    val estimateMin: Int? = null,
    val dueAt: Long? = null,
    val endAt: Long? = null,
    val allDay: Boolean = false,
    val priority: Int = 1,
    val deferredUntil: Long? = null,
    val startedAt: Long? = null,
    val createdAt: Long,
    val doneAt: Long? = null,
    val note: String? = null,
    val caps: Caps? = null,
    val typeReason: String? = null,
    val isGrowth: Boolean = false,
    val recurrence: String? = null,
    val area: String? = null,
) {
    /**
     * True only when source is WELTETEC; every other source counts as non-server.
     */
    val isServer: Boolean get() = source == Source.WELTETEC

    // Reguła powtarzania sparsowana z `recurrence`.
    val repeat: Recurrence? get() = Recurrence.parse(recurrence)
}
