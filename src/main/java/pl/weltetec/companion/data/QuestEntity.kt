package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import pl.weltetec.companion.domain.Caps
import pl.weltetec.companion.domain.Quest
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Source

// Cache mirror of a Quest. Mirrors the domain shape and adds seenAt, with the caps flattened
// into nullable columns. Must stay field-for-field in sync with Quest.
@Entity(tableName = "quests", indices = [Index(value = ["uid"], unique = true), Index(value = ["source", "externalId"], unique = true)])
data class QuestEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uid: String,
    val title: String,
    val type: QuestType,
    val state: QuestState,
    val realm: Realm,
    val source: Source,
    val externalId: String?,
    val externalUrl: String?,
    val estimateMin: Int?,
    val dueAt: Long?,
    val endAt: Long?,
    val allDay: Boolean,
    val priority: Int,
    val deferredUntil: Long?,
    val startedAt: Long?,
    val createdAt: Long,
    val doneAt: Long?,
    val note: String?,
    val seenAt: Long,
    // flattened caps — all null when Quest.caps is null; non-null row has all 8 non-null
    val capSwap: Boolean? = null,
    val capDefer: Boolean? = null,
    val capDrop: Boolean? = null,
    val capComplete: Boolean? = null,
    val capLock: Boolean? = null,
    val capUnlock: Boolean? = null,
    val capCancel: Boolean? = null,
    val capDelegate: Boolean? = null,
    val isGrowth: Boolean = false,
    val typeReason: String? = null,
    val recurrence: String? = null,
    val area: String? = null,
) {
    /**
     * The first nineteen arguments are positional, so their order must match Quest's constructor.
     * Caps is rebuilt only when swap, defer, drop and complete are all non-null. Lock, unlock,
     * cancel and delegate fall back to false when null: a row with the first four set and capLock
     * null yields lock = false. If any of the first four is null, caps becomes null.
     */
    fun toDomain() = Quest(
        id, uid, title, type, state, realm, source, externalId, externalUrl, estimateMin, dueAt,
        endAt, allDay, priority, deferredUntil, startedAt, createdAt, doneAt, note,
        caps = if (capSwap != null && capDefer != null && capDrop != null && capComplete != null)
            Caps(capSwap, capDefer, capDrop, capComplete,
                 capLock ?: false, capUnlock ?: false, capCancel ?: false, capDelegate ?: false)
        else null,
        typeReason = typeReason, isGrowth = isGrowth, recurrence = recurrence, area = area,
    )

    companion object {
        fun from(q: Quest, seenAt: Long) = QuestEntity(
            q.id, q.uid, q.title, q.type, q.state, q.realm, q.source, q.externalId, q.externalUrl,
            q.estimateMin, q.dueAt, q.endAt, q.allDay, q.priority, q.deferredUntil, q.startedAt,
            q.createdAt, q.doneAt, q.note, seenAt,
            capSwap = q.caps?.swap, capDefer = q.caps?.defer, capDrop = q.caps?.drop,
            capComplete = q.caps?.complete, capLock = q.caps?.lock, capUnlock = q.caps?.unlock,
            capCancel = q.caps?.cancel, capDelegate = q.caps?.delegate,
            isGrowth = q.isGrowth, typeReason = q.typeReason, recurrence = q.recurrence, area = q.area,
        )
    }
}
