/*
 * Room access to the xp table: inserts rows, watches them newest first, lists the rows of one
 * decision and counts rows linked to completed, not undone decisions on given quests.
 */
package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface XpDao {
    @Insert
    suspend fun insert(x: XpEntity): Long

    @Query("SELECT * FROM xp ORDER BY at DESC")
    fun observeAll(): Flow<List<XpEntity>>

    @Query("SELECT * FROM xp WHERE decisionId = :decisionId")
    suspend fun forDecision(decisionId: Long): List<XpEntity>

    @Query(
        "SELECT COUNT(*) FROM xp x JOIN decisions d ON x.decisionId = d.id " +
            "WHERE d.questUid IN (:uids) AND d.action = 'DONE' AND d.undone = 0"
    )
    /**
     * Counts xp rows, not points, and only for decisions whose action is exactly 'DONE'.
     */
    suspend fun doneXpCount(uids: List<String>): Int
}
