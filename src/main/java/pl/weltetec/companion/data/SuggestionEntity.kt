package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Propozycja czekająca na decyzję usera. */
@Entity(tableName = "suggestions")
data class SuggestionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    val source: String,
    val kind: String,
    val title: String,
    val why: String,
    val dueAt: Long?,
    val hasTime: Boolean,
    val secret: String?,
    val createdAt: Long,
    val status: String = "pending",
    val questUid: String? = null,
)
