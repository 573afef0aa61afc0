/*
 * Holds one location fix keyed by its time at, so two fixes with the same at collide.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location_samples")
data class LocationSampleEntity(
    @PrimaryKey val at: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
)
