/*
 * Room DAO for the offline write queue. Rows with status 'new' or 'retry' are pending, ready
 * selects the due ones oldest first, delete drops a row once it has been sent, and fail
 * reschedules it. It also reads pending_actions for quest uids and trims that table.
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
     * For example, a row with notBefore 5000 is skipped when now is 4999; at most limit rows are
     * returned, ordered by createdAt.
     */
    @Query("SELECT * FROM outbox WHERE status IN ('new','retry') AND notBefore <= :now ORDER BY createdAt LIMIT :limit")
    suspend fun ready(now: Long, limit: Int = 50): List<OutboxEntity>
    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun delete(id: Long)
    /**
     * Each call adds one to attempts, and the caller chooses the next time the row becomes due.
     */
    @Query("UPDATE outbox SET status='retry', attempts=attempts+1, notBefore=:next, lastError=:error WHERE id=:id")
    suspend fun fail(id: Long, error: String, next: Long)
    /**
     * Returns the 60 newest rows in any status.
     */
    @Query("SELECT * FROM outbox ORDER BY createdAt DESC LIMIT 60")
    fun observeRecent(): Flow<List<OutboxEntity>>
    @Query("SELECT COUNT(*) FROM outbox WHERE status IN ('new','retry')")
    fun observeCount(): Flow<Int>
    @Query("SELECT COUNT(*) FROM outbox WHERE status IN ('new','retry')")
    suspend fun count(): Int
    // Uid-y questów z akcjami wciąż oczekującymi w kolejce.
    @Query("SELECT uid FROM pending_actions WHERE kind = 'quest.delete' AND status IN ('new','retry')")
    suspend fun pendingQuestUids(): List<String>
    @Query("SELECT questUid FROM pending_actions WHERE kind = 'vikunja.push' AND status IN ('new','retry')")
    suspend fun pendingVikunjaQuestUids(): List<String>
    /**
     * Keeps only the n newest pending_actions rows by createdAt; with n equal to 0 the table is
     * emptied.
     */
    @Query("DELETE FROM pending_actions WHERE id NOT IN (SELECT id FROM pending_actions ORDER BY createdAt DESC LIMIT :n)")
    suspend fun pruneUsage(n: Int)
    @Query("SELECT * FROM outbox WHERE kind = :kind")
    suspend fun byKind(kind: String): List<OutboxEntity>
    /**
     * Finds rows by searching the payload text for "clientId":"<value>", and only among
     * note.doc.push entries.
     */
    @Query("DELETE FROM outbox WHERE kind = 'note.doc.push' AND payload LIKE '%\"clientId\":\"' || :clientId || '\"%'")
    suspend fun deleteByClientId(clientId: String)
}
