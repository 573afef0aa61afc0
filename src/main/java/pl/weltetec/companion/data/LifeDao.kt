/*
 * Room access for personal-life data: daily steps and sleep, saved places, timestamped location
 * samples, check-ins, calls and the suggestions made from them. Suspend queries read once, while
 * Flow queries emit again whenever their table changes. The forget methods each clear a whole
 * table or column on their own, so they can run in any order.
 */
package pl.weltetec.companion.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LifeDao {
    /**
     * Inserts the row or, when its primary key already exists, updates that row in place.
     */
    @Upsert suspend fun upsertSteps(s: StepsEntity)

    @Query("SELECT * FROM steps WHERE day = :day")
    suspend fun steps(day: String): StepsEntity?

    @Query("SELECT * FROM steps ORDER BY day DESC") fun observeSteps(): Flow<List<StepsEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertSleep(s: SleepEntity)

    /**
     * Days are compared as text, so since must use the same format as the stored days.
     */
    @Query("SELECT * FROM sleep WHERE day >= :since ORDER BY day DESC") suspend fun sleepSince(since: String): List<SleepEntity>

    /**
     * Emits only the 60 latest days, newest first.
     */
    @Query("SELECT * FROM sleep ORDER BY day DESC LIMIT 60") fun observeSleep(): Flow<List<SleepEntity>>

    @Insert suspend fun insertPlace(p: PlaceEntity): Long

    @Query("DELETE FROM places WHERE id = :id") suspend fun deletePlace(id: Long)

    @Query("SELECT * FROM places ORDER BY name") fun observePlaces(): Flow<List<PlaceEntity>>

    @Query("SELECT * FROM places") suspend fun places(): List<PlaceEntity>

    @Insert suspend fun insertSample(s: LocationSampleEntity)

    /**
     * BETWEEN includes both ends, so a sample stamped exactly at from or at to is returned;
     * results run oldest first.
     */
    @Query("SELECT * FROM location_samples WHERE at BETWEEN :from AND :to ORDER BY at")
    suspend fun samples(
        from: Long,
        to: Long,
    ): List<LocationSampleEntity>

    @Query("SELECT * FROM location_samples WHERE at >= :from ORDER BY at DESC")
    fun observeSamples(from: Long): Flow<List<LocationSampleEntity>>

    /**
     * The comparison is strict, so a sample stamped exactly at before is kept.
     */
    @Query("DELETE FROM location_samples WHERE at < :before") suspend fun pruneSamples(before: Long)

    /**
     * With IGNORE a conflicting row is skipped and Room returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertSuggestion(s: SuggestionEntity): Long

    /**
     * Overwrites status and the linked quest together; an unknown id changes nothing.
     */
    @Query("UPDATE suggestions SET status = :status, questUid = :questUid WHERE id = :id")
    suspend fun setSuggestion(
        id: Long,
        status: String,
        questUid: String?,
    )

    /**
     * Stamps when the call was asked about. An unknown id changes nothing.
     */
    @Query("UPDATE calls SET askedAt = :at WHERE id = :id")
    suspend fun markAsked(
        id: Long,
        at: Long,
    )

    @Query("SELECT * FROM suggestions WHERE id = :id") suspend fun suggestion(id: Long): SuggestionEntity?

    @Query("SELECT * FROM suggestions WHERE status = 'pending' ORDER BY createdAt")
    fun observePending(): Flow<List<SuggestionEntity>>

    @Insert suspend fun insertCheckin(c: CheckinEntity)

    @Query("SELECT * FROM checkins WHERE at >= :since ORDER BY at DESC")
    fun observeCheckins(since: Long): Flow<List<CheckinEntity>>

    @Query("SELECT * FROM checkins WHERE at >= :since ORDER BY at DESC")
    suspend fun checkinsSince(since: Long): List<CheckinEntity>

    @Query("DELETE FROM checkins") suspend fun forgetCheckins()

    @Query("DELETE FROM location_samples") suspend fun forgetSamples()

    @Query("DELETE FROM places") suspend fun forgetPlaces()

    @Query("DELETE FROM sleep") suspend fun forgetSleep()

    @Query("DELETE FROM steps") suspend fun forgetSteps()

    /**
     * IGNORE skips any call whose key already exists, so a note or recordingUri already set on
     * that row stays as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun upsertCalls(c: List<CallEntity>)

    @Query("SELECT * FROM calls WHERE at >= :since ORDER BY at DESC")
    fun observeCalls(since: Long): Flow<List<CallEntity>>

    @Query("SELECT * FROM calls WHERE at >= :since ORDER BY at DESC")
    suspend fun callsSince(since: Long): List<CallEntity>

    @Query("SELECT * FROM calls WHERE id = :id") suspend fun call(id: Long): CallEntity?

    @Query("UPDATE calls SET note = :note WHERE id = :id") suspend fun setCallNote(
        id: Long,
        note: String?,
    )

    // URI of the call recording
    @Query("UPDATE calls SET recordingUri = :uri WHERE id = :id") suspend fun setRecording(
        id: Long,
        uri: String?,
    )

    @Query("DELETE FROM suggestions WHERE status != 'pending'") suspend fun forgetCallSuggestions()

    @Query("DELETE FROM calls") suspend fun forgetCalls()

    /**
     * Keeps the call rows and only clears their recording links.
     */
    @Query("UPDATE calls SET recordingUri = NULL") suspend fun forgetRecordings()

    /**
     * Removes sms suggestions whatever their status.
     */
    @Query("DELETE FROM suggestions WHERE source = 'sms'") suspend fun forgetSms()
}
