/*
 * Room access to the decisions table: a live Flow of recent rows, suspend lookups by time or id, a
 * conflict-skipping insert and an undo flag.
 */
package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DecisionDao {
    /**
     * Rows with the same at value are ordered by higher id first, which gives a stable
     * newest-first order.
     */
    @Query("SELECT * FROM decisions ORDER BY at DESC, id DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<DecisionEntity>>

    @Query("SELECT * FROM decisions WHERE at >= :since ORDER BY at")
    suspend fun since(since: Long): List<DecisionEntity>

    /**
     * Under IGNORE a conflicting row is not stored, and Room returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(d: DecisionEntity): Long

    @Query("SELECT * FROM decisions WHERE id = :id")
    suspend fun byId(id: Long): DecisionEntity?

    @Query("SELECT * FROM decisions WHERE outboxClientId = :clientId ORDER BY id DESC")
    suspend fun byOutboxClientId(clientId: String): List<DecisionEntity>

    /**
     * Marks the decision undone; a repeat call changes nothing.
     */
    @Query("UPDATE decisions SET undone = 1 WHERE id = :id")
    suspend fun markUndone(id: Long)
}
