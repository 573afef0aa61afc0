package pl.weltetec.companion.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import pl.weltetec.companion.domain.Action

/**
 * Decision: what was done with a quest, why, and how to undo it.
 *
 * prevJson — snapshot of the quest BEFORE the decision, for undo/audit.
 */
@Entity(tableName = "decisions")
data class DecisionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long, // epoch ms
    val questUid: String?, // uid of the quest the decision concerned
    val questTitle: String,
    val action: Action,
    val actor: String, // who made the decision
    val reason: String,
    val detail: String? = null,
    val prevJson: String? = null, // quest state before the decision
    val undone: Boolean = false,
    val outboxClientId: String? = null,
)
