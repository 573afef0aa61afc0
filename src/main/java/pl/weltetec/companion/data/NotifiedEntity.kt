/*
 * One row per notified key with the time it was recorded; the key is unique.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notified")
data class NotifiedEntity(@PrimaryKey val key: String, val at: Long)
