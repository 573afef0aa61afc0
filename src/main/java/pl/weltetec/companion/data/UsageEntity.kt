package pl.weltetec.companion.data

import androidx.room.Entity

/** Czas ekranowy per dzień i kategoria. */
@Entity(tableName = "usage", primaryKeys = ["day", "category"])
data class UsageEntity(
    val day: String,
    val category: String,
    val minutes: Int,
    val topApps: String,
)
