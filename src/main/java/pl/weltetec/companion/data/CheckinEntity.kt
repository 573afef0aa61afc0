/*
 * Room entity storing a mood keyed by its timestamp, so each at value holds one check-in.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "checkins")
data class CheckinEntity(
    @PrimaryKey val at: Long,
    val mood: Int,
)
