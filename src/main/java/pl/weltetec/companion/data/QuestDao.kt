package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import pl.weltetec.companion.domain.Source

@Dao
interface QuestDao {
    // Feed: nowe od :since lub z relevance > 0, posortowane relevance desc.
    @Query(
        "SELECT * FROM quests WHERE createdAt >= :since OR relevance > 0 " +
            "ORDER BY relevance DESC, createdAt DESC"
    )
    fun observeRelevant(since: Long): Flow<List<QuestEntity>>

    /**
     * Same query as observeRelevant but read once; keep both in sync.
     */
    @Query(
        "SELECT * FROM quests WHERE createdAt >= :since OR relevance > 0 " +
            "ORDER BY relevance DESC, createdAt DESC"
    )
    suspend fun relevant(since: Long): List<QuestEntity>

    /**
     * Only quests with status 'in_flight' count as open.
     */
    @Query("SELECT * FROM quests WHERE source = :source AND status = 'in_flight'")
    suspend fun openFrom(source: Source): List<QuestEntity>

    /**
     * Null when nothing matches; if several rows match, which one is returned is unspecified.
     */
    @Query("SELECT * FROM quests WHERE source = :source AND externalId = :externalId LIMIT 1")
    suspend fun byExternal(source: Source, externalId: String): QuestEntity?

    @Query("SELECT * FROM quests WHERE externalUrl = :url AND status = 'in_flight'")
    suspend fun byExternalUrl(url: String): List<QuestEntity>

    /**
     * Null when no quest has this uid.
     */
    @Query("SELECT * FROM quests WHERE uid = :uid")
    suspend fun byUid(uid: String): QuestEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(q: QuestEntity): Long

    @Update
    suspend fun update(q: QuestEntity)

    /**
     * Deleting an unknown uid changes nothing.
     */
    @Query("DELETE FROM quests WHERE uid = :uid")
    suspend fun delete(uid: String)

    // Usuwa stare, niereferencjonowane questy spoza listy :keep.
    @Query("DELETE FROM quests WHERE referenced = 0 AND createdAt < :before AND uid NOT IN (:keep)")
    suspend fun pruneServer(before: Long, keep: List<String>)
}
