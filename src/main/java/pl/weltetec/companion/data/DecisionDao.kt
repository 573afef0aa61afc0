package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DecisionDao {
    @Query("SELECT * FROM decisions ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 200): Flow<List<DecisionEntity>>

    @Query("SELECT * FROM decisions WHERE createdAt >= :since ORDER BY createdAt DESC")
    suspend fun since(since: Long): List<DecisionEntity>

    /**
     * On a conflicting row nothing is written and -1 is returned.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(d: DecisionEntity): Long

    @Query("SELECT * FROM decisions WHERE id = :id")
    suspend fun byId(id: Long): DecisionEntity?

    @Query("SELECT * FROM decisions WHERE appliedOutboxClientId = :clientId")
    suspend fun byOutboxClientId(clientId: String): List<DecisionEntity>

    /**
     * Stamps undoneAt in epoch milliseconds from SQLite's clock, in whole seconds only; a repeat
     * call overwrites the earlier stamp.
     */
    @Query("UPDATE decisions SET undoneAt = strftime('%s','now') * 1000 WHERE id = :id")
    suspend fun markUndone(id: Long)
}
