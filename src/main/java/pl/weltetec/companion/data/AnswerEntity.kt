/*
 * Room entity: one answer per unique key, with its quest uid and a timestamp.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "answers")
data class AnswerEntity(
    @PrimaryKey val key: String,
    val questUid: String,
    val answer: String,
    val at: Long,
)
