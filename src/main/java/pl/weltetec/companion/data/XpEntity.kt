/*
 * One row of the xp table; id stays 0 so that insert assigns the key.
 */
package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import pl.weltetec.companion.domain.Profession

@Entity(tableName = "xp")
data class XpEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val profession: Profession,
    val xp: Int,
    val reason: String,
    val decisionId: Long?,
)
