/*
 * Keeps Compose state for the per-quest action dialogs, so writing a quest to a field recomposes
 * its readers and opens that dialog.
 */
package pl.weltetec.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import pl.weltetec.companion.domain.Quest

/**
 * Zadania, dla których otwarte są okienka akcji; null oznacza zamknięte okienko.
 */
class ActionDialogs {
    var defer by mutableStateOf<Quest?>(null)
    var drop by mutableStateOf<Quest?>(null)
    var note by mutableStateOf<Quest?>(null)

    var fixedTerm by mutableStateOf<Quest?>(null)
    var reschedule by mutableStateOf<Quest?>(null)
    var repeat by mutableStateOf<Quest?>(null)
    /**
     * Unlike the others, this dialog carries no quest and is only an open or closed flag.
     */
    var loose by mutableStateOf(false)
}
