/*
 * Room DAO for the offline write queue. Every row in outbox is pending, ready selects the due
 * ones oldest first, delete drops a row once it has been sent, and fail reschedules it. It also
 * reads the quest uids of queued rows and trims queued usage rows.
 */
package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// ── Outbox (offline write queue) ──

@Dao
interface OutboxDao {
    @Insert suspend fun insert(e: OutboxEntity): Long
    /**
     * For example, a row with nextAttemptAt 5000 is skipped when now is 4999; at most limit rows are
     * returned, ordered by createdAt.
     */
    @Query("SELECT * FROM outbox WHERE nextAttemptAt <= :now ORDER BY createdAt LIMIT :limit")
    suspend fun ready(now: Long, limit: Int = 50): List<OutboxEntity>
    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun delete(id: Long)
    /**
     * Each call adds one to attempts, and the caller chooses the next time the row becomes due.
     */
    @Query("UPDATE outbox SET attempts=attempts+1, nextAttemptAt=:next, lastError=:error WHERE id=:id")
    suspend fun fail(id: Long, error: String, next: Long)
    /**
     * Returns the 60 newest rows.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAt DESC LIMIT 60")
    fun observeRecent(): Flow<List<OutboxEntity>>
    @Query("SELECT COUNT(*) FROM outbox")
    fun observeCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM outbox")
    suspend fun count(): Int
    // Uid-y questów z akcjami wciąż oczekującymi w kolejce.
    @Query("SELECT DISTINCT questUid FROM outbox WHERE questUid IS NOT NULL")
    suspend fun pendingQuestUids(): List<String>
    @Query("SELECT DISTINCT questUid FROM outbox WHERE target = 'VIKUNJA' AND questUid IS NOT NULL")
    suspend fun pendingVikunjaQuestUids(): List<String>
    /**
     * Keeps only the n newest usage rows by createdAt; with n equal to 0 all of them are
     * removed.
     */
    @Query("DELETE FROM outbox WHERE kind = 'usage' AND id NOT IN (SELECT id FROM outbox WHERE kind = 'usage' ORDER BY createdAt DESC LIMIT :n)")
    suspend fun pruneUsage(n: Int)
    @Query("SELECT * FROM outbox WHERE kind = :kind")
    suspend fun byKind(kind: String): List<OutboxEntity>
    /**
     * Finds rows by searching the payload text for "clientId":"<value>", and only among
     * doc.create entries.
     */
    @Query("DELETE FROM outbox WHERE kind = 'doc.create' AND payloadJson LIKE '%\"clientId\":\"' || :clientId || '\"%'")
    suspend fun deleteByClientId(clientId: String)
}
