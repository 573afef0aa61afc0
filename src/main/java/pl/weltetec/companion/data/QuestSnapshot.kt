/*
 * Captures a quest entity's state-related fields so they can later be written back onto an entity.
 * The companion's of builds a snapshot, and applyTo writes it onto a given entity through copy.
 * Defaults on the optional fields let data serialized without them decode with the flags false, so
 * restoring it leaves those fields untouched.
 */
package pl.weltetec.companion.data

import kotlinx.serialization.Serializable
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType

/**
 * Migawka stanu zadania — [applyTo] przywraca pole po polu to, co zapisała
 * migawka.
 *
 * `state`, `deferredUntil`, `startedAt` i `doneAt` są przywracane zawsze.
 * Dla `dueAt`, `endAt` i `recurrence` flaga `*Known` mówi, czy wartość jest
 * znana: przy `*Known=false` zostaje bieżąca wartość encji. `type == null`
 * również zostawia bieżący typ encji.
 */
@Serializable
data class QuestSnapshot(
    val uid: String,
    val state: QuestState,
    val deferredUntil: Long?,
    val startedAt: Long?,
    val doneAt: Long?,
    val dueAt: Long? = null,       val dueKnown: Boolean = false,
    val type: QuestType? = null,
    val endAt: Long? = null,       val endKnown: Boolean = false,
    val recurrence: String? = null, val recurrenceKnown: Boolean = false,
) {
    /**
     * Built on e.copy, so uid and every other field the snapshot lacks keep e's values. A snapshot
     * whose deferredUntil, startedAt or doneAt is null clears that field on e.
     */
    fun applyTo(e: QuestEntity): QuestEntity = e.copy(
        state = state,
        deferredUntil = deferredUntil,
        startedAt = startedAt,
        doneAt = doneAt,
        dueAt = if (dueKnown) dueAt else e.dueAt,
        type = type ?: e.type,
        endAt = if (endKnown) endAt else e.endAt,
        recurrence = if (recurrenceKnown) recurrence else e.recurrence,
    )

    companion object {
        // Sets every flag to true, so applying this snapshot restores even a null due, end or
        // recurrence. Only type can never be cleared, since a null type falls back to e.type.
        fun of(e: QuestEntity) = QuestSnapshot(
            uid = e.uid, state = e.state, deferredUntil = e.deferredUntil, startedAt = e.startedAt,
            doneAt = e.doneAt,
            dueAt = e.dueAt, dueKnown = true, type = e.type,
            endAt = e.endAt, endKnown = true, recurrence = e.recurrence, recurrenceKnown = true,
        )
    }
}
