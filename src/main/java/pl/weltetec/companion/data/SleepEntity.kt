/*
 * Room entity for table "sleep", with one row per day string as its key.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sleep")
data class SleepEntity(
    @PrimaryKey val day: String,
    val start: Long,
    val end: Long,
    val minutes: Int,
    val wakeups: Int,
)
