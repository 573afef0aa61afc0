/*
 * Lists the states a quest can be in; Quest defaults to OPEN.
 */
package pl.weltetec.companion.domain

enum class QuestState {
    OPEN, ACTIVE, DONE, DROPPED, CANCELLED
}
