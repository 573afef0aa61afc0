package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Licznik kroków per dzień. */
@Entity(tableName = "steps")
data class StepsEntity(
    @PrimaryKey val day: String,
    val steps: Int,
    val lastCounter: Long,
)
