/*
 * Room entity for the notes table, holding note text, optional links and categories, a draft flag,
 * and the fields that track outbox sync with the server.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign a new key on insert; clientId, serverId and serverStatus stay null
 * until the note enters the outbox.
 */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val text: String,
    val questUid: String? = null,
    val callId: Long? = null,
    val category: String? = null,
    val queued: Boolean = false,
    val clientId: String? = null,
    val serverId: Long? = null,
    val serverStatus: String? = null,
    val docKind: String? = null,
    val sendTo: String? = null
)
