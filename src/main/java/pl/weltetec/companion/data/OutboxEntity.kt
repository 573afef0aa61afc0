package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Wpis kolejki wychodzącej: zdarzenie czekające na wysyłkę do [target].
 *
 * [questUid] wiąże wpis outboxa z questem. null = wpis nie jest
 * powiązany z konkretnym questem.
 */
@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clientId: String,
    val target: OutboxTarget,
    val kind: String,
    val payloadJson: String,
    val createdAt: Long,
    val attempts: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long = 0,
    val questUid: String? = null,
)
