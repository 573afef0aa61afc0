/*
 * Room access for app usage minutes per day, keys already notified about and stored answers.
 * Notifications and answers are looked up only by key, so callers must reuse the same key strings.
 */
package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MiscDao {
    @Insert suspend fun upsertUsage(rows: List<UsageEntity>)

    @Query("SELECT * FROM usage WHERE day = :day ORDER BY minutes DESC")
    fun observeUsage(day: String): Flow<List<UsageEntity>>

    /**
     * Sums the minutes over every row of each day; days with no rows are left out rather than
     * returned as zero.
     */
    @Query("SELECT day, SUM(minutes) AS minutes FROM usage WHERE day >= :since GROUP BY day ORDER BY day")
    suspend fun usagePerDay(since: String): List<DayMinutes>

    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun markNotified(n: NotifiedEntity)

    @Query("SELECT key FROM notified WHERE at >= :since")
    suspend fun notifiedSince(since: Long): List<String>

    @Query("SELECT key FROM answers") suspend fun answeredKeys(): List<String>

    @Query("SELECT COUNT(*) FROM answers WHERE at >= :since") suspend fun answeredSince(since: Long): Int

    @Query("SELECT key FROM answers") fun observeAnsweredKeys(): Flow<List<String>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun answer(a: AnswerEntity)
}
