package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Czas ekranowy per dzień i kategoria. */
@Entity(tableName = "usage")
data class UsageEntity(
    @PrimaryKey val day: String,
    val category: String,
    val minutes: Int,
    val topApps: String,
)
