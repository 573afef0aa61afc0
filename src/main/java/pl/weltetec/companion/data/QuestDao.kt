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
    // Feed: otwarte i aktywne oraz zakończone od :since, od najstarszych.
    @Query(
        "SELECT * FROM quests WHERE state IN ('OPEN','ACTIVE') OR doneAt >= :since ORDER BY createdAt"
    )
    fun observeRelevant(since: Long): Flow<List<QuestEntity>>

    /**
     * Same rows as observeRelevant but read once, in no set order; keep both in sync.
     */
    @Query(
        "SELECT * FROM quests WHERE state IN ('OPEN','ACTIVE') OR doneAt >= :since"
    )
    suspend fun relevant(since: Long): List<QuestEntity>

    /**
     * Only OPEN and ACTIVE quests count as open.
     */
    @Query("SELECT * FROM quests WHERE source = :source AND state IN ('OPEN','ACTIVE')")
    suspend fun openFrom(source: Source): List<QuestEntity>

    /**
     * Null when nothing matches; if several rows match, which one is returned is unspecified.
     */
    @Query("SELECT * FROM quests WHERE source = :source AND externalId = :externalId LIMIT 1")
    suspend fun byExternal(source: Source, externalId: String): QuestEntity?

    @Query("SELECT * FROM quests WHERE externalUrl = :url")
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

    // Usuwa questy serwera niewidziane od :before, spoza listy :keep.
    @Query("DELETE FROM quests WHERE source = 'WELTETEC' AND seenAt < :before AND uid NOT IN (:keep)")
    suspend fun pruneServer(before: Long, keep: List<String>)
}
