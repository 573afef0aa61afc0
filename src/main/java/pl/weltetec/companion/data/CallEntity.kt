/*
 * Room entity for the calls table; the id is supplied by the caller, and note, recording and
 * askedAt may be left null.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on at supports queries that filter or order calls by time.
 */
@Entity(tableName = "calls", indices = [Index("at")])
data class CallEntity(
    @PrimaryKey val id: Long,
    val at: Long,
    val number: String,
    val name: String?,
    val durationSec: Int,
    val type: String,
    val note: String? = null,
    val recordingUri: String? = null,
    val askedAt: Long? = null,
)
