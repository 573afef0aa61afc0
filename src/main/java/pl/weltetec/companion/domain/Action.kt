/*
 * Names sixteen user actions as plain enum constants with no data attached.
 */
package pl.weltetec.companion.domain

/** Every user action. */
enum class Action {
    START, DONE, SWAP, DEFER, DROP, UNDO,
    ADD, ANSWER, RESCHEDULE, DELETE, REOPEN, DELEGATE,
    LOCK, UNLOCK, CANCEL, REPEAT,
}
