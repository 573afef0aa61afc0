package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Zapisane miejsce: nazwa, współrzędne i promień w metrach. */
@Entity(tableName = "places")
data class PlaceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
)
