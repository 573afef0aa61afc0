/*
 * Quest categories; in Questions, only DEADLINE quests can trigger missed-deadline questions.
 */
package pl.weltetec.companion.domain

enum class QuestType {
    FIXED,
    DEADLINE,
    FLEXIBLE,
    OPTIONAL,
    WAITING,
}
